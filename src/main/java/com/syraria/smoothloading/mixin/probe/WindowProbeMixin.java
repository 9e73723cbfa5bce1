/*
 * After each Window.updateDisplay finishes, tells Diagnostics that a frame was presented, marking
 * the end of each displayed frame.
 */
package com.syraria.smoothloading.mixin.probe;

import com.mojang.blaze3d.platform.Window;
import com.syraria.smoothloading.Diagnostics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Window.class, remap = false)
abstract class WindowProbeMixin {
    @Inject(method = "updateDisplay", at = @At("TAIL"), remap = false)
    private void smoothloading$present(final CallbackInfo ci) {
        Diagnostics.framePresented();
    }
}
