/*
 * Carries a network event type together with the IP address and interface name it concerns; it is
 * sent to observers through PluginServDHCPModel.
 */
package trophy.service.plugServDHCP;

public class PluginNetworkEvent
{
	public enum EventNetworkType { NEW_INTERFACE, DISAPPEARED_INTERFACE, UPGRADE_RUNNING }
	public EventNetworkType iType;
	public String Ip;
	public String InterfaceName;
	
		
	public PluginNetworkEvent( EventNetworkType iType, String ip, String interfaceName ) 
	{
		this.iType = iType; 
		this.Ip = ip;
		this.InterfaceName = interfaceName;
	}

}
