/*
 * Runs a daemon thread that keeps re-presenting the last frame the main thread published whenever
 * the main thread stops presenting for a while. The main thread brackets its GL work with
 * beforeMainPresent and afterMainPresent, or with guarded, while holding the screen lock. While it
 * holds that lock it publishes the renderbuffer and sizes, and the first usable publish starts the
 * presenter. The presenter parks while it is not eligible, waits until both the stall threshold
 * and its own pacing allow a frame, then try-locks the screen, rechecks and blits. Any failure
 * permanently sets failed, and record keeps gap statistics that summaryAndReset reports and
 * clears.
 */
package com.syraria.smoothloading;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Presents the last published loading frame from its own thread while the main thread stalls.
 */
public final class OffThreadIndicator {
    /**
     * The presenter may draw only after the main thread has been silent this long, about 33.3 ms.
     */
    static final long STALL_NANOS = 33_333_333L;
    /**
     * Spacing between the presenter's own frames, about 16.7 ms.
     */
    static final long INTERVAL_NANOS = 16_666_667L;
    /**
     * After 60 seconds without a main present, waitNanos returns IDLE_NANOS and the presenter only
     * idles.
     */
    static final long GIVE_UP_NANOS = TimeUnit.SECONDS.toNanos(60);

    private static final long IDLE_NANOS = TimeUnit.SECONDS.toNanos(1);
    private static final long SLEEP_NANOS = TimeUnit.MILLISECONDS.toNanos(1);
    private static final long SYNC_WAIT_NANOS = TimeUnit.MILLISECONDS.toNanos(2);
    private static final long SYNC_LEAD_NANOS = TimeUnit.MILLISECONDS.toNanos(5);
    private static final long SLOW_GAP_NANOS = TimeUnit.MILLISECONDS.toNanos(100);
    private static final long RENDER_WAIT_MILLIS = 100;
    private static final long JOIN_MILLIS = 2000;

    private final SurfaceFactory factory;
    /**
     * Held while the main thread owns GL (between {@code beforeMainPresent} and {@code afterMainPresent}, or inside
     * {@code guarded}) so the two threads never touch the shared context at once.
     */
    private final ReentrantLock screen = new ReentrantLock();
    private volatile boolean eligible;
    private volatile boolean running;
    private volatile boolean failed;
    private volatile long lastMainPresent = System.nanoTime();
    private volatile Thread thread;
    private volatile String status = "idle";
    /**
     * Running estimate of how far past 1 ms a Thread.sleep(1) overshoots; only the presenter
     * thread reads or writes it.
     */
    private long sleepOverrun = SLEEP_NANOS;

    // Last published frame description, written by the main thread and read by the presenter.
    private int renderbuffer;
    private int width;
    private int height;
    private int windowWidth;
    private int windowHeight;

    // Guarded by the screen lock.
    private boolean presenterDrew;
    private long presenterFrames;
    private long lastPresent;
    private boolean lastPresentEligible;
    private long longestGap;
    private long slowGaps;

    public OffThreadIndicator(SurfaceFactory factory) {
        this.factory = Objects.requireNonNull(factory);
    }

    /**
     * Bounded wait before another guaranteed own frame.
     */
    static long waitNanos(long now, long lastMainPresent, long nextOwnPresent) {
        // Example: stalled for 10 ms with the next own present 5 ms away gives max(23.3 ms, 5 ms)
        // = 23.3 ms; once the stall passes 33.3 ms and the own deadline has passed, the result is
        // 0 and a frame may be drawn.
        long stalled = now - lastMainPresent;
        if (stalled >= GIVE_UP_NANOS) {
            return IDLE_NANOS;
        }
        return Math.max(0, Math.max(STALL_NANOS - stalled, nextOwnPresent - now));
    }

    static long nextPresent(long start, long end) {
        // Example: a draw from t to t+3 ms lasts at least 2 ms, so the next frame is set for
        // t+3+16.67-5 = t+14.67 ms; a draw under 2 ms sets it from its start, at t+16.67 ms.
        return end - start >= SYNC_WAIT_NANOS ? end + INTERVAL_NANOS - SYNC_LEAD_NANOS : start + INTERVAL_NANOS;
    }

    /**
     * {@code true} while the presenter thread runs and has not failed.
     */
    public boolean active() {
        return running && !failed;
    }

    public String status() {
        return status;
    }

    // Main-thread -> indicator handoffs.

    /**
     * Main thread: just before it touches GL, takes the screen so the presenter cannot draw onto it meanwhile.
     */
    public void beforeMainPresent() {
        // Skipping acquire when the lock is already held keeps the hold count at one, so the
        // single unlock in afterMainPresent or frameStarting releases it.
        if (!screen.isHeldByCurrentThread()) {
            // acquire may time out and fail the indicator; the main thread then carries on without
            // the lock, and every later handoff sees it as not held.
            acquire();
        }
    }

    public boolean presenterDrewSinceMainPresent() {
        // Only the lock holder can get true; any other thread always gets false.
        return screen.isHeldByCurrentThread() && presenterDrew;
    }

    /**
     * Main thread: releases the screen if it holds it.
     */
    public void frameStarting() {
        if (screen.isHeldByCurrentThread()) {
            screen.unlock();
        }
    }

    /**
     * Main thread: its own frame is drawn, so the presenter-drew flag is cleared.
     */
    public void mainFrameDrawn() {
        if (screen.isHeldByCurrentThread()) {
            presenterDrew = false;
        }
    }

    /**
     * Main thread: publishes the frame its phase loop just drew into {@code renderbuffer}.
     */
    public void publish(int renderbuffer, int width, int height, boolean showing) {
        // A publish without the lock leaves the frame fields unchanged and clears eligible, so the
        // presenter goes back to idling.
        if (!screen.isHeldByCurrentThread()) {
            eligible = false;
            return;
        }

        this.renderbuffer = renderbuffer;
        this.width = width;
        this.height = height;

        boolean usable = showing && !failed && renderbuffer != 0 && width > 0 && height > 0;
        // usable already excludes failed, so an indicator that has failed never starts a new
        // thread.
        if (usable && thread == null) {
            start();
        }

        // failed is checked again because start, just above, may have failed.
        eligible = usable && !failed;
        Thread presenter = thread;
        if (eligible && presenter != null) {
            // Wakes a presenter parked in its idle loop, so it sees the new frame without waiting
            // up to one second.
            LockSupport.unpark(presenter);
        }
    }

    /**
     * Main thread: dimensions the next frame is drawn at. A difference makes the presenter skip drawing.
     */
    public void windowSize(int width, int height) {
        if (!screen.isHeldByCurrentThread()) {
            return;
        }

        // present compares these with the published width and height and skips drawing while they
        // differ.
        windowWidth = width;
        windowHeight = height;
    }

    /**
     * Main thread: after it flipped the frame it holds the screen lock for, records the moment it presented so the
     * presenter can size its catch-up sleep, and releases the screen.
     */
    public void afterMainPresent(long now) {
        if (!screen.isHeldByCurrentThread()) {
            // Without the lock only the main timestamp moves; statistics are left alone because
            // they are guarded by the lock.
            mainPresented(now);
            return;
        }

        try {
            presenterDrew = false;
            record(now);
            mainPresented(now);
        } finally {
            screen.unlock();
        }
    }

    /**
     * Runs a GL frame presentation while the presenter cannot touch the context, guaranteeing that a successful
     * presenter acquisition is released even when the frame or bookkeeping throws.
     */
    public void guarded(Runnable present) {
        // If acquire fails, the frame still runs without the lock and only the main timestamp is
        // updated.
        boolean held = acquire();
        try {
            present.run();
            long now = System.nanoTime();
            if (held) {
                record(now);
            }
            mainPresented(now);
        } finally {
            if (held) {
                screen.unlock();
            }
        }
    }

    /**
     * Records that the main thread presented at {@code now}.
     */
    public void mainPresented(long now) {
        // Only ever moves forward.
        if (now - lastMainPresent > 0) {
            // Comparing by subtraction rather than with greater-than keeps this correct even if
            // System.nanoTime values wrap around.
            lastMainPresent = now;
        }
    }

    /**
     * Stops off-thread drawing for the rest of the process.
     */
    public void disable(String reason) {
        fail(reason);
    }

    /**
     * Returns and clears this presenter's measurement window.
     */
    public String summaryAndReset() {
        // Taking the lock may itself fail the indicator after a 100 ms timeout; in that case only
        // the status is reported.
        if (!acquire()) {
            return "status=" + status;
        }

        try {
            String summary = "status=" + status
                    + " presenter_frames=" + presenterFrames
                    + " longest_gap_ms=" + (longestGap / 1_000_000)
                    + " gaps_over_100ms=" + slowGaps;
            slowGaps = 0;
            longestGap = 0;
            presenterFrames = 0;
            // Clearing this makes the next record start a fresh gap rather than count the time
            // between measurement windows.
            lastPresentEligible = false;
            return summary;
        } finally {
            screen.unlock();
        }
    }

    /**
     * Stops the presenter and waits a bounded time for its thread to end.
     */
    public void shutdown() {
        eligible = false;
        running = false;
        Thread presenter = thread;
        // A presenter thread cannot join itself; it exits on its own once it sees running false.
        if (presenter == null || presenter == Thread.currentThread()) {
            return;
        }
        LockSupport.unpark(presenter);
        try {
            // Waits at most two seconds, so shutdown never blocks indefinitely on a stuck
            // presenter.
            presenter.join(JOIN_MILLIS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits at most 100 ms for the screen. A timeout means the presenter kept it that long and
     * permanently fails the indicator, while an interrupt restores the interrupt flag and returns
     * false without failing.
     */
    private boolean acquire() {
        if (failed) {
            return false;
        }

        try {
            if (screen.tryLock(RENDER_WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
                return true;
            }
            fail("the presenter did not release the window");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    private void start() {
        final Surface surface;
        try {
            // A null surface is handled like a thrown error, since requireNonNull throws a
            // NullPointerException, which is caught here as a RuntimeException.
            surface = Objects.requireNonNull(factory.create());
        } catch (RuntimeException | LinkageError unavailable) {
            fail("unavailable (" + unavailable + ")");
            return;
        }

        Thread presenter = new Thread(() -> present(surface), "SmoothLoading indicator");
        presenter.setDaemon(true);
        // Publish the handles before the thread starts.
        running = true;
        thread = presenter;
        try {
            // If start throws, fail clears running, and thread stays set, so publish does not try
            // again.
            presenter.start();
        } catch (RuntimeException | Error unstartable) {
            // Fall back to presenting on the render thread.
            fail("no presenter thread (" + unstartable + ")");
        }
    }

    private void present(Surface surface) {
        try {
            // The context is made current on this thread before any draw, and the finally block
            // closes the surface on this same thread.
            surface.makeCurrent();
            if (!failed) {
                status = "active";
            }
            long nextOwnPresent = System.nanoTime();

            while (running) {
                if (!eligible) {
                    // The park is bounded, so running is rechecked at least once a second even
                    // without an unpark.
                    LockSupport.parkNanos(this, IDLE_NANOS);
                    continue;
                }

                long now = System.nanoTime();
                long wait = waitNanos(now, lastMainPresent, nextOwnPresent);
                // Covers the give-up case, where waitNanos returns exactly IDLE_NANOS.
                if (wait >= IDLE_NANOS) {
                    LockSupport.parkNanos(this, IDLE_NANOS);
                    continue;
                }
                if (wait > 0) {
                    pause(wait);
                    continue;
                }

                // Back off rather than block so the main thread never waits behind us.
                if (!screen.tryLock()) {
                    // An interrupt during this sleep leaves the loop through the
                    // InterruptedException handler, which fails the indicator.
                    Thread.sleep(1);
                    continue;
                }

                try {
                    now = System.nanoTime();
                    // The main thread may have presented or withdrawn eligibility while this
                    // thread waited, so the state is checked again; continue still runs the
                    // finally block and unlocks.
                    if (!eligible || waitNanos(now, lastMainPresent, nextOwnPresent) > 0) {
                        continue;
                    }

                    // Both size pairs are written only under the screen lock, which this thread
                    // now holds, so the comparison sees a consistent pair.
                    if (width != windowWidth || height != windowHeight) {
                        // Sizes differ: skip this frame and retry one interval later.
                        nextOwnPresent = now + INTERVAL_NANOS;
                        continue;
                    }

                    surface.draw(renderbuffer, width, height);
                    long end = System.nanoTime();
                    nextOwnPresent = nextPresent(now, end);
                    // Lets the main thread learn, through presenterDrewSinceMainPresent, that the
                    // screen changed since its own last present.
                    presenterDrew = true;
                    presenterFrames++;
                    record(end);
                } finally {
                    screen.unlock();
                }
            }
        } catch (InterruptedException interrupted) {
            fail("interrupted");
        } catch (RuntimeException | Error failure) {
            fail("stopped (" + failure + ")");
        } finally {
            // Cleared on every exit, including a normal one, so active() reports false once the
            // loop ends.
            running = false;
            try {
                surface.close();
            } catch (RuntimeException | Error cleanup) {
                System.err.println("SMOOTHLOADING off-thread indicator cleanup failed: " + cleanup);
            }
        }
    }

    private void pause(long nanos) throws InterruptedException {
        long deadline = System.nanoTime() + nanos;
        // The estimate decays by one eighth per call, so 3 ms becomes 2.625 ms, and any larger
        // overshoot measured below raises it again.
        sleepOverrun -= sleepOverrun / 8;

        // Sleep only while a complete scheduler overrun can still fit inside the interval, then yield until the
        // deadline.
        while (running) {
            long start = System.nanoTime();
            // Example: with an estimate of 1 ms, the loop keeps sleeping while more than 2 ms
            // remain, then yields until the deadline.
            if (deadline - start <= sleepOverrun + SLEEP_NANOS) {
                break;
            }
            Thread.sleep(1);
            // Measures only the time beyond the requested 1 ms, and keeps the worst overshoot
            // seen.
            long overrun = System.nanoTime() - start - SLEEP_NANOS;
            if (overrun > sleepOverrun) sleepOverrun = overrun;
        }

        while (running && System.nanoTime() < deadline) {
            Thread.yield();
        }
    }

    private void record(long now) {
        // A gap counts only when both this present and the previous one happened while eligible,
        // so idle stretches do not count as slow gaps. Callers hold the screen lock.
        if (lastPresentEligible && eligible) {
            long gap = now - lastPresent;
            if (gap > longestGap) longestGap = gap;
            if (gap >= SLOW_GAP_NANOS) slowGaps++;
        }
        lastPresent = now;
        lastPresentEligible = eligible;
    }

    /**
     * Only the first reason is kept, and it is logged once; later calls return at once.
     */
    private void fail(String reason) {
        if (failed) {
            return;
        }
        failed = true;
        eligible = false;
        running = false;
        status = reason;
        System.err.println("SMOOTHLOADING off-thread indicator not in use, loading frames stay on the render thread: " + reason);
    }

    public interface Surface {
        /**
         * Makes the presentation context current on the presenter thread.
         */
        void makeCurrent();

        /**
         * Draws and swaps the last published framebuffer.
         *
         * @param renderbuffer OpenGL renderbuffer name to blit.
         * @param width        framebuffer width in pixels.
         * @param height       framebuffer height in pixels.
         */
        void draw(int renderbuffer, int width, int height);

        /**
         * Releases platform resources from the presentation thread.
         */
        void close();
    }

    public interface SurfaceFactory {
        Surface create();
    }
}
