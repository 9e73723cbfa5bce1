/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package net.minecraftforge.client;

import net.minecraft.client.multiplayer.SessionSearchTrees;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeModeTabSearchRegistry {
	public static SessionSearchTrees.Key getNameSearchKey(CreativeModeTab tab) {
		throw new UnsupportedOperationException("search keys are the loader's");
	}

	public static SessionSearchTrees.Key getTagSearchKey(CreativeModeTab tab) {
		throw new UnsupportedOperationException("search keys are the loader's");
	}
}
