/*
 * Checks that only the exact FPGA payload on port 5555 raises the FPGA upgrade notice and the
 * upgrade tray state. It also checks that the notice carries the hardware number when it comes
 * from a served device's address.
 */
package trophy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.dhcp4java.DHCPConstants;
import org.junit.Test;

public class FPGAUpgradeThreadTest {

	@Test
	public void upgradeDatagramShowsTheFpgaNotice() throws Exception {
		ServiceTestSupport.startService();

		ServiceTestSupport.fpgaDatagram("TrophyMicrocodeUpgrade");
		// A wrong payload gets no notice; the one-second sleep gives the listener time to act
		// before the check.
		Thread.sleep(1000);
		assertNull(MainServer.ManagerDHCP.EventNotification.EventNotifMessage);

		ServiceTestSupport.fpgaDatagram("TrophyMicrocodeFPGAUpgrade");
		ServiceTestSupport.waitFor("the FPGA notice",
				() -> "WARNING_WAIT_TFTP_OPERATION_FPGA".equals(MainServer.ManagerDHCP.EventNotification.EventNotifMessage), 5000);
		assertTrue(MainServer.ManagerDHCP.bMustShowEventNotif);
		assertEquals(interfaceTrophyServiceCajo.SystrayState.SYSTRAY_UPGRADE, new InterfaceServTFTPDHCP().getSystrayState());

		// A served device sends the notice from its own address: the notice names the device.
		ServiceTestSupport.dhcp(DHCPConstants.DHCPREQUEST, "0011223344C5", "TROPHY", "Hard5Firm1Eboot1", "127.0.0.1", null);
		ServiceTestSupport.fpgaDatagram("TrophyMicrocodeFPGAUpgrade");
		ServiceTestSupport.waitFor("the device's FPGA notice",
				() -> Integer.valueOf(5).equals(MainServer.ManagerDHCP.EventNotification.EventNotifiedHardwareId), 5000);
	}
}
