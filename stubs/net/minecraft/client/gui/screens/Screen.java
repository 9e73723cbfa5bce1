/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class Screen {
	protected final Component title;
	protected final Font font = new Font();
	public int width;
	public int height;

	protected Screen(Component title) {
		this.title = title;
	}

	public Component getTitle() {
		return title;
	}

	public void extractRenderState(GuiGraphicsExtractor graphics, int x, int y, float partial) {
	}

	public boolean shouldCloseOnEsc() {
		return true;
	}

	public void onClose() {
	}

	public boolean isPauseScreen() {
		return true;
	}
}
