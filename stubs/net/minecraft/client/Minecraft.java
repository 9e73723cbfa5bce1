/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.thread.ReentrantBlockableEventLoop;

public class Minecraft extends ReentrantBlockableEventLoop<Runnable> {
	private static Minecraft instance;
	public final Gui gui = new Gui(this);
	public final MouseHandler mouseHandler;
	private final Window window;
	public ClientLevel level;
	public Screen screen;
	public boolean gameLoadFinished;

	public Minecraft(Window window, MouseHandler mouseHandler) {
		this.window = window;
		this.mouseHandler = mouseHandler;
		instance = this;
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public Window getWindow() {
		return window;
	}

	public Object getOverlay() {
		return gui.overlay();
	}

	public boolean isGameLoadFinished() {
		return gameLoadFinished;
	}

	public ClientPacketListener getConnection() {
		return null;
	}

	/**
	 * Throws in this stub, unlike the game, which starts a resource reload and returns a future
	 * that completes when the reload ends.
	 */
	public CompletableFuture<Void> reloadResourcePacks() {
		throw new UnsupportedOperationException("resource reloads are the host's");
	}

	public void stop() {
		throw new UnsupportedOperationException("the host's main loop is not run here");
	}
}
