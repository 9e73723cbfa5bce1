/*
 * Checks that a presented frame and a timed client task are each logged with the last recorded
 * frame context: no screen, the LoadingOverlay, and no level.
 */
package com.syraria.smoothloading;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syraria.smoothloading.loading.LoadingCheckpoints;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;

import org.junit.jupiter.api.Test;

class DiagnosticsTest {
	@Test
	void presentedFramesAndClientTasksAreReportedWithTheFrameContext() throws Exception {
		Minecraft minecraft = TestHost.start();
		minecraft.gui.setOverlay(new LoadingOverlay());
		String printed = TestHost.output(() -> {
			// The probe mixins' calls: frame context at the head of runTick, timer around a client task.
			Diagnostics.frameContext(minecraft.screen, minecraft.getOverlay(), minecraft.level != null);
			try (AutoCloseable presenter = LoadingPresentation.register(() -> { }, () -> true)) {
				// The 20 ms wait makes a frame due at the next checkpoint, the same wait
				// StartupFramesTest's checkpointWhenDue uses.
				Thread.sleep(20);
				LoadingCheckpoints.startupCheckpoint();
			}
			Runnable task = () -> { };
			long start = Diagnostics.taskTimerStart();
			task.run();
			Diagnostics.taskTimerEnd(task, start);
		});
		String context = "screen=none overlay=LoadingOverlay level=false";
		// The patterns accept any count, gap and task name. E and - are allowed in elapsed_ms for
		// a time printed in scientific notation.
		assertTrue(printed.matches("(?s).*frame_presented count=\\d+ gap_ms=[0-9.]+ " + context + ".*"), printed);
		assertTrue(printed.matches("(?s).*client_task \\S+ elapsed_ms=[0-9.E-]+ " + context + ".*"), printed);
	}
}
