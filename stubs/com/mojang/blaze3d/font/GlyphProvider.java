/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package com.mojang.blaze3d.font;

import it.unimi.dsi.fastutil.ints.IntSet;

import net.minecraft.client.gui.font.FontOption;

public interface GlyphProvider {
	UnbakedGlyph getGlyph(int codepoint);

	IntSet getSupportedGlyphs();

	record Conditional(GlyphProvider provider, FontOption.Filter filter) {
	}
}
