package trophy;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * TFTP And DHCP Server GUI
 *
 */
public class gui_DHCPTFTP {

	/**
	 * The tray runs on its own thread, while the main thread stays in loopEventMonitor.
	 */
	private static Trophy_Systray systray;
	private static localization theloc = null;

	/* EventNotification */
	public static int EventNotificationDuration;
	/**
	 * The event fields are written by the monitor thread in LaunchEventDisplay and read by the
	 * launchers on the Swing thread. invokeAndWait keeps each launch reading the values set just
	 * before it.
	 */
	public static String SMessage;
	public static Trophy_SplashScreen splashScreen=null;
	public static TROPHY_Dialog errorDiag=null;
	public static String EventType;
	public static String EventEquipementType;
	public static String EventNumber;
	private static ClientInterfaceTFTPDHCP servintf = null;
	public static Frame FrameEventNotif = null;
	public static int EventNotifMessageFontSize=14;
	public static int EventNotifProductFontSize=8;
	public static String ImplVersion = null;
	static Logger logger =   Logger.getLogger(gui_DHCPTFTP.class);


	/**
	 * Main function
	 * @param args command line arguments (unused)
	 */
	@SuppressWarnings("null")
	public static void main(String[] args) {
		logger.info("Start GUI");

		theloc = new localization();
		theloc.InitLocalization();

		// Shared parent frame for every splash and dialog.
		FrameEventNotif = new Frame();

		/*
		 * Init Access to server
		 */
		try {
			// If this fails, servintf stays null and startup continues.
			servintf = new ClientInterfaceTFTPDHCP();
		} catch (SocketException e) {
			logger.error("EventNotificationManager error Starting ClientInterfaceTFTPDHCP"+e.getMessage()+"\n");
		}

		/* Keep current version of the program */
		ExtractJarVersion();

		/*
		 * Load properties from ini file
		 */
		ParseIniFile();


		// Runs after ExtractJarVersion so that ImplVersion is set before the tray can display it.
		GuiInit();
		/*
		 * Start watching for event on server
		 */
		loopEventMonitor();
	}

	private static void GuiInit() {

		/*
		 * The GUI
		 */
		logger.info("Start GuiInit\n");
		// The main thread never returns from loopEventMonitor, so the SWT loop needs this second
		// thread.
		systray = new Trophy_Systray(servintf,theloc);
		if (null != systray) {
			logger.info("GuiInit : Create thread\n");
			/*
			 * Programme Principal comme le display est bloquant
			 */
			Thread t_graphic = new Thread( systray );
			if (null !=t_graphic) {
				logger.info("GuiInit : Demarage thread\n");
				t_graphic.start();
			}
		}
	}




	/*
	 * Parse ini file for properties
	 */
	private static void ParseIniFile() {
		// If properties.ini is missing or unreadable, the defaults 14 and 8 are kept. A missing
		// key reaches parseInt as null and throws NumberFormatException, which is caught. If the
		// first key fails, the second is not read.
		Properties values = new Properties();
		try (FileInputStream ini = new FileInputStream(new File("properties.ini"))) {
			values.load(ini);
		} catch (IOException e) {
			logger.error("READ_PROBLEM");
			return;
		}
		/*
		 * Read information from ini
		 */
		try {
			EventNotifMessageFontSize = Integer.parseInt(values.getProperty("SplashScreenMessageFontSize"));
			EventNotifProductFontSize = Integer.parseInt(values.getProperty("SplashScreenProductFontSize"));
		} catch (NumberFormatException f) {
			logger.error("Can't read parameters in property file");
		}
	}

	private static void ExtractJarVersion() {
		Package p = gui_DHCPTFTP.class.getPackage();
		logger.info("DHCPTFTP_Serv Specification Version : "+p.getSpecificationVersion());
		// getImplementationVersion returns null when the package carries no manifest version.
		setImplVersion(p.getImplementationVersion());
		logger.info("DHCPTFTP_Serv Implementation Version : "+ImplVersion);
	}

	/**
	 * Gets the implementation version.
	 *
	 * @return the implementation version
	 */
	public static String getImplVersion() {
		return ImplVersion;
	}

	/**
	 * Sets the implementation version.
	 *
	 * @param implVersion the new implementation version
	 */
	private static void setImplVersion(String implVersion) {
		ImplVersion = implVersion;
	}

	/* SPLASH NOTIFICATION */

	/** Runnable Object SplashScreen. */
	final static Runnable SplashScreenLauncher = new Runnable() {
		// Runs on the Swing thread. An existing splash is replaced only when GetMessage() differs
		// from the title and SMessage it would show; otherwise it stays on screen with its
		// original duration.
		public void run() {
			String SplashScreenTitle = "";
			String SplashEquipementName = "";
			// Any type other than "EXTRA" uses the intra-oral name.
			if (EventEquipementType.equals("EXTRA")) {
				SplashEquipementName = theloc.ExtraOralEquipementName;
			}
			else {
				SplashEquipementName = theloc.IntraOralEquipementName;
			}
			SplashScreenTitle = EventType+" "+ EventNumber;
			if (splashScreen == null) {
				splashScreen=new Trophy_SplashScreen(SplashScreenTitle+" : "+SMessage,FrameEventNotif,EventNotificationDuration,EventNotifMessageFontSize,EventNotifProductFontSize,SplashEquipementName);
			}
			else {
				if (!splashScreen.GetMessage().equals(SplashScreenTitle+" : "+SMessage)) {
					gui_DHCPTFTP.StopSplashScreen();
					splashScreen=new Trophy_SplashScreen(SplashScreenTitle+" : "+SMessage,FrameEventNotif,EventNotificationDuration,EventNotifMessageFontSize,EventNotifProductFontSize,SplashEquipementName);
				}
			}
		}
	};


	/* ERROR NOTIFICATION */
	/** Runnable Object Error Dialog. */
	final static Runnable ErrorDialogLauncher = new Runnable() {
		public void run() {
			String ErrorDialogTitle = "";
			ErrorDialogTitle =  EventType+" "+ EventNumber;
			if (gui_DHCPTFTP.errorDiag == null) {
				errorDiag = new TROPHY_ErrorDialog(SMessage,ErrorDialogTitle,FrameEventNotif);
			}
			else {
				if (!gui_DHCPTFTP.errorDiag.GetMessage().equals(SMessage)) {
					gui_DHCPTFTP.StopErrorDialog();
					errorDiag = new TROPHY_ErrorDialog(SMessage,ErrorDialogTitle,FrameEventNotif);
				}
			}
		}
	};

	/* INFO NOTIFICATION */
	/** Runnable Object Info Dialog. */
	final static Runnable InfoDialogLauncher = new Runnable() {
		public void run() {
			String InfoDialogTitle = "";
			if (EventEquipementType.equals("EXTRA")) {
				InfoDialogTitle = theloc.ExtraOralEquipementName+" : "+ EventType+" "+ EventNumber;
			}
			else if (EventEquipementType.equals("INTRA")) {
				InfoDialogTitle = theloc.IntraOralEquipementName+" : "+ EventType+" "+ EventNumber;
			}
			else {
				InfoDialogTitle = "Unknown Device "+" : "+EventType+" "+EventNumber;
			}
			// Info dialogs share the errorDiag slot with error dialogs, so one replaces the other.
			if (gui_DHCPTFTP.errorDiag == null) {
				errorDiag = new TROPHY_InfoDialog(SMessage,InfoDialogTitle,FrameEventNotif);
			}
			else {
				if (!gui_DHCPTFTP.errorDiag.GetMessage().equals(SMessage)) {
					gui_DHCPTFTP.StopErrorDialog();
					errorDiag = new TROPHY_InfoDialog(SMessage,InfoDialogTitle,FrameEventNotif);
				}
			}
		}
	};

	/** Destroy splashScreen. */
	private static void StopSplashScreen()
	{
		if (splashScreen != null) {
			splashScreen.StopSplashScreen();
			splashScreen = null;
		}
	}

	/** Destroy error dialog. */
	private static void StopErrorDialog()
	{
		if (errorDiag != null) {

			errorDiag.StopErrorDialog();
			errorDiag = null;
		}
	}

	/**
	 * Image loader.
	 *
	 * @param File image file
	 *
	 * @return SWT Image
	 */
	public static Image ImageLoader(String File) {
		InputStream is = null;

		// Looked up through the system class loader, so the image must sit at the classpath root.
		URL im = ClassLoader.getSystemResource(File);
		Image swtimage = null;
		if (null != im) {
			logger.info(im.toString());

			try (InputStream ins = im.openStream()) {
				ImageData imgdata = new ImageData(ins);
				// With a null device, SWT uses the current thread's display, so this is called on
				// the tray thread after its Display exists.
				swtimage=new Image(null, imgdata);
			} catch (IOException e) {
				logger.error("ImageLoader : Pb opening "+File+e.getMessage()+"\n");
			}
		}
		else
			logger.error("Can't Find "+File);
		return swtimage;
	}
	
	/**
     * Image loader (AWT)
     * 
     * 
     * @param imageFileName
     *            image file name
     * 
     * @return AWT Image
     */
	public static java.awt.Image ImageAWTLoader(String imageFileName) {
		ImageIcon ii = new ImageIcon(ClassLoader.getSystemResource(imageFileName));
		return ii.getImage();
	}

	/*
	 * Launch various screen depending on Event
	 */
	/**
	 * Starts a notification event depending on event type.
	 */
	public static void LaunchEventDisplay() {
		EventEquipementType = servintf.getEventNotificationEquipementType();
		EventNumber =theloc.EventNumber.getProperty(servintf.getEventNotificationMessage());
		EventType = theloc.EventType.getProperty(servintf.getEventNotificationMessage());
		// A message key with no event number shows nothing and leaves the previous display as it
		// is.
		if (EventNumber != null) {
			// Integer.decode also accepts hex and octal, for example "0x10" gives 16 and "010"
			// gives 8.
			EventNotificationDuration = Integer.decode(theloc.EventNotificationDuration.getProperty(servintf.getEventNotificationMessage()));
			SMessage = theloc.messages.getString(servintf.getEventNotificationMessage());
			logger.info("Event Notification Message "+servintf.getEventNotificationMessage());

			logger.info("SMessage "+SMessage);

			// Only the {0} placeholder is filled, and always with the extra-oral name.
			if (SMessage.contains("{0}")) {
				if(theloc.ExtraOralEquipementName != null) {
					SMessage = new MessageFormat(SMessage, theloc.RessourceLocale).format(new String[]{theloc.ExtraOralEquipementName}, new StringBuffer(), null).toString();
				}
			}


			// "E" opens an error dialog, "I" opens a splash, and anything else opens an info
			// dialog.
			if (EventType.equals("E")) {
				LaunchErrorDialog();
			}
			else if(EventType.equals("I")){
				LaunchSplashScreen();
			}
			else {
				LaunchInfoDialog();
			}
		}
	}

	public static void LaunchSplashScreen() {
		// A splash and an error dialog are never shown together; each launch closes the other kind
		// first.
		StopErrorDialog();
		try {
			logger.info(EventType+EventNumber+" "+SMessage.replaceAll("\\n", ""));
			// Blocks the monitor thread until the window is built, so the next event cannot
			// overwrite the shared fields in the meantime.
			SwingUtilities.invokeAndWait(SplashScreenLauncher);
		}
		catch (Exception e) {
			logger.error ("LaunchSplashScreen invokeAndWait Error"+e.getMessage()+"\n");
		}
	}

	/**
	 * Starts an error dialog.
	 */

	public static void LaunchErrorDialog() {
		StopSplashScreen();
		try {
			SMessage.replaceAll("\n", "");
			logger.error(EventType+EventNumber+" "+SMessage.replaceAll("\\n", ""));
			SwingUtilities.invokeAndWait(ErrorDialogLauncher);
		}
		catch (Exception e) {
			logger.error ("LaunchErrorDialog invokeAndWait Error"+e.getMessage()+"\n");
		}
	}

	public static void LaunchInfoDialog() {
		StopSplashScreen();
		try {
			SMessage.replaceAll("\n", "");
			logger.error(EventType+EventNumber+" "+SMessage.replaceAll("\\n", ""));
			SwingUtilities.invokeAndWait(InfoDialogLauncher);
		}
		catch (Exception e) {
			logger.error ("InfoDialogLauncher invokeAndWait Error"+e.getMessage()+"\n");
		}
	}
	/*
	 * stops display
	 */
	/**
	 * Stops previous event display.
	 */
	public static void StopEventDisplay() {
		// When no event type has been set yet, both kinds of display are closed. Error and info
		// dialogs share errorDiag, so any type but "I" closes it.
		if (EventType != null) {
			if (!EventType.equals("I")) {
				StopErrorDialog();
			}
			else {
				StopSplashScreen();
			}
		}
		else {
			StopErrorDialog();
			StopSplashScreen();
		}
	}


	/**
	 * Loop for listening a modification of state in event display.
	 */
	public static void loopEventMonitor() {

		while (true) {
			try {
				// Each permit signals one state change. After an interruption, the state is still
				// checked, without a permit.
				servintf.eventSem.acquire();
			} catch (InterruptedException e) {
				logger.error("loopEventMonitor eventSem acquire Error"+e.getMessage()+"\n");
			}
			if (servintf.isEventActive())
				LaunchEventDisplay();
			else
				StopEventDisplay();
		}

	}
}
