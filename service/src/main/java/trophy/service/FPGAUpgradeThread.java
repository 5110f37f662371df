/*
 * Listens on a multicast group for datagrams that begin with a fixed upgrade payload. For each
 * match, it asks the shared DHCP client manager to flag an FPGA upgrade for the hardware id mapped
 * from the sender's IP. The constructor opens the socket and joins the group, so it can throw
 * IOException before the thread starts, and run then loops forever.
 */
package trophy.service;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.apache.log4j.Logger;

public class FPGAUpgradeThread extends Thread {

	static int BUFFER_LENGTH = 1024;

	static int DEST_PORT = 5555;

	static String MCAST_ADDR = "224.0.0.1";
	static String MULTICASTFPGAUPGRADEPAYLOAD = "TrophyMicrocodeFPGAUpgrade";

	byte[] buffer = new byte[BUFFER_LENGTH];
	MulticastSocket socket;
	DatagramPacket dgram;
	Logger logger = Logger.getLogger(FPGAUpgradeThread.class);
	DHCPClientManagement clientManager;

	FPGAUpgradeThread(DHCPClientManagement clientManager) throws IOException {

		this.clientManager = clientManager;
		dgram = new DatagramPacket(buffer, buffer.length);
		socket = new MulticastSocket(DEST_PORT);
		socket.joinGroup(InetAddress.getByName(MCAST_ADDR));

	}

	public void run() {
		while (true) {
			try {
				socket.receive(dgram);
			} catch (IOException e) {
				logger.error("Problem reception Multicast Datagram");
			}
			byte[] msg = dgram.getData();
			boolean isUpgradeRequested = true;
			byte[] payload = MULTICASTFPGAUPGRADEPAYLOAD.getBytes();
			// Only the payload's length in leading bytes is compared, so a datagram with extra
			// trailing bytes still counts as a request.
			for (int i = 0; i < payload.length && isUpgradeRequested; i++) {
				if (msg[i] != payload[i]) {
					isUpgradeRequested = false;
				}
			}
			if (isUpgradeRequested) {
				InetAddress xrayClientAddr = dgram.getAddress();
				clientManager.SignalFPGAUpgrade(true,clientManager.GetHardwareIdFromIp(xrayClientAddr));
			}
			
		}

	}
}
