/*
 * Applies the bridge to the lazy glyph provider class. @Pseudo lets the mixin target a class that
 * may be absent, and the invoker turns the bridge getter into a call to that class's
 * getGlyphProvider.
 */
package com.syraria.smoothloading.mixin.fix;

import com.mojang.blaze3d.font.GlyphProvider;
import com.syraria.smoothloading.compat.ModernFixGlyphProviderBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the delegate glyph provider of ModernFix's lazy glyph provider.
 */
@Pseudo
@Mixin(targets = "org.embeddedt.modernfix.render.font.LazyGlyphProvider", remap = false)
public interface MixinModernFixLazyGlyphProvider extends ModernFixGlyphProviderBridge {
	@Override
	@Invoker(value = "getGlyphProvider", remap = false)
	GlyphProvider smoothloading$getDelegate();
}
