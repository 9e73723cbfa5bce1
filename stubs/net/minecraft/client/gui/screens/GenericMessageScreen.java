/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The screen the game shows while it prepares a new world. */
public class GenericMessageScreen extends Screen {
	public GenericMessageScreen(Component title) {
		super(title);
	}
}
