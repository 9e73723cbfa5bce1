/*
 * Tests FontSelectionCache. Inside a scope opened by begin, a selection over the same providers
 * and options is remembered, counted in a summary printed at end, and limited to 64 per scope.
 * Outside any scope selectLinear returns null. A provider of a custom class stops caching unless
 * its filter rejects it. A nested scope starts empty and makes the outer one current again when it
 * ends.
 */
package com.syraria.smoothloading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.font.providers.BitmapProvider;

import org.junit.jupiter.api.Test;

class FontSelectionCacheTest {
	/**
	 * Every provider also maps 'i' to advance 2, so each widths table has an entry under 2.
	 */
	private static BitmapProvider provider(int codepoint, float advance) {
		Int2ObjectMap<UnbakedGlyph> glyphs = new Int2ObjectOpenHashMap<>();
		glyphs.put(codepoint, () -> bold -> advance);
		glyphs.put('i', () -> bold -> 2f);
		return new BitmapProvider(glyphs);
	}

	private static List<GlyphProvider.Conditional> fonts(GlyphProvider... providers) {
		List<GlyphProvider.Conditional> list = new ArrayList<>();
		for (GlyphProvider provider : providers) list.add(new GlyphProvider.Conditional(provider, options -> true));
		return list;
	}

	/** The selection as MixinFontSetSelection asks for it, with the widths table it fills. */
	private static Int2ObjectMap<IntList> widths(List<GlyphProvider.Conditional> providers) {
		Int2ObjectMap<IntList> widths = new Int2ObjectOpenHashMap<>();
		assertNotNull(FontSelectionCache.selectLinear(providers, Set.of(), widths));
		return widths;
	}

	@Test
	void fontSetsOfOneReloadShareTheSelection() throws Exception {
		BitmapProvider latin = provider('A', 5.5f);
		List<GlyphProvider.Conditional> providers = fonts(latin, provider('B', 7f));
		String marker = TestHost.output(() -> {
			Object token = FontSelectionCache.begin();
			try {
				Int2ObjectMap<IntList> first = widths(providers);
				// 'i' gives 2, 'A' at 5.5 lands under 6, and 'B' gives 7.
				assertEquals(Set.of(2, 6, 7), first.keySet());
				assertEquals(IntList.of('A'), first.get(6));
				// This second identical selection is the hit in selection_hits=1; the first call
				// was the miss.
				assertEquals(first, widths(providers));
				FontSelectionCache.supportedGlyphs(latin);
				// 'z' is not among latin's glyphs, and this lookup is the one counted in
				// unsupported_glyph_calls_avoided=1.
				assertNull(FontSelectionCache.glyphForSelection(latin, 'z'));
			} finally {
				FontSelectionCache.end(token);
			}
		});
		assertTrue(marker.contains("selection_hits=1 selection_misses=1"), marker);
		assertTrue(marker.contains("unsupported_glyph_calls_avoided=1"), marker);
		// After end no scope is open, so the same selection now returns null.
		assertNull(FontSelectionCache.selectLinear(providers, Set.of(), new Int2ObjectOpenHashMap<>()));
	}

	@Test
	void aScopeRemembersAtMostSixtyFourSelections() {
		Object token = FontSelectionCache.begin();
		try {
			List<List<GlyphProvider.Conditional>> lists = new ArrayList<>();
			// Each of the 65 lists holds a different provider. The 64th (index 63) is still found
			// and the 65th is not.
			for (int i = 0; i < 65; i++) {
				lists.add(fonts(provider('a' + i, 6f)));
				widths(lists.get(i));
			}
			assertNotNull(FontSelectionCache.find(lists.get(63), Set.of()));
			assertNull(FontSelectionCache.find(lists.get(64), Set.of()));
		} finally {
			FontSelectionCache.end(token);
		}
	}

	@Test
	void anUnstableProviderDisablesCachingUnlessItsFilterRejectsIt() {
		BitmapProvider latin = provider('A', 6f);
		GlyphProvider custom = new GlyphProvider() {
			@Override public UnbakedGlyph getGlyph(int codepoint) {
				return null;
			}

			@Override public IntSet getSupportedGlyphs() {
				return new IntOpenHashSet();
			}
		};
		Object token = FontSelectionCache.begin();
		try {
			// With the custom provider in the list and its filter passing, nothing is cached.
			assertNull(FontSelectionCache.selectLinear(fonts(latin, custom), Set.of(), new Int2ObjectOpenHashMap<>()));
			List<GlyphProvider.Conditional> filtered = List.of(new GlyphProvider.Conditional(latin, options -> true),
				new GlyphProvider.Conditional(custom, options -> false));
			// The same provider behind a filter that rejects every option set lets the selection
			// be stored.
			widths(filtered);
			assertNotNull(FontSelectionCache.find(filtered, Set.of()));
			// The custom provider's glyph set is fetched anew on each call, while the bitmap
			// provider's is the same object each time.
			assertNotSame(FontSelectionCache.supportedGlyphs(custom), FontSelectionCache.supportedGlyphs(custom));
			assertSame(FontSelectionCache.supportedGlyphs(latin), FontSelectionCache.supportedGlyphs(latin));
		} finally {
			FontSelectionCache.end(token);
		}
	}

	@Test
	void anInnerScopeEndsBackInTheOuterOne() {
		List<GlyphProvider.Conditional> providers = fonts(provider('A', 6f));
		Object outer = FontSelectionCache.begin();
		try {
			widths(providers);
			Object inner = FontSelectionCache.begin();
			// The new inner scope does not see the selection stored in the outer one.
			assertNull(FontSelectionCache.find(providers, Set.of()));
			FontSelectionCache.end(inner);
			// Ending the inner scope makes the outer one current again with its selection.
			assertNotNull(FontSelectionCache.find(providers, Set.of()));
		} finally {
			FontSelectionCache.end(outer);
		}
		// After the outer end no scope remains, so nothing is found.
		assertNull(FontSelectionCache.find(providers, Set.of()));
	}
}
