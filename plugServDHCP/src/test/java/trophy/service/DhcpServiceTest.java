/*
 * Exercises the service's DHCP answers by sending device messages over the test network and
 * reading the replies. It then checks what the service recorded: the client table, registry keys,
 * event notice and tray state. The settings file is swapped for known lease times before the
 * service starts and restored after the class. Tests run in name order on one service, so each
 * uses its own MAC where earlier state would interfere. The first test's device 0011223344A3 is
 * served again later.
 */
package trophy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static trophy.service.ServiceTestSupport.SERVER;
import static trophy.service.ServiceTestSupport.dhcp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.dhcp4java.DHCPConstants;
import org.dhcp4java.DHCPPacket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import trophy.Regquery;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DhcpServiceTest {
	/**
	 * A relative path, so this is the file in the working directory of the test run.
	 */
	private static final Path SETTINGS = Paths.get("properties.ini");
	private static byte[] shippedSettings;

	@BeforeClass
	public static void startService() throws Exception {
		shippedSettings = Files.readAllBytes(SETTINGS);
		// The three values come back unchanged as the lease, renewal and rebinding options of the
		// offer checked in the discover test.
		Files.write(SETTINGS, "DHCPLeaseTime=3600\nDHCPRenewalTime=1800\nDHCPRebindingTime=3000\n".getBytes());
		ServiceTestSupport.startService("TrophyEboot_3_1_10.img");
	}

	@AfterClass
	public static void restoreSettings() throws Exception {
		Files.write(SETTINGS, shippedSettings);
	}

	private static byte type(DHCPPacket answer) {
		return answer.getDHCPMessageType();
	}

	@Test
	public void ackForARequestWithAnAddressListsTheDevice() throws Exception {
		DHCPPacket ack = dhcp(DHCPConstants.DHCPREQUEST, "0011223344A3", "Hard3Firm110Eboot104", "10.77.0.77");
		assertEquals(DHCPConstants.DHCPACK, type(ack));
		assertEquals("10.77.0.77", ack.getYiaddr().getHostAddress());

		// The client table is keyed by the MAC in hex. The first three entries of the version list
		// are parsed from the option 43 text "Hard3Firm110Eboot104".
		DHCPClientInfo device = new InterfaceServTFTPDHCP().getEthernetConfiguration().get("0011223344A3");
		assertEquals("/10.77.0.77", device.Ip.toString());
		assertEquals(Integer.valueOf(3), device.HardwareId);
		assertEquals(Arrays.asList("Hard 3", "Firm 110", "Eboot 104"), device.VersionList.subList(0, 3));
		assertEquals("Interface trophy-t0", device.VersionList.get(4));
		assertEquals(Integer.valueOf(3), MainServer.ManagerDHCP.GetHardwareIdFromMac("0011223344A3"));
		// A MAC that was never served gives no address.
		assertNull(MainServer.ManagerDHCP.GetIpAffectedAddress("0011223344FF"));
	}

	@Test
	public void declineOfAServedDeviceIsAnAddressConflict() throws Exception {
		assertEquals(DHCPConstants.DHCPACK, type(dhcp(DHCPConstants.DHCPREQUEST, "0011223344A8", "Hard8Firm1Eboot1", "10.77.0.78")));

		// The server sends nothing back to a decline, so the helper's two-second wait ends with
		// null.
		assertNull(dhcp(DHCPConstants.DHCPDECLINE, "0011223344A8", "Hard8Firm1Eboot1", null));

		assertEquals("ERROR_ADDRESS_CONFLIC_DHCP", MainServer.ManagerDHCP.EventNotification.EventNotifMessage);
		assertTrue(MainServer.ManagerDHCP.bMustShowEventNotif);
		// The declined MAC loses its address, while the event shows the conflict.
		assertFalse(MainServer.ManagerDHCP.IsMacAddressAffected("0011223344A8"));
	}

	@Test
	public void deviceBackInItsApplicationIsKeptInTheRegistryAndReady() throws Exception {
		// Hardware 0, 4 and 3 store their addresses under three different registry keys. Hardware
		// 0 and 4 also store theirs in static fields of DHCPClientManagement.
		assertEquals(DHCPConstants.DHCPACK, type(dhcp(DHCPConstants.DHCPREQUEST, "0011223344A0", "Hard0", "10.77.0.70")));
		assertEquals(DHCPConstants.DHCPACK, type(dhcp(DHCPConstants.DHCPREQUEST, "0011223344A4", "Hard4", "10.77.0.74")));
		assertEquals(DHCPConstants.DHCPACK, type(dhcp(DHCPConstants.DHCPREQUEST, "0011223344A3", "Hard3", "10.77.0.77")));

		assertEquals("10.77.0.70", Regquery.getStringKey(Regquery.TROPHY_REG_PATH, "DeviceIpAddress"));
		assertEquals("10.77.0.74", Regquery.getStringKey(Regquery.TROPHY_REG_PATH, "DeviceIpAddressCeph"));
		assertEquals("10.77.0.77", Regquery.getStringKey(Regquery.TROPHY_REG_PATH, "DeviceIpAddress3"));
		assertEquals("/10.77.0.70", DHCPClientManagement.Deviceaddress.toString());
		assertEquals("/10.77.0.74", DHCPClientManagement.DeviceCephaddress.toString());
		// With the devices back in their application, the tray state is OK.
		assertEquals(interfaceTrophyServiceCajo.SystrayState.SYSTRAY_OK, new InterfaceServTFTPDHCP().getSystrayState());
	}

	@Test
	public void discoverGivesAnOfferWithTheServersSettings() throws Exception {
		DHCPPacket offer = dhcp(DHCPConstants.DHCPDISCOVER, "0011223344A3", "Hard3Firm110Eboot104", null);

		assertEquals(DHCPConstants.DHCPOFFER, type(offer));
		byte[] address = offer.getYiaddrRaw();
		// The offer lies in the server's 10.77.0.x subnet and its last byte is above 1, so it is
		// never the server's own 10.77.0.1.
		assertEquals("10.77.0.", offer.getYiaddr().getHostAddress().substring(0, 8));
		assertTrue((address[3] & 0xFF) > 1);
		// Options 66 and 67 are the TFTP server name and the boot file name. They point the device
		// at this server and at the only image in the repository, a boot loader version 110, which
		// is newer than the device's 104.
		assertEquals(SERVER, offer.getOptionAsString((byte) 66));
		assertEquals("TrophyEboot_3_1_10.img", offer.getOptionAsString((byte) 67));
		assertEquals(SERVER, offer.getOptionAsInetAddr(DHCPConstants.DHO_DHCP_SERVER_IDENTIFIER).getHostAddress());
		assertEquals("255.255.255.0", offer.getOptionAsInetAddr(DHCPConstants.DHO_SUBNET_MASK).getHostAddress());
		assertEquals(Integer.valueOf(3600), offer.getOptionAsInteger(DHCPConstants.DHO_DHCP_LEASE_TIME));
		assertEquals(Integer.valueOf(1800), offer.getOptionAsInteger(DHCPConstants.DHO_DHCP_RENEWAL_TIME));
		assertEquals(Integer.valueOf(3000), offer.getOptionAsInteger(DHCPConstants.DHO_DHCP_REBINDING_TIME));
		assertEquals("WARNING_WAIT_DHCP_OPERATION", MainServer.ManagerDHCP.EventNotification.EventNotifMessage);

		// Option 43 with only the hardware number, or with no hardware number at all, still gets
		// an offer.
		assertEquals(DHCPConstants.DHCPOFFER, type(dhcp(DHCPConstants.DHCPDISCOVER, "0011223344A3", "Hard3", null)));
		assertEquals(DHCPConstants.DHCPOFFER, type(dhcp(DHCPConstants.DHCPDISCOVER, "0011223344A0", "Firm110Eboot104", null)));
	}

	@Test
	public void nakForARequestWithoutAFreeAddressOrFromAnotherSubnet() throws Exception {
		// A request fails when it has no requested address, when it asks for the server's own
		// address, and when it asks for an address outside the server's subnet.
		assertEquals(DHCPConstants.DHCPNAK, type(dhcp(DHCPConstants.DHCPREQUEST, "0011223344A5", "Hard5Firm1Eboot1", null)));
		assertEquals(DHCPConstants.DHCPNAK, type(dhcp(DHCPConstants.DHCPREQUEST, "0011223344A5", "Hard5Firm1Eboot1", SERVER)));
		assertEquals(DHCPConstants.DHCPNAK, type(dhcp(DHCPConstants.DHCPREQUEST, "0011223344A5", "Hard5Firm1Eboot1", "10.78.0.77")));
	}

	@Test
	public void noAnswerToOtherVendorsOrWithoutOption43() throws Exception {
		// The server stays silent for another vendor class, for TROPHY with no option 43, and for
		// an option 43 without the expected fields.
		assertNull(dhcp(DHCPConstants.DHCPDISCOVER, "0011223344A6", "OTHER", "Hard6Firm1Eboot1", null, null));
		assertNull(dhcp(DHCPConstants.DHCPDISCOVER, "0011223344A6", "TROPHY", null, null, null));
		assertNull(dhcp(DHCPConstants.DHCPDISCOVER, "0011223344A6", "TROPHY", "Firmware", null, null));
	}
}
