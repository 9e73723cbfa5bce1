/*
 * Lets callers reach the glyph provider wrapped inside another glyph provider.
 */
package com.syraria.smoothloading.compat;

import com.mojang.blaze3d.font.GlyphProvider;

public interface ModernFixGlyphProviderBridge {
	GlyphProvider smoothloading$getDelegate();
}
