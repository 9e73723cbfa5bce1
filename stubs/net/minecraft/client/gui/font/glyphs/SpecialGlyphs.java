/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.font.GlyphInfo;

public enum SpecialGlyphs implements GlyphInfo {
	MISSING;

	@Override
	public float getAdvance(boolean bold) {
		throw new UnsupportedOperationException("glyph metrics are the host's");
	}
}
