/*
 * Lets long work on the client thread inside a loaded world present paced loading frames part way
 * through. Callers open a Scope, and worldCheckpoint draws through the innermost open scope's
 * renderer whenever the shared FramePacer says a frame is due. Scopes form a per-thread chain and
 * must be closed in reverse order. Closing a scope restores the enclosing one and releases the
 * renderer unless the enclosing scope shares it.
 */
package com.syraria.smoothloading.loading;

import com.syraria.smoothloading.Diagnostics;
import com.syraria.smoothloading.FramePacer;
import com.syraria.smoothloading.LoadingPresentation;
import com.syraria.smoothloading.LoadingTaskScheduler;
import com.syraria.smoothloading.WorldLoadingPresentation;

import net.minecraft.client.Minecraft;

public final class LoadingCheckpoints {
    /**
     * Top of this thread's chain of open scopes; each Scope links to the one it was opened inside.
     */
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();
    /**
     * Read once when the class loads; setting the property to true makes enterTransition return
     * null and transitionCheckpoint do nothing.
     */
    private static final boolean TRANSITIONS = !Boolean.getBoolean("smoothloading.disableTransitionCheckpoints");

    private LoadingCheckpoints() {
    }

    public static void startupCheckpoint() {
        LoadingPresentation.checkpoint();
    }

    public static Runnable checkpointCallback() {
        return LoadingCheckpoints::worldCheckpoint;
    }

    public static Scope enterJei() {
        return enterWorldWork("JEI");
    }

    public static Scope enterWorldTick() {
        return enterWorldWork("TICK");
    }

    public static Scope enterTransition(String kind) {
        return TRANSITIONS ? enterWorldWork(kind) : null;
    }

    public static void transitionCheckpoint() {
        if (TRANSITIONS) worldCheckpoint();
    }

    /**
     * Returns null and opens nothing in several cases: fixes are off, no level is loaded, an
     * overlay is showing, the caller is not the client thread, or no renderer is available.
     * Callers must handle null.
     */
    public static Scope enterWorldWork(String kind) {
        var mc = Minecraft.getInstance();
        if (!LoadingTaskScheduler.FIXES_ENABLED
                || mc == null
                || mc.level == null
                || mc.getOverlay() != null
                || !mc.isSameThread()) {
            return null;
        }

        var renderer = WorldLoadingPresentation.current();
        if (renderer == null) renderer = LoadingHost.worldRenderer();
        if (renderer == null) return null;
        // Pushes the new scope. For example, opening JEI inside an open TICK scope gives a JEI
        // scope whose previous is the TICK scope, which becomes current again when the JEI scope
        // closes.
        Scope scope = new Scope(CURRENT.get(), kind, renderer, mc.level);
        CURRENT.set(scope);
        return scope;
    }

    public static void worldCheckpoint() {
        Scope scope = CURRENT.get();
        // drawing stops re-entry when presenting a frame itself reaches a checkpoint; failed keeps
        // a scope from retrying after one failure.
        if (scope == null || scope.drawing || scope.failed) return;
        FramePacer pacer = FramePacer.shared();
        long now = System.nanoTime();
        if (!pacer.due(now) || Boolean.getBoolean("smoothloading.disableCheckpoints")) return;

        var mc = Minecraft.getInstance();
        // A different level from the one captured at open means the scope was opened for another
        // world, so nothing is drawn.
        if (!mc.isSameThread() || mc.getOverlay() != null || mc.level != scope.level) return;

        scope.drawing = true;
        try {
            pacer.presenting(now);
            scope.renderer.present();
            scope.frames++;
            pacer.presented(System.nanoTime());
            Diagnostics.framePresented();
        } catch (RuntimeException | LinkageError failure) {
            // Only this scope stops presenting; enclosing and later scopes still try.
            scope.failed = true;
            System.err.println("SMOOTHLOADING world-loading checkpoint disabled: " + failure);
        } finally {
            scope.drawing = false;
        }
    }

    public static final class Scope implements AutoCloseable {
        private final Scope previous;
        private final Thread owner = Thread.currentThread();
        private final Object level;
        private final WorldLoadingPresentation.Renderer renderer;
        private final String kind;
        private long frames;
        private boolean drawing;
        private boolean failed;
        private boolean closed;

        private Scope(Scope previous, String kind, WorldLoadingPresentation.Renderer renderer, Object level) {
            this.previous = previous;
            this.kind = kind;
            this.renderer = renderer;
            this.level = level;
        }

        @Override
        public void close() {
            if (closed) return;
            // Closing must undo opening in reverse order on the opening thread, so closing an
            // outer scope before an inner one throws. A second close returns early above.
            if (Thread.currentThread() != owner || CURRENT.get() != this) {
                throw new IllegalStateException("Close loading scopes in owner order");
            }
            closed = true;
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
            // The enclosing scope keeps using a shared renderer, so only release one it does not own.
            if (previous == null || previous.renderer != renderer) {
                try {
                    renderer.release();
                } catch (RuntimeException | LinkageError failure) {
                    System.err.println("SMOOTHLOADING world-loading renderer cleanup failed: " + failure);
                }
            }
            // JEI scopes are reported even when they presented no frames.
            if (Boolean.getBoolean("smoothloading.diagnostics") && (frames > 0L || kind.equals("JEI"))) {
                System.out.println("LOADING_" + kind + "_PRESENTATION frames=" + frames
                        + " failed=" + failed
                        + " broadcasts_avoided=" + JeiAnvilSimulation.avoided());
            }
        }
    }
}
