/*
 * Both methods mark the model changed before notifying, so observers receive either a text message
 * or a PluginNetworkEvent.
 */
package trophy.service.plugServDHCP;

import java.util.Observable;

public class PluginServDHCPModel extends Observable
{
		public void fireUpdate(String msg)
	{
		setChanged();
		notifyObservers (msg);
	}
		
		public void fireUpdateNetwork(PluginNetworkEvent Ev)
		{
			setChanged();
			notifyObservers (Ev);
		}
}
