/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
	private final Minecraft minecraft;
	private Screen screen;
	private Object overlay;

	public Gui(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public Screen screen() {
		return screen;
	}

	public Object overlay() {
		return overlay;
	}

	public void setScreen(Screen screen) {
		this.screen = screen;
		minecraft.screen = screen;
	}

	public void setOverlay(Object overlay) {
		this.overlay = overlay;
	}
}
