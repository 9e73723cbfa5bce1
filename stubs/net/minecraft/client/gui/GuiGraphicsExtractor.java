/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public interface GuiGraphicsExtractor {
	void fill(int left, int top, int right, int bottom, int color);

	void centeredText(Font font, Component text, int x, int y, int color);
}
