/*
 * Runs a draw callback at most once per pacer interval, and never while another draw through the
 * same gate is still running.
 */
package com.syraria.smoothloading.worldcreation;

import com.syraria.smoothloading.FramePacer;

public final class FrameGate {
    private final FramePacer pacer;
    private boolean drawing;

    public FrameGate(long interval) {
        this(new FramePacer(interval));
    }

    public FrameGate(FramePacer pacer) {
        this.pacer = pacer;
    }

    public void checkpoint(long now, Runnable draw) {
        if (drawing || !pacer.due(now)) {
            return;
        }
        drawing = true;
        // Recorded before drawing, so a draw that throws still uses up its slot, and finally
        // always clears the flag.
        pacer.presented(now);
        try {
            draw.run();
        } finally {
            drawing = false;
        }
    }
}
