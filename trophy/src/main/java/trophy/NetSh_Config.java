/*
 * Sets a fixed IPv4 address on a named network adapter by running netsh, and reports whether the
 * command ran without an exception.
 */
package trophy;

import org.apache.log4j.Logger;

public class NetSh_Config {

	// Log description
	static Logger logger = Logger.getLogger(NetSh_Config.class);

	// changement de l'IPADRESS fixe
	public static boolean DisabledDHCPWithStaticAddress(String NetWorkAdaptor,
			String FixeIP) {
		Process proc;
		boolean ret = false;

		try {
			String cmd = "netsh interface ip set address name=\""
					+ NetWorkAdaptor + "\" static " + FixeIP + " " + "255.255.255.0" + " ";
			proc = Runtime.getRuntime().exec(cmd);
			// read the command output
			Regquery.StreamReader output = new Regquery.StreamReader(proc.getInputStream());

			// Drains the command's output on its own thread so the process cannot stall on a full
			// pipe; the text is read but not checked, so true only means netsh ran and ended.
			output.start();

			// wait for the command to finish
			proc.waitFor();
			output.join();
			output.getResult();

			ret = true;

		}

		catch (Exception e) {
			logger.error("Can't Configure " + NetWorkAdaptor + " with " + FixeIP);
		}

		return ret;
	}
}
