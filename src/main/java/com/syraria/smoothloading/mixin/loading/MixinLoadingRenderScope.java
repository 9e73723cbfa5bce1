/*
 * Wraps each GameRenderer.render call in a "RENDER" transition scope that ends with a checkpoint.
 * It also calls the transition checkpoint at the start and at the end of renderLevel.
 */
package com.syraria.smoothloading.mixin.loading;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.syraria.smoothloading.loading.LoadingCheckpoints;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GameRenderer.class, remap = false)
public abstract class MixinLoadingRenderScope {
    @WrapMethod(method = "render")
    private void smoothloading$transition(DeltaTracker delta, boolean tick, Operation<Void> original) {
        // Unlike the level wrapper, a scope is requested on every frame. The null check below
        // covers enterTransition returning null, and try-with-resources closes a non-null scope
        // even if render throws.
        try (LoadingCheckpoints.Scope scope = LoadingCheckpoints.enterTransition("RENDER")) {
            original.call(delta, tick);
            if (scope != null) {
                LoadingCheckpoints.transitionCheckpoint();
            }
        }
    }

    @Inject(method = "renderLevel", at = {@At("HEAD"), @At("RETURN")})
    private void smoothloading$worldBoundary(CallbackInfo ci) {
        LoadingCheckpoints.transitionCheckpoint();
    }
}
