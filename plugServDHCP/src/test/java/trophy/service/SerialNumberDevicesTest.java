/*
 * Calls DHCPClientManagement directly for devices identified by a serial number rather than by
 * option 43. It checks that their events set the message without asking the tray to show it, and
 * that their entries follow the network interface they were served on. The second test changes the
 * host's interfaces with the ip command and waits for the service to follow.
 */
package trophy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static trophy.service.ServiceTestSupport.waitFor;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bookkeeping DHCPClientManagement offers plugins for devices known by a serial number. */
public class SerialNumberDevicesTest {
	private static DHCPClientManagement devices;

	@BeforeClass
	public static void startService() throws Exception {
		ServiceTestSupport.startService();
		devices = MainServer.ManagerDHCP;
	}

	/**
	 * Runs ip with the given arguments, sharing this process's output, and fails on any non-zero
	 * exit.
	 */
	private static void ip(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "ip";
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@Test
	public void serialNumberDevicesAreRecordedWithoutNotification() throws Exception {
		// A serial-number device is reported as the intra-oral type. Its waiting notice is
		// recorded with the show flag left false.
		devices.SignalDHCPOperation("SN-1");
		assertEquals("WARNING_WAIT_DHCP_OPERATION", devices.EventNotification.EventNotifMessage);
		assertEquals("INTRA", new InterfaceServTFTPDHCP().GetEvntNotConf().EquipementType);
		assertFalse(devices.bMustShowEventNotif);

		devices.AddNewDHCPAffectedAddress("0011223344E1", InetAddress.getByName("10.77.0.41"), "SN-1", Arrays.asList("v1"));
		assertEquals("SN-1", devices.GetNetworkHash().get("0011223344E1").Serialnumber);
		assertTrue(devices.SignalDHCPOfferCorrect("SN-1"));
		assertTrue(devices.IsDHCPOfferCorrect());

		// The conflict notice carries hardware number -1 and is not shown either.
		devices.SignalDHCPAlreadyAffectedAddress("SN-1");
		assertEquals("ERROR_ADDRESS_CONFLIC_DHCP", devices.EventNotification.EventNotifMessage);
		assertEquals(Integer.valueOf(-1), devices.EventNotification.EventNotifiedHardwareId);
		assertFalse(devices.bMustShowEventNotif);
	}

	@Test
	public void serialNumberDevicesGoWithTheirInterface() throws Exception {
		ip("link", "add", "trophy-t2", "type", "veth", "peer", "name", "trophy-t3");
		ip("addr", "add", "10.78.0.1/24", "dev", "trophy-t2");
		ip("link", "set", "trophy-t2", "up");
		ip("link", "set", "trophy-t3", "up");
		waitFor("the new interface", () -> MainServer.ServerDHCPThreadTable.containsKey("10.78.0.1"), 15000);
		devices.AddNewDHCPAffectedAddress("0011223344E2", InetAddress.getByName("10.78.0.42"), "SN-2", Arrays.asList("v1"));
		// A device on the original 10.77.0.x network serves as the control.
		devices.AddNewDHCPAffectedAddress("0011223344E3", InetAddress.getByName("10.77.0.43"), "SN-3", Arrays.asList("v1"));

		// Deleting one end of a veth pair removes both ends. The device served on 10.78.0.x is
		// then dropped, while the other device stays.
		ip("link", "del", "trophy-t2");
		waitFor("the device to go", () -> !devices.IsMacAddressAffected("0011223344E2"), 15000);
		assertTrue(devices.IsMacAddressAffected("0011223344E3"));
	}
}
