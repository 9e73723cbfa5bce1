/*
 * Cancels AbstractContainerMenu.broadcastChanges at its head for a menu that
 * JeiAnvilSimulation.privateSimulation accepts, but only while that menu has no container
 * listeners and no synchronizer, and reports each cancelled broadcast through
 * JeiAnvilSimulation.skipped.
 */
package com.syraria.smoothloading.mixin.loading;

import com.syraria.smoothloading.loading.JeiAnvilSimulation;

import java.util.List;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.inventory.ContainerSynchronizer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbstractContainerMenu.class, remap = false)
public abstract class MixinJeiAnvilBroadcast {
    @Shadow @Final private List<ContainerListener> containerListeners;

    @Shadow private ContainerSynchronizer synchronizer;

    @Inject(method = "broadcastChanges", at = @At("HEAD"), cancellable = true)
    private void smoothloading$headlessSimulation(CallbackInfo ci) {
        // All three checks must pass, so a private menu with even one listener or a synchronizer
        // still runs broadcastChanges normally.
        if (JeiAnvilSimulation.privateSimulation((AbstractContainerMenu)(Object)this)
                && containerListeners.isEmpty()
                && synchronizer == null) {
            JeiAnvilSimulation.skipped();
            ci.cancel();
        }
    }
}
