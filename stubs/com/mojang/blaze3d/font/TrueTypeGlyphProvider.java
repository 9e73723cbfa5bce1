/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package com.mojang.blaze3d.font;

/** Only compared by class here. */
public abstract class TrueTypeGlyphProvider implements GlyphProvider {
}
