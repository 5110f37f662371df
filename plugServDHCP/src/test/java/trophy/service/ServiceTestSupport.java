package trophy.service;

import static org.junit.Assert.fail;

import gnu.cajo.Cajo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.dhcp4java.DHCPConstants;
import org.dhcp4java.DHCPPacket;

/**
 * Test helper: the service started from the test run folder (target/run), and a device's side of
 * DHCP, TFTP and the test network (see tests/netns/bin/java).
 */
public class ServiceTestSupport {
	public static final String SERVER = "10.77.0.1";
	public static final File IMAGES = new File("images");

	/** Empties the registry, puts the given files in the plugin's repository and starts the service in this JVM. */
	public static MainServer startService(String... images) throws Exception {
		new File(System.getenv("TROPHY_REGISTRY_FILE")).delete();
		return startServiceOnTheRegistry(images);
	}

	public static MainServer startServiceOnTheRegistry(String... images) throws Exception {
		putImages(images);
		MainServer server = new MainServer();
		waitFor("the DHCP server on " + SERVER, () -> MainServer.ServerDHCPThreadTable.containsKey(SERVER), 5000);
		waitFor("the TFTP server's socket on port 69 (0x45)", () -> {
			try {
				return Files.readString(new File("/proc/net/udp6").toPath()).contains(":0045 ")
						|| Files.readString(new File("/proc/net/udp").toPath()).contains(":0045 ");
			} catch (IOException e) {
				return false;
			}
		}, 5000);
		return server;
	}

	/** The repository's files; each holds 1300 bytes (three TFTP blocks) unless its name ends in .txt. */
	public static void putImages(String... names) throws IOException {
		IMAGES.mkdirs();
		for (File old : IMAGES.listFiles()) {
			old.delete();
		}
		for (String name : names) {
			byte[] content = "a\nb\rc".getBytes();
			if (!name.endsWith(".txt")) {
				content = new byte[1300];
				for (int i = 0; i < content.length; i++) {
					content[i] = (byte) (i % 251);
				}
			}
			Files.write(new File(IMAGES, name).toPath(), content);
		}
	}

	/** Starts the service as the README does, in a JVM of its own, and waits for its status interface. */
	public static Process startServiceProcess() throws Exception {
		Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("service.classpath"), "trophy.service.MainServer").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("service.log"))).start();
		waitFor("the service's status interface", () -> {
			try {
				return new Cajo(0, "localhost", "localhost").lookup(interfaceTrophyServiceCajo.class).length == 1;
			} catch (Exception e) {
				return false;
			}
		}, 20000);
		return service;
	}

	public static void stop(Process service) throws InterruptedException {
		service.destroy();
		service.waitFor();
	}

	/**
	 * Sends one DHCP message to the server as a device, and returns the answer the server
	 * broadcasts back to the sending port, or null when none comes within two seconds.
	 */
	public static DHCPPacket dhcp(byte type, String mac, String vendorClass, String option43, String ciaddr,
			String requested) throws Exception {
		DHCPPacket request = new DHCPPacket();
		request.setOp(DHCPConstants.BOOTREQUEST);
		request.setXid(new Random().nextInt());
		request.setChaddrHex(mac);
		request.setDHCPMessageType(type);
		if (vendorClass != null) {
			request.setOptionAsString(DHCPConstants.DHO_VENDOR_CLASS_IDENTIFIER, vendorClass);
		}
		if (option43 != null) {
			request.setOptionRaw(DHCPConstants.DHO_VENDOR_ENCAPSULATED_OPTIONS, option43.getBytes());
		}
		if (ciaddr != null) {
			request.setCiaddr(ciaddr);
		}
		if (requested != null) {
			request.setOptionAsInetAddress(DHCPConstants.DHO_DHCP_REQUESTED_ADDRESS, requested);
		}
		byte[] bytes = request.serialize();
		try (DatagramSocket device = new DatagramSocket()) {
			device.setSoTimeout(2000);
			device.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(SERVER), 67));
			DatagramPacket answer = new DatagramPacket(new byte[1500], 1500);
			device.receive(answer);
			return DHCPPacket.getPacket(answer);
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	/** A TROPHY device's DHCP message with the given option 43. */
	public static DHCPPacket dhcp(byte type, String mac, String option43, String requested) throws Exception {
		return dhcp(type, mac, "TROPHY", option43, null, requested);
	}

	/**
	 * A TFTP read (opcode 1) or write (2) request from a device at the given address; a read
	 * acknowledges each block and returns the file. A TFTP error is thrown as "error N".
	 */
	public static byte[] tftp(int opcode, String device, String file, String mode) throws IOException {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(device))) {
			socket.setSoTimeout(3000);
			byte[] request = ("\0" + (char) opcode + file + "\0" + mode + "\0").getBytes(StandardCharsets.US_ASCII);
			socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(SERVER), 69));
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			DatagramPacket block;
			do {
				block = new DatagramPacket(new byte[516], 516);
				socket.receive(block);
				byte[] data = block.getData();
				if (data[1] == 5) {
					throw new IOException("error " + data[3]);
				}
				content.write(data, 4, block.getLength() - 4);
				byte[] ack = { 0, 4, data[2], data[3] };
				socket.send(new DatagramPacket(ack, 4, block.getSocketAddress()));
			} while (block.getLength() == 516);
			return content.toByteArray();
		}
	}

	/** A datagram to the FPGA-upgrade port, as a device sends its notice. */
	public static void fpgaDatagram(String payload) throws IOException {
		try (DatagramSocket device = new DatagramSocket()) {
			device.send(new DatagramPacket(payload.getBytes(), payload.length(), InetAddress.getLoopbackAddress(), 5555));
		}
	}

	/** Gives a device the address on the test network's far side, so that it answers probes, or takes it away. */
	public static void deviceAnswers(String address, boolean answers) throws Exception {
		new ProcessBuilder("ip", "-n", "trophy-test-dev", "addr", answers ? "add" : "del", address + "/24", "dev",
				"trophy-t1").inheritIO().start().waitFor();
	}

	public static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}
}
