/*
 * Runs an SWT system-tray icon on its own thread and shows the service's state and details through
 * it. run creates the Display, the tray item and three icons, and registers a right-click
 * listener. It then loops, dispatching events; when idle it polls the service state through
 * ChangeDisplay to swap the icon, then sleeps 100 ms. Each right-click rebuilds the popup from
 * scratch: the general items first, then devices that report a serial number, then devices that
 * report a hardware id. All widget calls must stay on the thread that created the Display.
 */
package trophy;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

import trophy.service.DHCPClientInfo;
import trophy.service.FtpUpgradeFile;
import trophy.service.interfaceTrophyServiceCajo;

public class Trophy_Systray implements Runnable {
	/**
	 * Reassigned on every menu build to the item showing the service and GUI versions.
	 */
	public MenuItem ServerVersion;

	/**
	 * Created in run and disposed by the Exit item, which also ends the event loop.
	 */
	public Display display = null ;
	/**
	 * Loaded from the classpath in run; ImageLoader returns null when a resource is not found.
	 */
	public Image img, ImgError,ImgTFTP;
	public TrayItem item;
	private localization theloc = null;
	private ClientInterfaceTFTPDHCP intfServ;
	/**
	 * Decides whether the upgrade-file submenu appears or the version item sits directly in the
	 * popup.
	 */
	private boolean bIsExtraOralEquipementinstalled;
	Logger logger = Logger.getLogger(Trophy_Systray.class);

	public Trophy_Systray(ClientInterfaceTFTPDHCP intf, localization nloc)
	{
		this.intfServ = intf;
		this.theloc = nloc;
		// Read once, so the menu layout is fixed for the life of this object.
		bIsExtraOralEquipementinstalled = theloc.bIsExtraOralEquipementInstalled();
	}

	@Override
	public void run() {
		// Creating the Display here makes this thread the SWT UI thread.
		display= new Display();

		if(null != display) {
			final Tray tray = display.getSystemTray();
			// Without a tray, item stays null, so ChangeDisplay never touches it, but the event
			// loop below still runs.
			if(tray != null) {
				item = new TrayItem(tray, SWT.NONE);
				img=gui_DHCPTFTP.ImageLoader("TrophyLogo.gif");
				ImgError=gui_DHCPTFTP.ImageLoader("TrophyErrorLogo.gif");
				ImgTFTP=gui_DHCPTFTP.ImageLoader("TrophyTFTPLogo.gif");
				item.setToolTipText(theloc.messages.getString("DHCP_TFTP_RUNNING"));

				item.addListener(SWT.MenuDetect,new Listener() {
					// The previous popup's shell, disposed with its menus when the next one is built
					private Shell shell;

					public void handleEvent(Event event) {
						// The general section goes first so Exit is the top entry; each device
						// section then begins with its own separator.
						Menu menu = handleEventGeneral(event);
						handleEventIntra(event,menu);
						handleEventExtra(event,menu);
						menu.setVisible(true);
					}

					private void handleEventIntra(Event event, Menu menu) {
						MenuItem mi = null;
						// Keys are the MAC strings shown in each label; values are the client
						// records.
						Hashtable list = intfServ.getEthernetConfiguration();
						if (null != list) {
							Enumeration x = list.keys();
							// Hashtable.keys never returns null, so the separator is added
							// whenever the table exists, even if it is empty.
							if (null != x) {
								mi = new MenuItem(menu, SWT.SEPARATOR);
								while (x.hasMoreElements()) {
									String s = (String)x.nextElement();
									DHCPClientInfo cls = (DHCPClientInfo) list.get(s);
									// Only clients with a non-empty serial number are listed here;
									// handleEventExtra selects clients by hardware id instead.
									if ((null != cls.Serialnumber) && !cls.Serialnumber.isEmpty()) {
										String[] splitIp = cls.Ip.toString().split("/");
										String strippedIp = null;
										if (splitIp.length > 1)
											strippedIp = splitIp[1];
										else
											strippedIp = cls.Ip.toString();
										mi = new MenuItem(menu, SWT.NONE);
										mi.setText(theloc.messages.getString("IP")+" "
												+strippedIp+" "
												+theloc.messages.getString("MAC")+" "
												+s+" ");
										/*
										 * Add the serial number
										 */
										mi = new MenuItem(menu, SWT.NONE);
										mi.setText("Serial : " + cls.Serialnumber);
									}
								}
							}
						}
					}

					private Menu handleEventGeneral(Event event)
					{
						// Menus are children of the shell, so disposing it frees the old popup and
						// its submenu.
						if (null != shell)
							shell.dispose();
						shell = new Shell(event.display);
						Menu menu = new Menu(shell, SWT.POP_UP);
						MenuItem item = new MenuItem(menu, SWT.NONE);
						item.setText(theloc.messages.getString("EXIT_GUI"));
						item.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event event)
							{
								// Disposing the display ends the loop in run; System.exit is still
								// needed to end the never-ending event monitor loop.
								display.dispose();
								logger.info("Volontary Exit");
								System.exit(0);
							}});
						if (bIsExtraOralEquipementinstalled) {
							MenuItem itemTFTPUpgradeFileOption = new MenuItem(menu, SWT.CASCADE);
							itemTFTPUpgradeFileOption.setText(theloc.messages.getString("TFTP_IMAGE_OPTIONS"));
							Menu menuoption = new Menu(shell, SWT.DROP_DOWN);
							itemTFTPUpgradeFileOption.setMenu(menuoption);
							/* Get the Configured File list */
							FtpUpgradeFile lst = intfServ.getFTPUpgradeFile();
							MenuItem miFtpFileChoiceList = null;
							if (null != lst) {
								Enumeration x = lst.data.keys();
								if (null != lst){
									String strippedBootloaderFile;
									String strippedFirmwareFile;
									/* extract file names */
									while (x.hasMoreElements()) {
										String devid = (String)x.nextElement();
										Hashtable subdata = lst.data.get(devid);
										// Each device id maps to "Eboot" and "Firm" tables; only
										// the last value enumerated is kept, so with several
										// entries the one shown follows Hashtable order.
										Hashtable bootloaderFile = (Hashtable)subdata.get("Eboot");
										Hashtable firmwareFile = (Hashtable)subdata.get("Firm");


										strippedBootloaderFile = null;
										strippedFirmwareFile = null;

										if (null != bootloaderFile) {
											Enumeration y = bootloaderFile.keys();
											while (y.hasMoreElements()) {
												strippedBootloaderFile = (String)bootloaderFile.get(y.nextElement());
											}
										}

										if (null != firmwareFile) {
											Enumeration y = firmwareFile.keys();
											while (y.hasMoreElements()) {
												strippedFirmwareFile = (String)firmwareFile.get(y.nextElement());
											}
										}
										miFtpFileChoiceList = new MenuItem(menuoption, SWT.NONE);
										String strippedDeviceId = null;
										// The device id must begin with an integer token,
										// otherwise nextInt throws.
										Scanner myscan = new Scanner(devid);
										// The same id-to-alias mapping appears in
										// handleEventExtra, so the two must be changed together.
										switch(myscan.nextInt()) {
										case 0:
										case 12:
											strippedDeviceId = theloc.messages.getString("ALIAS_PANO_3D");
											break;
										case 4:
											strippedDeviceId = theloc.messages.getString("ALIAS_CEPH");
											break;
										case 8:
											strippedDeviceId = theloc.messages.getString("ALIAS_K8000_DIGIBOX");
											break;
										default:
											strippedDeviceId = theloc.messages.getString("ALIAS_UNKNOWN");
										}
										miFtpFileChoiceList.setText(theloc.messages.getString("DEVICE_ID")+" "+devid+" "+strippedDeviceId);

										if (null != strippedBootloaderFile)
											new MenuItem(menuoption, SWT.NONE).setText(theloc.messages.getString("BOOTLOADER_FILE") + strippedBootloaderFile);
										if (null != strippedFirmwareFile)
											new MenuItem(menuoption, SWT.NONE).setText(theloc.messages.getString("FIRMWARE_FILE") + strippedFirmwareFile);
										// The dashed entry separates one device's group from the
										// next.
										new MenuItem(menuoption, SWT.NONE).setText("----------------");
									}
								}

							}
							// getImplVersion returns null when the jar manifest has no
							// implementation version, and that prints as "null".
							ServerVersion = new MenuItem(menuoption, SWT.NONE);
							ServerVersion.setText(theloc.messages.getString("SERVER_VERSION") + intfServ.getDHCPTFTPServiceVersion() + " / " + gui_DHCPTFTP.getImplVersion());
						}
						else {
						ServerVersion = new MenuItem(menu, SWT.NONE);
						ServerVersion.setText(theloc.messages.getString("SERVER_VERSION") + intfServ.getDHCPTFTPServiceVersion() + " / " + gui_DHCPTFTP.getImplVersion());
						}

						return menu;
					}
					private void handleEventExtra(Event event, Menu menu)
					{
						MenuItem mi = null;
						Hashtable list = intfServ.getEthernetConfiguration();
						if (null != list) {
							Enumeration x = list.keys();
							if (null != x) {
								mi = new MenuItem(menu, SWT.SEPARATOR);
								while (x.hasMoreElements()) {
									String s = (String)x.nextElement();
									DHCPClientInfo cls = (DHCPClientInfo) list.get(s);
									// A hardware id of -1 means none; a client with both a serial
									// number and a hardware id appears in both sections.
									if ((null != cls.HardwareId) && (cls.HardwareId.intValue() != -1)) {
										List lst = cls.VersionList;
										String strippedBootloaderFile = null;
										String strippedFirmwareFile = null;
										String strippedSerialnumber = null;

										switch(cls.HardwareId) {
										case 0:
										case 12:
											// The variable first holds the device alias for the
											// label and is overwritten later with an entry from
											// the version list.
											strippedBootloaderFile = theloc.messages.getString("ALIAS_PANO_3D");
											break;
										case 4:
											strippedBootloaderFile = theloc.messages.getString("ALIAS_CEPH");
											break;
										case 8:
											strippedBootloaderFile = theloc.messages.getString("ALIAS_K8000_DIGIBOX");
											break;
										default:
											strippedBootloaderFile = theloc.messages.getString("ALIAS_UNKNOWN");
										}
										String[] splitIp = cls.Ip.toString().split("/");
										String strippedIp = null;
										if (splitIp.length > 1)
											strippedIp = splitIp[1];
										else
											strippedIp = cls.Ip.toString();
										mi = new MenuItem(menu, SWT.NONE);
										mi.setText(theloc.messages.getString("IP")+" "
												+strippedIp+" "
												+theloc.messages.getString("MAC")+" "
												+s+" "
												+strippedBootloaderFile+" ");
										if (null != lst) {
											// The four items are created before the list is read,
											// which fixes their order; with a 3-element list, mi1
											// and mi4 get no text.
											MenuItem mi1 = new MenuItem(menu, SWT.NONE);
											MenuItem mi2 = new MenuItem(menu, SWT.NONE);
											MenuItem mi3 = new MenuItem(menu, SWT.NONE);
											MenuItem mi4 = new MenuItem(menu, SWT.NONE);

											// A 3-element list gives the bootloader at index 1 and
											// the firmware at index 2, leaving index 0 unused. Any
											// other size is read as serial, second field,
											// bootloader, firmware, last field, so it needs at
											// least 5 elements; a list of 4 throws at get(4).
											if (lst.size() == 3) {
												strippedBootloaderFile = (String) lst.get(1);
												strippedFirmwareFile = (String) lst.get(2);
											}
											else {
												strippedSerialnumber = (String) lst.get(0);
												String strippedSecondField = (String) lst.get(1);
												strippedBootloaderFile = (String) lst.get(2);
												strippedFirmwareFile = (String) lst.get(3);
												String strippedLastField = (String) lst.get(4);
												mi1.setText(strippedSerialnumber + " " +  strippedSecondField);
												mi4.setText(strippedLastField);
											}
											mi2.setText(strippedBootloaderFile);
											mi3.setText(strippedFirmwareFile);
										}


									}
								}
							}
						}
					}
				});
				// The icon shows the OK image until the first idle poll reports a state.
				DisplayCorrectImage();
			}
			while (!display.isDisposed()) {
				// readAndDispatch returns false only when no event is pending, so the state is
				// polled and the thread sleeps only while idle.
				if (!display.readAndDispatch()){
					ChangeDisplay();
					display.update();
					/* Loop every 100 mS */
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						logger.info("run Systray : Can't Sleep "+e.getMessage()+"\n");
					}

				}
			}
		}
	}


	/**
	 * Called on the tray thread on each idle tick. A null state, or one not listed below, leaves
	 * the icon unchanged, and without a system tray there is no icon to change.
	 */
	public synchronized void ChangeDisplay() {
		// Called from the UI thread, so a slow service call here delays menu handling.
		interfaceTrophyServiceCajo.SystrayState newstate = intfServ.getSystrayState();
		if (newstate != null && item != null) {
			// Comparing ordinals gives the same result as comparing the enum constants directly.
			if ( newstate.ordinal() == interfaceTrophyServiceCajo.SystrayState.SYSTRAY_OK.ordinal())
			{
				DisplayCorrectImage();
			}
			else if ( newstate.ordinal() == interfaceTrophyServiceCajo.SystrayState.SYSTRAY_NOK.ordinal() )
			{
				DisplayErrorImage();
			}
			else if ( newstate.ordinal() == interfaceTrophyServiceCajo.SystrayState.SYSTRAY_UPGRADE.ordinal() )
			{
				DisplayTFTPImage();
			}
		}

	}

	/**
	 * Requires item to be non-null; the return value is always true.
	 */
	public boolean DisplayErrorImage(){
		item.setImage(ImgError);
		return true;
	}

	/**
	 * Also called directly from run, where the tray check has already ensured item exists.
	 */
	public boolean DisplayCorrectImage() {
		item.setImage(img);
		return true;
	}

	/**
	 * Shown while the service reports the SYSTRAY_UPGRADE state.
	 */
	public boolean DisplayTFTPImage() {
		item.setImage(ImgTFTP);
		return true;
	}


}
