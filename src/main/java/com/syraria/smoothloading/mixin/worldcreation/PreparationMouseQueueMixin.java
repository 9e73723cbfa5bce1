package com.syraria.smoothloading.mixin.worldcreation;

import com.syraria.smoothloading.worldcreation.WorldCreationLoading;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MouseHandler.class, remap = false)
public abstract class PreparationMouseQueueMixin {

    @Inject(
            method = {"onButton", "onScroll", "onDrop"},
            at = @At("HEAD"),
            cancellable = true
    )
    private void smoothloading$discardQueuedInput(CallbackInfo callback) {
        if (WorldCreationLoading.blocksInput()) {
            callback.cancel();
        }
    }
}
