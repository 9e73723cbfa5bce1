/*
 * Runs JeiStarter.start() inside the scope from LoadingCheckpoints.enterJei; try-with-resources
 * closes that scope even when start throws, and skips closing it if enterJei returned null.
 */
package com.syraria.smoothloading.mixin.loading;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.syraria.smoothloading.loading.LoadingCheckpoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "mezz.jei.library.startup.JeiStarter", remap = false)
public abstract class MixinJeiLoadingScope {
    @WrapMethod(method = "start()V", require = 0)
    private void smoothloading$loading(Operation<Void> original) {
        try (var scope = LoadingCheckpoints.enterJei()) {
            original.call();
        }
    }
}
