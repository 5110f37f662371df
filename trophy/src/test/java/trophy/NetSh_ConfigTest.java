/*
 * Checks that setting a static address on an adapter leaves exactly one tab-separated line
 * (adapter, static, address, mask) in the file TROPHY_NETSH_FILE names.
 */
package trophy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class NetSh_ConfigTest {

	@Test
	public void staticAddressIsSetOnTheAdapter() throws Exception {
		File adapters = new File(System.getenv("TROPHY_NETSH_FILE"));
		// Deleting it first keeps lines from earlier runs out of the single-line comparison below.
		adapters.delete();

		assertTrue(NetSh_Config.DisabledDHCPWithStaticAddress("Local Area Connection 2", "10.77.0.9"));

		assertEquals(Arrays.asList("Local Area Connection 2\tstatic\t10.77.0.9\t255.255.255.0"), Files.readAllLines(adapters.toPath()));
	}
}
