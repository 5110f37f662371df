/*
 * Reads, writes and deletes Windows registry values by running the reg command and scanning its
 * text output. Every method starts the process, drains its standard output through a StreamReader
 * thread, waits for exit, joins the reader, then searches the captured text. Errors are swallowed
 * or only logged; readers return null or -1 and writers return false.
 */
package trophy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public class Regquery {

    // regedit utility
    private static final String REGSTR_TOKEN = "REG_SZ";
    private static final String REGDWORD_TOKEN = "REG_DWORD";
    private static final String REGMULTISTR_TOKEN = "REG_MULTI_SZ";
    
    public static final String DEVICEIP_KEY = "DeviceIpAddress";
    public static final String DEVICEIP_KEY_CEPH = "DeviceIpAddressCeph"; 
    public static final String TW_LANG_REG_PATH_CURRENT_USER = "HKEY_CURRENT_USER\\Software\\TROPHY\\TW\\Language";
    public static final String TW_LANG_REG_PATH_CLASSES_ROOT = "HKEY_CLASSES_ROOT\\TROPHY\\TW\\Language";
    public static final String PANO_REG_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\Trophy\\PANO";
    public static final String K9500_REG_PATH = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\Trophy\\AcqK9500";
    public static final String K9500_PORT_KEY = "InternalPortValue";
    public static final String TYPE_PANO_KEY = "TypePano";
    public static final int    PANOYOSHIDA19 = 20;
    public static final String TROPHY_REG_PATH = "HKEY_CLASSES_ROOT\\TROPHY\\PANO\\ETHERNET";
    
    // Log description
	static Logger logger = Logger.getLogger(Regquery.class);

	/**
	 * Returns the text after REG_SZ, trimmed: output "    TypePano    REG_SZ    abc" gives "abc".
	 * Returns null when the token is missing or the command fails.
	 */
	public static String getStringKey(String keyPath, String valueName) {
		Process proc;

		try {
			// Runtime.exec splits this string on whitespace, so a key path or value name with
			// spaces is split into separate arguments.
			String cmd = "reg query " + keyPath + " /v " + valueName;
			proc = Runtime.getRuntime().exec(cmd);
			// read the command output
			StreamReader output = new StreamReader(proc.getInputStream());

			output.start();

			// wait for the command to finish
			proc.waitFor();
			output.join();
			String result = output.getResult();

			int index= result.indexOf(REGSTR_TOKEN);
			
			if (index == -1){
				return null;
			}
			
			return (result.substring(index + REGSTR_TOKEN.length()).trim());

		}

		catch (Exception e) {
		}

		return null;
	}

	/**
	 * Same scan as getStringKey but for REG_MULTI_SZ; returns the raw remainder as reg prints it,
	 * without splitting it into entries.
	 */
	public static String getMultiStringKey(String keyPath, String valueName) {
		Process proc;

		try {
			String cmd = "reg query " + keyPath + " /v " + valueName;
			proc = Runtime.getRuntime().exec(cmd);
			// read the command output
			StreamReader output = new StreamReader(proc.getInputStream());

			output.start();

			// wait for the command to finish
			proc.waitFor();
			output.join();
			String result = output.getResult();

			int index = result.indexOf(REGMULTISTR_TOKEN);
			
			if (index == -1){
				return null;
			}
			
			return (result.substring(index + REGMULTISTR_TOKEN.length()).trim());

		}

		catch (Exception e) {
		}

		return null;
	}
	
	/**
	 * Lists the key and its subkeys recursively with /s and returns every line from the first
	 * occurrence of keyPath onward.
	 */
	public static String[] getStringList(String keyPath) {
		Process proc;

		try {
			String cmd = "reg query " + keyPath + " /s";
			proc = Runtime.getRuntime().exec(cmd);
			// read the command output
			StreamReader output = new StreamReader(proc.getInputStream());

			output.start();

			// wait for the command to finish
			proc.waitFor();
			output.join();
			String result = output.getResult();

			
			int index= result.indexOf(keyPath);
			
			if (index == -1){
				return null;
			}
			
			// Split only on "\n", so any "\r" before a line break stays at the end of its element.
			return (result.substring(index).trim().split("\n"));

		}

		catch (Exception e) {
		}

		return null;
	}	

	/**
	 * Parses the hex after REG_DWORD: "REG_DWORD    0x1f" trims to "0x1f", splitting on "x" gives
	 * "1f", and base 16 gives 31. A missing token, a failed command or a value above
	 * Integer.MAX_VALUE, such as 0xffffffff, falls through to -1.
	 */
	public static int getIntKey(String keyPath, String valueName) {
		Process proc;

		try {
			String cmd = "reg query " + keyPath + " /v " + valueName;
			proc = Runtime.getRuntime().exec(cmd);
			// read the command output
			StreamReader output = new StreamReader(proc.getInputStream());

			output.start();

			// wait for the command to finish
			proc.waitFor();
			output.join();
			String result = output.getResult();

			// Verifie message en erreur si check correct
			int index= result.indexOf(REGDWORD_TOKEN);
			
			if (index == -1){
				throw new FileNotFoundException(keyPath + "\\" + valueName + ": No correct information : check the installation of kdis" );
			}
			
			
			result = result.substring(index + REGDWORD_TOKEN.length()).trim().split("x")[1];

			return Integer.valueOf(result, 16);

		}

		catch (Exception e) {
		}

		return -1;
	}

	public static boolean SetStringKey(String keyPath, String valueName, String keyData) {			
		return SetStringKeyBase(keyPath, valueName, keyData, REGSTR_TOKEN);
	}

	public static boolean SetMultiStringKey(String keyPath, String valueName, String keyData) {			
		return SetStringKeyBase(keyPath, valueName, keyData, REGMULTISTR_TOKEN);
	}
	
	/**
	 * Writes with /f so an existing value is overwritten without a prompt; success is detected
	 * only by the word "successfully" in reg's output. keyData is appended unquoted, so exec
	 * splits it at any whitespace.
	 */
	public static boolean SetStringKeyBase(String keyPath, String valueName, String keyData, String regType) {
		Process proc;

		try {
			String cmd = "reg add " + keyPath + " /v " + valueName + " /t " + regType + " /d "
					+ keyData + " /f";
			proc = Runtime.getRuntime().exec(cmd);
			// read the command output
			StreamReader output = new StreamReader(proc.getInputStream());

			output.start();

			// wait for the command to finish
			proc.waitFor();
			output.join();
			String result = output.getResult();

			// Verifie message en erreur si check correct
			int index= result.indexOf("successfully");
			if (index != -1){
				return true;
			}
			
			
			return false;

		}

		catch (Exception e) {
			logger.error("[SetStringKey] Error ");
		}

		return false;
	}	
	
	/**
	 * Passes the int in decimal for a REG_DWORD value; the same "successfully" check decides the
	 * result.
	 */
	public static boolean SetIntKey(String keyPath, String valueName, int value) {
		Process proc;

		try {
			String cmd = "reg add " + keyPath + " /v " + valueName + " /t " + REGDWORD_TOKEN + " /d "
					+ value + " /f";
			proc = Runtime.getRuntime().exec(cmd);
			// read the command output
			StreamReader output = new StreamReader(proc.getInputStream());

			output.start();

			// wait for the command to finish
			proc.waitFor();
			output.join();
			String result = output.getResult();

			// Verifie message en erreur si check correct
			int index= result.indexOf("successfully");
			if (index != -1){
				return true;
			}
			
			
			return false;

		}

		catch (Exception e) {
			logger.error("[SetIntKey] Error ");
		}

		return false;
	}	

	/**
	 * Deletes one value, not the key, with /f to skip confirmation; returns false on missing
	 * success text or any exception.
	 */
	public static boolean RemoveKey(String keyPath, String valueName) {
		Process proc;

		try {
			String cmd = "reg delete " + keyPath + " /v " + valueName + " /f";
			proc = Runtime.getRuntime().exec(cmd);
			// read the command output
			StreamReader output = new StreamReader(proc.getInputStream());

			output.start();

			// wait for the command to finish
			proc.waitFor();
			output.join();
			String result = output.getResult();

			// Verifie message en erreur si check correct
			int index= result.indexOf("successfully");
			if (index != -1){
				return true;
			}
			
			
			return false;

		}

		catch (Exception e) {
		}

		return false;
	}	
	
	/**
	 * Copies a stream into a StringWriter on its own thread until end of stream; callers join it
	 * before getResult so the text is complete.
	 */
	static class StreamReader extends Thread {
		private InputStream is;
		private StringWriter sw;

		StreamReader( InputStream is ) {
			this.is = is;
			sw = new StringWriter();
		}

		/**
		 * Each byte read is written as one char, so bytes 0-255 map directly to chars; an
		 * IOException ends the copy silently and keeps what was read.
		 */
		public void run(){
			try{
				int c;
				while ( ( c = is.read() ) != -1 )
					sw.write( c );
			}
			catch ( IOException e ){;}
		}

		String getResult(){
			return sw.toString();
		}
	}	



}
