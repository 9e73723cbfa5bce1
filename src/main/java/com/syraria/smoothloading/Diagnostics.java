package com.syraria.smoothloading;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Startup markers and timings, logged only when the diagnostics system property is set.
 */
public final class Diagnostics {
    private static final boolean ENABLED = Boolean.getBoolean("smoothloading.diagnostics");
    private static final Logger LOGGER = LoggerFactory.getLogger("SmoothLoading");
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
    /** Called after a loading frame has been presented. */
    public static void framePresented() {}
}
