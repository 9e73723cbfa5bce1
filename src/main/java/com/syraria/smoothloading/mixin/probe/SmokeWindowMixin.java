package com.syraria.smoothloading.mixin.probe;

import com.mojang.blaze3d.platform.Window;

import org.lwjgl.sdl.SDLVideo;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** During a smoke run (applied only then, by the plugin) the game window is created hidden. */
@Mixin(value = Window.class, remap = false)
abstract class SmokeWindowMixin {
    @ModifyArg(method = "<init>", at = @At(value = "INVOKE",
            target = "Lorg/lwjgl/sdl/SDLVideo;SDL_CreateWindow(Ljava/lang/CharSequence;IIJ)J"), index = 3, remap = false)
    private long smoothloading$hidden(final long flags) {
        return flags | SDLVideo.SDL_WINDOW_HIDDEN;
    }
}
