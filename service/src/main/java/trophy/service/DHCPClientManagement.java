/*
 * Keeps a shared table of devices that received an address over DHCP, keyed by MAC address, and
 * drives the notification and timer state around DHCP and TFTP operations. Devices are added and
 * looked up by hardware ID, serial number, MAC or IP. Reachability is probed in parallel threads,
 * and the results are written back to each entry's Reachable flag. SignalDHCPOperation records an
 * untreated discover and starts a Swing alarm; SignalDHCPOfferCorrect clears it and, once no
 * discover is pending, marks DHCP ready and re-enables keep-alive monitoring. Init must run before
 * any Signal method, because it creates the notification object, the discover table and both
 * timers.
 */
package trophy.service;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

import trophy.Regquery;

public class DHCPClientManagement {
	
	static Logger logger = Logger.getLogger(DHCPClientManagement.class);
	public  enum MonitoringState {DO_NOT_MONITOR,PREPARE_TO_MONITOR,MONITOR_DEVICE};
	static public InetAddress Deviceaddress = null;
	static public InetAddress DeviceCephaddress = null;
	/**
	 * Holds a MonitoringState ordinal rather than the enum itself. StartWatchAliveTask moves it
	 * from DO_NOT_MONITOR to PREPARE_TO_MONITOR, and StopWatchAliveTask puts it back to
	 * DO_NOT_MONITOR.
	 */
	public int DeviceMonitoringState = MonitoringState.DO_NOT_MONITOR.ordinal();
	/**
	 * Static but created in the constructor, so each new instance replaces the table seen by every
	 * instance and by the static probe methods. It is null until the first instance exists.
	 */
	private static Hashtable<String,DHCPClientInfo> DHCPClientsHash; // Can a host be affected with two addresses ???
	/**
	 * Counts keep-alive failures since monitoring started. SignalUnreachableDevice acts only when
	 * it equals exactly 5 or 20.
	 */
	public int UnreachableCounter ;
	private  static Timer tWatchAlive = null;
	private static WatchAliveDeviceTask WatchAliveTask;
	/**
	 * True while a DHCP operation is pending; SignalUnreachableDevice does nothing during that
	 * time.
	 */
	public static boolean DHCPProcessEngaged = false;
	public NotificationInfos EventNotification;
	public final boolean VendorCheckEnabled = true;
	public static int MaxHardwareID = 15;
	public static final int NUMBER_KEEP_ALIVE_TRY_MAX_BEFORE_WARNING = 5;
	public static final int NUMBER_KEEP_ALIVE_TRY_MAX_BEFORE_ERROR = 20;
	/**
	 * Reported by IsDHCPOfferCorrect. It is set once every discover is treated, and cleared by a
	 * new DHCP request or a keep-alive warning.
	 */
	private static boolean IsDHCPReady = false;
	private static boolean bUpgradeRunning = false;
	public boolean bMustShowEventNotif = false;
	/**
	 * Has a single permit and serves as a lock around each read or write of
	 * NumberOfUntreatedDiscoverList.
	 */
	private static Semaphore  SemTreatedDiscoverList = new Semaphore(1); 
	/**
	 * Maps a hardware ID to the number of discover requests seen since that device's last correct
	 * offer; an empty table means every request was treated.
	 */
	private static Hashtable<Integer,Integer> NumberOfUntreatedDiscoverList;
	/**
	 * Fires SignalDHCPOperationError when a DHCP operation is not acknowledged in time. It is
	 * created by InitAlarmDHCP and is null before that.
	 */
	private static javax.swing.Timer tAlarmDHCP = null;
	
	
	
	
	
	public DHCPClientManagement()
	{
		DHCPClientsHash =  new Hashtable<String,DHCPClientInfo>();
				
	}
	
	// Add an affected address 
	public boolean AddNewDHCPAffectedAddress(String MacAddress,InetAddress Address,Integer HardwareID, List<String> Releases)
	{
		// The new entry starts out reachable, and any entry whose hardware ID matches is dropped
		// before it is stored under the MAC.
		boolean bSuccess = false;
		DHCPClientInfo DHCPinfos = new DHCPClientInfo();
		DHCPinfos.Ip = Address;
		DHCPinfos.HardwareId = HardwareID;
		DHCPinfos.VersionList = Releases;

		DHCPinfos.Reachable = true;
		Enumeration<String> e = DHCPClientsHash.keys();
		while(e.hasMoreElements()){ // Clean Device with same Hardware ID : In order to avoid conflict
			String Macaddress = e.nextElement();
			if(DHCPClientsHash.get(Macaddress).HardwareId == HardwareID) DHCPClientsHash.remove(Macaddress);
		}
		DHCPClientsHash.put(MacAddress, DHCPinfos);
		return bSuccess;
	}
	public boolean AddNewDHCPAffectedAddress(String MacAddress,InetAddress Address,String SerialNumber, List<String> Releases)
	{
		// Serial-number entries carry no hardware ID. The loop drops an existing entry for the
		// same MAC before the new one is stored.
		boolean bSuccess = false;
		DHCPClientInfo DHCPinfos = new DHCPClientInfo();
		DHCPinfos.Ip = Address;
		DHCPinfos.VersionList = Releases;
		DHCPinfos.Serialnumber = SerialNumber;
		DHCPinfos.Reachable = true;
		Enumeration<String> e = DHCPClientsHash.keys();
		while(e.hasMoreElements()){ // Clean Device with same Adress : In order to avoid conflict
			String Macaddress = e.nextElement();
			if(Macaddress.equals(MacAddress)) DHCPClientsHash.remove(Macaddress);
		}
		DHCPClientsHash.put(MacAddress, DHCPinfos);
		return bSuccess;
	}
	// Remove an ETHERNET affected address
		public boolean RemoveUSBETHDHCPAffectedAddress(InetAddress ipAdress)
		{
			// Deletes the first serial-number entry whose IP shares the first three octets of
			// ipAdress and has a non-zero last octet, then stops. Entries without a serial number
			// are skipped, and the result is true only if one was removed.
			boolean bSuccess = false;
			Enumeration<String> e = DHCPClientsHash.keys();
			while(e.hasMoreElements() && !bSuccess){ // Remove ETH device for which address Serial number and Sever address correspond
				String Macaddress = e.nextElement();
				DHCPClientInfo DClient = DHCPClientsHash.get(Macaddress);
				if(DClient.Serialnumber != null)
				 {if (CheckIpCompatibilitywithServer(DClient.Ip,ipAdress)) //Remove device in list
				 {
					 
					 DHCPClientInfo Dinfos = DHCPClientsHash.get(Macaddress);
					 logger.info("Remove Adress " + Dinfos.Ip + " From  USB number "+Dinfos.Serialnumber) ;
					 DHCPClientsHash.remove(Macaddress);
					 bSuccess = true;
				 }
				 }
			}
			return bSuccess;
		}
	// Test if an address is already affected to another machine
	public boolean IsMacAddressAffected(String MacAddress)
	{
		boolean bAffected = false;
		// A null table, before any instance is built, gives false instead of throwing.
		if(DHCPClientsHash!=null)bAffected = DHCPClientsHash.containsKey(MacAddress);
		return bAffected;
	}
	public boolean IsHardwareIDAffected(Integer HardwareID)
	{
		boolean bAffected = false;
		if(DHCPClientsHash!=null)
		{	
			
			Enumeration<String> e = DHCPClientsHash.keys();
			
			while(e.hasMoreElements()){
				String Macaddress = e.nextElement();
				if(DHCPClientsHash.get(Macaddress).HardwareId == HardwareID){
					bAffected = true;
					break;
				}
			}
		}
		return bAffected;
	}
	// Remove an affected address
	public boolean RemoveMacAffectedAddress(String MacAddress)
	{
		boolean bSuccess = false;
		// Hashtable.remove returns the removed value, so null here means the MAC was not present.
		DHCPClientInfo DHCPinfos = DHCPClientsHash.remove(MacAddress);
		if(null != DHCPinfos) 
		{
			logger.info("RemoveMacAffectedAddress Has Removed : " + DHCPinfos.Display() + "\n");
			bSuccess = true;
		}
		else
		{
			logger.warn("RemoveMacAffectedAddress Has Removed Nothing" + "\n");
		}
		return bSuccess;
	}
	/**
	 * Returns null when the table is missing or the MAC has no entry.
	 */
	public InetAddress GetIpAffectedAddress(String MacAddress)
	{
		InetAddress Ip=null;
		if(DHCPClientsHash!=null)
		{
			DHCPClientInfo DHCPinfos = DHCPClientsHash.get(MacAddress);
			if(DHCPinfos!=null) Ip = DHCPinfos.Ip;
		}
		return Ip;
	}
	/**
	 * A linear scan where the first entry with a matching hardware ID wins; the result is null if
	 * none matches.
	 */
	public InetAddress GetIpAffectedAddress(Integer HardWareID)
	{
		InetAddress Result =null;
		if(DHCPClientsHash!=null)
		{
			Enumeration<String> e = DHCPClientsHash.keys();
			while(e.hasMoreElements()){
				String in = e.nextElement();
				DHCPClientInfo DHCPinfos = DHCPClientsHash.get(in);
				if(DHCPinfos.HardwareId == HardWareID){
					Result = DHCPinfos.Ip;
					break;
				}
			}
		}
		return Result;
	}
	/**
	 * Returns -1 when no entry holds this IP. The comparison uses InetAddress.equals, which
	 * compares the raw address bytes.
	 */
	public Integer GetHardwareIdFromIp(InetAddress hostAddress)
	{
		Integer Result = -1;
		if(DHCPClientsHash!=null)
		{
			Enumeration<String> e = DHCPClientsHash.keys();
			while(e.hasMoreElements()){
				String in = e.nextElement();
				DHCPClientInfo DHCPinfos = DHCPClientsHash.get(in);
				if(hostAddress.equals(DHCPinfos.Ip)){
					Result = DHCPinfos.HardwareId;
					break;
				}
			}
		}
		return Result;
	}
	public Integer GetHardwareIdFromIp(String hostAddress)
	{
		Integer Result = -1;
		if(DHCPClientsHash!=null)
		{
			Enumeration<String> e = DHCPClientsHash.keys();
			while(e.hasMoreElements()){
				String in = e.nextElement();
				DHCPClientInfo DHCPinfos = DHCPClientsHash.get(in);
				if(DHCPinfos.Ip.toString().equals(hostAddress)){
					Result = DHCPinfos.HardwareId;
					break;
				}
			}
		}
		return Result;
	}
	
	/**
	 * Scans the keys, although the table is keyed by MAC; the result equals a direct get, and -1
	 * when the MAC is absent.
	 */
	public Integer GetHardwareIdFromMac(String MacAdress)
	{
		Integer Result = -1;
		if(DHCPClientsHash!=null)
		{
			Enumeration<String> e = DHCPClientsHash.keys();
			while(e.hasMoreElements()){
				String in = e.nextElement();
				if(in.equals(MacAdress)){
					Result = DHCPClientsHash.get(in).HardwareId;
					break;
				}
			}
		}
		return Result;
	}
	
	public boolean IsIpAffected(Integer LastOctet)
	{
		boolean brc = false ;
		Enumeration<String> e = DHCPClientsHash.keys();
		while(e.hasMoreElements()){
			String in = e.nextElement();
			DHCPClientInfo DHCPinfos = DHCPClientsHash.get(in);
			// Last octet read as unsigned
			if((DHCPinfos.Ip.getAddress()[3] & 0xFF) == LastOctet){
				brc = true;
				break;
			}
			
		}
		return brc;
	}
	/**
	 * Returns the live table, so callers see and can change the shared state directly.
	 */
	public Hashtable<String,DHCPClientInfo> GetNetworkHash()
	{
		return DHCPClientsHash;
	}
	
	/**
	 * Creates one ReachableThread per address and starts them all before joining any, so the
	 * probes overlap and the wait is about one timeout rather than one per address. After each
	 * join, matching table entries get their Reachable flag set to the probe result, and an
	 * unreachable address is collected. An empty list only logs a warning and returns an empty
	 * list.
	 */
	static public ArrayList<InetAddress> IsDeviceReachable(ArrayList<InetAddress> Iplist,int timeout)
	{
		ArrayList<InetAddress> ipsNotReachable = new ArrayList<InetAddress>();
		if(!Iplist.isEmpty())
		{
			ArrayList<ReachableThread> theadlist = new ArrayList<ReachableThread>();
			for(InetAddress ip:Iplist)
			{
				theadlist.add(new ReachableThread(ip,timeout));
			}
			for(ReachableThread reachTh:theadlist)
			{
				reachTh.start();
			}
			for(ReachableThread reachTh:theadlist)
			{
				try {
					// On interruption, execution continues and the thread's current isReachOk
					// result is still used.
					reachTh.join();
				} catch (InterruptedException e) {
					logger.error("IsDeviceReachable : Can't Join thread " + e.getMessage() + "\n");
				}
				Enumeration<String> e = DHCPClientsHash.keys();
				while(e.hasMoreElements()){
					String in = e.nextElement();
					DHCPClientInfo DHCPinfos = DHCPClientsHash.get(in);
					if(reachTh.AddressToTest.equals(DHCPinfos.Ip))
					{
						if(DHCPinfos.Reachable != reachTh.isReachOk())
						{
							// The flag changes only when the probe disagrees with the stored
							// value; the remove and put store the same object under the same key
							// again.
							DHCPinfos.Reachable = !DHCPinfos.Reachable;
							DHCPClientsHash.remove(in);
							DHCPClientsHash.put(in, DHCPinfos);
						}
					}
				}
				if(!reachTh.isReachOk())ipsNotReachable.add(reachTh.AddressToTest);
			}
		}
		else
		{
			logger.warn("Empty Iplist in IsDeviceReachable" + "\n");
		}
		return ipsNotReachable;
	}
	/**
	 * Probes every entry without a serial number, with a 1500 ms timeout. With an empty table it
	 * falls back to the registry addresses, taking the Ceph one only when the main one is known.
	 * It returns null when nothing was probed, which InitAddressDHCP reads as nothing to do.
	 */
	public ArrayList<InetAddress> IsDeviceReachable()
	{
		ArrayList<InetAddress> IpList = new ArrayList<InetAddress>();
		ArrayList<InetAddress> IpListNotReachable = null;
		
		if(!DHCPClientsHash.isEmpty())
		{
			Enumeration<DHCPClientInfo> e = DHCPClientsHash.elements();
			while(e.hasMoreElements()){
				DHCPClientInfo DHCPinfos = e.nextElement();
				if(DHCPinfos.Ip !=null && DHCPinfos.Serialnumber == null)
				IpList.add(DHCPinfos.Ip);
			}
		} 
		else 
		{
			if(Deviceaddress != null)
			{
				IpList.add(Deviceaddress);
				if(DeviceCephaddress != null)
				{
					IpList.add(DeviceCephaddress);
				}
			}
		}
		
		if(!IpList.isEmpty())
		{
			IpListNotReachable = IsDeviceReachable(IpList, 1500);
		}
		return IpListNotReachable;
	}
	
	
	
/**
 * A null address gives false; otherwise, reachable means the one-element probe returned no
 * failures.
 */
static public boolean IsDeviceReachable(InetAddress Ip,int timeout)
{
	boolean bReachable = false;
	if(Ip != null){
		ArrayList<InetAddress> IpList = new ArrayList<InetAddress>();
		IpList.add(Ip);
		bReachable = IsDeviceReachable(IpList, timeout).isEmpty();
	}
	return bReachable;
}

/**
 * Either value is null when its registry key is missing or empty.
 */
public boolean readDevicesIpAddressFromRegistry()
{
	 Deviceaddress = readIpAddressFromRegistry( Regquery.DEVICEIP_KEY);
	 DeviceCephaddress = readIpAddressFromRegistry( Regquery.DEVICEIP_KEY_CEPH);
	 return true;
}
/**
 * Checks known devices at start-up. If both registry addresses answer, SignalDHCPOfferCorrect(-1)
 * stops the alarm and, if no discover is pending, marks DHCP ready. If one fails, both registry
 * keys are removed. A non-empty table whose devices all answer, while both registry addresses are
 * null, also takes the removal branch.
 */
public boolean InitAddressDHCP()
{
	boolean bsuccess = false;
	ArrayList<InetAddress> ipsNotReachable = IsDeviceReachable();
	if(ipsNotReachable!=null)
	{ 
		if(ipsNotReachable.isEmpty() 
				&& (  Deviceaddress != null || DeviceCephaddress != null))
		{
			// Every Device is reachable : Signal addresses are correctly configured
			SignalDHCPOfferCorrect(-1); // Release error state
		}
		else
		{
			// Device is not reachable : Reset Registry settings
			logger.error("Unreachable IP" + ipsNotReachable.toString());
			RegInit();
		}	
	}
	
	return bsuccess;
}

    static public InetAddress readIpAddressFromRegistry(String strValue )
    {
        InetAddress  address = null; 
        String IPstr =  Regquery.getStringKey(Regquery.TROPHY_REG_PATH, strValue);
        if((IPstr!=null) && (IPstr.compareTo("")!=0))
        {
	        String bytesStr[] = IPstr.split("\\.");
	
	        byte[] ipAddr = new byte[4];
	
	        for (int i = 0; i < bytesStr.length; i++) {
	        	ipAddr[i] = (byte)Integer.parseInt(bytesStr[i]);
	        }
	
	        
	        try 
	        {
				address = InetAddress.getByAddress(ipAddr);
	        }
	        catch (UnknownHostException e) 
	        {
	        	logger.error("readIpAddressFromRegistry UnknownHostException " + e.getMessage() + "\n");
	        }
        }
		return address;

	
}
/**
 * The order matters: the notification object and discover table must exist before the alarm or
 * keep-alive task can call back into the Signal methods.
 */
public void Init()
{
	EventNotification = new NotificationInfos();
	NumberOfUntreatedDiscoverList = new Hashtable<Integer,Integer>();
	InitAlarmDHCP();
	InitWatchAliveTask();
}
private void InitWatchAliveTask()
{
	// Starting at 255 keeps the counter away from 5 and 20, so no unreachable notice is raised
	// until StartWatchAliveTask resets it to 0.
	UnreachableCounter = 255; 
	WatchAliveTask = new WatchAliveDeviceTask(this);
	tWatchAlive = new Timer();
	// The first run comes after 5 s and then every 3 s, on the java.util.Timer thread; the task
	// holds this instance.
	tWatchAlive.schedule(WatchAliveTask, 5000, 3000);
	readDevicesIpAddressFromRegistry();
}

/**
 * Removes both device IP keys from the registry and returns true after both attempts.
 */
public static boolean RegInit()
    {
		boolean brc = false ;
		brc |= Regquery.RemoveKey(Regquery.TROPHY_REG_PATH, Regquery.DEVICEIP_KEY);
		brc &= Regquery.RemoveKey(Regquery.TROPHY_REG_PATH, Regquery.DEVICEIP_KEY_CEPH);
			{
			brc = true;
			}
		return brc;
	}

public boolean SignalDHCPOperationError()
{
	EventNotification.EventNotifMessage = "ERROR_DHCP_OPERATION_FAILED";
	return true;
}

public boolean SignalNonCorrectlyConfiguredNetworkInterface()
{
	EventNotification.EventNotifMessage = "ERROR_CONFIGURATION_INTERFACE_NETWORK";
	bMustShowEventNotif = true;
	return true ;
}

/**
 * Ignored while a DHCP operation is engaged. Each call counts one keep-alive failure: at exactly 5
 * it warns and marks DHCP not ready, and at exactly 20 it raises an error. Each unreachable entry
 * is logged when the notice is replaced. Because the cases test equality, each fires once per
 * counter reset; after StartWatchAliveTask sets 0, the fifth call warns and the twentieth errs. It
 * returns true only on those two calls.
 */
public boolean SignalUnreachableDevice(Integer DeviceHardwareId)
{
	boolean brc = false;
	if(!DHCPProcessEngaged)
	{
		UnreachableCounter ++;
		switch(UnreachableCounter)
		{
			case DHCPClientManagement.NUMBER_KEEP_ALIVE_TRY_MAX_BEFORE_WARNING:
				{
					// A running TFTP operation of another device is not overridden
					if(EventNotification.EventNotifMessage != "WARNING_WAIT_TFTP_OPERATION" &&
							EventNotification.EventNotifMessage != "WARNING_WAIT_TFTP_OPERATION_FPGA" || DeviceHardwareId == EventNotification.EventNotifiedHardwareId)
					{
						IsDHCPReady = false; 
						bMustShowEventNotif = true;
						// Clears the upgrade flag and re-arms the alarm with a 300 s delay before
						// the warning text replaces the current notice.
						SignalTFTPDownloadRunning(false,DeviceHardwareId);
						EventNotification.EventNotifMessage = "WARNING_UNREACHABLE_DEVICE";
						EventNotification.EventNotifiedHardwareId = DeviceHardwareId;
						EventNotification.SerialNumber = "";
						Enumeration<String> e = DHCPClientsHash.keys();
						while(e.hasMoreElements())
						{ // Check all devices within the DHCP list
							String Macaddress = e.nextElement();
							DHCPClientInfo DHCPinfos = DHCPClientsHash.get(Macaddress);
							if(null != DHCPinfos) 
							{ 
								if(!DHCPinfos.Reachable)
								{
									if(DHCPinfos.HardwareId != null) logger.info("KO : Unreachable Device " + DHCPinfos.Ip.toString() + " HardwareId (" + DHCPinfos.HardwareId + ")"+ "\n");
									else logger.info("KO : Unreachable Device " + DHCPinfos.Ip.toString()+ " HardwareId (" + DHCPinfos.Serialnumber + ")" + "\n");
								}
							}
						}
					}
					brc = true;
				}
			break;
			case DHCPClientManagement.NUMBER_KEEP_ALIVE_TRY_MAX_BEFORE_ERROR: 
				{
					// A running TFTP operation of another device is not overridden
					if(EventNotification.EventNotifMessage != "WARNING_WAIT_TFTP_OPERATION" &&
							EventNotification.EventNotifMessage != "WARNING_WAIT_TFTP_OPERATION_FPGA" || DeviceHardwareId == EventNotification.EventNotifiedHardwareId)
					{
						EventNotification.EventNotifMessage = "ERROR_UNREACHABLE_DEVICE";
						EventNotification.EventNotifiedHardwareId = DeviceHardwareId;
						EventNotification.SerialNumber = "";
						Enumeration<String> e = DHCPClientsHash.keys();
						while(e.hasMoreElements())
						{ // Check all Devices within the DHCP list
							String Macaddress = e.nextElement();
							DHCPClientInfo DHCPinfos = DHCPClientsHash.get(Macaddress);
							if(!DHCPinfos.Reachable)
							{
								logger.info("KO : Unreachable Device " + DHCPinfos.Ip.toString() + " HardwareId (" + DHCPinfos.HardwareId + ")" + "\n");
							}
						}
					}
					else if(EventNotification.EventNotifMessage == "WARNING_WAIT_TFTP_OPERATION_FPGA")
					{
						EventNotification.EventNotifMessage = "ERROR_REBOOT_DEVICE";
						EventNotification.EventNotifiedHardwareId = DeviceHardwareId;
						EventNotification.SerialNumber = "";
					}
					brc = true;
				}
			break;
		}
	}
	return brc;
}

/**
 * -1 means no particular device, as InitAddressDHCP passes; otherwise that device's pending
 * discover entry is removed, whatever its count. The alarm is stopped in both cases. Only when no
 * discover remains does it mark DHCP ready, clear the notice if it belongs to this device, clear
 * the upgrade flag, restart monitoring and return true.
 */
public boolean SignalDHCPOfferCorrect(int HardwareId)
{
	boolean bRc = false;
	if(-1 != HardwareId)
	{
		try 
		{
				RemoveUntreatedDiscover(HardwareId);
		} 
		catch (InterruptedException e1) 
		{
			logger.error("OK : Can't remove discover");
		}
	}
	DHCPClientManagement.StopAlarmDHCPOperationTask();
	try 
	{
		if(IsAllDiscoverRequesttreated()) // Are there outstanding requests as measured by devices : 1st case all request are treated
		{	
			IsDHCPReady = true;
		    DHCPProcessEngaged = false;
			if((EventNotification.EventNotifiedHardwareId != null) && (EventNotification.EventNotifiedHardwareId ==  HardwareId ))
			{
		    	EventNotification.EventNotifMessage = "";
			}
			// Besides clearing the flag, this sets the alarm's initial delay to 300 s for its next
			// start, replacing the 120 s that StopAlarmDHCPOperationTask restored above.
			SignalTFTPDownloadRunning( false, HardwareId);
			StartWatchAliveTask();
			bRc = true;
		}
	} catch (InterruptedException e1) 
	{
		logger.error("Can't test discover list");
	}
	return bRc;
}

/**
 * The serial-number counterpart: no notification is shown and the notice text stays as it is,
 * while readiness and monitoring follow the same no-pending-discover rule.
 */
public boolean SignalDHCPOfferCorrect(String serialnumber) // Signal that Serial Number has been treated by server 
{
	boolean bRc = false;
	bMustShowEventNotif = false;
	if(serialnumber.isEmpty())
	{
		try 
		{
			RemoveUntreatedDiscover(serialnumber);
		} 
		catch (InterruptedException e1) 
		{
			logger.error("OK : Can't remove discover");
		}
	}
	DHCPClientManagement.StopAlarmDHCPOperationTask();
	
	try 
	{
		if(IsAllDiscoverRequesttreated()) // Are there outstanding requests as measured by devices : 1st case all request are treated
		{
			IsDHCPReady = true;
		    DHCPProcessEngaged = false;
		    bMustShowEventNotif = false;
		    StartWatchAliveTask();
			bRc = true;
		}
	} catch (InterruptedException e1) 
	{
		logger.error("Can't test discover list");
	}
	return bRc;
}

/**
 * Raises the address-conflict error unless a TFTP wait notice for another device is on show.
 */
public void SignalDHCPAlreadyAffectedAddress(Integer DeviceHardwareId )
{
	if(EventNotification.EventNotifMessage != "WARNING_WAIT_TFTP_OPERATION" &&
			EventNotification.EventNotifMessage != "WARNING_WAIT_TFTP_OPERATION_FPGA" || DeviceHardwareId == EventNotification.EventNotifiedHardwareId)
	{
		bMustShowEventNotif = true; // Show notification
		EventNotification.EventNotifMessage = "ERROR_ADDRESS_CONFLIC_DHCP";
		EventNotification.EventNotifiedHardwareId = DeviceHardwareId;
		EventNotification.SerialNumber = "";
	}
}

/**
 * Serial-number devices get the conflict text with hardware ID -1 and no visible notification.
 */
public void SignalDHCPAlreadyAffectedAddress(String SerialNumber )
{
		bMustShowEventNotif = false;
		EventNotification.EventNotifMessage = "ERROR_ADDRESS_CONFLIC_DHCP";
		EventNotification.SerialNumber = SerialNumber;
		EventNotification.EventNotifiedHardwareId = -1;
}



/**
 * In either case the alarm's initial delay becomes 300 s, and a running alarm is restarted so the
 * new delay applies at once.
 */
public boolean SignalTFTPDownloadRunning(boolean bStatus,Integer DeviceHardwareId)
{
	bUpgradeRunning = bStatus;
	if(bUpgradeRunning){
		
		bMustShowEventNotif = true;
		EventNotification.EventNotifMessage = "WARNING_WAIT_TFTP_OPERATION";
		EventNotification.EventNotifiedHardwareId = DeviceHardwareId;
		EventNotification.SerialNumber = "";
	}
	DHCPClientManagement.ChangeTimeOutAlarmDHCPOperationTask(300); // Acknowledge DHCP operation: Waiting For Upgrade Time-out to 5 mn
	return bUpgradeRunning;
}

/**
 * Calling Stop and then Start forces monitoring back to PREPARE_TO_MONITOR with a zero counter
 * once the keep-alive timer exists, even if monitoring was already under way. Keep-alive failures
 * during the upgrade therefore count from zero.
 */
public boolean SignalFPGAUpgrade(boolean bStatus,Integer DeviceHardwareId)
{
	bUpgradeRunning = bStatus;
	if(bUpgradeRunning){
		StopWatchAliveTask();
		bMustShowEventNotif = true;
		EventNotification.EventNotifMessage = "WARNING_WAIT_TFTP_OPERATION_FPGA";
		EventNotification.EventNotifiedHardwareId = DeviceHardwareId;
		EventNotification.SerialNumber = "";
		StartWatchAliveTask(); // Says : As long as upgrade is running. Reset the state alive of device
	}
	return bUpgradeRunning;
}
public boolean IsDHCPOfferCorrect()
{
	return IsDHCPReady;
}

public boolean IsUpgradeRunning()
{
	return bUpgradeRunning;
}

/**
 * The discover is counted first, even when another device's upgrade notice stops the rest from
 * running. Otherwise the device enters the waiting state, keep-alive monitoring stops, and the
 * alarm starts with the 300 s first delay set by SignalTFTPDownloadRunning.
 */
public boolean SignalDHCPOperation(int HardwareId)
{ // Device HardwareID request a DHCP operation
	
	try 
	{
		AddUntreatedDiscover(HardwareId);
	} catch (InterruptedException e1) 
	{
		logger.error("Can't add discover");
	}
	if((EventNotification.EventNotifMessage == "WARNING_WAIT_TFTP_OPERATION" ||
			EventNotification.EventNotifMessage == "WARNING_WAIT_TFTP_OPERATION_FPGA") && HardwareId != EventNotification.EventNotifiedHardwareId)
	{ // There is an upgrade running : Do nothing
		return true;
	}
	IsDHCPReady = false;
	DHCPProcessEngaged = true;
	EventNotification.EventNotifMessage = "WARNING_WAIT_DHCP_OPERATION";
	EventNotification.EventNotifiedHardwareId = HardwareId;
	EventNotification.SerialNumber = "";
	SignalTFTPDownloadRunning(false,HardwareId); // Also sets the DHCP operation time-out
	bMustShowEventNotif = true; // Show notification
	StopWatchAliveTask();
	DHCPClientManagement.StartAlarmDHCPOperationTask(); // Acknowledge DHCP operation
	
	return true;
}
/**
 * Unlike the hardware-ID path, no discover is counted, so IsAllDiscoverRequesttreated is not
 * affected by this request.
 */
public boolean SignalDHCPOperation(String SerialNumber)
{ // Device identified by serial number requests a DHCP operation
	IsDHCPReady = false;
	DHCPProcessEngaged = true;
	EventNotification.EventNotifMessage = "WARNING_WAIT_DHCP_OPERATION";
	EventNotification.SerialNumber = SerialNumber;
	EventNotification.EventNotifiedHardwareId =-1;
	bMustShowEventNotif = false; // THERE ARE FOR USBDEVICES  NO NOTIFICATION
	StopWatchAliveTask();
	DHCPClientManagement.StartAlarmDHCPOperationTask(); // Acknowledge DHCP operation
	return true;
}


 /**
  * Acts only from DO_NOT_MONITOR and once the keep-alive timer exists, so repeated calls while
  * monitoring leave the counter alone.
  */
 private void StartWatchAliveTask()
 {
	if(tWatchAlive!=null && DeviceMonitoringState == MonitoringState.DO_NOT_MONITOR.ordinal())
	{
		logger.info("OK Reachable Device (Start Monitoring))");
		UnreachableCounter = 0;
		DeviceMonitoringState = MonitoringState.PREPARE_TO_MONITOR.ordinal();
	}
 }
 
 /**
  * Drops the whole count, so one correct offer clears several discovers from the same device.
  */
 private boolean RemoveUntreatedDiscover(int HardwareId) throws InterruptedException
 {
	 boolean bSuccess = false;
	 SemTreatedDiscoverList.acquire();
	 if(NumberOfUntreatedDiscoverList.containsKey(HardwareId))
	 {
		 NumberOfUntreatedDiscoverList.remove(HardwareId);
		 bSuccess = true;
	 }
	 SemTreatedDiscoverList.release();
	return bSuccess;
 }

 private boolean RemoveUntreatedDiscover(String serialnumber) throws InterruptedException
 {
	 boolean bSuccess = false;
	 SemTreatedDiscoverList.acquire();
	 if(NumberOfUntreatedDiscoverList.containsKey(serialnumber))
	 {
		 NumberOfUntreatedDiscoverList.remove(serialnumber);
		 bSuccess = true;
	 }
	 SemTreatedDiscoverList.release();
	return bSuccess;
 }
 /**
  * Zero pending entries means all requests are treated, so an empty table also counts as treated.
  */
 private boolean IsAllDiscoverRequesttreated() throws InterruptedException
 {
	int iUntreatedRequest = 0; 
	 SemTreatedDiscoverList.acquire();
	 iUntreatedRequest = NumberOfUntreatedDiscoverList.size();
	 SemTreatedDiscoverList.release();
	return 0 == iUntreatedRequest;
 }
 /**
  * Counts repeated discovers per device: the first request stores 1, the next 2, and so on.
  */
 private boolean AddUntreatedDiscover(int HardwareId) throws InterruptedException
 {
	 boolean bSuccess = false;
	 int iNumberOfDiscover = 0; 
	 SemTreatedDiscoverList.acquire();
	 if(NumberOfUntreatedDiscoverList.containsKey(HardwareId))
	 {
		 iNumberOfDiscover = NumberOfUntreatedDiscoverList.get(HardwareId);
		 NumberOfUntreatedDiscoverList.remove(HardwareId);
	 }
	 NumberOfUntreatedDiscoverList.put(HardwareId, ++iNumberOfDiscover);
	 SemTreatedDiscoverList.release();
	return bSuccess;
 }
 
 public void InitAlarmDHCP() 
 {
	 // A Swing timer fires on the event dispatch thread and, once started, repeats every 120 s
	 // until stopped; here it is only created.
	 tAlarmDHCP = new javax.swing.Timer(120000,new ActionListener() {
                public void actionPerformed(ActionEvent evt) 
                {
                	SignalDHCPOperationError();
                }
        });
 }
 // Wake up alarm
public static void StartAlarmDHCPOperationTask()
{
	if(null != tAlarmDHCP)
	{
		tAlarmDHCP.start();
	}
}
/**
 * The delay is in seconds, so 300 gives 300000 ms. setInitialDelay affects only the next start,
 * which is why a running alarm is stopped and restarted.
 */
public static void ChangeTimeOutAlarmDHCPOperationTask(int iDelay)
{
	if(null != tAlarmDHCP)
	{
		if(tAlarmDHCP.isRunning())
		{
			StopAlarmDHCPOperationTask();
			tAlarmDHCP.setInitialDelay(iDelay*1000);
			StartAlarmDHCPOperationTask();
		}
		else
		{
			tAlarmDHCP.setInitialDelay(iDelay*1000);
		}
	}
}
 // Stop alarm
public static void StopAlarmDHCPOperationTask()
{
	// Restoring 120 s means the next StartAlarmDHCPOperationTask waits two minutes, unless
	// ChangeTimeOutAlarmDHCPOperationTask is called in between.
	if(null != tAlarmDHCP)
	{
		tAlarmDHCP.stop();
		tAlarmDHCP.setInitialDelay(120000); // Default
	}
}
private void StopWatchAliveTask()
{
	DeviceMonitoringState = MonitoringState.DO_NOT_MONITOR.ordinal();
}


public boolean CheckIpCompatibilitywithServer(InetAddress AdressIntoLocalNetwork,InetAddress ServerAdress)
{
	byte[] srv = ServerAdress.getAddress();
	boolean bOk = true;
	byte[] neW = AdressIntoLocalNetwork.getAddress();
	for(int bytenumber = 0 ;  bytenumber < 3 ; bytenumber ++)
	{
		if(neW[bytenumber] != srv[bytenumber])
		{
			bOk = false;
		}
	}
	if(bOk)
	{
		if(neW[3] == 0)
		{
			bOk=false;
		}
	}
	return  bOk;
}
/**
 * An ID already used as some entry's last octet counts as affected. Otherwise the candidate
 * address is pinged with a 50 ms timeout and counts as affected if it answers.
 */
private boolean IsAddressAffected(InetAddress ServerAddress,Integer ReachableOrAffectedDeviceHardwareId) throws UnknownHostException
{
	boolean brc = false ;
	// is address Affected by an already present device
	if(IsIpAffected(ReachableOrAffectedDeviceHardwareId)) brc = true;
	// Is address reachable
	if(!brc)
	{
		String[] portions = ServerAddress.toString().split("\\/");
		String [] number = portions[1].split("\\.");
		// Same network, last octet replaced by the hardware id
		portions[1] = number[0] + "."+ number[1]+ "."+ number[2]+ "."+ ReachableOrAffectedDeviceHardwareId.toString();
		boolean bReachableDevice = IsDeviceReachable(InetAddress.getByName(portions[1]), 50);
		brc =  bReachableDevice;
	}
	return brc;
}
/**
 * IDs 0 and 255 are refused outright, and an UnknownHostException leaves the result false.
 */
public boolean IsAddressAcceptable(InetAddress Address,Integer Hardwareid)
{
	boolean bIsOk = false;
	if((Hardwareid!=0) && (Hardwareid!=255))
	{
		try {
		   bIsOk = !IsAddressAffected(Address,Hardwareid);
		} 
		catch (UnknownHostException e) 
		{
				e.printStackTrace();
		}
	}
	return bIsOk;
}
}
