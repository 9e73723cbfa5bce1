/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.GlyphProvider;

/** Only compared by class here. */
public abstract class AllMissingGlyphProvider implements GlyphProvider {
}
