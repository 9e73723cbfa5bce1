/*
 * Injects at the head of each client runTick, so the smoke sequence gets one step on every tick
 * before that tick's own work runs.
 */
package com.syraria.smoothloading.mixin;

import com.syraria.smoothloading.SmokeChecks;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Minecraft.class, remap = false)
public abstract class SmokeChecksMixin {
	@Inject(
			method = "runTick",
			at = @At("HEAD")
	)
	private void smoothloading$smoke(CallbackInfo callback) {
		SmokeChecks.tick((Minecraft) (Object) this);
	}
}
