/*
 * Inserts LoadingCheckpoints.startupCheckpoint into the targeted FileHandler.copyFromZip, so a zip
 * copy with many entries passes through a checkpoint per entry rather than only once at the end.
 */
package com.syraria.smoothloading.mixin.loading;

import com.syraria.smoothloading.loading.LoadingCheckpoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "journeymap.client.io.FileHandler", remap = false)
public abstract class MixinLoadingJourneyMapFrames {
    /**
     * Shift AFTER places the call right after each ZipInputStream.getNextEntry invocation in the
     * method, and require = 0 lets the game run without it if no such call or method exists.
     */
    @Inject(method = "copyFromZip",
            at = @At(value = "INVOKE", target = "Ljava/util/zip/ZipInputStream;getNextEntry()Ljava/util/zip/ZipEntry;", shift = At.Shift.AFTER),
            require = 0)
    private static void smoothloading$themeEntry(CallbackInfoReturnable<Boolean> ci) {
        LoadingCheckpoints.startupCheckpoint();
    }
}
