/*
 * Cancels mouse button, scroll and drop callbacks at their start while
 * WorldCreationLoading.blocksInput() returns true, so vanilla never handles them. Through
 * PreparationInputBridge, other code can also zero the movement and scroll totals the handler has
 * accumulated.
 */
package com.syraria.smoothloading.mixin.worldcreation;

import com.syraria.smoothloading.worldcreation.PreparationInputBridge;
import com.syraria.smoothloading.worldcreation.WorldCreationLoading;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MouseHandler.class, remap = false)
public abstract class PreparationMouseQueueMixin implements PreparationInputBridge {

    @Shadow
    private double accumulatedDX;

    @Shadow
    private double accumulatedDY;

    @Shadow
    private double accumulatedScrollX;

    @Shadow
    private double accumulatedScrollY;

    /** Drops the movement and scroll the handler accumulated while preparation blocked input. */
    @Override
    public void smoothloading$resetPreparationInput() {
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
        accumulatedScrollX = 0.0;
        accumulatedScrollY = 0.0;
    }

    /**
     * HEAD with cancellable lets the whole vanilla body be skipped. Cursor movement is not in this
     * list, so its accumulated deltas are cleared only by the reset method.
     */
    @Inject(
            method = {"onButton", "onScroll", "onDrop"},
            at = @At("HEAD"),
            cancellable = true
    )
    private void smoothloading$discardQueuedInput(CallbackInfo callback) {
        // When this returns false, the callback falls through and the vanilla handler runs
        // unchanged.
        if (WorldCreationLoading.blocksInput()) {
            callback.cancel();
        }
    }
}
