/*
 * ExtraOral plugin. Init reads the Repository setting and scans that directory for images through
 * a static TFTPServerManagement. Each NEW_INTERFACE event from the main model then starts a TFTP
 * server thread for that IP. Start, Stop and Configure do nothing and return false. DHCP requests
 * are handled by TROPHY_ExtraOralDHCP objects, which share the same static manager.
 */
package trophy.service.plugServDHCP.plugServDHCP_ExtraOral;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Properties;

import org.apache.log4j.Logger;

import trophy.service.DHCPClientManagement;
import trophy.service.FtpUpgradeFile;
import trophy.service.plugServDHCP.PlugServDHCP_Base;
import trophy.service.plugServDHCP.PlugServDHCP_Interface;
import trophy.service.plugServDHCP.PlugServDHCP_Service;
import trophy.service.plugServDHCP.PluginNetworkEvent;
import trophy.service.plugServDHCP.PluginServDHCPModel;

public class PlugServDHCP_ExtraOral extends PlugServDHCP_Base implements PlugServDHCP_Interface
{
	
	static Logger logger = Logger.getLogger( PlugServDHCP_ExtraOral.class );

	/**
	 * Static, so every instance and every service from getNewPlugService share one image manager
	 * and one thread table; a second Init replaces both.
	 */
	public static TFTPServerManagement ManagerTFTP;
	public static Hashtable <String,Thread> ServerTFTPThreadTable;
	private String Repository;
	
	@Override
	public boolean Init ( PluginServDHCPModel MainModel ) 
	{
		// Set first so that getName returns it once loading finishes instead of the base default.
		pluginName = "ExtraOral";
		boolean res = super.Init( MainModel );
		// Read after super.Init because that is where the ini file is loaded; without a Repository
		// key this is null.
		Repository = PlugServDHCP_properties.getProperty( "Repository" );
		logger.info(getClass().getName() + " : Init Started");
		ServerTFTPThreadTable = new Hashtable <String,Thread> ();
		this.InitTFTPManager();
		return res;
	}
	
	@Override
	public boolean Configure(Properties props) 
	{
		return false;
	}

	@Override
	public boolean Start() 
	{		
		// Returning false makes LoadPlugins report false for this plugin, even though the plugin
		// is kept in its table.
		return false;
	}
	
	@Override
	public boolean Stop() 
	{
		return false;
	}
	
	@Override
	public void update ( Observable o, Object arg ) 
	{
		// Events arrive from the main model; only NEW_INTERFACE starts a listener.
		if( arg.getClass() == PluginNetworkEvent.class )
			this.treatNetworkevent( ( PluginNetworkEvent) arg );
	}
	
	protected void treatNetworkevent ( PluginNetworkEvent ev )
	{	
		switch ( ev.iType )
		{
			case NEW_INTERFACE :
			{
				this.LaunchTFTPListening( ev.Ip, ev.InterfaceName);
				break;
			}	
			default :
			{	
				break;
			}	
		};
	};
	
	private void LaunchTFTPListening( String Ip , String InterfaceName )
	{
		try 
		{ 
			Properties   	sysProperties	    = new Properties();
			Trophy_TFTP_Server	nakedServer      = null;
			Thread server_thread    	 = null;

			sysProperties.put( "LOGFILE"          ,  "Tftp_test.log"          );
			sysProperties.put( "TFTPROOT"         ,  this.ManagerTFTP.Repository          ); 
			// Port 69 is the standard TFTP port; IPHOST carries the interface address this server
			// is set up for.
			sysProperties.put( "PORT"             ,  "69"                    );
			sysProperties.put( "IPHOST"           ,  Ip                    );
			sysProperties.put( "FILENOTFOUNDLOG"  ,  ""                          );
			sysProperties.put( "DEBUGLEVEL"       ,   "10"                       );

			// A repeated NEW_INTERFACE for an IP that already has a thread starts nothing.
			if ( false == ServerTFTPThreadTable.containsKey( Ip ))
			{
				// Create a new Instance of Server and Run it
				nakedServer = new Trophy_TFTP_Server( sysProperties, InterfaceName, pluginModel );

				server_thread = new Thread ( nakedServer );
				server_thread.start(); 	
				ServerTFTPThreadTable.put(Ip, server_thread);
			}	
		} 
		catch ( Exception e ) 
		{ 
			// A null Ip or repository value makes Properties.put throw, and the exception is only
			// logged here.
			logger.error( "LaunchTFTPListening :" + e.getMessage() + "\n" ); 
		}
	}
	
	private static void KillUnusedTFTPServer()
	{
	}
	
	private void InitTFTPManager()
	{
		ManagerTFTP = new TFTPServerManagement( );
		ManagerTFTP.Init( Repository );
	}

	@Override
	public PlugServDHCP_Service getNewPlugService(String filename, InetAddress from,
			DHCPClientManagement ClientManagement) 
	{
		// Each call builds a new handler, and all of them share the static ManagerTFTP.
		return new TROPHY_ExtraOralDHCP( filename, from, ClientManagement, ManagerTFTP );
	}
	
	public FtpUpgradeFile getFTPUpgradeFile()
	{
		return (FtpUpgradeFile)this.ManagerTFTP.FTPUpgradeFileHash.clone();
	}
}
