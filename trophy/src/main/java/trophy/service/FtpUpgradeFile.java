package trophy.service;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * The upgrade images the ExtraOral plugin offers, as it crosses the status link to the tray.
 */
public class FtpUpgradeFile implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Device id, then "Firm" or "Eboot", then version, then image file name.
	 */
	public Hashtable<String, Hashtable<String, Hashtable<Integer, String>>> data = new Hashtable<String, Hashtable<String, Hashtable<Integer, String>>>();

	/**
	 * A new object with a table of its own, holding the same per-device entries.
	 */
	@Override
	public Object clone() {
		FtpUpgradeFile copy = new FtpUpgradeFile();
		copy.data.putAll(data);
		return copy;
	}
}
