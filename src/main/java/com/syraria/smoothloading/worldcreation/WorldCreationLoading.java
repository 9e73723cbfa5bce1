/*
 * Tracks one world-preparation session per thread so a placeholder screen can be shown and redrawn
 * while a world is being created. begin opens a session on the render thread when no level is
 * loaded, and preparingScreen then swaps the vanilla screen for a PreparingWorldScreen. checkpoint
 * draws that screen at the shared pace while it is current, and blocksInput reports whether it is
 * showing. finish ends the session, releasing all keys and resetting preparation mouse input.
 */
package com.syraria.smoothloading.worldcreation;

import com.mojang.blaze3d.systems.RenderSystem;
import com.syraria.smoothloading.ClientConfig;
import com.syraria.smoothloading.Diagnostics;
import com.syraria.smoothloading.FramePacer;
import com.syraria.smoothloading.SmoothLoading;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class WorldCreationLoading {
    /**
     * Only the thread that called begin, which must be the render thread, can see its session.
     */
    private static final ThreadLocal<Session> SESSION = new ThreadLocal<>();

    private WorldCreationLoading() {
    }

    public static boolean begin(Minecraft minecraft) {
        // Refuses to start a second session while one is active, and refuses to start at all once
        // a level exists.
        if (!ClientConfig.showWorldPreparationScreen() || !SmoothLoading.fixesEnabled() || !RenderSystem.isOnRenderThread() || minecraft.level != null || SESSION.get() != null) {
            return false;
        }
        SESSION.set(new Session(minecraft));
        return true;
    }

    public static void finish() {
        Session session = SESSION.get();
        // Removed before cleanup so the session is gone even if a cleanup call throws; finish does
        // nothing when no session exists.
        SESSION.remove();
        if (session != null) {
            KeyMapping.releaseAll();
            ((PreparationInputBridge) session.minecraft.mouseHandler).smoothloading$resetPreparationInput();
            Diagnostics.taskFinished("create_world_preparation", session.started);
        }
    }

    public static Screen preparingScreen(Screen vanilla) {
        Session session = SESSION.get();
        if (session == null) {
            return vanilla;
        }
        // Only the vanilla screen's title is carried over.
        session.screen = new PreparingWorldScreen(vanilla.getTitle());
        return session.screen;
    }

    public static boolean blocksInput() {
        Session session = SESSION.get();
        return session != null && session.screen != null && session.minecraft.gui.screen() == session.screen;
    }

    public static void checkpoint() {
        Session session = SESSION.get();
        // Drawing stops once the placeholder is no longer current or a level has loaded.
        if (session == null || session.screen == null || session.minecraft.gui.screen() != session.screen || session.minecraft.level != null || !RenderSystem.isOnRenderThread()) return;
        // Returns early when the preparation draw calls back into checkpoint; FrameGate also keeps
        // its own reentry flag.
        if (session.drawing) return;
        session.gate.checkpoint(System.nanoTime(), () -> {
            session.drawing = true;
            try {
                ((PreparationFrameBridge) session.minecraft).smoothloading$drawPreparation();
            } finally {
                session.drawing = false;
            }
        });
    }

    private static final class Session {
        final Minecraft minecraft;
        PreparingWorldScreen screen;
        final FrameGate gate = new FrameGate(FramePacer.shared());
        /**
         * Timing starts when the session is created and is reported by finish.
         */
        final long started = Diagnostics.taskStarted("create_world_preparation");
        boolean drawing;

        Session(Minecraft minecraft) {
            this.minecraft = minecraft;
        }
    }
}
