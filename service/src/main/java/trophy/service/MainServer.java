/*
 * Starts one dhcp4java server thread per usable IPv4 network interface and keeps that set current.
 * The constructor loads properties.ini and the plugins, creates the shared collections and DHCP
 * client manager, and exports a remote interface over Cajo. It then starts the FPGA multicast
 * listener and has a Timer run ServerManager through UpgradeTask every 10 seconds. Each pass
 * accepts new interfaces that are up and do not clash with a listed interface's address range, and
 * starts servers keyed by IPv4 address so one address never gets two. Static fields hold the state
 * shared with the timer thread.
 */
package trophy.service;

import gnu.cajo.Cajo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;

import org.apache.log4j.Logger;
import org.dhcp4java.DHCPCoreServer;
import org.dhcp4java.DHCPServerInitException;

import trophy.service.plugServDHCP.PlugServDHCPManager;
import trophy.service.plugServDHCP.PluginNetworkEvent;
import trophy.service.plugServDHCP.PluginServDHCPModel;

public class MainServer {
	static Logger logger = Logger.getLogger(MainServer.class);
	public static InetAddress  ChoosedInetAddress ;
	static String ImplVersion = null;
	public static DHCPClientManagement ManagerDHCP ;
	public static PlugServDHCPManager pluginManager ;
	/**
	 * Interfaces accepted so far, read and pruned on each timer pass; created by InitHash.
	 */
	private static List<NetworkInterface> intflist;
	/**
	 * Maps an IPv4 string as given by getHostAddress, without port, to the thread running the DHCP
	 * server on that address.
	 */
	public static Hashtable<String,Thread> ServerDHCPThreadTable;
	/**
	 * LaunchDHCPListening writes serverAddress and the other server keys into this same object
	 * before every server start.
	 */
	public Properties iniFile;
	public PluginServDHCPModel mainModel;
	
	public static boolean Server_Initialisation() {
		boolean bInitCorrect = false;
		ExtractJarVersion();

		InitCajoLayer();
		
		return bInitCorrect;
	}
	

	
	/**
	 * Must run before the first timer pass, because InterfaceGraber and LaunchDHCPListening use
	 * both collections.
	 */
	public static void InitHash(){
		intflist = new LinkedList<NetworkInterface>();
		ServerDHCPThreadTable = new  Hashtable<String,Thread>();
	}
	
	
	public static void main(String[] args) {
		new MainServer();
	}
	
	
	
	/**
	 * Order matters: iniFile and pluginManager must exist before any server starts, because
	 * servlets read both, and ManagerDHCP must exist before the FPGA thread and servlets receive
	 * it.
	 */
	public MainServer(){
		
		ParseIniFile();
      
        InitPluggins();
		InitHash();
		InitDHCPManager();
		Server_Initialisation();

		InitFPGAUpgradeThread();
		// With delay 0 the first pass runs at once on the timer thread, possibly before
		// InitAddressDHCP below has run.
		UpgradeTask task = new UpgradeTask(this);
        Timer timer = new Timer();
        // Rescan the network interfaces every 10 seconds
        timer.scheduleAtFixedRate(task, 0, 10000);
        
        ManagerDHCP.InitAddressDHCP();

	
		
	}

	private static void InitDHCPManager() {
		ManagerDHCP = new  DHCPClientManagement();
		ManagerDHCP.Init();
	}


	/**
	 * If opening the socket fails, the error is logged and the server runs without the multicast
	 * listener.
	 */
	private static void InitFPGAUpgradeThread() {
		      // create a multicast socket and join a multicast group
		      try {
				new FPGAUpgradeThread(ManagerDHCP).start();
			} catch (IOException e) {
				logger.error("Can't Init Thread for FPGAUpgradeThread");
			}
		
	}

	
	/**
	 * ServerLauncher runs only when InterfaceGraber reports at least one newly accepted interface;
	 * a SocketException from either is printed and the pass ends.
	 */
	public void ServerManager() {
		try {
			if (InterfaceGraber())
				ServerLauncher();
		} catch (SocketException e) {
			e.printStackTrace();
		}				
		KillUnusedServer();   
	}

	/**
	 * Returns true when an interface not named lo, up, and passing the range check joins intflist
	 * in this pass; it also drops listed interfaces that the system no longer reports.
	 */
	private boolean InterfaceGraber() throws SocketException{
		boolean bNewInterfaceDiscover = false;
		int nbInterface = 0;
		Enumeration<NetworkInterface> enumItf = null;
		try 
	     {
			 enumItf = NetworkInterface.getNetworkInterfaces();
         } catch (SocketException e) {
			logger.error("InterfaceGraber : Can't List interface"+e.getMessage()+"\n");
         }
		
		// Find All Interface
		while (enumItf.hasMoreElements())
		{
			NetworkInterface itf= enumItf.nextElement();
			if (itf.getName().compareTo("lo") != 0)
			{
				nbInterface ++;
				// contains uses NetworkInterface.equals, which compares name and addresses, so an
				// interface whose addresses changed counts as new; a rejected interface is
				// rechecked and re-signalled on every pass.
				if ( (false == intflist.contains(itf)) && 
						(itf.isUp()) &&
						bIsNetworkInterfaceCorrectlyConfigured(itf))
				{
					intflist.add(itf);
					bNewInterfaceDiscover = true;
					logger.info(itf.getDisplayName()+" ("+itf.getName()+") Discovered");
				}
			}
			// Drop the known interfaces that no longer exist
	 			LinkedList<NetworkInterface> ItfToRemove = new  LinkedList<NetworkInterface>();
	 			// The prune runs only when the count of non-lo interfaces seen so far differs from
	 			// the list size.
	 			if (nbInterface != intflist.size())
	 			{
		 			Iterator<NetworkInterface> localItfListIt = intflist.iterator();
		 			while (localItfListIt.hasNext()) {
						NetworkInterface localInt = localItfListIt.next();
						boolean bInterfaceStillExist = false;
						Enumeration<NetworkInterface> enumerationItfList =NetworkInterface.getNetworkInterfaces();
						while (enumerationItfList.hasMoreElements()) {
							NetworkInterface currentNi = enumerationItfList.nextElement();
							if (localInt.equals(currentNi))
							{
								bInterfaceStillExist = true;
								break;
							}
						}
						// Removal is deferred to ItfToRemove because removing from intflist while
						// its iterator is open would throw ConcurrentModificationException.
						if (bInterfaceStillExist == false)
							ItfToRemove.add(localInt);
					}
		 			
		 			if (! ItfToRemove.isEmpty())
		 			{
			 			Iterator<NetworkInterface> ItfRemoved = ItfToRemove.iterator();
			 			while (ItfRemoved.hasNext()) {
			 				NetworkInterface networkInterface = ItfRemoved.next();

			 				// Uses the addresses cached in the stale NetworkInterface object,
			 				// since the system no longer reports that interface.
			 				Enumeration<InetAddress>inets = networkInterface.getInetAddresses();
			 				while (inets.hasMoreElements()){
			 					InetAddress inet = inets.nextElement();
			 					if (ManagerDHCP.RemoveUSBETHDHCPAffectedAddress(inet))
			 					{
			 						logger.info("Remove Given Adresses with "+inet.toString());
			 					}
			 				}
			 				intflist.remove(networkInterface);
						}
		 			}
	 			}
		}
		return bNewInterfaceDiscover;
	}
	
	private boolean bIsNetworkInterfaceCorrectlyConfigured(NetworkInterface networkInterface) {

		boolean bIsCorrect = true;
		Iterator<NetworkInterface> ItfRemoved = null;
		if (!intflist.isEmpty()){
			ItfRemoved = intflist.iterator();
 			while (ItfRemoved.hasNext()) {
 				NetworkInterface localInetDo = ItfRemoved.next();
 				
 				Enumeration<InetAddress>localInets = localInetDo.getInetAddresses();
 				InetAddress localInet = null;
 				while (localInets.hasMoreElements()){
 					localInet = localInets.nextElement();
	 					// Get First IPV4
	 					if(localInet.getClass().getName().equals("java.net.Inet4Address")){
	 						break;
	 					}
 				}
 					if (null != localInet 
 							&& localInet.getClass().getName().equals("java.net.Inet4Address")){
			 				Enumeration<InetAddress>inets = networkInterface.getInetAddresses();
			 				// Only the first address of the new interface is compared
			 				if (inets.hasMoreElements()){
								InetAddress inet = inets.nextElement();
			 				
				 				if (inet.getClass().getName().equals("java.net.Inet4Address")){
					 				byte[] segment = inet.getAddress();
					 			    byte[] localSegment = localInet.getAddress();
					 				if (	(segment[0] == localSegment[0]) && 
					 						(segment[1] == localSegment[1]) &&
					 						(segment[2] == localSegment[2]) ){
					 					if (segment[3] != localSegment[3]){
					 						logger.error("Error :\n"+localInetDo.getDisplayName()+
					 								"\n has the similar adress range than \n"+ 
					 								networkInterface.getDisplayName());
					 						bIsCorrect = false;		
					 					}
					 				}
				 				}
			 				}
 					}
 			}
		}

		if (!bIsCorrect){
			logger.error("Error on adding "+networkInterface.getName());
			ManagerDHCP.SignalNonCorrectlyConfiguredNetworkInterface();
		}
 		
		return bIsCorrect;
	}

	/**
	 * Each listed interface that is still up and has an IPv4 address gets a model update and a
	 * launch attempt on its first IPv4 address, even when a server already runs there.
	 */
	private void ServerLauncher() throws SocketException {
		String NetAdress ;
	
		Iterator<NetworkInterface> listIterator = intflist.iterator();
			while (listIterator.hasNext()) {
				NetworkInterface networkInterface = listIterator.next();
				InetAddress inet = null;
				Enumeration enumeration = networkInterface.getInetAddresses();
				while (enumeration.hasMoreElements())
				{
					inet  = (InetAddress) enumeration.nextElement();
					if (inet.getClass().getName().equals("java.net.Inet4Address"))
					{
						break;
					}
				}
				if ((null != inet) && (inet.getClass().getName().equals("java.net.Inet4Address")) && networkInterface.isUp()){
					NetAdress = inet.getHostAddress();
					mainModel.fireUpdate("Start DHCP on "+networkInterface.getDisplayName()+" with "+NetAdress);
					LaunchDHCPListening(NetAdress,networkInterface.getDisplayName());
					PluginNetworkEvent networkItfEvent = new PluginNetworkEvent(PluginNetworkEvent.EventNetworkType.NEW_INTERFACE, NetAdress, networkInterface.getDisplayName());
					mainModel.fireUpdateNetwork(networkItfEvent );
				}
			}
				
	}

	/** Starts a DHCP server thread on the given address, using the ini file
	 *  properties, unless one already runs there.
	 */
	private void LaunchDHCPListening(String ExtractedIp,String itfName){
		DHCPCoreServer dhcpServer = null;
		Properties dhcpProp = iniFile;  
		
		
	    try {
	    	logger.info("ServerIp "+ExtractedIp.toString()+" \n");
	        dhcpProp.put("serverAddress",ExtractedIp.concat(":67"));
	        dhcpProp.put("serverThreads","1");
	        dhcpProp.put("Logger","1");
	      } catch (Exception e) {
	    	  logger.error("LaunchDHCPListening init dhcpprop failled "+e.getMessage()+"\n");
	      } 
	      try {
	    	  // The key is the bare IP, the same form KillUnusedDHCPServer compares against
	    	  // getHostAddress.
	    	  if (false == ServerDHCPThreadTable.containsKey(ExtractedIp.toString()))
	    	  {
	    		  // Each server gets its own servlet bound to this interface name but shares the
	    		  // client manager and plugin manager.
	    		  dhcpServer = DHCPCoreServer.initServer(new Trophy_DHCP_Srvlet(itfName,ManagerDHCP,pluginManager), dhcpProp);
	    		  Thread thread = new Thread(dhcpServer);
	    		  thread.start();
	    		  // The thread is recorded only after a successful init; if initServer throws,
	    		  // nothing is recorded, and a later launch pass tries again.
	    		  ServerDHCPThreadTable.put(ExtractedIp.toString(), thread); 
  	    		  logger.info("LaunchDHCPListening on "+itfName+" with IP "+dhcpProp.getProperty("serverAddress"));
	    		  logger.info("USE_ADDRESS : " + ExtractedIp);
	    	  }
	      } catch (DHCPServerInitException e) {
	        logger.fatal("ERROR_INIT_DHCP\n");
	      }
		
	}
	
	private static void KillUnusedServer(){
	}
	
	/**
	 * Compares each key only with the first address of each listed interface; a thread already
	 * dead or interrupted stays in the table.
	 */
	private static void KillUnusedDHCPServer() {

		Enumeration<String> enumeration = ServerDHCPThreadTable.keys();
		while (enumeration.hasMoreElements()) {
			boolean bIsStillRunning = false;
			String currentServerThread = enumeration.nextElement();

			Iterator<NetworkInterface> listIterator = intflist.iterator();
			while (listIterator.hasNext()) {
				NetworkInterface networkInterface = listIterator.next();
				Enumeration enumerationInterfaceIterator = networkInterface.getInetAddresses();
				if (enumerationInterfaceIterator.hasMoreElements())
				{
					InetAddress elem = (InetAddress) enumerationInterfaceIterator.nextElement();
					if (currentServerThread.equals(elem.getHostAddress()))
					{
						bIsStillRunning = true;
						break;
					}
				}
			}
			
			if (!bIsStillRunning)
			{
				Thread lasServ = ServerDHCPThreadTable.get(currentServerThread);
				if ( lasServ.isAlive() && !lasServ.isInterrupted())
				{
					lasServ.interrupt();
					lasServ.stop();
					ServerDHCPThreadTable.remove(currentServerThread);							
				}
			}
		}								
	}
		
		
		
		
	    								
	/**
	 * Reads properties.ini from the working directory; if reading fails, iniFile stays empty and
	 * servlets keep their built-in lease times.
	 */
	private void ParseIniFile() {
		String iniFileName = "properties.ini";
		iniFile = new java.util.Properties();
		try (FileInputStream ini = new FileInputStream(new File(iniFileName)))
		{
	    	iniFile.load(ini);
	    } 
		catch (IOException e) 
		{
	    	logger.error("READ_PROBLEM");
	    }
	}
	

	/**
	 * Creates a Cajo instance on port 1198 with localhost for both host arguments and exports an
	 * InterfaceServTFTPDHCP object through it.
	 */
	public static void InitCajoLayer(){
		InterfaceServTFTPDHCP intDHCP = new InterfaceServTFTPDHCP();	
		Cajo proxy = null;
		
		try 
		{
			proxy = new Cajo(1198,"localhost","localhost");
		}catch (UnknownHostException ex) 
		{
			logger.error("InitCajoLayer  Cajo creation  : Can't Start Cajo Layer on 1198 port"+ex.getMessage()+"\n");
		}catch (IOException ex) 
		{
			logger.error("InitCajoLayer  Cajo creation  : IOException "+ex.getMessage()+"\n");
		}
		
   		try 
   		{
   			proxy.export(intDHCP);					
		} catch (IOException ex) 
		{
			logger.error("InitCajoLayer  Cajo export  : IOException "+ex.getMessage()+"\n");
		}	
	}		
	
	
	/**
	 * getImplementationVersion is null unless the jar manifest declares it, in which case the
	 * label Debug MainServer is stored.
	 */
	public static void ExtractJarVersion(){
		Package p = MainServer.class.getPackage();
		String version = p.getImplementationVersion();
		logger.info("DHCPTFTP_Serv Specification Version : "+version);
		if (version != null)
		{
			setImplVersion(version);	
		}
		else
		{
			setImplVersion("Debug MainServer");
		}
		
		logger.info("DHCPTFTP_Serv Implementation Version : "+getImplVersion());
	}
	

	public static String getImplVersion() {
		return ImplVersion;
	}

	public static void setImplVersion(String implVersion) {
		ImplVersion = implVersion;
	}
	
	/**
	 * Builds the plugin model and a manager rooted at the current directory, then returns
	 * LoadPlugins' status; servlet init later reads pluginManager.hshplug.
	 */
	public boolean InitPluggins()
	{
		boolean bRetStatus = false;		
		
		// Init the plugin system
		mainModel = new PluginServDHCPModel();
		// The Main Class for mangling the plugin changes the model changes to instances of Pluggin Object
		pluginManager = new PlugServDHCPManager(".");

		if (pluginManager != null)
		{
			bRetStatus = pluginManager.LoadPlugins(mainModel);
		}
		
		return bRetStatus;
	}
	
	public static boolean StopPluggins(){
		boolean bRetStatus = false;
		if (pluginManager != null)
			bRetStatus = pluginManager.unLoadPlugins();
		
		return bRetStatus;
	}

}
