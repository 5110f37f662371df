/*
 * Connects over Cajo to a service on localhost, then polls it once a second and caches what it
 * reports: systray state, event notification settings, service version, Ethernet client table and
 * FTP upgrade file. The constructor blocks until StartCajoLayer finds a server. It then schedules
 * a MonitorServTask on a Timer thread, which calls PollTFTPDHCPServ. When a poll throws, the task
 * reconnects through StartCajoLayer or resets through InitMember. The getters return the last
 * cached values, and eventSem gains one permit for each detected notification change, so another
 * thread can wait on it.
 */
package trophy;

import gnu.cajo.Cajo;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

import trophy.service.DHCPClientInfo;
import trophy.service.FtpUpgradeFile;
import trophy.service.interfaceTrophyServiceCajo;

public class ClientInterfaceTFTPDHCP{
	/**
	 * Static, so all instances share this proxy; null means no connection, which makes the next
	 * poll reset the fields and throw.
	 */
	private static interfaceTrophyServiceCajo stub = null;
	private interfaceTrophyServiceCajo.SystrayState state = null;
	
	private boolean EventNotificationActive = false;
	private String EventNotificationMessage = null;
	private String EventNotificationEquipementType = null;
	
	private String DHCPTFTPServiceVersion = null;
	private Hashtable<String, DHCPClientInfo> EthConf = null;
	private FtpUpgradeFile FTPFileConf = null;
	public Semaphore eventSem = null;
	
	// Log description
	static Logger logger = Logger.getLogger(ClientInterfaceTFTPDHCP.class);
	
	
	// Variable for ifconfig
	NetworkInterface Currentintf = null;
	Enumeration<NetworkInterface> enuintf = null;
	
    // rmi registry
    private static Cajo cajo = null;	
    Timer tUpgrade;
    
    /**
     * Retries every 10 seconds with no limit, so the calling thread waits until a server answers.
     */
    public ClientInterfaceTFTPDHCP() throws SocketException{
    	boolean ret = false;
    	do {
    		ret = StartCajoLayer();
    		if (!ret) {
    			try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					logger.error("ClientInterfaceTFTPDHCP Can't Sleep correctly "+ e.getMessage()+"\n");
				}
    		}
    	} while(false == ret);

    	MonitorServTask servmon = new MonitorServTask(
				this);
    	
    	tUpgrade = new Timer();
    	if (null == eventSem){
    		// Starts with no permits and fair ordering. Each detected notification change releases
    		// one permit, so it exists before the first poll.
    		eventSem = new Semaphore(0,true);
    	}
    	// Zero delay and a 1000 ms period: the first poll runs at once on the Timer thread, then
    	// one runs each second.
    	tUpgrade.scheduleAtFixedRate(servmon, 0, 1000);
    	
    }
    
    /**
     * Returns true only when the lookup finds at least one server; on any failure it logs and
     * returns false, and stub keeps its previous value. Each call also replaces FTPFileConf with a
     * new FtpUpgradeFile.
     */
    protected boolean StartCajoLayer(){
    	boolean ret = false;
    	FTPFileConf = new FtpUpgradeFile();
    	
    	String ip = "localhost";
    	
    	try{
    		cajo = new Cajo( 0, ip, ip );
    	}
    	catch(Exception e){
    		logger.error("StartCajoLayer : Create Cajo Object" + e.getMessage()+"\n");
    	}
    	
    	try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			logger.error("StartCajoLayer : Sleep " + e.getMessage()+"\n");
		}
		
    	Object[] remote = null;
    	try {
			remote = cajo.lookup( interfaceTrophyServiceCajo.class );
		} catch (Exception e) {
			logger.error("StartCajoLayer : lookup " +  e.getMessage()+"\n" );
		}    	
    	
		if( remote != null && remote.length > 0 ){
			      
			  logger.info( "Found Server" + remote.length );
			  // When several servers answer, only the first one found is used.
			  stub = (interfaceTrophyServiceCajo)cajo.proxy( remote[0], interfaceTrophyServiceCajo.class );
			  ret = true;
			}
			else {
			  logger.info( "No servers found" );
			}
		
		return ret;
    }
        

    
    /**
     * Clears the cached state and the stub, so the next poll throws and leads to a reconnect
     * attempt; FTPFileConf and the equipment type keep their last values.
     */
    public boolean InitMember(){
    	
    	boolean ret = true;
    	try {
    	state = interfaceTrophyServiceCajo.SystrayState.SYSTRAY_NOK;
		EventNotificationActive = false;
		EventNotificationMessage = null;
		DHCPTFTPServiceVersion = null;
		EthConf = null;
		stub  =null;
    	}
    	catch(RuntimeException e){
    		logger.error("InitMember : init error "+e.getMessage()+"\n");
    		ret = false;

    	}
    	return ret;
    }
    
    private interfaceTrophyServiceCajo.SystrayState stubgetSystrayState(){
    	state = stub.getSystrayState();
    	return(state);
    }
    
    /**
     * Updates the cache only when the reported message is non-null. With no cached message, only a
     * change of the active flag counts: cached (false, null) with reported (true, "A") stores both
     * and releases one permit, but reported (false, "A") stores nothing. With a cached message, a
     * changed flag or changed text counts: (true, "A") then (true, "B") releases a permit. Returns
     * the cached flag after any update.
     */
    private boolean  stubGetEventNotifConf() {
    	interfaceTrophyServiceCajo.EvntNotCnf evntCnf = stub.GetEvntNotConf();
    	boolean newActive = evntCnf.bIsActive;
    	String  newMessage = evntCnf.Message;
    	String  newEquipementType = evntCnf.EquipementType;

    	
    	if (null != newMessage){
    		if (null != EventNotificationMessage ){
    			
    			if ((EventNotificationActive != newActive) || (newMessage.compareTo(EventNotificationMessage) != 0)) {
    				EventNotificationActive = newActive;
    				EventNotificationMessage = newMessage;
    				EventNotificationEquipementType = newEquipementType;
    				eventSem.release();
    			}
    		}
    		else if (EventNotificationActive != newActive) {
        		   EventNotificationActive = newActive;
   				   EventNotificationMessage = newMessage;
   				   EventNotificationEquipementType = newEquipementType;
       			   eventSem.release();
       		}
    		
    	}
    	
    	return(EventNotificationActive);
    }

    private String stubgetDHCPTFTPServiceVersion(){
    	DHCPTFTPServiceVersion = stub.getDHCPTFTPServiceVersion();
    	return(DHCPTFTPServiceVersion);
    }

    private Hashtable<String, DHCPClientInfo>  stubgetEthernetConfiguration(){
    	EthConf = stub.getEthernetConfiguration();
    	return(EthConf);
    }

    private FtpUpgradeFile  stubgetFTPUpgradeFile(){
    	// Keeps the result of clone() instead of the returned object itself.
    	FTPFileConf  = (FtpUpgradeFile)stub.getFTPUpgradeFile().clone();
    	return(FTPFileConf);
    }

    // getters
    public interfaceTrophyServiceCajo.SystrayState getSystrayState(){
    	return state;
    }	
    
    public boolean isEventActive(){
    	return EventNotificationActive;
    }

    public String getEventNotificationMessage(){
    	return EventNotificationMessage;
    }
    
    public String getDHCPTFTPServiceVersion(){
    	return DHCPTFTPServiceVersion;
    }
    
    public String getEventNotificationEquipementType(){
    	return EventNotificationEquipementType;
    }    
    
    public Hashtable<String, DHCPClientInfo> getEthernetConfiguration(){
    	return EthConf;
    }

    public FtpUpgradeFile getFTPUpgradeFile(){
    	return FTPFileConf;
    }
        
    /**
     * Queries the stub in a fixed order; an exception from any remote call skips the remaining
     * calls and reaches the caller, MonitorServTask. Without a stub it resets the fields and
     * throws IOException, so the task tries to reconnect.
     */
    public void PollTFTPDHCPServ()   throws Exception {
    	if (null != stub){
    		
    		stubgetSystrayState();
    		stubGetEventNotifConf();
    		stubgetDHCPTFTPServiceVersion();
    		stubgetEthernetConfiguration();
    		stubgetFTPUpgradeFile();

    	}
    	else {
    		InitMember();
    		throw new IOException("Empty stub");
    	}
    }

	
}
