/*
 * Calls LoadingCheckpoints.worldCheckpoint after every return from
 * RecipeManagerInternal.addRecipe, once per recipe added; the return value is left untouched, and
 * @Pseudo with require = 0 makes the hook optional.
 */
package com.syraria.smoothloading.mixin.loading;

import com.syraria.smoothloading.loading.LoadingCheckpoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mezz.jei.library.recipes.RecipeManagerInternal", remap = false)
public abstract class MixinJeiRecipeFrames {
    @Inject(method = "addRecipe", at = @At("RETURN"), require = 0)
    private void smoothloading$checkpoint(CallbackInfoReturnable<?> ci) {
        LoadingCheckpoints.worldCheckpoint();
    }
}
