/*
 * Runs the tray in this JVM against the service in a separate process, so that stopping and
 * restarting that process shows how the tray loses and regains the service. Tests run in name
 * order, so the menu check sees the first service before the reconnect test stops it.
 */
package trophy;

import static org.junit.Assert.assertEquals;
import static trophy.TrayTestSupport.onTray;
import static trophy.service.ServiceTestSupport.dhcp;
import static trophy.service.ServiceTestSupport.waitFor;

import java.io.File;
import java.util.Arrays;

import org.dhcp4java.DHCPConstants;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import trophy.service.ServiceTestSupport;

/** The tray against the service started as the README does, in a JVM of its own. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrayReconnectTest {
	/**
	 * Reassigned on restart, so that the class teardown stops whichever process is running.
	 */
	private static Process service;
	private static Trophy_Systray tray;

	@BeforeClass
	public static void startServiceAndTray() throws Exception {
		new File(System.getenv("TROPHY_REGISTRY_FILE")).delete();
		// No names are given, so the image repository is left empty and the menu has no upgrade
		// entries.
		ServiceTestSupport.putImages();
		service = ServiceTestSupport.startServiceProcess();
		tray = TrayTestSupport.startTray();
	}

	@AfterClass
	public static void stopService() throws Exception {
		ServiceTestSupport.stop(service);
	}

	@Test
	public void menuWithoutExtraOralEquipmentHasTheVersionLine() throws Exception {
		// The version line reads "null /" until the tray has fetched the service's version.
		waitFor("the service's version", () -> !TrayTestSupport.menu(tray).get(1).contains("null /"), 5000);
		assertEquals(Arrays.asList("Exit", "Version 1.0.0 / " + gui_DHCPTFTP.getImplVersion(), "-", "-"),
				TrayTestSupport.menu(tray));
	}

	@Test
	public void trayFollowsTheServiceAwayAndBack() throws Exception {
		dhcp(DHCPConstants.DHCPDISCOVER, "0011223344A3", "Hard3Firm1Eboot1", null);
		waitFor("the waiting window", () -> gui_DHCPTFTP.splashScreen != null, 5000);

		// Killing the service must switch the icon to the error image and close the waiting splash
		// opened above.
		ServiceTestSupport.stop(service);
		waitFor("the error icon and no window",
				() -> onTray(tray, () -> tray.item.getImage()) == tray.ImgError && gui_DHCPTFTP.splashScreen == null, 5000);

		service = ServiceTestSupport.startServiceProcess();
		// A request from a device back in its application brings back the ready icon once the tray
		// reconnects. The 15 seconds allow time for the restarted service to be found.
		dhcp(DHCPConstants.DHCPREQUEST, "0011223344A3", "Hard3", "10.77.0.93");
		waitFor("the ready icon", () -> onTray(tray, () -> tray.item.getImage()) == tray.img, 15000);
	}
}
