/*
 * Keeps one frame-presenting session per thread. register stores a Session in a ThreadLocal and
 * returns a closer. current hands that session out as a Renderer only while it is open and its
 * active check returns true. Present and release work only on the thread that registered. Closing
 * marks the session closed, clears the slot if it still holds this session, then runs the release
 * callback.
 */
package com.syraria.smoothloading;

import java.util.Objects;
import java.util.function.BooleanSupplier;

/// Thread-local world-loading presentation owned by the registering thread.
public final class WorldLoadingPresentation {
    /**
     * Holds the newest registered session for each thread; a later register on the same thread
     * replaces the earlier one in this slot.
     */
    private static final ThreadLocal<Session> CURRENT = new ThreadLocal<>();

    private WorldLoadingPresentation() {}
    /// Presents a frame on the thread which performs loading.
    public interface Renderer {
        void present();
        void release();
    }

    private static final class Session implements Renderer {
        /**
         * Captured at construction, so the owner is whichever thread called register.
         */
        final Thread owner = Thread.currentThread();
        final Runnable present;
        final Runnable release;
        final BooleanSupplier active;
        /**
         * Set only by the closer; once true, present throws and current returns null, while
         * release still runs on the owner thread.
         */
        boolean closed;

        Session(Runnable present, BooleanSupplier active, Runnable release) {
            this.present = present;
            this.active = active;
            this.release = release;
        }

        @Override
        public void present() {
            if (Thread.currentThread() != owner || closed) {
                throw new IllegalStateException("Inactive or foreign renderer");
            }
            present.run();
        }

        @Override
        public void release() {
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException("Release on the registering thread");
            }
            release.run();
        }
    }

    /// Registers a presenter for the current thread; closing it releases the presenter.
    public static AutoCloseable register(Runnable present, BooleanSupplier active, Runnable release) {
        Session session = new Session(Objects.requireNonNull(present), Objects.requireNonNull(active),
            Objects.requireNonNull(release));
        CURRENT.set(session);
        return () -> {
            // Only the registering thread may close the session.
            if (Thread.currentThread() != session.owner) throw new IllegalStateException("Close on the registering thread");
            // A second close does nothing, so the release callback runs at most once through the
            // closer.
            if (!session.closed) {
                session.closed = true;
                // The identity check keeps a newer session registered later on this thread from
                // being removed when an older one closes.
                if (CURRENT.get() == session) CURRENT.remove();
                session.release();
            }
        };
    }

    public static Renderer current() {
        Session session = CURRENT.get();
        if (session == null || session.closed) return null;
        // A throwing active check removes the session from this thread's slot, so later calls
        // return null without asking it again; the session itself is not marked closed.
        try {
            return session.active.getAsBoolean() ? session : null;
        } catch (RuntimeException | LinkageError failure) {
            CURRENT.remove();
            Diagnostics.marker("world_presenter_disabled=" + failure);
            return null;
        }
    }

    /**
     * True for any stored session, including one whose active check now returns false, so it can
     * differ from current() != null.
     */
    public static boolean registered() {
        return CURRENT.get() != null;
    }
}
