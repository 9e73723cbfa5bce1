package com.syraria.smoothloading;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Startup markers and timings, logged only when the diagnostics system property is set.
 */
public final class Diagnostics {
    private static final boolean ENABLED = Boolean.getBoolean("smoothloading.diagnostics");
    private static final Logger LOGGER = LoggerFactory.getLogger("SmoothLoading");
    private static String context = "none";
    private static long frames;
    private static long lastFrame;
    private Diagnostics() {}

    public static void marker(String name) {
        if (!ENABLED) return;
        LOGGER.info("[SmoothLoading] {}", name);
    }
    public static long taskStarted(String name) {
        return ENABLED ? System.nanoTime() : 0L;
    }
    public static void taskFinished(String name, long start) {
        if (ENABLED) LOGGER.info("[SmoothLoading] {} elapsed_ms={}", name, (System.nanoTime() - start) / 1_000_000.0);
    }
    /** Remembers what the client shows at the start of a frame, for the frames presented after it. */
    public static void frameContext(Object screen, Object overlay, boolean levelLoaded) {
        if (ENABLED) context = "screen=" + name(screen) + " overlay=" + name(overlay) + " level=" + levelLoaded;
    }
    public static long taskTimerStart() {
        return ENABLED ? System.nanoTime() : 0L;
    }
    public static void taskTimerEnd(Object task, long start) {
        if (ENABLED) LOGGER.info("[SmoothLoading] client_task {} elapsed_ms={} {}", name(task), (System.nanoTime() - start) / 1_000_000.0, context);
    }
    /** Called after a loading frame has been presented. */
    public static void framePresented() {
        if (!ENABLED) return;
        long now = System.nanoTime();
        frames++;
        LOGGER.info("[SmoothLoading] frame_presented count={} gap_ms={} {}", frames,
            frames == 1 ? 0.0 : (now - lastFrame) / 1_000_000.0, context);
        lastFrame = now;
    }
    private static String name(Object value) {
        return value == null ? "none" : value.getClass().getSimpleName();
    }
}
