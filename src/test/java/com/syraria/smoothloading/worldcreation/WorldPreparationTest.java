/*
 * Checks the world-creation session. begin opens a session only on the render thread while no
 * level is loaded, and only one at a time. While the session is open, the vanilla preparing screen
 * is swapped for PreparingWorldScreen with the same title, and input is blocked. finish unblocks
 * input and clears the mouse movement gathered meanwhile.
 */
package com.syraria.smoothloading.worldcreation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syraria.smoothloading.TestHost;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class WorldPreparationTest {
	@Test
	void thePreparingScreenReplacesTheVanillaOneUntilFinish() {
		Minecraft minecraft = TestHost.start();
		assertTrue(WorldCreationLoading.begin(minecraft));
		// A second begin fails while the session started just above is still open.
		assertFalse(WorldCreationLoading.begin(minecraft));
		Component title = Component.literal("Preparing");
		// The vanilla screen is wrapped, and its title is kept by identity, as the assertSame
		// below shows.
		minecraft.gui.setScreen(WorldCreationLoading.preparingScreen(new GenericMessageScreen(title)));
		assertTrue(minecraft.gui.screen() instanceof PreparingWorldScreen);
		assertSame(title, minecraft.gui.screen().getTitle());
		assertTrue(WorldCreationLoading.blocksInput());
		// Mouse motion and scroll gathered during the session must be zero after finish.
		minecraft.mouseHandler.accumulatedDX = 5.0;
		minecraft.mouseHandler.accumulatedScrollY = -1.0;
		// finish also ends the session, so a later test can begin again.
		WorldCreationLoading.finish();
		assertFalse(WorldCreationLoading.blocksInput());
		assertEquals(0.0, minecraft.mouseHandler.accumulatedDX);
		assertEquals(0.0, minecraft.mouseHandler.accumulatedScrollY);
	}

	@Test
	void noSessionOnceALevelIsLoadedOrOffTheRenderThread() throws Exception {
		Minecraft minecraft = TestHost.start();
		Screen vanilla = new GenericMessageScreen(Component.literal("Preparing"));
		boolean[] started = new boolean[1];
		// begin runs on another thread, which is not the render thread, so it must fail.
		Thread other = new Thread(() -> started[0] = WorldCreationLoading.begin(minecraft));
		other.start();
		other.join();
		minecraft.level = new ClientLevel();
		// With a level loaded, begin fails on the render thread too.
		assertFalse(started[0] || WorldCreationLoading.begin(minecraft));
		// Without a session, the vanilla screen comes back unchanged.
		assertSame(vanilla, WorldCreationLoading.preparingScreen(vanilla));
	}
}
