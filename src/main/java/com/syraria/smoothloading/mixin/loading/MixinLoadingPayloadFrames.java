/*
 * Calls the startup checkpoint after each payload registration on NeoForge's PayloadRegistrar,
 * once per registered payload.
 */
package com.syraria.smoothloading.mixin.loading;

import com.syraria.smoothloading.loading.LoadingCheckpoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.neoforged.neoforge.network.registration.PayloadRegistrar", remap = false)
public abstract class MixinLoadingPayloadFrames {
    /**
     * All nine play, configuration and common variants, in every direction, share this one hook. A
     * method the registrar lacks is skipped because of require = 0.
     */
    @Inject(method = {
        "playToClient",
        "playToServer",
        "playBidirectional",
        "configurationToClient",
        "configurationToServer",
        "configurationBidirectional",
        "commonToClient",
        "commonToServer",
        "commonBidirectional"
    }, at = @At("RETURN"), require = 0)
    private void smoothloading$payload(CallbackInfoReturnable<?> ci) {
        LoadingCheckpoints.startupCheckpoint();
    }
}
