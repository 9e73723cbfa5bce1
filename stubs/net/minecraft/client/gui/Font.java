/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package net.minecraft.client.gui;

public class Font {
}
