/*
 * Tests ClientConfig. Constructing SmoothLoading creates the settings file and logs the values in
 * use. A bad value falls back for its own key only, and a path that cannot be read as a file gives
 * the defaults with a message.
 */
package com.syraria.smoothloading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientConfigTest {
	@Test
	void startCreatesTheSettingsFileAndPrintsItsValues() throws Exception {
		String printed = TestHost.output(SmoothLoading::new);
		assertTrue(Files.isRegularFile(Path.of(System.getProperty("smoothloading.configFile"))));
		assertTrue(printed.contains("SMOOTHLOADING_CLIENT_VISUALS indicator=false worldPreparation=true offThreadIndicator=false"), printed);
		assertTrue(printed.contains("[SmoothLoading] client_initialized"), printed);
	}

	@Test
	void aBadValueFallsBackForItsOwnKeyOnly(@TempDir Path directory) throws Exception {
		Path file = directory.resolve("nested").resolve(ClientConfig.FILE_NAME);
		// The file and its nested directory do not exist yet, so the defaults come back.
		assertEquals(new ClientConfig.Settings(false, true, true), ClientConfig.load(file));
		// yes is rejected, while " FALSE " with spaces and capitals is accepted. The expected
		// settings are false where the defaults were true.
		Files.writeString(file, "showLoadingIndicator=yes\nshowWorldPreparationScreen= FALSE \noffThreadLoadingIndicator=false\n");
		String printed = TestHost.output(() -> assertEquals(new ClientConfig.Settings(false, false, false), ClientConfig.load(file)));
		assertTrue(printed.contains("showLoadingIndicator must be true or false; using false"), printed);
	}

	@Test
	void anUnreadableFileGivesTheDefaults(@TempDir Path directory) throws Exception {
		// A directory passed as the file cannot be read, so every default is returned.
		String printed = TestHost.output(() -> assertEquals(new ClientConfig.Settings(false, true, true), ClientConfig.load(directory)));
		assertTrue(printed.contains("could not read client presentation settings"), printed);
	}
}
