/*
 * Serves files from a configured root directory to TFTP read requests on one UDP socket bound to a
 * configured address and port. run() loops: it receives a datagram, expires old sessions, then
 * handleInput routes the packet by sender address. The first packet from an address is parsed as a
 * request and starts a session, and later ones are treated as ACK, ERROR or a repeated request.
 * Per-peer progress lives in State objects kept in stateByRemote, and each DataPacket reads the
 * next block of up to 512 bytes from the session's stream, sends it and records itself for
 * resending. Write requests get an access-violation error, and missing files can be logged to a
 * file once per host and name.
 */
package trophy.service.plugServDHCP.plugServDHCP_ExtraOral;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import trophy.service.plugServDHCP.PluginNetworkEvent;
import trophy.service.plugServDHCP.PluginServDHCPModel;

/**
 * The TFTP server class. This class is responsible for serving files
 * from its root directory to clients.
 *
 */
public class Trophy_TFTP_Server implements Runnable {
	/**
	 * Log4j logger
	 */
	static Logger logger = Logger.getLogger(Trophy_TFTP_Server.class);
	
	final public String RRQ = "RRQ";
	final public String WRQ = "WRQ";

	final public String NETASCII = "NETASCII";
	final public String OCTET = "OCTET";

	final public String MAIL = "MAIL";

	final public String NEW = "NEW";
	final public String ESTABLISHED = "ESTABLISHED";
	final public String DONE = "DONE";
	
	final public String PORT = "PORT";
	final public String IPHOST = "IPHOST";
	final public String TFTPROOT = "TFTPROOT";
	final public String DEBUGLEVEL = "DEBUGLEVEL";
	final public String LOGFILE = "LOGFILE";
	final public String FILENOTFOUNDLOG = "FILENOTFOUNDLOG";

	final public int FILE_NOT_FOUND = 1;
	final public int ACCESS_VIOLATION = 2;
	
	/**
	 * One session per remote address and port; State.close() removes the entry, so a later packet
	 * from that peer is parsed as a new request.
	 */
	private Map<SocketAddress, State> stateByRemote;
	private File root;
	private Integer port;
	private InetAddress Intfaddr;
	private DatagramSocket socket;
	/**
	 * Bounds filesNotFound; the oldest pairs are dropped first, so an evicted host and file pair
	 * can be logged again.
	 */
	final public int maxFileNotFoundCache = 100;
	private PrintStream fileNotFoundStream;
	private List<List<String>> filesNotFound;
	private PluginServDHCPModel clientModel;
	private String intfName;
	
    public Trophy_TFTP_Server() {
    	stateByRemote = new HashMap <SocketAddress, State>();
    	filesNotFound = new ArrayList<List<String>>();
    }
    
	
	/**
	 * Reads FILENOTFOUNDLOG, TFTPROOT, PORT and IPHOST from settings, and FILENOTFOUNDLOG must be
	 * present because its length is taken. The not-found log is opened in append mode, and the
	 * socket is opened later by run().
	 */
	public Trophy_TFTP_Server(Properties settings,String intf, 
			PluginServDHCPModel clientModel) {
		this();
		intfName = intf;
		this.clientModel = clientModel;
		if(settings.getProperty(FILENOTFOUNDLOG).length()>0) {
			try {
				fileNotFoundStream = new PrintStream(new FileOutputStream(new File(settings.getProperty(FILENOTFOUNDLOG)), true));
			} catch (IOException e) {
				logger.error("Couldnt open fileNotFound-logfile '"+settings.getProperty(FILENOTFOUNDLOG)+"'", e);
			}
		}
		
		root = new File(settings.getProperty(TFTPROOT));
		port = new Integer(settings.getProperty(PORT));
		
		try {
			String Ip = settings.getProperty(IPHOST);
			String[] IPSplit = Ip.split("\\.");
			byte[] ipaddr = new byte[4];
			for(int i= 0; i < IPSplit.length; i++){
				ipaddr[i] = (byte) Integer.parseInt(IPSplit[i]);
			} 
			Intfaddr = InetAddress.getByAddress(ipaddr);
			
		} catch (UnknownHostException e) {
			logger.error("Trophy_TFTP_Server "+e.getMessage()+"\n");
		}
		

	}
    public void run() {
    		
		try {
			socket = new DatagramSocket(port, Intfaddr);
			logger.info("TFTP  create socket on port "+port+"!!\n");
		} catch (SocketException e) {
			// Without its socket the server has nothing to serve, so its thread ends here.
			logger.error("Couldn't create socket on port '"+port+"'", e);
			return;
		}
		
		byte[] buffer = new byte[1024];
		// Only up to 512 bytes are taken per datagram, and handleInput is passed the whole reused
		// buffer rather than the received length, so the parsers work from the opcode and zero
		// terminators.
		DatagramPacket packet = new DatagramPacket(buffer, 512);
		while(true) {
			try {
				boolean receiveOk = true;
				try {
					socket.receive(packet);
				} catch (IOException e) {
					if((e instanceof SocketException) && (e.getMessage() != null) && e.getMessage().startsWith("Resource temporarily unavailable")) {
						logger.error("Got a 'Resource temporarily unavailable, but ignoring that: "+e);
					} else
						logger.error("Couldn't receive on my socket on port '"+port+"'", e);
					// The buffer still holds the previous packet, which must not be handled again.
					receiveOk = false;
				}
				// Expiry runs after each receive attempt, so sessions are only expired when the
				// socket returns something or fails.
				cleanUp();
				if(receiveOk)
					handleInput(packet.getSocketAddress(), packet.getData());
			} catch (Throwable e) {
				if(e.getMessage() != null) {
					if(e.getMessage().startsWith("Couldn't receive on my socket on port"))
						logger.error("Bad!", e);
				}
				if(stateByRemote.containsKey(packet.getSocketAddress())){
					SocketAddress socketAddress = packet.getSocketAddress();
					stateByRemote.get(socketAddress).close();
				}
				logger.warn("Got a problem: '"+e+"', but ignoring that and continuing.");
			}
		}
	}

	/**
	 * Iterates over a copy of the keys because State.close() removes entries from the map during
	 * the loop. The limit is 10*60*1000 = 600000 ms counted from session creation, not from the
	 * last packet, so a transfer running longer than ten minutes is also closed.
	 */
	private void cleanUp() {
		for(SocketAddress socketAddress : new ArrayList<SocketAddress>(stateByRemote.keySet())) {
			State state = stateByRemote.get(socketAddress);
			if(state.createdAt < (System.currentTimeMillis() - 10*60*1000))
				state.close();
		}
	}
	private void handleInput(SocketAddress socketAddress, byte [] bytes) {
		if(stateByRemote.containsKey(socketAddress)) {
			
			handleEstablishedInput(stateByRemote.get(socketAddress), bytes);
		} else {
			stateByRemote.put(socketAddress, new State(socketAddress));
			handleNewInput(stateByRemote.get(socketAddress), bytes);
		}
	}
	/**
	 * The duplicate check uses a two-element list of host name and filename, and List.equals
	 * compares elements, so a pair still in the cache is not written again. Each line holds the
	 * time in milliseconds, the remote address and the filename, separated by tabs.
	 */
	private void fileNotFoundLog(State state) {
		if(fileNotFoundStream != null) {
			List list = new ArrayList();
			list.add(((InetSocketAddress) state.remote).getHostName()); 
			list.add(state.filename);
			if(!filesNotFound.contains(list)) {
				fileNotFoundStream.println(""+System.currentTimeMillis()+"\t"+state.remote+"\t"+state.filename);
				fileNotFoundStream.flush();
				filesNotFound.add(list);
				while(filesNotFound.size() > maxFileNotFoundCache)
					filesNotFound.remove(0);
			}
		}
	}
	/**
	 * The session is marked ESTABLISHED before the request is checked, so after an error reply it
	 * stays in stateByRemote until it expires, and further packets from that peer go to
	 * handleEstablishedInput.
	 */
	private void handleNewInput(State state, byte[] bytes) {
		RQPacket packet = new RQPacket(bytes);
		state.type = packet.type;
		state.mode = packet.mode;
		state.filename = packet.filename;
		state.state =  ESTABLISHED;
		if(state.type.equals(RRQ)) {
			logger.info("Got RRQ packet for '"+state.filename+"' in mode '"+state.mode+"' from '"+state.remote+"'");
			File file = null;
			try {
				// getCanonicalFile resolves ".." and symbolic links, and Path.startsWith compares
				// whole name elements. With root /srv/tftp, "../etc/x" becomes /srv/etc/x and is
				// refused, and /srv/tftp2 does not count as inside /srv/tftp.
				file = new File(root, state.filename).getCanonicalFile();
				if(file.toPath().startsWith(root.getCanonicalFile().toPath())) {
					if(file.exists() && file.isFile()) {
						// Only NETASCII mode translates line ends; OCTET, MAIL and unknown modes
						// stream the file bytes unchanged.
						state.inputStream = new TranslatingFileInputStream(state.mode.equals(NETASCII), file);
						state.blockNumber = 0;
						
						// Block number 0 plus the increment inside DataPacket makes the first
						// block sent number 1. The model is then told that an upgrade is running
						// for the client address on this interface.
						new DataPacket(state);
						PluginNetworkEvent ev = new PluginNetworkEvent(PluginNetworkEvent
								.EventNetworkType.UPGRADE_RUNNING,
								((InetSocketAddress)state.remote).getAddress().toString(),intfName);
						clientModel.fireUpdateNetwork(ev);
					} else {
						new ErrorPacket(state, FILE_NOT_FOUND);
						logger.info("Sent ErrorPacket to '"+state.remote+"' due to non-existing file");
						fileNotFoundLog(state);
					}
				} else {
					new ErrorPacket(state, FILE_NOT_FOUND);
					logger.info("Sent ErrorPacket to '"+state.remote+"' due to hacking-attempt (file outside of root)");
				}
			} catch (IOException e) {
				logger.error("Couldn't send file '"+file+"'", e);
			}
		} else if(state.type.equals(WRQ)) {
			new ErrorPacket(state, ACCESS_VIOLATION);
			logger.info("Sent ErrorPacket to '"+state.remote+"' due to WRQ-attempt (I dont support that part of the protocol (yet?)");
		}
		
	}
    /**
     * Only sessions started by a read request react here. Byte 1 is the low byte of the two-byte
     * opcode: 4 is ACK, 5 is ERROR and 1 is a repeated read request, and other opcodes are
     * ignored.
     */
    private void handleEstablishedInput(State state, byte[] bytes) {
		if(state.type.equals(RRQ)) {
			if(bytes[1] == 4) {
				handleAck(state, bytes);
			} else if(bytes[1] == 5) {
				handleError(state, bytes);
			} else if(bytes[1] == 1) {// RRQ		
				// A block number of 1 means only the first block has been sent, so a repeated
				// request is taken as a lost first DATA packet. It is resent only if at least 5
				// seconds have passed since the last send.
				if(state.blockNumber == 1) {// duplicate RRQ while the first data packet is still unacknowledged
					if(state.lastSentPacket.lastSentAt < (System.currentTimeMillis() - 5*1000)) {
						state.lastSentPacket.send();
						logger.warn("RRQPacket with the same file received. Since timeout has been reached I will resend the last packet.");
					} else
						logger.warn("RRQPacket with the same file received.. but this will be ignored so as not to induce Sorcerer's Apprentice bug");
				}
			}
		}
    	
    }
    /**
     * state.blockNumber is the number of the last block sent. With block 7 sent, ACK 7 sends block
     * 8 or ends a finished transfer. ACK 6 resends block 7 once 5 seconds have passed, ACK 3 is
     * ignored, and ACK 9 drops the session.
     */
    private void handleAck(State state, byte[] bytes) {
    	AckPacket packet = new AckPacket(bytes);
    	if(packet.blockNumber < (state.blockNumber -1)) {
    		logger.warn("AckPacket with old block# received (wanted '"+state.blockNumber+"' but got '"+packet.blockNumber+"').. but this will be ignored so as not to induce "+
    				"Sorcerer's Apprentice bug");
    	} else if(packet.blockNumber == (state.blockNumber -1)) {
    		if(state.lastSentPacket.lastSentAt < (System.currentTimeMillis() - 5*1000)) {
    			state.lastSentPacket.send();
				logger.warn("AckPacket with last block# received (wanted '"+state.blockNumber+"' but got '"+packet.blockNumber+"'). Since timeout has been reached I will resend the last packet.");
				
    		} else
				logger.warn("AckPacket with last block# received (wanted '"+state.blockNumber+"' but got '"+packet.blockNumber+"').. but this will be ignored so as not to induce "+
    				"Sorcerer's Apprentice bug");
    	} else if(packet.blockNumber > state.blockNumber) {
    		state.close();
    		logger.warn("Oops, AckPacket with unknown block# received (wanted '"+state.blockNumber+"' but got '"+packet.blockNumber+"').. this is totally strange, and I have dropped this "+
    				"connection for now");
    	} else {
        	// DONE is set when DataPacket built a block shorter than 512 bytes, so the ACK of that
        	// final block ends the session.
        	if(state.state.equals(DONE)){
            	state.close();
            } else {
            	new DataPacket(state);
            }
    	}
    }
    
    /**
     * An ERROR packet from the peer always ends its session.
     */
    private void handleError(State state, byte[] bytes) {
    	ErrorPacket packet = new ErrorPacket(bytes);
    	state.close();
    	logger.error("Got error '"+packet.message+"' ('"+getDefaultErrorMessage(packet.type)+"') from '"+state.remote+"'. Too bad, removed peer from stateByRemote.");
    }
    
    /**
     * Searching starts at from+1, and -1 is returned when no zero byte follows.
     */
    public int getFirstZero(byte[] bytes, int from) {
    	for(int i = from +1; i<bytes.length; i++) 
    		if(bytes[i] == 0) 
    			return i;
    	return -1;
    }
    /**
     * The to argument is a length, not an end index. -1 or a length past the end means "to the
     * end", e.g. a 10-byte array from 4 with -1 gives 6 bytes.
     */
    public byte[] subArray(byte[] bytes, int from, int to) {
    	if((to == -1) || (to > (bytes.length - from)))
    		to = bytes.length - from;
    	byte[] res = new byte[to];
    	for(int i =0; i<to; i++) {
    		res[i] = bytes[i+from];
    	}
    	return res;
    }
    /**
     * StringTokenizer skips leading zero delimiters and returns the first run of non-zero
     * characters, or "" if there is none. The bytes are decoded with the platform default charset.
     */
    public String getString(byte[] bytes, int startOfstring) {
    	byte[] sub = subArray(bytes, startOfstring, -1);
    	byte[] zero = new byte[1];
    	zero[0]=0;
    	StringTokenizer tmp = new StringTokenizer(new String(sub), new String(zero));
    	if(tmp.hasMoreTokens())
    		return tmp.nextToken();
    	else
    		return "";
    }
    /**
     * Maps TFTP error codes 0 to 7 to their standard texts; any other code is logged and gives
     * null.
     */
    private String getDefaultErrorMessage(int errorCode) {
    	
    	if(errorCode == 0) 
    		return "Undefined";
    	else if(errorCode == FILE_NOT_FOUND)
    		return "File not found";
        else if(errorCode == ACCESS_VIOLATION)
        	return "Access violation";
        else if(errorCode == 3)
        	return "Disk full or allocation exceeded";
        else if(errorCode == 4)
        	return "Illegal TFTP operation";
        else if(errorCode == 5)
        	return "Unknown transfer ID";
        else if(errorCode == 6)
        	return "File already exists";
        else if(errorCode == 7)
        	return "No such user";
    	else
    		logger.error("Strange, errormessage of type '"+errorCode+"' is not known...");
    	return null;
    }
    private DatagramPacket createPacket(byte[] b, SocketAddress remote) {
		try {
			return new DatagramPacket(b, b.length, remote);
		} catch (IllegalArgumentException e) {
			logger.error("Couldn't create DatagramPacket", e);
		}
		return null;
    }
    private void sendPacket(DatagramPacket packet) {
		try {
			socket.send(packet);
		} catch (IOException e) {
			logger.error("Couldn't send DatagramPacket", e);
		}
    }
    /**
     * The until argument is a byte count placed starting at from, and the loop repeats because one
     * read may return fewer bytes than asked for.
     */
    public void fillBytes(InputStream fileInputStream, byte[] b, int from, int until) {
    	int i = 0;
    	while(i < until) {
    		int read = -1;
    		try {
    			read = fileInputStream.read(b, from+i, until - i);
    		} catch (IOException e) {
				logger.error("Couldn't read from my InputStream", e);
    		}
    		// A failed read or an early end of file throws, and run() then drops the transfer.
    		if(read <= 0)
    			throw new IllegalStateException("Only "+i+" of "+until+" bytes could be read");
    		i = i + read;
    	}
    }	
    /**
     * In translate mode it keeps a byte list refilled to at least minBuffer (1024) bytes, with LF
     * expanded to CR LF and CR to CR NUL. The list drops below 1024 only once the file hits end of
     * file, so available() is exact for the last short block and at least 512 otherwise.
     */
    private class TranslatingFileInputStream extends InputStream {
    	private int minBuffer;
    	private List <Byte> buffer;
    	private boolean translate;
    	private boolean fileEOF;
    	private FileInputStream fileInputStream;
    	
    	private void append(byte[] b, int length) {
    		for(int i = 0; i < length; i++) {
    			if(translate) {
	    			if(b[i] == 10) {	
	    				buffer.add((byte) 13);
	    				buffer.add((byte) 10);
	    			} else if(b[i] == 13) {	
	    				buffer.add((byte) 13);
	    				buffer.add((byte) 0);
	    			} else
	    				buffer.add(b[i]);
    			} else
    				buffer.add(b[i]);
    		}
    	}
    	/**
    	 * Reads at most wanted raw bytes, but translation can add bytes, so the list may grow past
    	 * minBuffer. A read result of zero or less marks end of file.
    	 */
    	private void fillMax(int wanted) throws IOException {
   			byte[] tmpBuffer = new byte[wanted];
   			int tmp = fileInputStream.read(tmpBuffer, 0, tmpBuffer.length);
   			if(tmp > 0) {
   				append(tmpBuffer, tmp);
   			} else 
   				fileEOF = true;
    		
    	}
    	private void fill() throws IOException {
    		while( (buffer.size() < minBuffer) && !fileEOF)
    			fillMax(minBuffer - buffer.size());
    			
    		logger.info("After fill buffer is '"+buffer+"'");
    	}
    	/**
    	 * The byte list exists only in translate mode; otherwise every method delegates to the
    	 * file stream.
    	 */
    	public TranslatingFileInputStream(boolean translate, File file) throws IOException {
    		super();
    		this.fileInputStream = new FileInputStream(file);
    		this.translate = translate;
    		if(this.translate) {
    			this.buffer = new ArrayList<Byte>();
    			this.minBuffer = 1024;
    			this.fileEOF = false;
       			fill();
    		}
    	}
    	
    	public int available() throws IOException {
    		if(translate) 
    			return buffer.size() + fileInputStream.available();
    		else
    			return fileInputStream.available();
    	}
    	public void close() throws IOException {
    		if(translate) 
    			buffer = null;
    		fileInputStream.close();
    	}
    	
    	public int read() throws IOException {
    		if(translate) {
    			if(buffer.size() > 0) {
    				byte res = buffer.get(0);
    				buffer.remove(0);
    				fill();
    				return res;
    			} else
    				return -1;
    		} else
    			return fileInputStream.read();
    		
    	}
    	public int read(byte[] b) throws IOException {
    		if(translate) {
    			int i = 0;
    			while(i < b.length && (buffer.size() > 0)) {
					b[i]=buffer.get(0);
					buffer.remove(0);
					if(buffer.size() == 0)							
						fill();
    				i++;
    			}
				fill();
    			return i;
    		} else
    			return fileInputStream.read(b);
    	}
    	/**
    	 * The until argument is a count and is also bounded by the array end. In translate mode
    	 * the result is the number of bytes copied, which is 0 rather than -1 when the list is
    	 * empty.
    	 */
    	public int read(byte[] b, int from, int until) throws IOException {
    		if(translate) {
    			int i = 0;
    			while(((i + from) < b.length) && (i < until) && (buffer.size() > 0)) {
					b[i+from]=buffer.get(0);
					buffer.remove(0);
					if(buffer.size() == 0)							
						fill();
    				i++;
    			}
				fill();
    			return i;
    		} else
    			return fileInputStream.read(b, from, until);
    	}

    }
    /**
     * Parses the opcode from byte 1, the filename from offset 2 up to the first zero, and the mode
     * after it, uppercased. For example, 00 01 "a.b" 00 "octet" 00 gives RRQ, "a.b" and "OCTET",
     * while an unknown opcode leaves type null.
     */
    private class RQPacket { // RQ = read or write request
		public String type;
		public String filename;
		public String mode;
		
		public String toString() {
			return "<RQPacket type='"+type+"' mode='"+mode+"' filename='"+filename+"'>";
		}
		public RQPacket(byte[] b) {
			if(b[1] == 1)
				type = RRQ;
			else if(b[1] == 2)
				type = WRQ;
			else 
				logger.warn("Opcode "+b[1]+" is not known...");
			filename = getString(b, 2);
			mode = getString(b, getFirstZero(b, 2)).toUpperCase();
			if(!(mode.equals(NETASCII) || mode.equals(OCTET) || mode.equals(MAIL)))
				logger.warn("mode '" + mode+"' is not known...");

		}
    }

    /**
     * Bytes 2 and 3 form a big-endian unsigned block number, and negative bytes are shifted into 0
     * to 255. For example, 0xFF and 0x02 give 255*256+2 = 65282.
     */
    private class AckPacket {
		int blockNumber;
		public AckPacket(byte[] b) {
			int high = b[2];
			int low = b[3];
			if(high < 0) 
				high = 256 + high;
			if(low < 0)
				low = 256 + low;
			blockNumber = (high << 8) + low;
		}
    }
    private abstract class TftpOutPacket {
    	protected byte[] data;
    	private SocketAddress remote;
    	
    	/**
    	 * Used when an ERROR packet is parsed from received bytes; remote stays null, and such
    	 * packets are not sent.
    	 */
    	public TftpOutPacket() {}
    	
    	public TftpOutPacket(State state) {
    		remote = state.remote;
    	}
    	
    	public void send() {
			DatagramPacket packet = createPacket(data, remote);
			sendPacket(packet);
    		
    	}
    }
    private class ErrorPacket extends TftpOutPacket {
		public int type;
		public String message;

		public ErrorPacket(byte[] b) {
			// Only the low byte of the two-byte error code is read.
			type = b[3];
			message = getString(b, 4);
		}
		public ErrorPacket(State state, int type) {
			this(state, type, getDefaultErrorMessage(type));
		}
		public ErrorPacket(State state, int type, String message) {
			super(state);
			this.type = type;
			this.message = message;
			byte[] message_b = null;
			try {
				message_b = message.getBytes("US-ASCII");
			} catch (UnsupportedEncodingException e) {
				logger.error("Huh? WTF? lol@n00b - you don't support the encoding US-ASCII... this shouldn't ever happen...");
			}
			// Layout is opcode 0 5, code 0 type, the message, then a zero terminator: 2+2+length+1
			// bytes. "File not found" (14 bytes) gives 19 bytes, and the constructor sends it at
			// once.
			data = new byte[5 + message_b.length];
			Arrays.fill(data, (byte) 0);
			data[1] = 5;
			data[3] = (byte) type;
			for(int i = 0; i<message_b.length; i++)
				data[4+i] = message_b[i];
			
			send();
		}
    }

    private class DataPacket extends TftpOutPacket {
    	private State state;
    	private long lastSentAt;
    	
    	public DataPacket(State state) { 
    		super(state);
    		this.state = state; 
    		try {
				// A remainder under 512 bytes makes this the final block. A 1024-byte file is sent
				// as blocks 1 and 2 of 512 bytes, then a block 3 with no data that marks DONE.
				if(state.inputStream.available() >= 512) {
					data = new byte[4+512];
				} else {
					data = new byte[4+state.inputStream.available()];
					state.state = DONE;
				}
			} catch (IOException e) {
				logger.error("Couldn't look at my InputStream", e);
			}
			Arrays.fill(data, (byte) 0);
			data[1] = 3;
			// The counter is raised before use, and only its low 16 bits are written, high byte
			// first.
			state.blockNumber += 1;
			data[2] = (byte) (state.blockNumber >> 8);
			data[3] = (byte) state.blockNumber;
			fillBytes(state.inputStream, data, 4, data.length-4);
			send();
			// The stream is closed as soon as the final block has been read; the State stays until
			// its last ACK.
			if(state.state.equals(DONE))
		    	try {
					state.inputStream.close();
				} catch (IOException e) {
					logger.error("Couldn't close my inputStream", e);
				}
    	}
    	
    	/**
    	 * Records this packet and the time so that handleAck and a repeated request can resend it
    	 * after the 5-second wait.
    	 */
    	public void send() {
    		super.send();
    		state.lastSentPacket = this;
    		lastSentAt = System.currentTimeMillis();
    	}
    }

    /**
     * Holds one peer's transfer: the parsed request, the open stream, the last block number and
     * last packet sent, and the creation time used for expiry.
     */
    private class State {
		public String state; // NEW, ESTABLISHED, DONE
		public String type; // RRQ, WRQ
		public String filename;
		public String mode; // NETASCII, OCTET, MAIL 
		public SocketAddress remote;
		public InputStream inputStream;
		public int blockNumber;
		public long createdAt;
		public DataPacket lastSentPacket;
		
    	public State(SocketAddress remote) {
    		this.remote = remote;
    		createdAt = System.currentTimeMillis();
    		state = NEW;
    	}
    	
    	
    	/**
    	 * Called on expiry, final ACK, a peer error, an out-of-range ACK or a handling failure.
    	 * Removing the map entry makes the next packet from that address start a new request.
    	 */
    	public void close() {
    		if(inputStream != null) {
		    	try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("Couldn't close my inputStream", e);
				}
    		}
    		stateByRemote.remove(remote);
    	}
    }

	
}
