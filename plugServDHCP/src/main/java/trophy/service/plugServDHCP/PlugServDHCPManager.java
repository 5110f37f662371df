/*
 * Finds DHCP plugins in a server directory, loads each one with its own class loader, then
 * initialises and starts it and stores it in hshplug under the name it reports. Files are picked
 * by the PlugServDHCP_ prefix. The file name gives the class name and, with its first letter in
 * lower case, the subpackage. Each plugin gets the shared main model in Init, and the manager
 * observes each plugin's own model so that UPGRADE_RUNNING events reach MainServer.ManagerDHCP.
 * The static fields plugServPath, pluginLoader and plugin are shared by all instances and
 * overwritten on each load.
 */
package trophy.service.plugServDHCP;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

import trophy.service.MainServer;

public class PlugServDHCPManager implements Observer
{
	/**
	 * Set by the constructor and read by LoadPlugins; because it is static, a second manager
	 * instance replaces it for both.
	 */
	public static String plugServPath; 
	private static String PlugServDHCPPackageName = "trophy.service.plugServDHCP";
	static Logger logger = Logger.getLogger ( PlugServDHCPManager.class );
	/**
	 * This field and plugin hold only the most recent loader and instance, and each LoadPlugins
	 * iteration overwrites them, so the per-plugin references live in hshplug.
	 */
	private static PluginClassLoader pluginLoader = null;
	private static PlugServDHCP_Base plugin = null;
	private static final String PLUG_SERV_DHCP_PREFIX = "PlugServDHCP_";
	
	/**
	 * Keyed by getName(); a later plugin reporting the same name replaces the earlier entry.
	 */
	public Hashtable <String,PlugServDHCP_Base> hshplug;
	
	// Loads plugin classes from a single jar or class path
	public class PluginClassLoader extends URLClassLoader
	{
		private String pluginPath;
		
		/**
		 * The search path is just the given file, as a file URL; the default parent is the system
		 * class loader, so shared types such as PlugServDHCP_Base come from the manager's own
		 * class path.
		 */
		PluginClassLoader( String pluginPath ) throws MalformedURLException
		{
			super( new URL[] { new File( pluginPath ).toURI().toURL() } );
			this.pluginPath = pluginPath;
		}
		
		/**
		 * Made public so LoadPlugins can call it directly; a missing class is logged and returned
		 * as null instead of thrown, and LoadPlugins checks for that null before instantiating.
		 */
		@Override
		public Class<?> findClass( String className )
		{
			try
			{
				return super.findClass( className );
			}
			catch ( ClassNotFoundException e )
			{
				PlugServDHCPManager.logger.error( "Problem with findClass  " + className + " in " + pluginPath + " " + e.toString() );
				return null;
			}
		}
	}
	
	/**
	 * Only stores the directory and creates an empty table; nothing is loaded until LoadPlugins.
	 */
	public PlugServDHCPManager( String ServerDir )
	{
		plugServPath = ServerDir; 
		hshplug = new Hashtable<String,PlugServDHCP_Base>();
	}
	
	/**
	 * Accepts any name with the prefix, whatever its extension; LoadPlugins skips names that end
	 * in neither .jar nor .class.
	 */
	class PlugServNameFilter implements FilenameFilter { 

	public boolean accept(File dir, String name ) 
		{ 
			return name.startsWith( PLUG_SERV_DHCP_PREFIX ); 
		} 
	} 

	/*********************************************************Plugin load functions**************************************************/
	
	// Parse Plugin dir if any and load if correct 
	public boolean LoadPlugins( PluginServDHCPModel mainModel )
	{
		// Ends as the Start() result of the last plugin that reported a non-null name, so earlier
		// results are overwritten; it stays false if no plugin gets that far.
		boolean res = false;
		
		File Dir = new File( plugServPath );
        File[] plugins = Dir.listFiles( new PlugServNameFilter() );
        
        for ( int i = 0; i < plugins.length; i++ )
        {
        	File Plugin = plugins[ i ];
        	
        	String sClassName = "";
        	String sPluginName = "";
        	
        	if( Plugin.getName().endsWith( ".jar" ) )
        	{
        		// Example: PlugServDHCP_ExtraOral.jar gives class PlugServDHCP_ExtraOral and
        		// package part plugServDHCP_ExtraOral, so the lookup is
        		// trophy.service.plugServDHCP.plugServDHCP_ExtraOral.PlugServDHCP_ExtraOral.
        		sClassName = Plugin.getName().substring( 0, Plugin.getName().indexOf( ".jar" ) );
        		sPluginName = sClassName.substring( 0, 1 );
        		sPluginName = sPluginName.toLowerCase();
        		sPluginName = sPluginName + sClassName.substring( 1 );
        	}
        	else
        	{
        		if( Plugin.getName().endsWith( ".class" ) )
        		{
	        		sClassName = Plugin.getName().substring( 0, Plugin.getName().indexOf( ".class" ) );
	        		sPluginName = sClassName.substring( 0, 1 );
	        		sPluginName = sPluginName.toLowerCase();
	        		sPluginName = sPluginName + sClassName.substring( 1 );
        		}
        	}
        		
        	// Names with neither extension leave sClassName empty and are skipped.
        	if( false == sClassName.isEmpty() )
        	{ 
        		// Load Plugin
				try 
				{
					// A fresh loader for each file keeps each plugin's classes apart.
					pluginLoader = new PluginClassLoader( Plugin.getAbsolutePath() );
					Class <?> tmp = pluginLoader.findClass(PlugServDHCPPackageName + "." + sPluginName + "." + sClassName);
					
					if( null != tmp )
					{
						// newInstance needs an accessible no-argument constructor, and the cast
						// expects a PlugServDHCP_Base subclass.
						plugin =  (PlugServDHCP_Base)tmp.newInstance();

						// Configuration and registration happen only when Init returns true;
						// otherwise the instance is dropped.
						if( ( null != plugin ) && plugin.Init( mainModel ) )
						{
							plugin.Configure( null );
							
							PluginServDHCPModel pluginModel = plugin.getModel();
							// Observing the plugin's own model lets its fireUpdateNetwork calls
							// reach update() below.
							pluginModel.addObserver( this );
							pluginModel.notifyObservers();
							
							String sPlugName = plugin.getName();
							
							if( null != sPlugName )
							{
								hshplug.put ( sPlugName , plugin );
								res = plugin.Start();
							}
							else
							{
								// A plugin without a name is stopped and not kept.
								plugin.Stop();
							}
						}
					}
					
				} 
				catch (MalformedURLException e) 
				{
					logger.error ( "Wrong Plugin path " + e.toString());
				} 
				catch (InstantiationException e) 
				{
					logger.error ( "Problem with Plugin Class Name  " + e.toString());
				} 
				catch (IllegalAccessException e) 
				{
					logger.error ( "Problem with Plugin Class Name  " + e.toString());
				}

        	}
        }
			
		return res;
	}
	
	// Unload Plugin if any
	public boolean unLoadPlugins( )
	{
		boolean res = false;
		
		if ( false == hshplug.isEmpty() )
		{
			// Each stored plugin is stopped and then removed, so the table ends empty.
			Enumeration e = hshplug.keys();
			
			// iterate through Hashtable keys Enumeration
			while ( e.hasMoreElements() )
			{
				String key = (String) e.nextElement();
				plugin = hshplug.get( key );
				plugin.Stop();
				hshplug.remove ( key );
			}
		}
		
		return res;
	}
	/****************************************************End of Plugin load functions**************************************************/
	
	@Override
	public void update ( Observable o, Object arg ) 
	{
		// Only arguments whose class is exactly PluginNetworkEvent are handled; text messages sent
		// through fireUpdate are ignored.
		if( arg.getClass() == PluginNetworkEvent.class )
			this.treatPluginEvent( (PluginNetworkEvent) arg);
		
	}
	
	public void treatPluginEvent( PluginNetworkEvent event )
	{
		// Only UPGRADE_RUNNING has an effect: MainServer.ManagerDHCP maps the event's IP to a
		// hardware ID and is told a TFTP download is running. Interface events are ignored here.
		switch ( event.iType )
		{
			case UPGRADE_RUNNING :
			{
				logger.info("Upgrade Running");
				MainServer.ManagerDHCP.SignalTFTPDownloadRunning(true ,MainServer.ManagerDHCP.GetHardwareIdFromIp( event.Ip ));
				break;
			}
			default :
			{
				break;
			}
		}
	}
}
