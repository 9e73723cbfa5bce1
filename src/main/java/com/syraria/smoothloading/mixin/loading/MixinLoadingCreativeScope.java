/*
 * Runs CreativeModeTab.buildContents inside LoadingCheckpoints.enterTransition("CREATIVE"), while
 * MixinLoadingCreativeFrames adds a transition checkpoint for each accepted item during the build.
 */
package com.syraria.smoothloading.mixin.loading;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.syraria.smoothloading.loading.LoadingCheckpoints;

import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = CreativeModeTab.class, remap = false)
public abstract class MixinLoadingCreativeScope {
    @WrapMethod(method = "buildContents")
    private void smoothloading$contents(CreativeModeTab.ItemDisplayParameters parameters,
                                        Operation<Void> original) {
        try (var scope = LoadingCheckpoints.enterTransition("CREATIVE")) {
            original.call(parameters);
            // One more transition checkpoint follows the finished build, but only when
            // enterTransition gave a non-null scope; a null scope is legal in try-with-resources
            // and is never closed.
            if (scope != null) LoadingCheckpoints.transitionCheckpoint();
        }
    }
}
