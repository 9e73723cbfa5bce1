/*
 * Coordinates the frozen frame across the game's frame cycle. beforeDisplay() captures or releases
 * FRAME and registers or closes the startup fallback presenter; afterDisplay() reports the frame
 * to the pacer and passes timing and window size to the optional off-thread indicator. INDICATOR
 * exists only when fixes and the off-thread option are on at class load, every use is
 * null-checked, and its errors disable it instead of propagating. The failed flag latches after
 * any capture error and stops all further capture.
 */
package com.syraria.smoothloading.loading;

import com.syraria.smoothloading.ClientConfig;
import com.syraria.smoothloading.Diagnostics;
import com.syraria.smoothloading.FramePacer;
import com.syraria.smoothloading.LoadingPresentation;
import com.syraria.smoothloading.LoadingTaskScheduler;
import com.syraria.smoothloading.OffThreadIndicator;

/**
 * Owns the freeze-frame presentation for startup and world transition.
 *
 * Other SmoothLoading subsystems read state from here only through the methods
 * below.
 */
public final class LoadingScreens {

	private static final FrozenLoadingFrame FRAME = new FrozenLoadingFrame();
	/**
	 * Decided once at class load; later config changes neither create nor drop it.
	 */
	private static final OffThreadIndicator INDICATOR = LoadingTaskScheduler.FIXES_ENABLED
		&& ClientConfig.offThreadLoadingIndicator() ?
		new OffThreadIndicator(WglIndicatorSurface::create)
		: null;
	/**
	 * Test-only: when positive, the main thread sleeps this long once while the
	 * indicator is showing.
	 */
	private static final long SMOKE_STALL_MILLIS = Long.getLong("smoothloading.smokeStallMillis", 0L);
	private static AutoCloseable startup;
	private static boolean worldReady;
	private static boolean failed;
	/**
	 * The last value passed to publishToIndicator(), used to detect the change from showing to
	 * hidden.
	 */
	private static boolean indicatorShowing;
	/**
	 * Ensures mainPresented is registered on the pacer only once.
	 */
	private static boolean heartbeatAttached;
	private static boolean smokeStalled;
	private static Object overlay;

	private LoadingScreens() {
	}

	/**
	 * Reports a presented frame to the frame pacer, and hooks the indicator's
	 * heartbeat onto the pacer the first time.
	 */
	public static void normalFrame() {
		if (!LoadingTaskScheduler.FIXES_ENABLED || !LoadingHost.onRenderThread()) {
			return;
		}
		final FramePacer pacer = FramePacer.shared();
		if (INDICATOR != null && !heartbeatAttached) {
			heartbeatAttached = true;
			pacer.onPresented(INDICATOR::mainPresented);
		}
		pacer.presented(System.nanoTime());
	}

	/**
	 * Tells the indicator a main frame is starting, then reports the frame.
	 */
	public static void frameStart() {
		if (INDICATOR != null && LoadingHost.onRenderThread()) {
			INDICATOR.frameStarting();
		}
		normalFrame();
	}

	public static void beforeBlit() {
		if (INDICATOR == null || !usable()) {
			return;
		}
		INDICATOR.beforeMainPresent();
		INDICATOR.mainFrameDrawn();
	}

	/**
	 * Captures the frame while the startup overlay or a world screen is up,
	 * registers the fallback presenter for startup, and publishes the frame to
	 * the indicator. Any failure disables the fallback for the rest of the run.
	 */
	public static void beforeDisplay() {
		if (!usable()) {
			return;
		}
		// Done first, before FRAME touches the window's back buffer.
		takeWindowFromIndicator();
		final Object current = LoadingHost.startupOverlay();
		final boolean starting = current != null;
		final boolean world = LoadingHost.worldScreen();
		try {
			// Cleared up front so a throw below leaves it false.
			worldReady = false;
			// Startup captures only while LoadingPresentation reports nothing registered, a world
			// screen always captures, and any other case releases FRAME.
			if ((starting && !LoadingPresentation.registered()) || world) {
				FRAME.capture();
				worldReady = world && FRAME.ready();
			} else {
				FRAME.release();
			}
			if (starting && FRAME.ready()) {
				overlay = current;
				// Registered once; later frames only update overlay, which the condition lambda
				// compares by identity with the current overlay.
				if (startup == null) {
					startup = LoadingPresentation.registerFallback(
						LoadingScreens::presentFrame,
						() -> FRAME.ready() && LoadingHost.startupOverlay() == overlay
					);
				}
			} else if (startup != null) {
				// Leaving startup or losing the capture closes and forgets the registration.
				startup.close();
				startup = null;
				overlay = null;
			}
		} catch (Exception | LinkageError error) {
			// Failure is one-way: the fallback stays off for the rest of the run.
			failed = true;
			worldReady = false;
			try {
				if (startup != null) {
					startup.close();
				}
			} catch (Exception cleanupFailure) {
				// Cleanup failures are attached to the original error instead of replacing it.
				error.addSuppressed(cleanupFailure);
			} finally {
				startup = null;
				overlay = null;
			}
			try {
				FRAME.release();
			} catch (RuntimeException | LinkageError cleanupFailure) {
				error.addSuppressed(cleanupFailure);
			}
			System.err.println("SMOOTHLOADING fallback presentation disabled: " + error);
		}
		// The indicator gets the frame under its own condition, not only when
		// worldFrameReady would answer true.
		publishToIndicator(!failed && (starting || worldReady) && FRAME.ready());
	}

	public static void afterDisplay() {
		normalFrame();
		if (INDICATOR == null) {
			return;
		}
		try {
			// The size is read only on the render thread, but afterMainPresent in finally runs
			// either way.
			if (LoadingHost.onRenderThread()) {
				INDICATOR.windowSize(LoadingHost.width(), LoadingHost.height());
			}
		} catch (RuntimeException | LinkageError error) {
			INDICATOR.disable("could not read the window size (" + error + ")");
		} finally {
			INDICATOR.afterMainPresent(System.nanoTime());
		}
		smokeStall();
	}

	public static void windowClosing() {
		if (INDICATOR != null) {
			INDICATOR.shutdown();
		}
	}

	public static boolean worldFrameReady() {
		// True only for a world capture; a startup capture leaves worldReady false.
		return ClientConfig.showLoadingIndicator() && worldReady && FRAME.ready();
	}

	public static void presentFrame() {
		if (INDICATOR == null) {
			FRAME.present();
		} else {
			INDICATOR.guarded(FRAME::present);
		}
	}

	private static boolean usable() {
		// If any one condition fails, beforeDisplay() and beforeBlit() do nothing.
		return ClientConfig.showLoadingIndicator() &&
			LoadingTaskScheduler.FIXES_ENABLED &&
			!failed &&
			LoadingHost.onRenderThread();
	}

	/**
	 * Takes the window back from the indicator before the main frame, and
	 * calls the main-target blit hook if the indicator drew since the last
	 * main present.
	 */
	private static void takeWindowFromIndicator() {
		if (INDICATOR == null) {
			return;
		}
		try {
			INDICATOR.beforeMainPresent();
			// blitMainTarget is empty on this host, so only beforeMainPresent() has an effect
			// here.
			if (INDICATOR.presenterDrewSinceMainPresent()) {
				LoadingHost.blitMainTarget();
			}
		} catch (RuntimeException | LinkageError error) {
			INDICATOR.disable("could not restore the frame (" + error + ")");
		}
	}

	/**
	 * Once per run, while the indicator is showing, prints the captured corner
	 * pixel and stalls the main thread.
	 */
	private static void smokeStall() {
		// INDICATOR.active() is reached only when indicatorShowing is true, which
		// publishToIndicator() sets only when INDICATOR is non-null.
		if (SMOKE_STALL_MILLIS > 0L && !smokeStalled && indicatorShowing && INDICATOR.active()) {
			smokeStalled = true;
			System.out.println("SMOOTHLOADING_SMOKE_STALL millis=" + SMOKE_STALL_MILLIS +
				" captured_pixel=" + FRAME.cornerPixel());
			try {
				Thread.sleep(SMOKE_STALL_MILLIS);
			} catch (InterruptedException interrupted) {
				// Sets the interrupt flag again, since sleep cleared it when it threw.
				Thread.currentThread().interrupt();
			}
		}
	}

	private static void publishToIndicator(final boolean showing) {
		if (INDICATOR == null) {
			return;
		}
		try {
			INDICATOR.publish(
				showing ? FRAME.colorRenderbuffer() : 0,
				FRAME.width(),
				FRAME.height(),
				showing
			);
			// When showing turns to hidden, the indicator's counters are logged and reset once.
			if (indicatorShowing && !showing) {
				final String summary = "off_thread_indicator " + INDICATOR.summaryAndReset();
				Diagnostics.marker(summary);
				if (SMOKE_STALL_MILLIS > 0L) {
					System.out.println("SMOOTHLOADING_SMOKE_INDICATOR " + summary);
				}
			}
			// Not reached when publish throws, so the next call still sees the old value.
			indicatorShowing = showing;
		} catch (RuntimeException | LinkageError error) {
			INDICATOR.disable("could not publish the frame (" + error + ")");
		}
	}
}
