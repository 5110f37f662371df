/*
 * Checks the tray icon, tooltip and right-click menu against a service in this JVM. The service
 * starts on a prepared registry with one firmware image and one boot loader image. Icons are
 * compared by identity with the tray's image fields and are read on the tray's thread through
 * onTray. Tests run in name order on one service, so the menu test sees the device that the icon
 * test served.
 */
package trophy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static trophy.TrayTestSupport.onTray;
import static trophy.service.ServiceTestSupport.dhcp;
import static trophy.service.ServiceTestSupport.waitFor;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.dhcp4java.DHCPConstants;
import org.eclipse.swt.graphics.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import trophy.service.MainServer;
import trophy.service.ServiceTestSupport;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrayTest {
	private static Trophy_Systray tray;

	@BeforeClass
	public static void startServiceAndTray() throws Exception {
		// The registry is emptied, then given the Pano type key. Starting on the registry keeps
		// that key, whereas startService would delete the file.
		new File(System.getenv("TROPHY_REGISTRY_FILE")).delete();
		Regquery.SetStringKey(Regquery.PANO_REG_PATH, Regquery.TYPE_PANO_KEY, "Pano");
		ServiceTestSupport.startServiceOnTheRegistry("TrophyTrophyPanPlus_3_1_20.img", "TrophyEboot_3_1_10.img");
		tray = TrayTestSupport.startTray();
	}

	private static Image icon() {
		return onTray(tray, () -> tray.item.getImage());
	}

	@Test
	public void iconFollowsTheServiceState() throws Exception {
		// Before any device is served, the service state shows as the error icon.
		waitFor("the error icon", () -> icon() == tray.ImgError, 5000);

		dhcp(DHCPConstants.DHCPREQUEST, "0011223344A3", "Hard3", "10.77.0.93");
		waitFor("the ready icon", () -> icon() == tray.img, 5000);

		// The FPGA notice turns the icon to the upgrade image.
		ServiceTestSupport.fpgaDatagram("TrophyMicrocodeFPGAUpgrade");
		waitFor("the upgrade icon", () -> icon() == tray.ImgTFTP, 5000);
	}

	@Test
	public void menuListsVersionUpgradeImagesAndClients() throws Exception {
		dhcp(DHCPConstants.DHCPREQUEST, "0011223344A3", "Hard3Firm110Eboot104", "10.77.0.93");
		// A client known only by its serial number is added directly to the manager and gives the
		// menu its serial line.
		MainServer.ManagerDHCP.AddNewDHCPAffectedAddress("0011223344E1", InetAddress.getByName("10.77.0.41"), "SN-1",
				Arrays.asList("v1"));
		AtomicReference<List<String>> menu = new AtomicReference<List<String>>();
		// Both clients together make 16 lines. The list is kept from the last poll so it can be
		// checked after the wait.
		waitFor("both clients in the menu", () -> {
			menu.set(TrayTestSupport.menu(tray));
			return menu.get().size() == 16;
		}, 5000);

		// The date line's value varies, so only its prefix is checked; it is then replaced so the
		// whole list can be compared.
		assertTrue(menu.get().get(14).startsWith("Date "));
		menu.get().set(14, "Date");
		assertEquals(Arrays.asList("Exit", "Upgrade images", "  Device 3 Unknown device",
				"  Bootloader: TrophyEboot_3_1_10.img", "  Firmware: TrophyTrophyPanPlus_3_1_20.img", "  ----------------",
				"  Version " + MainServer.getImplVersion() + " / " + gui_DHCPTFTP.getImplVersion(), "-",
				"IP 10.77.0.41 MAC 0011223344E1 ", "Serial : SN-1", "-", "IP 10.77.0.93 MAC 0011223344A3 Unknown device ",
				"Hard 3 Firm 110", "Eboot 104", "Date", "Interface trophy-t0"), menu.get());
	}

	@Test
	public void startConnectsAndShowsTheTrayItem() {
		assertEquals("DHCP/TFTP service", onTray(tray, () -> tray.item.getToolTipText()));
	}
}
