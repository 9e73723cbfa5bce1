package com.syraria.smoothloading;

import net.minecraftforge.fml.common.Mod;

/**
 * bootstrap only client-side optimization.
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
