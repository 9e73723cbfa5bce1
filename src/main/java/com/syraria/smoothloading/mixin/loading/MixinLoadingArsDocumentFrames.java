/*
 * Calls LoadingCheckpoints.worldCheckpoint after every return from the bundled
 * IndexWriter.addDocument, once per indexed document; the returned Long is read by nobody here and
 * passed back unchanged, and require = 0 keeps the hook optional.
 */
package com.syraria.smoothloading.mixin.loading;

import com.syraria.smoothloading.loading.LoadingCheckpoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "org.apache.lucene.ars_nouveau.index.IndexWriter", remap = false)
public abstract class MixinLoadingArsDocumentFrames {
    @Inject(method = "addDocument", at = @At("RETURN"), require = 0)
    private void smoothloading$document(CallbackInfoReturnable<Long> ci) {
        LoadingCheckpoints.worldCheckpoint();
    }
}
