/*
 * Runs as a timer task that checks, through the shared client manager, whether monitored devices
 * still answer: it signals the first unreachable one by hardware id, or otherwise reports success
 * and resets the notification flag and counter. In the preparing state it only advances the state.
 */
package trophy.service;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.TimerTask;

public class WatchAliveDeviceTask extends TimerTask 
{
	DHCPClientManagement clientManager; 
	public WatchAliveDeviceTask(DHCPClientManagement clientManager)
	{
		this.clientManager = clientManager;
	}
	
      public void run() 
      {
    	  // The state is kept as an int, so it is compared against enum ordinals.
    	  if (this.clientManager.DeviceMonitoringState == DHCPClientManagement.MonitoringState.MONITOR_DEVICE.ordinal() )
    	  {
	    	// Only the first unreachable device is signalled.
	    	ArrayList<InetAddress> ListUnreached = this.clientManager.IsDeviceReachable();
	    	// A null list is treated like an empty one, meaning every device answered.
	    	if (ListUnreached != null && (!ListUnreached.isEmpty() ))
	    	{
	    		this.clientManager.SignalUnreachableDevice(this.clientManager.GetHardwareIdFromIp(ListUnreached.get(0)));
	    	}    	
	    	else
	    	{
	    		this.clientManager.SignalDHCPOfferCorrect(-1);
	    		this.clientManager.bMustShowEventNotif = false;
	    		this.clientManager.UnreachableCounter = 0;
	    	}
    	  }
    	  else if (this.clientManager.DeviceMonitoringState == DHCPClientManagement.MonitoringState.PREPARE_TO_MONITOR.ordinal())
    	  {
    		  // Raising the ordinal by one moves to the next declared state, so monitoring starts
    		  // on the following run.
    		  this.clientManager.DeviceMonitoringState ++;
    	  }
      }   

}
