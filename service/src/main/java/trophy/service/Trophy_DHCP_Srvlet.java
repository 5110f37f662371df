/*
 * Answers DHCP traffic for one interface by passing vendor-tagged requests to plugin services.
 * init reads optional lease, renewal and rebinding times, turns serverAddress back into an
 * InetAddress, and asks each loaded plugin for a service bound to this interface, that address and
 * the shared client manager. service filters packets, lets the first accepting plugin build the
 * reply, and stamps the configured timers on it.
 */
package trophy.service;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.dhcp4java.DHCPConstants;
import org.dhcp4java.DHCPCoreServer;
import org.dhcp4java.DHCPPacket;
import org.dhcp4java.DHCPServerInitException;
import org.dhcp4java.examples.DHCPSnifferServlet;

import trophy.service.plugServDHCP.PlugServDHCPManager;
import trophy.service.plugServDHCP.PlugServDHCP_Service;

public class Trophy_DHCP_Srvlet extends DHCPSnifferServlet {
  public static final String TROPHYVENDORCLASS ="TROPHY";
  static Logger logger = Logger.getLogger(Trophy_DHCP_Srvlet.class);

  /**
   * Defaults in seconds: 604800 is 7 days, 259200 is 3 days, 432000 is 5 days.
   */
  private int Trophy_DHCP_Servlet_Lease_Time=604800;
  private int Trophy_DHCP_Servlet_Renewal_Time =259200;
  private int Trophy_DHCP_Servlet_Rebinding_Time = 432000;
  private  InetAddress servAddr;
  private List<PlugServDHCP_Service> hshDHCPServ;
  private DHCPClientManagement clientManager;
  private String PrivateInterfaceName;
  private PlugServDHCPManager plugManager;

  public Trophy_DHCP_Srvlet(String TrName,DHCPClientManagement clientManagerParam, PlugServDHCPManager plugManagerParam) {
	  this.PrivateInterfaceName = TrName;
	  this.plugManager = plugManagerParam;
	  logger.info("Starting Trophy_DHCP_Srvlet on "+TrName+"\n");
	  hshDHCPServ = new LinkedList<PlugServDHCP_Service>();
	  clientManager = clientManagerParam;
  }

  public void init(Properties params) {
	
    servAddr = null;
    String addr = params.getProperty("serverAddress");
    
    // A missing key makes trim throw NullPointerException, so that key and every later one keep
    // their defaults. For example, with only DHCPLeaseTime=3600 set, the lease becomes 3600 while
    // renewal and rebinding stay at their defaults.
    try{
	     String lease = params.getProperty("DHCPLeaseTime").trim();
	     if (null!= lease)
	     {
	    	Trophy_DHCP_Servlet_Lease_Time= Integer.parseInt(lease);
	     }
	     String renewtime = params.getProperty("DHCPRenewalTime").trim();
	     if (null != renewtime )
	     {
	    	 Trophy_DHCP_Servlet_Renewal_Time = Integer.parseInt(renewtime);
	     }
	     String rebTime = params.getProperty("DHCPRebindingTime").trim();
	     if (null != rebTime)
	     {
	    	 Trophy_DHCP_Servlet_Rebinding_Time =Integer.parseInt(rebTime);
	     }
     }catch (NumberFormatException ex){
   	  logger.error("No properties files"); 
     }catch (NullPointerException ex){
         	  logger.error("No correct infos in properties files");
    }
      
    logger.info("DHCP Lease Time :"+Trophy_DHCP_Servlet_Lease_Time+" secs");
    logger.info("DHCP Renewal Time :"+Trophy_DHCP_Servlet_Renewal_Time+" secs");
    logger.info("DHCP Rebinding Time :"+Trophy_DHCP_Servlet_Rebinding_Time+" secs");

    
    byte[] adr = new byte[4];
    String [] bytes = addr.split("\\:");
    bytes = bytes[0].split("\\.");
    for (int i= 0;i < bytes.length;i++) {
      adr[i] = (byte)Integer.parseInt(bytes[i]);
    }
   
    try {
      servAddr = InetAddress.getByAddress(adr);
      // One service per plugin key; the order of hshDHCPServ, and so which plugin service tries
      // first, follows hshplug's key enumeration.
      Enumeration<String> enumKeys = this.plugManager.hshplug.keys();
	      while (enumKeys.hasMoreElements()) {
			String sPlug = enumKeys.nextElement();
			hshDHCPServ.add(this.plugManager.hshplug.get(sPlug).getNewPlugService(PrivateInterfaceName,servAddr,clientManager));
			
		}
      
    }catch(UnknownHostException ex) {
    	logger.info("init : DHCP Servlet "+ex.getMessage()+" \n");
    }
  }

  /**
   * Answers TROPHY vendor requests through the first plugin service
   * accepting the vendor options.
   * @return Response or null on error
   */
  public DHCPPacket service(final DHCPPacket pack) {
	  
    DHCPPacket rsp = null;
    if (!pack.isDhcp()) {
      return null;
    }

    Byte msgType = pack.getOptionAsByte(DHCPConstants.DHO_DHCP_MESSAGE_TYPE);
    if (msgType == null) 
    {
      return null;
    }
    
    byte type = msgType.byteValue();
    // A DECLINE from a MAC holding an address frees it and signals the conflict for that device; a
    // DECLINE from an unknown MAC falls to the type filter below and is dropped.
    if (type == DHCPConstants.DHCPDECLINE)
    {
    	logger.info("DHCPDECLINE \n");
    	// Remove Given ADresses
    	if (clientManager.IsMacAddressAffected(pack.getChaddrAsHex()))
    	{
			clientManager.RemoveMacAffectedAddress(pack.getChaddrAsHex());
    		clientManager.SignalDHCPAlreadyAffectedAddress(clientManager.GetHardwareIdFromMac(pack.getChaddrAsHex()));
    		return null;
    	}		
    }
    if ((type != DHCPConstants.DHCPDISCOVER) && (type != DHCPConstants.DHCPREQUEST)  && (type != DHCPConstants.DHCPINFORM)) 
    {
      return null;
    }

    String vendor = pack.getOptionAsString(DHCPConstants.DHO_VENDOR_CLASS_IDENTIFIER);
    
    //send only to my vendor
    if ((vendor == null) || (!vendor.equals(TROPHYVENDORCLASS)))
    {
      return null;
    }
    logger.info("Vendor "+vendor+"\n");
    
    
   	// The option bytes are decoded with the platform charset; without this option no reply is
   	// built.
   	byte[] optionRaw = pack.getOptionRaw(DHCPConstants.DHO_VENDOR_ENCAPSULATED_OPTIONS);
   	String vendorOptions = null;
    if (optionRaw != null)
    {
    	
    	vendorOptions = new String(optionRaw);
    	if (vendorOptions != null){
    		logger.info("Vendor Option : "+ vendorOptions);
    		for (Iterator iterator = hshDHCPServ.iterator(); iterator.hasNext();) {
    			PlugServDHCP_Service dhcpPlug =  ((PlugServDHCP_Service) iterator.next());
    			if (dhcpPlug.VendorOptionAcceptable(vendorOptions))
    			{
    				rsp = dhcpPlug.service(pack);
    				break;
    			}
			}
    	}
    }
   	 
   	 // These server timers overwrite any the plugin set, and the relay agent option is copied back
   	 // from the request.
   	 if (rsp != null)
   	 {
   		rsp.setOptionAsInt(DHCPConstants.DHO_DHCP_LEASE_TIME,Trophy_DHCP_Servlet_Lease_Time);
   		rsp.setOptionAsInt(DHCPConstants.DHO_DHCP_RENEWAL_TIME,Trophy_DHCP_Servlet_Renewal_Time);
   		rsp.setOptionAsInt(DHCPConstants.DHO_DHCP_REBINDING_TIME,Trophy_DHCP_Servlet_Rebinding_Time);
   	   
   	    rsp.setOptionRaw(DHCPConstants.DHO_DHCP_AGENT_OPTIONS,pack.getOptionRaw(DHCPConstants.DHO_DHCP_AGENT_OPTIONS));

   	    logger.info("+++Sending back to "+rsp.getAddress().getHostAddress()+" ("+rsp.getPort()+")");
    }
 
    return rsp;
  }
  
  /**
   * Standalone entry that runs the library's sniffer servlet with no properties, apart from the
   * plugin setup.
   */
  public static void main(String[] arg) {
	
    try {
      DHCPCoreServer server = DHCPCoreServer.initServer(new DHCPSnifferServlet(), null);
      (new Thread(server)).start();
    }
    catch (DHCPServerInitException ex) {
       logger.error("Server init", ex);
    }
  }
}
