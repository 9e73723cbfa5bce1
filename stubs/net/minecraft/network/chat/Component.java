/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package net.minecraft.network.chat;

public interface Component {
	String getString();

	static Component literal(String text) {
		return () -> text;
	}
}
