/*
 * Gathers the few game queries and calls the loading code needs: render-thread and window checks,
 * window size, the startup overlay, the SDL context test and the buffer swap. Every method is
 * static and looks up Minecraft.getInstance() on each call, so nothing is cached.
 */
package com.syraria.smoothloading.loading;

import com.mojang.blaze3d.systems.RenderSystem;
import com.syraria.smoothloading.WorldLoadingPresentation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;

import org.lwjgl.sdl.SDLVideo;

/** Minecraft's window and render thread, as seen by the loading screens. */
public final class LoadingHost {

	private LoadingHost() {
	}

	public static boolean onRenderThread() {
		final Minecraft mc = Minecraft.getInstance();
		// The checks run in order, so the null checks guard the field reads after them; the result
		// is false until the window and gui exist.
		return RenderSystem.isOnRenderThread() &&
			mc != null &&
			mc.getWindow() != null &&
			mc.gui != null;
	}

	/**
	 * The startup loading overlay while no level is loaded, or null.
	 */
	public static Object startupOverlay() {
		Minecraft mc = Minecraft.getInstance();
		// Only a LoadingOverlay shown while no level is loaded counts; with a level present this
		// returns null.
		return (mc.level == null && mc.gui.overlay() instanceof LoadingOverlay) ?
			mc.gui.overlay()
			: null;
	}

	/**
	 * No world-loading screen is captured on this host.
	 */
	public static boolean worldScreen() {
		return false;
	}

	public static int width() {
		return Minecraft.getInstance().getWindow().getWidth();
	}

	public static int height() {
		return Minecraft.getInstance().getWindow().getHeight();
	}

	/**
	 * Whether SDL's current GL window on this thread is the game window.
	 */
	public static boolean contextCurrent() {
		// Compares window handles, so a context current for any other window gives false.
		return SDLVideo.SDL_GL_GetCurrentWindow() == Minecraft.getInstance().getWindow().handle();
	}

	public static void swap() {
		SDLVideo.SDL_GL_SwapWindow(Minecraft.getInstance().getWindow().handle());
	}

	/**
	 * The built-in world renderer, the frozen frame of LoadingScreens, while a world frame is
	 * captured; otherwise null.
	 */
	public static WorldLoadingPresentation.Renderer worldRenderer() {
		if (!LoadingScreens.worldFrameReady()) return null;
		return new WorldLoadingPresentation.Renderer() {
			@Override public void present() {
				LoadingScreens.presentFrame();
			}

			@Override public void release() {
			}
		};
	}

	/**
	 * Intentionally empty on this host.
	 */
	public static void blitMainTarget() {
	}
}
