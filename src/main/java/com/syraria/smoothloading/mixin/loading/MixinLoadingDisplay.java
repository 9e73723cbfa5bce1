/*
 * Hooks the OpenGL surface so LoadingScreens is notified at the start of blitFromTexture, at the
 * start of present and at the end of present. Each hook only forwards the call, so the order of
 * notifications within a frame follows the order in which GlSurface runs those methods.
 */
package com.syraria.smoothloading.mixin.loading;

import com.mojang.renderpearl.backend.opengl.GlSurface;
import com.syraria.smoothloading.loading.LoadingScreens;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GlSurface.class, remap = false)
public abstract class MixinLoadingDisplay {
    @Inject(method = "blitFromTexture", at = @At("HEAD"))
    private void smoothloading$hold(CallbackInfo ci) {
        LoadingScreens.beforeBlit();
    }

    @Inject(method = "present", at = @At("HEAD"))
    private void smoothloading$capture(CallbackInfo ci) {
        LoadingScreens.beforeDisplay();
    }

    @Inject(method = "present", at = @At("TAIL"))
    private void smoothloading$presented(CallbackInfo ci) {
        LoadingScreens.afterDisplay();
    }
}
