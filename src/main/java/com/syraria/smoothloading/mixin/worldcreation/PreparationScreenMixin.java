/*
 * Rewrites the argument of Gui.setScreen at its head. A GenericMessageScreen is passed through
 * WorldCreationLoading.preparingScreen, and whatever that returns is the screen set.
 */
package com.syraria.smoothloading.mixin.worldcreation;

import com.syraria.smoothloading.worldcreation.WorldCreationLoading;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Passes the vanilla preparing screen, set during world creation, through WorldCreationLoading. */
@Mixin(value = Gui.class, remap = false)
public abstract class PreparationScreenMixin {
    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true)
    private Screen smoothloading$preparingScreen(Screen screen) {
        // Any other screen, including null (which fails instanceof), is returned unchanged.
        return screen instanceof GenericMessageScreen ? WorldCreationLoading.preparingScreen(screen) : screen;
    }
}
