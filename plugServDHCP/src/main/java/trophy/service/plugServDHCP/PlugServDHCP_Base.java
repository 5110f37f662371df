/*
 * Common base for DHCP plugins. Init links the plugin to the shared main model, creates its own
 * model, records the jar version and loads settings from a .ini file named after the concrete
 * class. Subclasses supply Start, Stop, Configure, update and getNewPlugService, and can set
 * pluginName before calling Init.
 */
package trophy.service.plugServDHCP;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Observer;
import java.util.Properties;

import org.apache.log4j.Logger;

import trophy.service.DHCPClientManagement;

public abstract class PlugServDHCP_Base implements PlugServDHCP_Interface,Observer
{	
	/**
	 * LoadPlugins keeps a plugin only when this name is non-null.
	 */
	protected String pluginName = "Plugin Skeleton";
	protected String pluginVersion;
	
	protected PluginServDHCPModel pluginModel;
	
	protected Properties PlugServDHCP_properties;
	protected Logger logger;

	protected PluginServDHCPModel mainModel;
	
	public PlugServDHCP_Service serv;

	@Override
	public boolean Init ( PluginServDHCPModel MainModel ) 
	{
		boolean res = false;
		mainModel = MainModel;
		// From here on, fireUpdateNetwork on the main model reaches the subclass's update().
		mainModel.addObserver( this );
		mainModel.notifyObservers();
		
		String myName = getClass().getSimpleName();
		// Must be set before GetJarVersion, which logs through it.
		logger = Logger.getLogger(getClass());
		pluginModel = new PluginServDHCPModel ();
		
		if ( null != pluginModel )
			res = this.GetJarVersion();
		
		PlugServDHCP_properties = new Properties();
		
		// The file is resolved against the working directory, e.g. PlugServDHCP_ExtraOral.ini; if
		// reading fails, Init returns false but the Properties object stays in place.
		try ( FileInputStream ini = new FileInputStream( new File( myName + ".ini" ) ) )
		{
			PlugServDHCP_properties.load( ini );
		} 
		catch (IOException e) 
		{
			logger.error ("Can't Read " + myName + ".ini" );
			res = false;
		}
		
		return res;
	}
	
	public boolean GetJarVersion()
	{
		boolean res = false;
		// Get the Jar Version. This information is copied from the Manifest
		final Package p = getClass().getPackage();

		// A manifest without a version still gives true, with a null version; only a null package
		// gives the debug text and false.
		if ( null != p )
		{
			pluginVersion = p.getImplementationVersion();
			logger.info(getClass().getName() + " : Implementation Version : " + pluginVersion);
			res = true;
		}
		else
		{
			pluginVersion = "Plugin Debug version";
			logger.info( getClass().getName() + " : Implementation Version : " + pluginVersion );
		}
		
		return res;
	}
	
	public abstract PlugServDHCP_Service getNewPlugService( String filename, InetAddress from, DHCPClientManagement ClientManagement );

	@Override
	public String getName() 
	{
		return pluginName;
	}
	
	@Override
	public PluginServDHCPModel getModel() 
	{
		return pluginModel;
	}

	@Override
	public String getVersion() 
	{
		return pluginVersion;
	}

}
