package trophy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class FPGAUpgradeThreadTest {

	private static void send(String payload) throws Exception {
		try (DatagramSocket device = new DatagramSocket()) {
			device.send(new DatagramPacket(payload.getBytes(), payload.length(), InetAddress.getLoopbackAddress(), 5555));
		}
	}

	@Test
	public void upgradeDatagramShowsTheFpgaNotice() throws Exception {
		ServiceTestSupport.startService();

		send("TrophyMicrocodeUpgrade");
		Thread.sleep(1000);
		assertNull(MainServer.ManagerDHCP.EventNotification.EventNotifMessage);

		send("TrophyMicrocodeFPGAUpgrade");
		ServiceTestSupport.waitFor("the FPGA notice",
				() -> "WARNING_WAIT_TFTP_OPERATION_FPGA".equals(MainServer.ManagerDHCP.EventNotification.EventNotifMessage), 5000);
		assertTrue(MainServer.ManagerDHCP.bMustShowEventNotif);
		assertEquals(interfaceTrophyServiceCajo.SystrayState.SYSTRAY_UPGRADE, new InterfaceServTHFTDHCP().getSystrayState());
	}
}
