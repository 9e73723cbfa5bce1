/* Stand-in for the host (the game and its Forge loader), which cannot run here: only the members the project calls, no game logic. */
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The client thread's task queue. */
public abstract class ReentrantBlockableEventLoop<R extends Runnable> {
	private final Thread owner = Thread.currentThread();
	private final Queue<R> pending = new ConcurrentLinkedQueue<>();

	public boolean isSameThread() {
		return Thread.currentThread() == owner;
	}

	public void schedule(R task) {
		pending.add(task);
	}

	/** Runs one queued task; false when the queue is empty. */
	public boolean pollTask() {
		R task = pending.poll();
		if (task == null) return false;
		doRunTask(task);
		return true;
	}

	public void runAllTasks() {
		while (pollTask()) {
		}
	}

	protected void doRunTask(R task) {
		task.run();
	}
}
