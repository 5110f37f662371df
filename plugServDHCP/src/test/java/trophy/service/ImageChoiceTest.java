/*
 * Checks how the repository's image names become per-hardware versions and which boot file a
 * discover offer names.
 */
package trophy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;
import java.util.Set;

import org.dhcp4java.DHCPConstants;
import org.junit.BeforeClass;
import org.junit.Test;

public class ImageChoiceTest {

	@BeforeClass
	public static void startService() throws Exception {
		// Older versions, a .bin file, a .txt file, a beta name and hardware 16 are mixed in. The
		// first test expects none of them in the table.
		ServiceTestSupport.startService("TrophyTrophyPanPlus_3_1_05.img", "TrophyTrophyPanPlus_3_1_20.img",
				"TrophyEboot_3_0_90.img", "TrophyEboot_3_1_10.img", "TrophyTrophyPanPlus_4_2_00.img",
				"TrophyTrophyPanPlus_16_1_00.img", "TrophyEboot_5_1_00.bin", "notes.txt", "TrophyTrophyPanPlus_3_1_beta.img");
	}

	private static String bootFile(String option43) throws Exception {
		return ServiceTestSupport.dhcp(DHCPConstants.DHCPDISCOVER, "0011223344B3", option43, null).getOptionAsString((byte) 67);
	}

	@Test
	public void highestVersionPerDeviceIsKept() {
		FtpUpgradeFile images = new InterfaceServTFTPDHCP().getFTPUpgradeFile();

		assertEquals(Set.of("3", "4"), images.data.keySet());
		// Version 3_1_20 is stored as 120, and 3_1_05 is dropped in its favour. Boot loader 3_1_10
		// wins over 3_0_90 the same way.
		assertEquals(Map.of(120, "TrophyTrophyPanPlus_3_1_20.img"), images.data.get("3").get("Firm"));
		assertEquals(Map.of(110, "TrophyEboot_3_1_10.img"), images.data.get("3").get("Eboot"));
		assertEquals(Map.of(200, "TrophyTrophyPanPlus_4_2_00.img"), images.data.get("4").get("Firm"));
		assertNull(images.data.get("4").get("Eboot"));
	}

	@Test
	public void ebootImageComesFirstThenFirmwareThenNone() throws Exception {
		// A boot loader at 110, newer than the device's 104, is offered first. When the boot
		// loader is already at 110, firmware 120, newer than 110, is offered. With both current,
		// the offer names no boot file.
		assertEquals("TrophyEboot_3_1_10.img", bootFile("Hard3Firm110Eboot104"));
		assertEquals("TrophyTrophyPanPlus_3_1_20.img", bootFile("Hard3Firm110Eboot110"));
		assertNull(bootFile("Hard3Firm120Eboot110"));
	}
}
