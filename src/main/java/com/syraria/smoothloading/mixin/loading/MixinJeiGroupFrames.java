/*
 * Calls LoadingCheckpoints.worldCheckpoint after every return from StackGroupManager.findMatch,
 * once per match lookup; @Pseudo with require = 0 lets loading go ahead without the hook when that
 * class or method is missing.
 */
package com.syraria.smoothloading.mixin.loading;

import com.syraria.smoothloading.loading.LoadingCheckpoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.lingmu0.JeiPlusPlusMod.client.StackGroupManager", remap = false)
public abstract class MixinJeiGroupFrames {
    @Inject(method = "findMatch", at = @At("RETURN"), require = 0)
    private static void smoothloading$checkpoint(CallbackInfoReturnable<?> ci) {
        LoadingCheckpoints.worldCheckpoint();
    }
}
