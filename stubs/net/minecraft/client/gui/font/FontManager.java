/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package net.minecraft.client.gui.font;

/** Reloads every font set in apply(Preparation, ProfilerFiller), which runs only in the game. */
public class FontManager {
	public static final class Preparation {
	}
}
