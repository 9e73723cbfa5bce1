package com.syraria.smoothloading;

import net.minecraftforge.fml.common.Mod;

/**
 * Client-only mod entry point: loads the client settings at startup.
 */
@Mod("smoothloading")
public final class SmoothLoading {
	public static boolean fixesEnabled() {
		return LoadingTaskScheduler.FIXES_ENABLED;
	}

	public SmoothLoading() {
		ClientConfig.initialize();
		Diagnostics.marker("client_initialized");
	}
}
