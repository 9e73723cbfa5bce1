/*
 * Checks world-loading checkpoint scopes against a presenter registered through
 * WorldLoadingPresentation. Scopes open only when a level is loaded and must close innermost
 * first. Checkpoints inside them present frames at a paced rate, and release runs once, when the
 * outermost scope closes.
 */
package com.syraria.smoothloading.loading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syraria.smoothloading.TestHost;
import com.syraria.smoothloading.WorldLoadingPresentation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.junit.jupiter.api.Test;

class WorldCheckpointsTest {
	/**
	 * One-element arrays let the registered lambdas count calls.
	 */
	private final int[] presented = new int[1];
	private final int[] released = new int[1];

	private AutoCloseable renderer() {
		// Registers a frame presenter and a release action that each bump a counter; closing the
		// returned registration unregisters them.
		return WorldLoadingPresentation.register(() -> presented[0]++, () -> true, () -> released[0]++);
	}

	@Test
	void nestedScopesPresentPacedFramesAndReleaseOnceAtTheOuterClose() throws Exception {
		Minecraft minecraft = TestHost.start();
		try (AutoCloseable registration = renderer()) {
			// No level is loaded yet, so no scope opens and null comes back.
			assertNull(LoadingCheckpoints.enterWorldTick());
			minecraft.level = new ClientLevel();
			try (var tick = LoadingCheckpoints.enterWorldTick()) {
				try (var jei = LoadingCheckpoints.enterJei()) {
					// A checkpoint called nonstop for 100 ms must not present a frame on every
					// call.
					TestHost.busy(100, LoadingCheckpoints::worldCheckpoint);
				}
				// Closing the inner scope does not release while the outer scope is still open.
				assertEquals(0, released[0]);
			}
			assertEquals(1, released[0]);
			// Pacing keeps 100 ms of checkpoints to between 2 and 7 frames.
			assertTrue(presented[0] >= 2 && presented[0] <= 7, "frames " + presented[0]);
			LoadingCheckpoints.worldCheckpoint();
			int frames = presented[0];
			Thread.sleep(20);
			LoadingCheckpoints.worldCheckpoint();
			// With every scope closed, checkpoints present nothing, even after a 20 ms pause.
			assertEquals(frames, presented[0]);
		}
	}

	@Test
	void scopesCloseOnlyInReverseOrder() throws Exception {
		Minecraft minecraft = TestHost.start();
		minecraft.level = new ClientLevel();
		try (AutoCloseable registration = renderer()) {
			var outer = LoadingCheckpoints.enterWorldTick();
			var inner = LoadingCheckpoints.enterTransition("LEVEL");
			// Closing the outer scope while the inner one is open throws, so scopes cannot close
			// out of order.
			assertThrows(IllegalStateException.class, outer::close);
			inner.close();
			outer.close();
			// Release runs once, after the outer scope closes.
			assertEquals(1, released[0]);
		}
		// Without a registered renderer the built-in one is off on this host.
		assertNull(LoadingCheckpoints.enterWorldTick());
	}
}
