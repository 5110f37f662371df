/*
 * Declares what a service offers its callers: the systray state, the event notification settings,
 * a table of DHCP clients keyed by string, the FTP upgrade file and the DHCP/TFTP service version.
 */
package trophy.service;

import java.io.Serializable;
import java.util.Hashtable;

public interface interfaceTrophyServiceCajo {

	public enum SystrayState 
	{
		SYSTRAY_OK, SYSTRAY_NOK, SYSTRAY_UPGRADE;
	}

	 public class EvntNotCnf implements Serializable {
		 	
		     private static final long serialVersionUID = 1L;
		     public boolean bIsActive=false;
		     public String Message=null;
		     public String EquipementType;
		  
	  };

	 
	 SystrayState getSystrayState();
	 EvntNotCnf GetEvntNotConf();
	 public Hashtable<String, DHCPClientInfo> getEthernetConfiguration();
	 public FtpUpgradeFile getFTPUpgradeFile();
	 public String getDHCPTFTPServiceVersion();
	 
}
