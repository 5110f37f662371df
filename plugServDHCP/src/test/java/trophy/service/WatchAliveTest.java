/*
 * Follows the keep-alive watch on one leased device that does not answer. After a DHCP request the
 * tray reads OK. The message then turns to a warning with the counter at 5 and the tray at NOK,
 * and later to an error at 20. Once the device answers again, the tray returns to OK and the
 * notification flag clears, each stage waiting up to its own timeout.
 */
package trophy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static trophy.service.ServiceTestSupport.waitFor;

import org.dhcp4java.DHCPConstants;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WatchAliveTest {
	private static final String DEVICE = "10.77.0.33";

	@BeforeClass
	public static void startService() throws Exception {
		ServiceTestSupport.startService();
	}

	@AfterClass
	public static void removeDevice() throws Exception {
		ServiceTestSupport.deviceAnswers(DEVICE, false);
	}

	private static String event() {
		return MainServer.ManagerDHCP.EventNotification.EventNotifMessage;
	}

	private static interfaceTrophyServiceCajo.SystrayState state() {
		return new InterfaceServTFTPDHCP().getSystrayState();
	}

	@Test
	public void unreachableDeviceWarnsThenFailsAndClearsWhenItAnswers() throws Exception {
		assertEquals(DHCPConstants.DHCPACK, (byte) ServiceTestSupport.dhcp(DHCPConstants.DHCPREQUEST, "0011223344D3",
				"Hard3", DEVICE).getDHCPMessageType());
		assertEquals(interfaceTrophyServiceCajo.SystrayState.SYSTRAY_OK, state());

		waitFor("the warning", () -> "WARNING_UNREACHABLE_DEVICE".equals(event()), 60000);
		// getSystrayState keeps OK only while this counter is below the warning threshold, so at
		// this point it reports NOK.
		assertEquals(5, MainServer.ManagerDHCP.UnreachableCounter);
		assertEquals(interfaceTrophyServiceCajo.SystrayState.SYSTRAY_NOK, state());
		assertTrue(MainServer.ManagerDHCP.bMustShowEventNotif);

		waitFor("the error", () -> "ERROR_UNREACHABLE_DEVICE".equals(event()), 120000);
		assertEquals(20, MainServer.ManagerDHCP.UnreachableCounter);

		ServiceTestSupport.deviceAnswers(DEVICE, true);
		waitFor("the device's answer", () -> state() == interfaceTrophyServiceCajo.SystrayState.SYSTRAY_OK
				&& !MainServer.ManagerDHCP.bMustShowEventNotif, 30000);
	}
}
