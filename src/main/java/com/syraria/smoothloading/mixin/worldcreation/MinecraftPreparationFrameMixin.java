/*
 * Lets other code draw one client frame during world preparation by exposing Minecraft's private
 * renderFrame through PreparationFrameBridge. The frame is skipped while a reload future is set.
 * Otherwise window events are pumped first, then the frame renders with false passed as its flag.
 */
package com.syraria.smoothloading.mixin.worldcreation;

import com.mojang.blaze3d.platform.SDLEventHandler;
import com.mojang.blaze3d.systems.RenderSystem;
import com.syraria.smoothloading.worldcreation.PreparationFrameBridge;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = Minecraft.class, remap = false)
public abstract class MinecraftPreparationFrameMixin
        implements PreparationFrameBridge {

    @Shadow
    private CompletableFuture<Void> pendingReload;

    @Shadow
    private SDLEventHandler sdlEventHandler;

    /**
     * Mixin supplies the body of this abstract method, which calls Minecraft's private renderFrame
     * directly.
     */
    @Invoker(value = "renderFrame", remap = false)
    protected abstract void smoothloading$vanillaPreparationFrame(
            boolean renderLevel);

    @Override
    public void smoothloading$drawPreparation() {
        // No intermediate frames while a resource reload is pending
        if (pendingReload != null) {
            return;
        }

        // Pumps the window's pending events through the shadowed handler before the frame is
        // drawn.
        RenderSystem.pumpEvents(sdlEventHandler);
        smoothloading$vanillaPreparationFrame(false);
    }
}
