/*
 * Calls LoadingCheckpoints.worldCheckpoint after every return from the bundled
 * MMapDirectory.openInput, once per index file opened; the returned input is left as is, and
 * @Pseudo with require = 0 keeps the hook optional.
 */
package com.syraria.smoothloading.mixin.loading;

import com.syraria.smoothloading.loading.LoadingCheckpoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "org.apache.lucene.ars_nouveau.store.MMapDirectory", remap = false)
public abstract class MixinLoadingArsFileFrames {
    @Inject(method = "openInput", at = @At("RETURN"), require = 0)
    private void smoothloading$indexFile(CallbackInfoReturnable<?> ci) {
        LoadingCheckpoints.worldCheckpoint();
    }
}
