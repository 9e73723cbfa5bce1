/*
 * At the end of each client tick, passes the Minecraft instance to SmokeChecks.tick.
 */
package com.syraria.smoothloading.mixin.probe;

import com.syraria.smoothloading.SmokeChecks;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Minecraft.class, remap = false)
abstract class RuntimeSmokeMixin {
    /**
     * TAIL places the call just before runTick's final return, so it runs after the whole tick
     * body.
     */
    @Inject(method = "runTick", at = @At("TAIL"))
    private void smoothloading$smoke(final CallbackInfo ci) {
        SmokeChecks.tick((Minecraft) (Object) this);
    }
}
