/*
 * Runs a smoke sequence, only when the smoothloading.smoke property is set, taking one step per
 * client tick while no world is loaded. The first tick asserts that the window is hidden. Once
 * loading ends and no overlay shows, phase moves from 0 (waiting for the title screen) to 1
 * (create-world screen opened) to 2 (back at the title, resource packs reloading) to 3 (done,
 * client stopped). Each step prints a marker line to standard output, and phase 3 makes later
 * ticks return at once.
 */
package com.syraria.smoothloading;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.lwjgl.sdl.SDLVideo;

/**
 * Runs the smoke sequence.
 */
public final class SmokeChecks {
	private static final boolean ENABLED = Boolean.getBoolean("smoothloading.smoke");
	private static final long STARTED = System.nanoTime();
	private static int phase;
	private static boolean hiddenVerified;
	private static long lastReport;
	private static CompletableFuture<Void> reload;

	private SmokeChecks() {
	}

	public static void tick(Minecraft client) {
		if (!ENABLED || client.level != null || phase == 3) return;
		if (!hiddenVerified) {
			hiddenVerified = true;
			long handle = client.getWindow().handle();
			if ((SDLVideo.SDL_GetWindowFlags(handle) & SDLVideo.SDL_WINDOW_HIDDEN) == 0) throw new AssertionError("Smoke window unexpectedly visible");
			System.out.println("SMOOTHLOADING_SMOKE_HIDDEN");
		}
		long elapsed = System.nanoTime() - STARTED;
		// 240,000,000,000 ns is four minutes, counted from class initialization on the first tick;
		// a timeout ends the run the same way success does.
		if (elapsed > 240_000_000_000L) {
			System.out.println("SMOOTHLOADING_SMOKE_TIMEOUT phase=" + phase);
			phase = 3;
			client.stop();
			return;
		}
		if (elapsed - lastReport > 10_000_000_000L) {
			lastReport = elapsed;
			System.out.println("SMOOTHLOADING_SMOKE_STATE phase=" + phase + " screen=" + client.gui.screen() + " overlay=" + client.gui.overlay());
		}
		if (client.gui.overlay() != null || !client.isGameLoadFinished()) return;
		if (phase == 0 && !(client.gui.screen() instanceof TitleScreen)) {
			if (client.gui.screen() == null) return;
			String type = client.gui.screen()
					.getClass()
					.getName();
			// An accessibility onboarding screen shown first is swapped for the title screen, so
			// phase 0 can go ahead on the next tick; any other screen aborts the run.
			if (type.endsWith("AccessibilityOnboardingScreen")) {
				System.out.println("SMOOTHLOADING_SMOKE_SKIP_ONBOARDING " + type);
				client.gui.setScreen(new TitleScreen());
				return;
			}
			System.out.println("SMOOTHLOADING_SMOKE_UNEXPECTED_SCREEN " + type);
			phase = 3;
			client.stop();
		} else if (phase == 0 && client.gui.screen() instanceof TitleScreen) {
			phase = 1;
			System.out.println("SMOOTHLOADING_SMOKE_TITLE");
			CreateWorldScreen.openFresh(client, () -> client.gui.setScreen(new TitleScreen()));
		} else if (phase == 1 && client.gui.screen() instanceof CreateWorldScreen) {
			phase = 2;
			System.out.println("SMOOTHLOADING_SMOKE_CREATE_SCREEN");
			client.gui.setScreen(new TitleScreen());
			reload = client.reloadResourcePacks();
		} else if (phase == 2 && reload != null && reload.isDone()) {
			// isDone was checked first, so join never blocks the tick; it rethrows if the reload
			// completed exceptionally.
			reload.join(); // reloads are asynchronous.
			System.out.println("SMOOTHLOADING_SMOKE_RELOAD_COMPLETE");
			phase = 3;
			client.stop();
		}
	}
}
