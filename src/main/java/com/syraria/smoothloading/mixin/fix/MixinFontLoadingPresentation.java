/*
 * Adds a call to the loading-presentation checkpoint on each normal return of a font set reload.
 */
package com.syraria.smoothloading.mixin.fix;

import com.syraria.smoothloading.LoadingPresentation;

import net.minecraft.client.gui.font.FontSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks a loading presentation checkpoint after each font set reload.
 */
@Mixin(value = FontSet.class, remap = false)
public abstract class MixinFontLoadingPresentation {
	/**
	 * require = 1 makes mixin application fail rather than skip silently when no reload method
	 * matches.
	 */
	@Inject(
			method = "reload",
			at = @At("RETURN"),
			require = 1
	)
	private void smoothloading$betweenFonts(CallbackInfo ci) {
		LoadingPresentation.checkpoint();
	}
}
