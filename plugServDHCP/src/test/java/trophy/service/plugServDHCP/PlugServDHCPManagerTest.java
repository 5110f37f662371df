/*
 * Checks which files in a plugin folder LoadPlugins accepts. The folder is made under the working
 * directory and holds the ExtraOral jar under its PlugServDHCP_ name, the same jar again without
 * that prefix, an empty jar with the prefix, and a text file with the prefix. The loaded table
 * ends with the single key ExtraOral.
 */
package trophy.service.plugServDHCP;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.jar.JarOutputStream;

import org.junit.Test;

public class PlugServDHCPManagerTest {

	@Test
	public void onlyPluginJarsHoldingTheirClassAreLoaded() throws Exception {
		File folder = Files.createTempDirectory(new File(".").toPath(), "plugins").toFile();
		Files.copy(new File("PlugServDHCP_ExtraOral.jar").toPath(), new File(folder, "PlugServDHCP_ExtraOral.jar").toPath());
		Files.copy(new File("PlugServDHCP_ExtraOral.jar").toPath(), new File(folder, "ExtraOral.jar").toPath());
		new JarOutputStream(new FileOutputStream(new File(folder, "PlugServDHCP_Other.jar"))).close();
		Files.write(new File(folder, "PlugServDHCP_Notes.txt").toPath(), "notes".getBytes());

		PlugServDHCPManager manager = new PlugServDHCPManager(folder.getPath());
		manager.LoadPlugins(new PluginServDHCPModel());

		assertEquals(Set.of("ExtraOral"), manager.hshplug.keySet());
	}
}
