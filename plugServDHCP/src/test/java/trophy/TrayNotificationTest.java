/*
 * Drives the tray's notification windows through one device's life. DHCP messages and an FPGA
 * datagram sent to the service in this JVM change its event, and the tray shows a waiting splash,
 * an error dialog or an info dialog in turn. The two wait helpers poll the static window fields of
 * gui_DHCPTFTP and check that a splash and a dialog are not open at the same time. The steps build
 * on each other and must keep their order.
 */
package trophy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static trophy.service.ServiceTestSupport.dhcp;
import static trophy.service.ServiceTestSupport.waitFor;

import java.io.File;
import java.util.Arrays;

import javax.swing.JLabel;

import org.dhcp4java.DHCPConstants;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import trophy.service.ServiceTestSupport;

public class TrayNotificationTest {
	private static final String DEVICE = "10.77.0.93";
	/**
	 * The splash text expected while the device waits for its address; the "I 1" prefix is part of
	 * the message shown.
	 */
	private static final String WAITING = "I 1 : The Extra-oral unit is asking for its network address. Please wait.";

	@BeforeClass
	public static void startServiceAndTray() throws Exception {
		ServiceTestSupport.startService();
		TrayTestSupport.startTray();
	}

	@AfterClass
	public static void removeDevice() throws Exception {
		// Takes back the address the test gives the far side at its end, so that later classes
		// find no device answering there.
		ServiceTestSupport.deviceAnswers(DEVICE, false);
	}

	/**
	 * Polls for up to five seconds for a visible splash with exactly this message. It then
	 * requires that no dialog replaced the splash and that the splash names the equipment in a
	 * label.
	 */
	private static void waitForSplash(String message) throws InterruptedException {
		waitFor(message, () -> gui_DHCPTFTP.splashScreen != null && message.equals(gui_DHCPTFTP.splashScreen.GetMessage())
				&& gui_DHCPTFTP.splashScreen.isVisible(), 5000);
		assertNull(gui_DHCPTFTP.errorDiag);
		assertTrue(Arrays.stream(gui_DHCPTFTP.splashScreen.getContentPane().getComponents())
				.anyMatch(part -> part instanceof JLabel && "Extra-oral unit".equals(((JLabel) part).getText())));
	}

	/**
	 * Matches the dialog by its class as well as its message, because the error and info dialogs
	 * share the errorDiag field. The splash must be gone once a dialog shows.
	 */
	private static void waitForDialog(Class<?> kind, String title, String message, long millis) throws InterruptedException {
		waitFor(message, () -> kind.isInstance(gui_DHCPTFTP.errorDiag) && message.equals(gui_DHCPTFTP.errorDiag.GetMessage()),
				millis);
		assertEquals(title, gui_DHCPTFTP.errorDiag.getTitle());
		assertNull(gui_DHCPTFTP.splashScreen);
	}

	@Test
	public void eachEventOpensTheWindowOfItsTypeUntilItEnds() throws Exception {
		dhcp(DHCPConstants.DHCPDISCOVER, "0011223344A3", "Hard3Firm1Eboot1", null);
		waitForSplash(WAITING);

		dhcp(DHCPConstants.DHCPREQUEST, "0011223344A3", "Hard3Firm1Eboot1", DEVICE);
		// A decline after the request reports an address conflict, which the tray shows as the E 7
		// error.
		dhcp(DHCPConstants.DHCPDECLINE, "0011223344A3", "Hard3Firm1Eboot1", null);
		waitForDialog(TROPHY_ErrorDialog.class, "E 7",
				"Another device on the network already uses the address of the Extra-oral unit.", 5000);

		// Option 43 with only the hardware number means the device is back in its application.
		// Nothing answers at DEVICE yet, so the W 4 info dialog can take up to a minute to appear.
		dhcp(DHCPConstants.DHCPREQUEST, "0011223344A3", "Hard3", DEVICE);
		waitForDialog(TROPHY_InfoDialog.class, "Extra-oral unit : W 4", "The Extra-oral unit does not answer on the network.",
				60000);

		dhcp(DHCPConstants.DHCPDISCOVER, "0011223344A3", "Hard3Firm1Eboot1", null);
		waitForSplash(WAITING);
		ServiceTestSupport.fpgaDatagram("TrophyMicrocodeFPGAUpgrade");
		waitForSplash("I 3 : The Extra-oral unit is upgrading its microcode. Please wait and do not switch it off.");

		// Once the address answers probes, the event ends and the splash closes.
		ServiceTestSupport.deviceAnswers(DEVICE, true);
		waitFor("the end of the event", () -> gui_DHCPTFTP.splashScreen == null, 30000);
	}
}
