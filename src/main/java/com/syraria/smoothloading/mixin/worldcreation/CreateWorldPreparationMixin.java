/*
 * Wraps CreateWorldScreen.onCreate so that a world-preparation session from WorldCreationLoading
 * spans the whole original call. finish sits in a finally, so the session also ends when onCreate
 * throws.
 */
package com.syraria.smoothloading.mixin.worldcreation;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.syraria.smoothloading.worldcreation.WorldCreationLoading;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.spongepowered.asm.mixin.Mixin;

/** Holds a world-preparation session for the whole world creation started from this screen. */
@Mixin(value = CreateWorldScreen.class, remap = false)
public abstract class CreateWorldPreparationMixin {
    @WrapMethod(method = "onCreate")
    private void smoothloading$prepareWorld(Operation<Void> original) {
        // begin reports whether it opened a session here. Only a true result leads to finish, so a
        // session this call did not open is never ended by it.
        boolean started = WorldCreationLoading.begin(Minecraft.getInstance());
        try {
            original.call();
        } finally {
            if (started) WorldCreationLoading.finish();
        }
    }
}
