/*
 * Calls the transition checkpoint, not the startup one, on entry to and return from wrapBox in the
 * skin layers mod's pixel wrapper, when that mod is loaded.
 */
package com.syraria.smoothloading.mixin.loading;

import com.syraria.smoothloading.loading.LoadingCheckpoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.tr7zw.skinlayers.versionless.util.wrapper.SolidPixelWrapper", remap = false)
public abstract class MixinLoadingSkinFrames {
    /**
     * With two injection points, each wrapBox call gives two checkpoints that bracket the
     * box-building work.
     */
    @Inject(method = "wrapBox", at = {@At("HEAD"), @At("RETURN")}, require = 0)
    private static void smoothloading$mesh(CallbackInfoReturnable<?> ci) {
        LoadingCheckpoints.transitionCheckpoint();
    }
}
