/*
 * Shows a placeholder that the player cannot leave while a world is being prepared. It draws a
 * dark fill, the title above center and five bars with one highlighted; it does not pause the
 * game.
 */
package com.syraria.smoothloading.worldcreation;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PreparingWorldScreen extends Screen {
    public PreparingWorldScreen(Component title) {
        super(title);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int x, int y, float partial) {
        graphics.fill(0, 0, width, height, 0xFF111925);
        graphics.centeredText(font, title, width / 2, height / 2 - 18, 0xFFEEEEEE);
        // The highlight advances every 180 ms and wraps after five steps; for example, 900 ms
        // gives 5 mod 5 = 0, the first bar.
        int current = Math.floorMod(System.nanoTime() / 180_000_000L, 5);
        for (int i = 0; i < 5; i++) {
            // Bars are 10 px wide on a 13 px stride, so the row spans 62 px from 31 px left of
            // center, which keeps it centered.
            int left = width / 2 - 31 + i * 13;
            graphics.fill(left, height / 2 + 4, left + 10, height / 2 + 7, i == current ? 0xFF8BCEEF : 0xFF31445C);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void onClose() {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
