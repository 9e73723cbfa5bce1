/*
 * Tests how startup checkpoints present frames. They are paced, so 100 ms of checkpoints gives
 * only a few frames. A presenter that reports inactive or throws is dropped, and the fallback
 * presenter then serves. checkpointWhenDue waits 20 ms before each checkpoint so a frame is due.
 */
package com.syraria.smoothloading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syraria.smoothloading.loading.LoadingCheckpoints;
import com.syraria.smoothloading.loading.LoadingScreens;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;

import org.junit.jupiter.api.Test;

class StartupFramesTest {
	@Test
	void startupCheckpointsPresentOnlyAtThePacersInterval() throws Exception {
		Minecraft minecraft = TestHost.start();
		minecraft.gui.setOverlay(new LoadingOverlay());
		AtomicInteger frames = new AtomicInteger();
		try (AutoCloseable presenter = LoadingPresentation.register(frames::incrementAndGet,
			() -> minecraft.getOverlay() instanceof LoadingOverlay)) {
			// A frame that the game itself just started makes the next checkpoint wait.
			LoadingScreens.frameStart();
			LoadingCheckpoints.startupCheckpoint();
			assertEquals(0, frames.get());
			TestHost.busy(100, LoadingCheckpoints::startupCheckpoint);
		}
		// 100 ms at the pacer's interval allows only a handful of frames. The bounds 2 to 6 leave
		// room for timing jitter.
		assertTrue(frames.get() >= 2 && frames.get() <= 6, "frames " + frames);
	}

	@Test
	void inactiveOrFailingPresentersAreDroppedAndTheFallbackServes() throws Exception {
		TestHost.start();
		AtomicInteger primary = new AtomicInteger();
		AtomicInteger fallback = new AtomicInteger();
		boolean[] active = { true };
		try (AutoCloseable backup = LoadingPresentation.registerFallback(fallback::incrementAndGet, () -> true);
			AutoCloseable main = LoadingPresentation.register(primary::incrementAndGet, () -> active[0])) {
			checkpointWhenDue();
			assertEquals(1, primary.get());
			assertEquals(0, fallback.get());
			active[0] = false;
			// The primary now reports inactive, and after this checkpoint registered() is false
			// even though the fallback is still registered. By the next checkpoint the fallback
			// has presented once and the primary no more.
			checkpointWhenDue();
			assertTrue(!LoadingPresentation.registered());
			checkpointWhenDue();
			assertEquals(1, primary.get());
			assertEquals(1, fallback.get());
		}
		// A presenter that throws is removed at the checkpoint, and the exception does not reach
		// the test.
		try (AutoCloseable failing = LoadingPresentation.register(() -> { throw new IllegalStateException("no GL"); }, () -> true)) {
			checkpointWhenDue();
			assertTrue(!LoadingPresentation.registered());
		}
	}

	private static void checkpointWhenDue() throws InterruptedException {
		Thread.sleep(20);
		LoadingCheckpoints.startupCheckpoint();
	}
}
