/*
 * Records when the last frame started and reports whether the next frame is due. Callers supply
 * nanosecond timestamps, so the pacer never reads a clock itself. The expected order is due before
 * drawing, then presented with that frame's start time. The optional listener hears both recorded
 * frames and presenting notices. The shared instance is per thread, and the class has no locking.
 */
package com.syraria.smoothloading;

import java.util.function.LongConsumer;

/** Limits a background presentation stream to a minimum interval between frames. */
public final class FramePacer {
	/**
	 * One sixtieth of a second, 16,666,667 nanoseconds.
	 */
	public static final long DEFAULT_INTERVAL_NANOS = 16_666_667L;
	private static final ThreadLocal<FramePacer> SHARED =
		ThreadLocal.withInitial(() -> new FramePacer(DEFAULT_INTERVAL_NANOS));

	private final long interval;
	private long lastStart;
	private boolean presented;
	private LongConsumer listener;

	public FramePacer(long intervalNanos) {
		if (intervalNanos <= 0L) throw new IllegalArgumentException("Interval must be positive");
		interval = intervalNanos;
	}

	/** One pacer per thread. */
	public static FramePacer shared() {
		return SHARED.get();
	}

	public boolean due(long now) {
		// The first frame is always due. For example, with lastStart at 100_000_000 and now at
		// 110_000_000, the 10 ms gap is below the interval, so the frame is not due.
		return !presented || now - lastStart >= interval;
	}

	public void presented(long start) {
		presented = true;
		// Storing the start time means the interval is measured from frame start to frame start,
		// whatever time drawing takes.
		lastStart = start;
		if (listener != null) listener.accept(start);
	}

	/** Notifies the listener without recording a presented frame. */
	public void presenting(long now) {
		if (listener != null) listener.accept(now);
	}

	public void onPresented(LongConsumer listener) {
		this.listener = listener;
	}
}
