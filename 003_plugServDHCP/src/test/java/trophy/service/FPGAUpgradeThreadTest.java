package trophy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FPGAUpgradeThreadTest {

	@Test
	public void upgradeDatagramShowsTheFpgaNotice() throws Exception {
		ServiceTestSupport.startService();

		ServiceTestSupport.fpgaDatagram("TrophyMicrocodeUpgrade");
		Thread.sleep(1000);
		assertNull(MainServer.ManagerDHCP.EventNotification.EventNotifMessage);

		ServiceTestSupport.fpgaDatagram("TrophyMicrocodeFPGAUpgrade");
		ServiceTestSupport.waitFor("the FPGA notice",
				() -> "WARNING_WAIT_TFTP_OPERATION_FPGA".equals(MainServer.ManagerDHCP.EventNotification.EventNotifMessage), 5000);
		assertTrue(MainServer.ManagerDHCP.bMustShowEventNotif);
		assertEquals(interfaceTrophyServiceCajo.SystrayState.SYSTRAY_UPGRADE, new InterfaceServTHFTDHCP().getSystrayState());
	}
}
