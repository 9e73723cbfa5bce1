/*
 * Calls LoadingCheckpoints.transitionCheckpoint after every return from ItemDisplayBuilder.accept,
 * once per item put into a creative tab's contents; the target is a vanilla inner class, so the
 * hook is not optional.
 */
package com.syraria.smoothloading.mixin.loading;

import com.syraria.smoothloading.loading.LoadingCheckpoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.item.CreativeModeTab$ItemDisplayBuilder", remap = false)
public abstract class MixinLoadingCreativeFrames {
    @Inject(method = "accept", at = @At("RETURN"))
    private void smoothloading$item(CallbackInfo ci) {
        LoadingCheckpoints.transitionCheckpoint();
    }
}
