/*
 * Answers the tray's status queries by reading state that MainServer holds in its DHCP manager and
 * plugin table; none of these methods changes that state.
 */
package trophy.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import org.apache.log4j.Logger;

import trophy.service.plugServDHCP.PlugServDHCP_Base;

public class InterfaceServTFTPDHCP implements interfaceTrophyServiceCajo {

	static Logger logger = Logger.getLogger(InterfaceServTFTPDHCP.class);
	private static final long serialVersionUID = 8374883199439783196L;
	
	@Override
	public SystrayState getSystrayState(){
		SystrayState ret = interfaceTrophyServiceCajo.SystrayState.SYSTRAY_NOK;
		if (MainServer.ManagerDHCP.IsUpgradeRunning())
		{
			ret = interfaceTrophyServiceCajo.SystrayState.SYSTRAY_UPGRADE;	
		}
		else
		{
			if ((MainServer.ManagerDHCP.IsDHCPOfferCorrect()))
			{
				if (MainServer.ManagerDHCP.UnreachableCounter < DHCPClientManagement.NUMBER_KEEP_ALIVE_TRY_MAX_BEFORE_WARNING)
				{
					ret = interfaceTrophyServiceCajo.SystrayState.SYSTRAY_OK;	
				}
			}
		}
		
		return ret;
	}

	@Override
	public String getDHCPTFTPServiceVersion() {
		return MainServer.getImplVersion();
	}

	@Override
	public Hashtable<String, DHCPClientInfo> getEthernetConfiguration() {
		return MainServer.ManagerDHCP.GetNetworkHash();
	}

	@Override
	public FtpUpgradeFile getFTPUpgradeFile() {
		if (MainServer.pluginManager.hshplug.containsKey("ExtraOral")){
			PlugServDHCP_Base plugin = MainServer.pluginManager.hshplug.get("ExtraOral");
			try {
				Method m = plugin.getClass().getMethod("getFTPUpgradeFile");
				return (FtpUpgradeFile) m.invoke(plugin, (Object[]) null);
			} catch (SecurityException e) {
				logger.error("Pb of security asking for getFTPUpgradeFile "+e.toString());
			} catch (NoSuchMethodException e) {
				logger.error("Pb asking for getFTPUpgradeFile "+e.toString());
			} catch (IllegalArgumentException e) {
				logger.error("Pb asking for getFTPUpgradeFile "+e.toString());
			} catch (IllegalAccessException e) {
				logger.error("Pb asking for getFTPUpgradeFile "+e.toString());
			} catch (InvocationTargetException e) {
				logger.error("Pb asking for getFTPUpgradeFile "+e.toString());
			}
		}
		return null;
	}
	
	@Override
	public EvntNotCnf GetEvntNotConf()
	{
		EvntNotCnf evntNotifCnf = new EvntNotCnf();

		evntNotifCnf.bIsActive = MainServer.ManagerDHCP.bMustShowEventNotif;
		
		if ((MainServer.ManagerDHCP.EventNotification.EventNotifMessage!=null))
		{
			evntNotifCnf.Message = MainServer.ManagerDHCP.EventNotification.EventNotifMessage;
		}
		
		evntNotifCnf.EquipementType = "";
		if (MainServer.ManagerDHCP.EventNotification.SerialNumber == null 
				|| MainServer.ManagerDHCP.EventNotification.SerialNumber.isEmpty()	)
		{
			evntNotifCnf.EquipementType = "EXTRA";	
		}
		else
		{
			if (MainServer.ManagerDHCP.EventNotification.EventNotifiedHardwareId == -1)
			{
				evntNotifCnf.EquipementType = "INTRA";
			}
		}
		
		return evntNotifCnf;
	}

	

}
