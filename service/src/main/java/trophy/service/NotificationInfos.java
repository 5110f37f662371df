/*
 * Holds one notification's message, hardware id (-1 until set), device type and serial number.
 */
package trophy.service;

public class NotificationInfos
{
	public String EventNotifMessage;
	public Integer EventNotifiedHardwareId = -1;
	public String DeviceType;
	public String SerialNumber;
	
}
