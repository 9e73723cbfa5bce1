/*
 * Wraps the EMI lambda that builds its map from creative tab display parameters inside a
 * world-work scope labelled "EMI", and runs one world checkpoint after the map is built. The scope
 * closes when the wrapped call returns or throws.
 */
package com.syraria.smoothloading.mixin.loading;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.syraria.smoothloading.loading.LoadingCheckpoints;

import java.util.Map;

import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "dev.emi.emi.registry.EmiStackList", remap = false)
public abstract class MixinEmiCreativeScope {
    /**
     * With require = 0 the mixin still applies if this synthetic lambda is not found, so the wrap
     * is simply skipped.
     */
    @WrapMethod(method = "lambda$reload$4(Lnet/minecraft/world/item/CreativeModeTab$ItemDisplayParameters;)Ljava/util/Map;", require = 0)
    private static Map<?, ?> smoothloading$creativeContents(CreativeModeTab.ItemDisplayParameters parameters,
                                                            Operation<Map<?, ?>> operation) {
        // Try-with-resources skips close for a null resource, so a null scope is allowed here.
        try (LoadingCheckpoints.Scope scope = LoadingCheckpoints.enterWorldWork("EMI")) {
            Map<?, ?> result = operation.call(parameters);

            // Runs a checkpoint only if a scope was actually opened.
            if (scope != null) {
                LoadingCheckpoints.worldCheckpoint();
            }

            return result;
        }
    }
}
