/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package net.minecraft.client.gui.font.providers;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntSet;

/** A provider over the glyphs it is given; the host builds them from a font texture. */
public final class BitmapProvider implements GlyphProvider {
	private final Int2ObjectMap<UnbakedGlyph> glyphs;

	public BitmapProvider(Int2ObjectMap<UnbakedGlyph> glyphs) {
		this.glyphs = glyphs;
	}

	@Override
	public UnbakedGlyph getGlyph(int codepoint) {
		return glyphs.get(codepoint);
	}

	@Override
	public IntSet getSupportedGlyphs() {
		return glyphs.keySet();
	}
}
