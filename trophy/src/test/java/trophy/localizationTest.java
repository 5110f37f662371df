/*
 * Checks how localization picks its locale and spots extra-oral equipment from the registry file
 * named by TROPHY_REGISTRY_FILE, which is deleted before each test. Either a K9500 port value or a
 * PANO type value counts as installed equipment, and a properties file found nowhere reads as
 * empty.
 */
package trophy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

public class localizationTest {

	@Before
	public void emptyRegistry() {
		new File(System.getenv("TROPHY_REGISTRY_FILE")).delete();
	}

	/**
	 * Passing -1 removes the language value instead of storing it. Each call builds and
	 * initialises a fresh localization and checks that its extra-oral name came from the chosen
	 * bundle's EXTRAORAL_PRODUCT_NAME.
	 */
	private static Locale localeFor(int registryLanguage) {
		if (registryLanguage == -1) {
			Regquery.RemoveKey(Regquery.TW_LANG_REG_PATH_CURRENT_USER, "Value");
		} else {
			Regquery.SetIntKey(Regquery.TW_LANG_REG_PATH_CURRENT_USER, "Value", registryLanguage);
		}
		localization loc = new localization();
		loc.InitLocalization();
		assertEquals(loc.messages.getString("EXTRAORAL_PRODUCT_NAME"), loc.ExtraOralEquipementName);
		return loc.RessourceLocale;
	}

	@Test
	public void registryLanguagePicksTheLocale() {
		Locale.setDefault(Locale.ITALIAN);
		assertEquals(new Locale("de", "DE"), localeFor(3));
		assertEquals(new Locale("pt", "PT"), localeFor(8));
		assertEquals(new Locale("en", "UK"), localeFor(40));
		// With no language value the locale follows the default, set to Italian above, giving
		// it_IT.
		assertEquals(new Locale("it", "IT"), localeFor(-1));
	}

	@Test
	public void extraOralEquipmentIsSeenInTheRegistry() {
		localization loc = new localization();
		assertFalse(loc.bIsExtraOralEquipementInstalled());

		Regquery.SetIntKey(Regquery.K9500_REG_PATH, Regquery.K9500_PORT_KEY, 2);
		assertTrue(loc.bIsExtraOralEquipementInstalled());

		Regquery.RemoveKey(Regquery.K9500_REG_PATH, Regquery.K9500_PORT_KEY);
		Regquery.SetStringKey(Regquery.PANO_REG_PATH, Regquery.TYPE_PANO_KEY, "Pano");
		assertTrue(loc.bIsExtraOralEquipementInstalled());
	}

	@Test
	public void propertiesFoundNeitherOnDiskNorOnTheClassPathAreEmpty() {
		assertTrue(new localization().readProperties("Missing.properties").isEmpty());
	}
}
