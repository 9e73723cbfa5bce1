/*
 * Wraps the client's level switch in a "LEVEL" transition scope that ends with one transition
 * checkpoint. A null level gets no scope.
 */
package com.syraria.smoothloading.mixin.loading;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.syraria.smoothloading.loading.LoadingCheckpoints;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = Minecraft.class, remap = false)
public abstract class MixinLoadingLevelScope {
    @WrapMethod(method = "updateLevelInEngines")
    private void smoothloading$level(ClientLevel level, Operation<Void> original) {
        // Java allows a null resource in try-with-resources and skips its close, so clearing the
        // level runs the original unwrapped. If the original throws, the checkpoint is skipped but
        // the scope still closes.
        try (LoadingCheckpoints.Scope scope = level == null ? null : LoadingCheckpoints.enterTransition("LEVEL")) {
            original.call(level);
            if (scope != null) {
                LoadingCheckpoints.transitionCheckpoint();
            }
        }
    }
}
