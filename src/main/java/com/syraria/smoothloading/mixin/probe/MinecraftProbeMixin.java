/*
 * At the start of each client tick, before the tick's own work, reports the current screen, the
 * overlay and whether a level is loaded to Diagnostics.
 */
package com.syraria.smoothloading.mixin.probe;

import com.syraria.smoothloading.Diagnostics;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Minecraft.class, remap = false)
abstract class MinecraftProbeMixin {
    @Inject(method = "runTick", at = @At("HEAD"), remap = false)
    private void smoothloading$frameContext(final boolean renderLevel, final CallbackInfo ci) {
        // The cast through Object is how a mixin reaches its target instance. It works because
        // this class is applied onto Minecraft at load.
        final Minecraft client = (Minecraft) (Object) this;
        Diagnostics.frameContext(client.screen, client.getOverlay(), client.level != null);
    }
}
