/*
 * Starts the DHCP sniffer through its main method and checks that it logs what it receives. A
 * log4j appender on the root logger captures the output in a string. A DISCOVER is resent to
 * loopback port 67 every 100 ms, at most 50 times, until the log shows its hardware address in
 * upper-case hex, since the listener may not yet be bound when the first packet goes out.
 */
package trophy.service;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.dhcp4java.DHCPConstants;
import org.dhcp4java.DHCPPacket;
import org.junit.Test;

public class Trophy_DHCP_SrvletTest {

	@Test
	public void snifferLogsEachPacket() throws Exception {
		StringWriter log = new StringWriter();
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		Trophy_DHCP_Srvlet.main(new String[0]);

		DHCPPacket discover = new DHCPPacket();
		discover.setOp(DHCPConstants.BOOTREQUEST);
		discover.setChaddrHex("0011223344aa");
		discover.setDHCPMessageType(DHCPConstants.DHCPDISCOVER);
		byte[] bytes = discover.serialize();
		try (DatagramSocket device = new DatagramSocket()) {
			for (int tries = 0; tries < 50 && !log.toString().contains("chaddr=0x0011223344AA"); tries++) {
				device.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 67));
				Thread.sleep(100);
			}
		}
		assertTrue(log.toString(), log.toString().contains("DHO_DHCP_MESSAGE_TYPE(53)=DHCPDISCOVER"));
	}
}
