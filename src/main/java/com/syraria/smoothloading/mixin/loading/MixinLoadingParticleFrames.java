/*
 * Calls the startup checkpoint around initialisation of the particle mod's Effekseer manager, when
 * that mod is present.
 */
package com.syraria.smoothloading.mixin.loading;

import com.syraria.smoothloading.loading.LoadingCheckpoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mod.chloeprime.aaaparticles.api.client.effekseer.EffekseerManager", remap = false)
public abstract class MixinLoadingParticleFrames {
    /**
     * Both init overloads are listed, and each gets a hook at entry and at return, so one init
     * call gives two checkpoints. require = 0 keeps a missing overload from failing the load.
     */
    @Inject(method = {"init(I)Z", "init(IZ)Z"}, at = {@At("HEAD"), @At("RETURN")}, require = 0)
    private void smoothloading$manager(CallbackInfoReturnable<Boolean> ci) {
        LoadingCheckpoints.startupCheckpoint();
    }
}
