/*
 * Wraps each client tick in a world-work scope so that one paced loading frame can be presented
 * after the tick's work. It also signals LoadingScreens at the start of every runTick.
 */
package com.syraria.smoothloading.mixin.loading;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.syraria.smoothloading.loading.LoadingCheckpoints;
import com.syraria.smoothloading.loading.LoadingScreens;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Minecraft.class, remap = false)
public abstract class MixinLoadingClientTick {
    @WrapMethod(method = "tick()V")
    private void smoothloading$worldTransition(Operation<Void> original) {
        // enterWorldTick returns null outside a loaded world or without a renderer.
        // try-with-resources skips close for a null resource, and the checkpoint below is skipped
        // as well.
        try (var scope = LoadingCheckpoints.enterWorldTick()) {
            original.call();
            if (scope != null) LoadingCheckpoints.worldCheckpoint();
        }
    }

    @Inject(method = "runTick", at = @At("HEAD"))
    private void smoothloading$frameStart(boolean renderLevel, CallbackInfo ci) {
        // Runs at the head of every runTick, whether or not a scope is open.
        LoadingScreens.frameStart();
    }
}
