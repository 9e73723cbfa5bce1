/*
 * Wraps a startup executor so that, with fixes on, tasks submitted on the render thread while the
 * startup loading overlay shows are queued through the client's schedule method instead.
 */
package com.syraria.smoothloading;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;

/**
 * Routes startup tasks onto the client thread while the loading overlay is shown.
 */
public final class LoadingTaskScheduler {
	/**
	 * Read once at class load; a missing property means enabled, and any value other than a
	 * case-insensitive "true" turns every wrapper off.
	 */
	public static final boolean FIXES_ENABLED = Boolean.parseBoolean(System.getProperty("smoothloading.fixes", "true"));
	public static final long FRAME_TASK_BUDGET_NANOS = 8_000_000L;

	private LoadingTaskScheduler() {
	}

	public static boolean isStartupOverlay(Minecraft minecraft, boolean startupFinished) {
		return FIXES_ENABLED && !startupFinished && RenderSystem.isOnRenderThread() && minecraft.gui.overlay() instanceof LoadingOverlay;
	}

	public static Executor wrapStartupExecutor(Minecraft minecraft, Executor original, BooleanSupplier startupFinished) {
		if (!FIXES_ENABLED) return original;
		return task -> {
			// Checked per task, so the same wrapper falls back to the original executor once
			// startup finishes or the overlay goes away.
			if (isStartupOverlay(minecraft, startupFinished.getAsBoolean())) minecraft.schedule(task);
			else original.execute(task);
		};
	}
}
