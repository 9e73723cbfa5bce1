/*
 * Calls LoadingCheckpoints.worldCheckpoint after every return from ElementSearch.add, once per
 * element added to the search; @Pseudo with require = 0 keeps the hook optional when the target is
 * missing.
 */
package com.syraria.smoothloading.mixin.loading;

import com.syraria.smoothloading.loading.LoadingCheckpoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "mezz.jei.gui.search.ElementSearch", remap = false)
public abstract class MixinJeiSearchFrames {
    @Inject(method = "add", at = @At("RETURN"), require = 0)
    private void smoothloading$checkpoint(CallbackInfo ci) {
        LoadingCheckpoints.worldCheckpoint();
    }
}
