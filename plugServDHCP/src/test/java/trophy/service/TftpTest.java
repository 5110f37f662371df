/*
 * Runs the service's TFTP server over loopback, started once for the class with two files to
 * serve. The tests do three things: read both files after a lease renewal and check the tray state
 * left behind, check the error codes of refused requests, and check that a server whose port is
 * already held ends its thread, found through the ExtraOral plugin's static table keyed by
 * address.
 */
package trophy.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static trophy.service.ServiceTestSupport.SERVER;
import static trophy.service.ServiceTestSupport.tftp;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.dhcp4java.DHCPConstants;
import org.junit.BeforeClass;
import org.junit.Test;

import trophy.service.plugServDHCP.PluginNetworkEvent;

public class TftpTest {
	/** A device that already holds its address renews it, and then reads its image. */
	private static final String DEVICE = "127.0.0.2";
	private static MainServer service;

	@BeforeClass
	public static void startService() throws Exception {
		service = ServiceTestSupport.startService("TrophyEboot_5_1_10.img", "notes.txt");
	}

	@Test
	public void readSendsEveryBlockAndTheDeviceIsUpgrading() throws Exception {
		assertEquals(DHCPConstants.DHCPACK, (byte) ServiceTestSupport.dhcp(DHCPConstants.DHCPREQUEST, "0011223344C5",
				"TROPHY", "Hard5Firm100Eboot100", DEVICE, null).getDHCPMessageType());

		assertArrayEquals(Files.readAllBytes(new File("images/TrophyEboot_5_1_10.img").toPath()),
				tftp(1, DEVICE, "TrophyEboot_5_1_10.img", "octet"));
		// In netascii mode a line feed goes out as CR LF and a bare carriage return as CR NUL,
		// which is where the \r\n and \r\0 in the expected text come from.
		assertEquals("a\r\nb\r\0c", new String(tftp(1, DEVICE, "notes.txt", "netascii"), StandardCharsets.US_ASCII));

		assertEquals(interfaceTrophyServiceCajo.SystrayState.SYSTRAY_UPGRADE, new InterfaceServTFTPDHCP().getSystrayState());
		assertEquals("WARNING_WAIT_TFTP_OPERATION", MainServer.ManagerDHCP.EventNotification.EventNotifMessage);
		assertEquals(Integer.valueOf(5), MainServer.ManagerDHCP.EventNotification.EventNotifiedHardwareId);
	}

	@Test
	public void missingFilesNamesOutOfTheRootAndWritesAreRefused() {
		// The first argument is the TFTP opcode, 1 to read and 2 to write; a name that leaves the
		// served folder gets the same error 1 as a missing file.
		assertEquals("error 1", assertThrows(IOException.class, () -> tftp(1, SERVER, "missing.img", "octet")).getMessage());
		assertEquals("error 1", assertThrows(IOException.class, () -> tftp(1, SERVER, "../properties.ini", "octet")).getMessage());
		assertEquals("error 2", assertThrows(IOException.class, () -> tftp(2, SERVER, "new.img", "octet")).getMessage());
	}

	@Test
	public void serverWhosePortIsTakenEndsItsThread() throws Exception {
		try (DatagramSocket taken = new DatagramSocket(69, InetAddress.getLoopbackAddress())) {
			service.mainModel.fireUpdateNetwork(new PluginNetworkEvent(PluginNetworkEvent.EventNetworkType.NEW_INTERFACE,
					"127.0.0.1", "lo"));
			Map<?, ?> servers = (Map<?, ?>) MainServer.pluginManager.hshplug.get("ExtraOral").getClass()
					.getField("ServerTFTPThreadTable").get(null);
			Thread server = (Thread) servers.get("127.0.0.1");
			server.join(5000);
			assertFalse(server.isAlive());
		}
	}
}
