/*
 * Serves a device from the service in a separate process and reads the result through
 * ClientInterfaceTFTPDHCP in this JVM, as the tray does: state, event, clients, images and
 * version.
 */
package trophy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static trophy.service.ServiceTestSupport.dhcp;

import java.io.File;
import java.util.Map;

import org.dhcp4java.DHCPConstants;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import trophy.ClientInterfaceTFTPDHCP;

/** The status interface, read by the tray's client in this JVM from the service in another. */
public class StatusInterfaceTest {
	private static Process service;

	@BeforeClass
	public static void startService() throws Exception {
		new File(System.getenv("TROPHY_REGISTRY_FILE")).delete();
		// One firmware image for hardware 3, version 120, which the client must report.
		ServiceTestSupport.putImages("TrophyTrophyPanPlus_3_1_20.img");
		service = ServiceTestSupport.startServiceProcess();
	}

	@AfterClass
	public static void stopService() throws Exception {
		ServiceTestSupport.stop(service);
	}

	@Test
	public void clientReadsStateEventClientsImagesAndVersion() throws Exception {
		// Discover, then request, as a device gets its address; the request must be acknowledged
		// with 10.77.0.93.
		dhcp(DHCPConstants.DHCPDISCOVER, "0011223344F3", "Hard3Firm110Eboot104", null);
		assertEquals(DHCPConstants.DHCPACK,
				(byte) dhcp(DHCPConstants.DHCPREQUEST, "0011223344F3", "Hard3Firm110Eboot104", "10.77.0.93").getDHCPMessageType());

		ClientInterfaceTFTPDHCP client = new ClientInterfaceTFTPDHCP();
		// The client's image table fills only after it has polled the service, so the wait comes
		// before any read.
		ServiceTestSupport.waitFor("a poll of the service", () -> client.getFTPUpgradeFile().data.containsKey("3"), 5000);

		assertEquals(interfaceTrophyServiceCajo.SystrayState.SYSTRAY_NOK, client.getSystrayState());
		assertTrue(client.isEventActive());
		assertEquals("WARNING_WAIT_DHCP_OPERATION", client.getEventNotificationMessage());
		// A device served through option 43 is of the extra-oral type, whereas serial-number
		// devices report INTRA.
		assertEquals("EXTRA", client.getEventNotificationEquipementType());
		assertEquals("/10.77.0.93", client.getEthernetConfiguration().get("0011223344F3").Ip.toString());
		assertEquals(Map.of(120, "TrophyTrophyPanPlus_3_1_20.img"), client.getFTPUpgradeFile().data.get("3").get("Firm"));
		assertEquals("1.0.0", client.getDHCPTFTPServiceVersion());
	}
}
