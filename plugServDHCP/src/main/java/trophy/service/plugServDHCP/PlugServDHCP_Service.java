/*
 * Per-request handler made by a plugin: it maps an incoming DHCPPacket to a returned one and tests
 * a vendor option string.
 */
package trophy.service.plugServDHCP;

import org.dhcp4java.DHCPPacket;

public abstract class PlugServDHCP_Service 
{
	public abstract DHCPPacket service ( DHCPPacket dhcpPacket);
	public abstract boolean VendorOptionAcceptable( String VendorOption);
}
