package trophy.service;

import java.util.TimerTask;

public class UpgradeTask extends TimerTask {

	private MainServer mainserver;

	public UpgradeTask(MainServer mainserver){
		this.mainserver = mainserver;
	}
	/**
	 * Rescans the network interfaces and starts DHCP servers on new ones.
	 */
	public void run() {
		this.mainserver.ServerManager();
	}
}
