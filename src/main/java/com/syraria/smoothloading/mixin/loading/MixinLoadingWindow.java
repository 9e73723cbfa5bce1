/*
 * Notifies LoadingScreens when the game window begins closing. The hook sits at the head of
 * Window.close, so it runs before any of the window's own teardown.
 */
package com.syraria.smoothloading.mixin.loading;

import com.mojang.blaze3d.platform.Window;
import com.syraria.smoothloading.loading.LoadingScreens;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Window.class, remap = false)
public abstract class MixinLoadingWindow {
    @Inject(method = "close", at = @At("HEAD"), remap = false)
    private void smoothloading$closing(CallbackInfo ci) {
        LoadingScreens.windowClosing();
    }
}
