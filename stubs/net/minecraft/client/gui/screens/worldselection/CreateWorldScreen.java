/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CreateWorldScreen extends Screen {
	protected CreateWorldScreen(Component title) {
		super(title);
	}

	public static void openFresh(Minecraft minecraft, Runnable onClose) {
		throw new UnsupportedOperationException("world creation screens are the host's");
	}
}
