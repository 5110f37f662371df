/*
 * Lifecycle and identity calls the plugin manager makes on every plugin, from Init through Start
 * and Stop.
 */
package trophy.service.plugServDHCP;

import java.util.Properties;

public interface PlugServDHCP_Interface
{
	boolean Init( PluginServDHCPModel MainModel);
	boolean Start();
	boolean Stop();
    String getName();
    String getVersion();
    boolean Configure( Properties props ); 
    PluginServDHCPModel getModel();
}
