/*
 * Calls LoadingCheckpoints.startupCheckpoint after every return from
 * TextureAtlasSprite.uploadFirstFrame, once per sprite uploaded; without require = 0 this vanilla
 * target is treated as required.
 */
package com.syraria.smoothloading.mixin.loading;

import com.syraria.smoothloading.loading.LoadingCheckpoints;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TextureAtlasSprite.class, remap = false)
public abstract class MixinLoadingAtlasFrames {
    @Inject(method = "uploadFirstFrame", at = @At("RETURN"))
    private void smoothloading$sprite(CallbackInfo ci) {
        LoadingCheckpoints.startupCheckpoint();
    }
}
