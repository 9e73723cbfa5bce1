/*
 * Calls LoadingCheckpoints.worldCheckpoint after every return from
 * ListElementInfo.createFromElement, once per created list element; @Pseudo with require = 0 keeps
 * the hook optional if that class or method is absent.
 */
package com.syraria.smoothloading.mixin.loading;

import com.syraria.smoothloading.loading.LoadingCheckpoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mezz.jei.gui.ingredients.ListElementInfo", remap = false)
public abstract class MixinJeiIngredientFrames {
    @Inject(method = "createFromElement", at = @At("RETURN"), require = 0)
    private static void smoothloading$checkpoint(CallbackInfoReturnable<?> ci) {
        LoadingCheckpoints.worldCheckpoint();
    }
}
