/*
 * Timer task that runs one poll of the service client per tick; when the poll throws, it tries to
 * reconnect, and if that fails it stops the event display and resets the client's cached state.
 */
package trophy;

import java.util.TimerTask;

import org.apache.log4j.Logger;

public class MonitorServTask extends TimerTask {
	private ClientInterfaceTFTPDHCP intf = null;
	// Log description
	static Logger logger = Logger.getLogger(MonitorServTask.class);
	
	
	public MonitorServTask(
			ClientInterfaceTFTPDHCP inintf) {
		intf = inintf;
	}

	public void run() {
		try {
			intf.PollTFTPDHCPServ();
		} catch (Exception ex) {
			logger.error("MonitorServTask : Try To Restart Cajo connection " + ex.getMessage()+"\n");
			if (false == intf.StartCajoLayer()){
				gui_DHCPTFTP.StopEventDisplay();
				intf.InitMember();
			}
		}
	}

}
