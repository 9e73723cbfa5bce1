/*
 * Calls LoadingCheckpoints.worldCheckpoint each time PluginCallerTimer.end returns, once per timed
 * plugin call; @Pseudo with require = 0 leaves loading unaffected when the target is missing.
 */
package com.syraria.smoothloading.mixin.loading;

import com.syraria.smoothloading.loading.LoadingCheckpoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "mezz.jei.library.load.PluginCallerTimer", remap = false)
public abstract class MixinJeiPluginFrames {
    @Inject(method = "end", at = @At("RETURN"), require = 0)
    private void smoothloading$checkpoint(CallbackInfo ci) {
        LoadingCheckpoints.worldCheckpoint();
    }
}
