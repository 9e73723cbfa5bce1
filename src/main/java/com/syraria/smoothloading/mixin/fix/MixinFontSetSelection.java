/*
 * Puts a cache around FontSet.selectProviders. The head injection returns a remembered selection
 * when FontSelectionCache has one for these providers and options, which cancels the method body.
 * On a miss the body runs with every getSupportedGlyphs call served by the cache, and the return
 * injection stores the result. The glyphsByWidth map is passed to both the lookup and the store.
 */
package com.syraria.smoothloading.mixin.fix;

import com.mojang.blaze3d.font.GlyphProvider;
import com.syraria.smoothloading.FontSelectionCache;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.font.FontOption;
import net.minecraft.client.gui.font.FontSet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reuses identical font-selection work.
 */
@Mixin(value = FontSet.class, remap = false)
public abstract class MixinFontSetSelection {
	@Shadow
	@Final
	private Int2ObjectMap<IntList> glyphsByWidth;

	@Inject(
			method = "selectProviders",
			at = @At("HEAD"),
			cancellable = true,
			require = 1
	)
	private void smoothloading$reuseSelection(List<GlyphProvider.Conditional> providers, Set<FontOption> options, CallbackInfoReturnable<List<GlyphProvider>> cir) {
		List<GlyphProvider> selection = FontSelectionCache.selectLinear(providers, options, glyphsByWidth);
		// A null result means no reusable selection, so the original body runs.
		if (selection != null) cir.setReturnValue(selection);
	}

	@Redirect(
			method = "selectProviders",
			at = @At(
					value = "INVOKE",
					target = "Lcom/mojang/blaze3d/font/GlyphProvider;getSupportedGlyphs()Lit/unimi/dsi/fastutil/ints/IntSet;"
			),
			require = 1
	)
	private IntSet smoothloading$reuseSupportedGlyphs(GlyphProvider provider) {
		// Replaces every getSupportedGlyphs call inside selectProviders, not just the first.
		return FontSelectionCache.supportedGlyphs(provider);
	}

	@Inject(
			method = "selectProviders",
			at = @At("RETURN"),
			require = 1
	)
	private void smoothloading$rememberSelection(List<GlyphProvider.Conditional> providers, Set<FontOption> options, CallbackInfoReturnable<List<GlyphProvider>> cir) {
		// Reached only when the head injection did not cancel, so only freshly computed selections
		// are remembered.
		FontSelectionCache.remember(providers, options, cir.getReturnValue(), glyphsByWidth);
	}
}
