/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
	CONFIGDIR("config");

	private final Path path;

	FMLPaths(String relative) {
		path = Path.of(relative);
	}

	public Path get() {
		return path;
	}
}
