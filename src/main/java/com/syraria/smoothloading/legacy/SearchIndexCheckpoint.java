/*
 * Pumps window messages during long indexing runs, only on the client thread, on every 32nd entry
 * and at most once per 16 ms.
 */
package com.syraria.smoothloading.legacy;

import net.minecraftforge.fml.common.FMLCommonHandler;

public final class SearchIndexCheckpoint {
    private static volatile Thread clientThread;
    private static long lastPumpNanos;
    private static int indexedEntries;

    private SearchIndexCheckpoint() {
    }

    static void initialize() {
        clientThread = Thread.currentThread();
    }

    public static void afterEntry() {
        // Before initialize runs, no thread matches, so every call returns here; counter overflow
        // is harmless because only its low five bits are tested.
        if (Thread.currentThread() != clientThread || (++indexedEntries & 31) != 0) {
            return;
        }

        long now = System.nanoTime();
        if (now - lastPumpNanos < 16_000_000L) {
            return;
        }

        lastPumpNanos = now;
        FMLCommonHandler.instance().processWindowMessages();
    }
}
