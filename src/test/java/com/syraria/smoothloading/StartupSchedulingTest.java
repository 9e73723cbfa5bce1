/*
 * Checks how the startup executor wrapper sends work to the client's task queue or to the executor
 * it wraps. It also checks how a budgeted drain counts the queued tasks it runs. Each test starts
 * a fresh TestHost, so the test thread is both the render thread and the client thread.
 */
package com.syraria.smoothloading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;

import org.junit.jupiter.api.Test;

class StartupSchedulingTest {
	@Test
	void startupTasksWaitForTheClientThreadWhileTheOverlayShows() throws Exception {
		Minecraft minecraft = TestHost.start();
		minecraft.gui.setOverlay(new LoadingOverlay());
		List<String> ran = new ArrayList<>();
		Executor startup = LoadingTaskScheduler.wrapStartupExecutor(minecraft, task -> {
			ran.add("direct");
			task.run();
		}, minecraft::isGameLoadFinished);
		startup.execute(() -> ran.add("scheduled"));
		// Nothing has run yet: on the render thread, while the overlay shows and loading is
		// unfinished, the task is queued instead of run.
		assertEquals(List.of(), ran);
		// Polling runs the queued task on the client thread.
		assertTrue(minecraft.pollTask());
		assertEquals(List.of("scheduled"), ran);

		// Off the render thread, or once loading finished, tasks go to the original executor.
		Thread other = new Thread(() -> startup.execute(() -> { }));
		other.start();
		other.join();
		minecraft.gameLoadFinished = true;
		startup.execute(() -> ran.add("after"));
		// The two "direct" entries come from the task sent from the other thread and the task sent
		// after loading finished.
		assertEquals(List.of("scheduled", "direct", "direct", "after"), ran);
		// Neither of those tasks reached the client queue, so it is empty.
		assertFalse(minecraft.pollTask());
	}

	@Test
	void aBudgetedDrainStopsOnceTheBudgetIsSpent() {
		Minecraft minecraft = TestHost.start();
		for (int i = 0; i < 5; i++) minecraft.schedule(() -> { });
		long[] clock = { 0L };
		// Each reading of the clock is 3 ms later, so the third task reaches the 8 ms budget.
		int completed = TaskBudget.drain(minecraft::pollTask, () -> clock[0] += 3_000_000L,
			LoadingTaskScheduler.FRAME_TASK_BUDGET_NANOS);
		assertEquals(3, completed);
		// The two tasks left over run because a clock stuck at zero never spends the budget, so
		// draining stops only when pollTask finds the queue empty.
		assertEquals(2, TaskBudget.drain(minecraft::pollTask, () -> 0L, LoadingTaskScheduler.FRAME_TASK_BUDGET_NANOS));
	}
}
