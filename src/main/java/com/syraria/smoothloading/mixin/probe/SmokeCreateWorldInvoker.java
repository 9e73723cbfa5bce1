/*
 * Exposes CreateWorldScreen's onCreate through an invoker, so code holding the screen can cast it
 * to this interface and start world creation.
 */
package com.syraria.smoothloading.mixin.probe;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = CreateWorldScreen.class, remap = false)
public interface SmokeCreateWorldInvoker {
    @Invoker("onCreate")
    void smoothloading$create();
}
