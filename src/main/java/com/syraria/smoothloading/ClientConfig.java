/*
 * Reads three boolean visual preferences from a properties file once per JVM and creates that file
 * from a commented template on first run. The path comes from the system property
 * smoothloading.configFile, or from the Forge config directory when that property is unset or
 * blank. load runs lazily the first time settings() is touched, through the Loaded holder, and
 * every accessor reads that single cached record. A malformed value falls back for its own key
 * only, while any read failure yields the whole DEFAULTS record.
 */
package com.syraria.smoothloading;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Durable client-only visual preferences.
 */
public final class ClientConfig {
	public static final String FILE_NAME = "smoothloading-client.properties";
	/**
	 * Field order is indicator, world preparation, off-thread indicator. These values match the
	 * template and the fallbacks passed to readBoolean in load, so a missing key and a failed read
	 * give the same answers.
	 */
	private static final Settings DEFAULTS = new Settings(false, true, true);
	private static final String TEMPLATE = """
			# Smooth Loading client visuals. Restart Minecraft after changing this file.
			# Built-in loading-frame snapshot and activity indicator; custom adapters are unaffected.
			showLoadingIndicator=false
			# Keeps the built-in indicator moving from a second thread while one long loading step runs.
			# Windows only; on other systems, or if it cannot start, loading frames stay on the render thread.
			offThreadLoadingIndicator=true
			# Custom Preparing for world creation screen. False preserves the original screen and input handling.
			showWorldPreparationScreen=true
			# These settings do not disable startup scheduling or font optimizations.
			""";

	public record Settings(boolean showLoadingIndicator, boolean showWorldPreparationScreen,
		boolean offThreadLoadingIndicator) {
		/**
		 * Keeps the off-thread indicator enabled, which matches the default for that setting.
		 */
		public Settings(boolean showLoadingIndicator, boolean showWorldPreparationScreen) {
			this(showLoadingIndicator, showWorldPreparationScreen, true);
		}
	}

	/** Published only by its holder's static initializer, so every reader sees the completed settings. */
	private static final class Loaded {
		/**
		 * The path is resolved here once, so setting smoothloading.configFile after the first
		 * settings() call has no effect.
		 */
		private static final Settings SETTINGS = load(configPath());
	}

	private ClientConfig() {
	}

	/** Loads the settings and, with diagnostics enabled, prints them. */
	public static void initialize() {
		Settings values = settings();
		// Boolean.getBoolean is true only for the value "true", ignoring case. The printed
		// off-thread value is the effective one, including the indicator requirement and the JVM
		// property, unlike the two raw settings beside it.
		if (Boolean.getBoolean("smoothloading.diagnostics"))
			System.out.println("SMOOTHLOADING_CLIENT_VISUALS indicator=" + values.showLoadingIndicator()
				+ " worldPreparation=" + values.showWorldPreparationScreen()
				+ " offThreadIndicator=" + offThreadLoadingIndicator());
	}

	public static Settings settings() {
		return Loaded.SETTINGS;
	}

	public static boolean showLoadingIndicator() {
		return settings().showLoadingIndicator();
	}

	public static boolean showWorldPreparationScreen() {
		return settings().showWorldPreparationScreen();
	}

	/** Requires the loading indicator; the JVM property value "false" turns it off. */
	public static boolean offThreadLoadingIndicator() {
		// The system property is read on every call rather than cached. For example, with both
		// file settings true, -Dsmoothloading.offThreadIndicator=FALSE gives false, while an unset
		// property or any other value leaves the result true.
		return settings().showLoadingIndicator()
			&& settings().offThreadLoadingIndicator()
			&& !"false".equalsIgnoreCase(System.getProperty("smoothloading.offThreadIndicator"));
	}

	private static Path configPath() {
		String override = System.getProperty("smoothloading.configFile");
		// A relative override is later resolved against the working directory by toAbsolutePath in
		// load.
		return override == null || override.isBlank()
			? FMLPaths.CONFIGDIR.get().resolve(FILE_NAME)
			: Path.of(override);
	}

	/**
	 * Reads the file, creating it from the template when missing; falls back to the defaults on failure.
	 */
	public static Settings load(Path requested) {
		// The absolute form gives even a bare file-name override a parent directory that
		// createDirectories can create.
		Path file = requested.toAbsolutePath().normalize();
		try {
			if (Files.notExists(file)) {
				Files.createDirectories(file.getParent());
				try {
					// CREATE_NEW never overwrites, so a file the user has edited is never replaced
					// by the template.
					Files.writeString(file, TEMPLATE, StandardCharsets.UTF_8,
						StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
				} catch (FileAlreadyExistsException raced) {
					// Another process created the file first; its file is loaded below.
				}
			}
			Properties properties = new Properties();
			try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				properties.load(reader);
			}
			// Each key is parsed on its own, so one bad value leaves the other two settings as
			// written.
			return new Settings(
				readBoolean(properties, "showLoadingIndicator", DEFAULTS.showLoadingIndicator()),
				readBoolean(properties, "showWorldPreparationScreen", DEFAULTS.showWorldPreparationScreen()),
				readBoolean(properties, "offThreadLoadingIndicator", DEFAULTS.offThreadLoadingIndicator()));
		} catch (IOException | IllegalArgumentException | SecurityException failure) {
			System.err.println("SMOOTHLOADING could not read client presentation settings; using defaults: "
				+ failure);
			return DEFAULTS;
		}
	}

	private static boolean readBoolean(Properties properties, String key, boolean fallback) {
		String value = properties.getProperty(key);
		if (value == null) return fallback;
		// Matching ignores case and surrounding spaces, so "TRUE " is accepted, while "yes" or "1"
		// is logged and replaced by the fallback.
		if (value.trim().equalsIgnoreCase("true")) return true;
		if (value.trim().equalsIgnoreCase("false")) return false;
		System.err.println("SMOOTHLOADING client setting " + key + " must be true or false; using " + fallback);
		return fallback;
	}
}
