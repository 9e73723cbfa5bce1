/*
 * Calls LoadingScreens.frameStart at the start of every runTick, before any of that tick's own
 * work. The renderLevel argument is ignored, so it fires whether or not the level is rendered that
 * tick.
 */
package com.syraria.smoothloading.mixin.loading;

import com.syraria.smoothloading.loading.LoadingScreens;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Minecraft.class, remap = false)
public abstract class MixinLoadingFrameStart {
    @Inject(method = "runTick", at = @At("HEAD"))
    private void smoothloading$frameStart(boolean renderLevel, CallbackInfo ci) {
        LoadingScreens.frameStart();
    }
}
