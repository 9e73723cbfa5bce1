/*
 * Hooks registry data loading so that WorldCreationLoading.checkpoint runs once after each
 * registry element is read from a resource.
 */
package com.syraria.smoothloading.mixin.worldcreation;

import com.syraria.smoothloading.worldcreation.WorldCreationLoading;

import net.minecraft.resources.RegistryDataLoader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RegistryDataLoader.class, remap = false)
public abstract class RegistryPreparationMixin {

    /**
     * RETURN injects before every normal return, so an element whose load throws an exception
     * skips the checkpoint.
     */
    @Inject(method = "loadElementFromResource", at = @At("RETURN"))
    private static void smoothloading$betweenRegistryEntries(final CallbackInfo callback) {
        WorldCreationLoading.checkpoint();
    }
}
