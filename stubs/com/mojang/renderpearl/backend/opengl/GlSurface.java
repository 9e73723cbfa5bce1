/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package com.mojang.renderpearl.backend.opengl;

public class GlSurface {
}
