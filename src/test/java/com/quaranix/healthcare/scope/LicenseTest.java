package com.quaranix.healthcare.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The licence check in force: the real validator, with no licence or a licence whose key does
 * not verify.
 */
public class LicenseTest {

	@Before
	public void realValidatorAndNoLicence() throws Exception {
		Licensed.setValidator(new LicenseValidator());
		// Clear the stream that Licensed.begin set, so the check finds no licence file.
		Field stream = ConfigurationFactory.class.getDeclaredField("licenseStream");
		stream.setAccessible(true);
		stream.set(null, null);
	}

	@After
	public void licensedAgain() throws Exception {
		// Later test classes in the same JVM need the accepting validator and a stream back in
		// place.
		Licensed.begin();
	}

	@Test
	public void noLicenceFile() {
		assertRefused("Could not find license.xml file");
	}

	@Test
	public void keyThatDoesNotVerify() {
		String xml = "<license><licensee>Clinic</licensee><key>"
				+ java.util.Base64.getEncoder().encodeToString(new byte[256]) + "</key></license>";
		ConfigurationFactory.setLicenseFile(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertRefused("The license file did not have a valid key.");
		// the same stream comes back, already read: the verdict stays
		assertRefused("The license file did not have a valid key.");
	}

	/**
	 * Asserts that getting the manager throws with exactly this message.
	 */
	private static void assertRefused(String message) {
		try {
			ConfigurationFactory.getBluetoothManager();
			fail("the licence check passed");
		} catch (StethoscopeException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
