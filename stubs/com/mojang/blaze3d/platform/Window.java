/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package com.mojang.blaze3d.platform;

/** The game window; the host opens it through SDL, which this stand-in does not. */
public class Window {
	private final long handle;
	private final int width;
	private final int height;

	public Window(long handle, int width, int height) {
		this.handle = handle;
		this.width = width;
		this.height = height;
	}

	public long handle() {
		return handle;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
