/*
 * Lets a thread register a present callback in a primary or a fallback thread-local slot.
 * checkpoint prefers the primary session, draws only when the shared FramePacer says a frame is
 * due, and drops sessions that report inactive or throw.
 */
package com.syraria.smoothloading;

import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Thread-local presentation safe-point. Long-running work calls {@link #checkpoint()} and, when a frame is due,
 * the frame registered on the calling thread is presented.
 */
public final class LoadingPresentation {
    private static final ThreadLocal<Session> CURRENT = new ThreadLocal<>();
    private static final ThreadLocal<Session> FALLBACK = new ThreadLocal<>();

    private LoadingPresentation() {
    }

    public static AutoCloseable register(Runnable present, BooleanSupplier active) {
        return register(CURRENT, present, active);
    }

    public static AutoCloseable registerFallback(Runnable present, BooleanSupplier active) {
        return register(FALLBACK, present, active);
    }

    public static boolean registered() {
        return CURRENT.get() != null;
    }

    /**
     * A new registration replaces whatever the slot held, and its closer removes the slot only if
     * it still holds this session, so closing an older registration leaves a newer one in place.
     */
    private static AutoCloseable register(ThreadLocal<Session> slot, Runnable present, BooleanSupplier active) {
        Session session = new Session(Objects.requireNonNull(present), Objects.requireNonNull(active));
        slot.set(session);
        return () -> {
            // ThreadLocal.remove acts on the calling thread's slot, so a close from another thread
            // could not clear this registration.
            if (Thread.currentThread() != session.owner) {
                throw new IllegalStateException("Close on the registering thread");
            }
            if (slot.get() == session) {
                slot.remove();
            }
        };
    }

    public static void checkpoint() {
        ThreadLocal<Session> slot = CURRENT.get() != null ? CURRENT : FALLBACK;
        Session session = slot.get();
        // drawing blocks reentry when the present callback itself reaches a checkpoint.
        if (session == null || session.drawing || !LoadingTaskScheduler.FIXES_ENABLED) {
            return;
        }

        FramePacer pacer = FramePacer.shared();
        long now = System.nanoTime();
        if (!pacer.due(now) || Boolean.getBoolean("smoothloading.disableCheckpoints")) {
            return;
        }

        session.drawing = true;
        try {
            if (!session.active.getAsBoolean()) {
                // Only a primary session is dropped when it turns inactive; an inactive fallback
                // stays registered and is skipped each time.
                if (slot == CURRENT) {
                    slot.remove();
                }
                return;
            }
            pacer.presenting(now);
            session.present.run();
            pacer.presented(System.nanoTime());
            Diagnostics.framePresented();
        } catch (RuntimeException | LinkageError failure) {
            // A throwing presenter is removed from whichever slot served it, so later checkpoints
            // stop calling it.
            slot.remove();
            Diagnostics.marker("loading_presenter_disabled=" + failure);
        } finally {
            session.drawing = false;
        }
    }

    private static final class Session {
        final Thread owner = Thread.currentThread();
        final Runnable present;
        final BooleanSupplier active;
        boolean drawing;

        Session(Runnable present, BooleanSupplier active) {
            this.present = present;
            this.active = active;
        }
    }
}
