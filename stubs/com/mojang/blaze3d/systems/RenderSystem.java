/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.SDLEventHandler;

public final class RenderSystem {
	private static Thread renderThread;

	private RenderSystem() {
	}

	/** The host calls this on the thread that owns the GL context. */
	public static void initRenderThread() {
		renderThread = Thread.currentThread();
	}

	public static boolean isOnRenderThread() {
		return Thread.currentThread() == renderThread;
	}

	public static void pumpEvents(SDLEventHandler handler) {
		throw new UnsupportedOperationException("SDL events are the host's");
	}
}
