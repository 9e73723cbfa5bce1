/*
 * Calls the startup checkpoint each time Shapes.joinUnoptimized returns.
 */
package com.syraria.smoothloading.mixin.loading;

import com.syraria.smoothloading.loading.LoadingCheckpoints;

import net.minecraft.world.phys.shapes.Shapes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Shapes.class, remap = false)
public abstract class MixinLoadingShapeFrames {
    @Inject(method = "joinUnoptimized", at = @At("RETURN"), require = 0)
    private static void smoothloading$shape(CallbackInfoReturnable<?> ci) {
        LoadingCheckpoints.startupCheckpoint();
    }
}
