/*
 * Exercises the registry helpers against the file named by TROPHY_REGISTRY_FILE, deleted before
 * each test so every test starts empty. Values written as string, multi-string and DWORD read back
 * as written, and removing one makes its read return null.
 */
package trophy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class RegqueryTest {
	private static final String KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\Trophy\\Test";

	@Before
	public void emptyRegistry() {
		new File(System.getenv("TROPHY_REGISTRY_FILE")).delete();
	}

	@Test
	public void valuesRoundTripThroughReg() {
		assertTrue(Regquery.SetStringKey(KEY, "Name", "Pano"));
		assertTrue(Regquery.SetMultiStringKey(KEY, "List", "a\\0b"));
		assertTrue(Regquery.SetIntKey(KEY, "Port", 20));

		assertEquals("Pano", Regquery.getStringKey(KEY, "Name"));
		assertEquals("a\\0b", Regquery.getMultiStringKey(KEY, "List"));
		assertEquals(20, Regquery.getIntKey(KEY, "Port"));
		// getStringList gives the key line, then one line per value in reg query layout with four
		// spaces around each column; the DWORD 20 is shown in hex as 0x14.
		assertArrayEquals(new String[] { KEY, "    Name    REG_SZ    Pano", "    List    REG_MULTI_SZ    a\\0b",
				"    Port    REG_DWORD    0x14" }, Regquery.getStringList(KEY));

		assertTrue(Regquery.RemoveKey(KEY, "Name"));
		assertNull(Regquery.getStringKey(KEY, "Name"));
	}

	@Test
	public void missingValuesAndRefusedWrites() {
		assertTrue(Regquery.SetIntKey(KEY, "Port", 20));

		assertNull(Regquery.getStringKey(KEY, "Port"));
		assertNull(Regquery.getMultiStringKey(KEY, "Missing"));
		// A missing DWORD reads as -1, so a stored -1 cannot be told apart from an absent value.
		assertEquals(-1, Regquery.getIntKey(KEY, "Missing"));
		assertNull(Regquery.getStringList(KEY + "\\Missing"));
		assertFalse(Regquery.RemoveKey(KEY, "Missing"));
		assertFalse(Regquery.SetStringKeyBase(KEY, "Port", "twenty", "REG_DWORD"));
		assertEquals(20, Regquery.getIntKey(KEY, "Port"));
	}
}
