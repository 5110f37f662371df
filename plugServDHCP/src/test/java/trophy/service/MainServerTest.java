/*
 * Starts the service in this JVM on a registry holding two device addresses and checks what start
 * does. Kept addresses that do not answer are removed, the ExtraOral plugin is loaded from its jar
 * by its own class loader, the status interface is published through Cajo, and the DHCP and TFTP
 * servers run. Tests run in name order, so dropping the plugins comes last.
 */
package trophy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static trophy.service.ServiceTestSupport.SERVER;

import gnu.cajo.Cajo;

import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import trophy.Regquery;
import trophy.service.plugServDHCP.PlugServDHCPManager;
import trophy.service.plugServDHCP.PlugServDHCP_Base;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainServerTest {

	@BeforeClass
	public static void startService() throws Exception {
		new File(System.getenv("TROPHY_REGISTRY_FILE")).delete();
		// Nothing on the test network answers at these addresses, so start removes both keys.
		Regquery.SetStringKey(Regquery.TROPHY_REG_PATH, Regquery.DEVICEIP_KEY, "10.77.0.70");
		Regquery.SetStringKey(Regquery.TROPHY_REG_PATH, Regquery.DEVICEIP_KEY_CEPH, "10.77.0.74");
		ServiceTestSupport.startServiceOnTheRegistry();
	}

	@Test
	public void keptDeviceAddressesThatDoNotAnswerAreRemovedAtStart() {
		assertNull(Regquery.getStringKey(Regquery.TROPHY_REG_PATH, Regquery.DEVICEIP_KEY));
		assertNull(Regquery.getStringKey(Regquery.TROPHY_REG_PATH, Regquery.DEVICEIP_KEY_CEPH));
	}

	@Test
	public void startLoadsThePluginAndServesTheTestInterface() throws Exception {
		PlugServDHCP_Base plugin = MainServer.pluginManager.hshplug.get("ExtraOral");
		// The plugin class comes from PlugServDHCPManager's loader, whose first URL must be the
		// jar in the working directory.
		assertTrue(plugin.getClass().getClassLoader() instanceof PlugServDHCPManager.PluginClassLoader);
		assertEquals("1.0.0", plugin.getVersion());
		assertEquals(new File("PlugServDHCP_ExtraOral.jar").getCanonicalFile(), new File(
				((PlugServDHCPManager.PluginClassLoader) plugin.getClass().getClassLoader()).getURLs()[0].toURI()).getCanonicalFile());

		assertEquals(1, new Cajo(0, "localhost", "localhost").lookup(interfaceTrophyServiceCajo.class).length);

		assertTrue(MainServer.ServerDHCPThreadTable.get(SERVER).isAlive());
		// A read of a file absent from the repository gets a TFTP error packet with code 1, file
		// not found.
		IOException tftpAnswer = assertThrows(IOException.class,
				() -> ServiceTestSupport.tftp(1, SERVER, "missing.img", "octet"));
		assertEquals("error 1", tftpAnswer.getMessage());
	}

	@Test
	public void stopPlugginsDropsThePlugins() {
		MainServer.StopPluggins();
		assertTrue(MainServer.pluginManager.hshplug.isEmpty());
	}
}
