package com.syraria.smoothloading;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Applies the shared frame budget to any queue that can process a task.
 */
public final class TaskBudget {
	private TaskBudget() {
	}

	public static int drain(BooleanSupplier pollTask, LongSupplier clock, long budgetNanos) {
		long started = clock.getAsLong();
		int completed = 0;
		while (pollTask.getAsBoolean()) {
			completed++;
			if (clock.getAsLong() - started >= budgetNanos) break;
		}
		return completed;
	}
}
