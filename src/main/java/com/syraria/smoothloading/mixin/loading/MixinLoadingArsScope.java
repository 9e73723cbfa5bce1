/*
 * Runs Search.initSearchIndex inside LoadingCheckpoints.enterWorldWork("ARS") and adds one world
 * checkpoint once the index build returns.
 */
package com.syraria.smoothloading.mixin.loading;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.syraria.smoothloading.loading.LoadingCheckpoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "com.hollingsworth.arsnouveau.api.documentation.search.Search", remap = false)
public abstract class MixinLoadingArsScope {
    @WrapMethod(method = "initSearchIndex", require = 0)
    private static void smoothloading$bookIndex(Operation<Void> original) {
        try (var scope = LoadingCheckpoints.enterWorldWork("ARS")) {
            original.call();
            // The trailing checkpoint runs only for a non-null scope; try-with-resources accepts a
            // null resource and simply does not close it.
            if (scope != null) LoadingCheckpoints.worldCheckpoint();
        }
    }
}
