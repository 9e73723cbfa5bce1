/*
 * Calls LoadingCheckpoints.startupCheckpoint after every return from NativeImage.read, once per
 * image decoded; the returned image is not touched, and @Pseudo with require = 0 keeps the hook
 * optional.
 */
package com.syraria.smoothloading.mixin.loading;

import com.syraria.smoothloading.loading.LoadingCheckpoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.mojang.blaze3d.platform.NativeImage", remap = false)
public abstract class MixinLoadingImageFrames {
    @Inject(method = "read", at = @At("RETURN"), require = 0)
    private static void smoothloading$checkpoint(CallbackInfoReturnable<?> ci) {
        LoadingCheckpoints.startupCheckpoint();
    }
}
