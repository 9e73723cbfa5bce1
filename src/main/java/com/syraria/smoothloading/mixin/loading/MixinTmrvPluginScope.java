/*
 * Wraps the TMRV plugin manager's single-threaded dispatch inside a world-work scope labelled
 * "TMRV". When a scope is opened, it substitutes a consumer that runs a world checkpoint after
 * each plugin. The scope stays open for the whole dispatch and closes on return or exception.
 */
package com.syraria.smoothloading.mixin.loading;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.syraria.smoothloading.loading.LoadingCheckpoints;

import java.util.List;
import java.util.function.Consumer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "dev.nolij.toomanyrecipeviewers.plugin.JEIPluginManager", remap = false)
public abstract class MixinTmrvPluginScope {
    @WrapMethod(method = "singleThreadedDispatch(Ljava/util/List;Ljava/lang/String;Ljava/util/function/Consumer;)Ljava/util/List;", require = 0)
    private List<?> smoothloading$plugins(List<?> plugins, String name, Consumer<Object> consumer,
                                          Operation<List<?>> operation) {
        try (LoadingCheckpoints.Scope scope = LoadingCheckpoints.enterWorldWork("TMRV")) {
            // With no scope, the original consumer is passed unchanged, so no checkpoints run.
            if (scope == null) {
                return operation.call(plugins, name, consumer);
            }

            // Run a world checkpoint after each plugin is dispatched
            Consumer<Object> wrappedConsumer = plugin -> {
                consumer.accept(plugin);
                // If the plugin's consumer throws, this checkpoint is skipped and the exception
                // propagates through the close.
                LoadingCheckpoints.worldCheckpoint();
            };

            // The plugin list and name pass through unchanged; only the consumer is replaced.
            return operation.call(plugins, name, wrappedConsumer);
        }
    }
}
