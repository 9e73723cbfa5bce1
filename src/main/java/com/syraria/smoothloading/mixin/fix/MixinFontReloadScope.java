package com.syraria.smoothloading.mixin.fix;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.syraria.smoothloading.FontSelectionCache;

import net.minecraft.client.gui.font.FontManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Opens one font-selection cache scope around the reload of every font set, so the font sets of
 * one reload share it.
 */
@Mixin(value = FontManager.class, remap = false)
public abstract class MixinFontReloadScope {
	@WrapMethod(method = "apply")
	private void smoothloading$sharedSelections(FontManager.Preparation preparation, ProfilerFiller profiler, Operation<Void> original) {
		Object token = FontSelectionCache.begin();
		try {
			original.call(preparation, profiler);
		} finally {
			FontSelectionCache.end(token);
		}
	}
}
