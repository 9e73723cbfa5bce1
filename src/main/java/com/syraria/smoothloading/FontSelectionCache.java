/*
 * Caches font-provider results per thread within begin/end scopes: supported-codepoint sets,
 * individual glyph lookups and whole provider selections with their width tables. Only a fixed set
 * of vanilla provider classes is cached, plus ModernFix's lazy wrapper when its delegate is one of
 * them. A caller opens a scope with begin, passes the returned token to end, and in between the
 * static lookups consult the ThreadLocal Scope; with no scope they fall through to the provider or
 * return null. selectLinear keys the providers whose filters accept the options, lets
 * LinearGlyphSelection choose the active ones, and stores the result through remember, all bounded
 * by codepoint budgets.
 */
package com.syraria.smoothloading;

import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.SpaceProvider;
import com.mojang.blaze3d.font.TrueTypeGlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;
import com.syraria.smoothloading.compat.ModernFixGlyphProviderBridge;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

import net.minecraft.client.gui.font.AllMissingGlyphProvider;
import net.minecraft.client.gui.font.FontOption;
import net.minecraft.client.gui.font.glyphs.SpecialGlyphs;
import net.minecraft.client.gui.font.providers.BitmapProvider;
import net.minecraft.client.gui.font.providers.UnihexProvider;
import net.minecraft.util.Mth;

/** One scoped cache for stable immutable vanilla font-provider metadata and glyph-selection results. */
public final class FontSelectionCache {
	private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();
	/**
	 * Caps the number of remembered selections per scope.
	 */
	private static final int MAX_SELECTIONS = 64;
	/**
	 * Shared budget for one scope, counting codepoints in cached supported sets, single glyph
	 * entries and remembered width tables together.
	 */
	private static final int MAX_CACHED_CODEPOINTS = 2_000_000;
	/**
	 * Sub-budget for the width tables of remembered selections only.
	 */
	private static final int MAX_SELECTION_CODEPOINTS = 1_000_000;

	private FontSelectionCache() {
	}

	/**
	 * The previous scope is returned as an opaque token so that scopes nest. When FIXES_ENABLED is
	 * false no scope is installed, and any outer scope stays current.
	 */
	public static Object begin() {
		Scope previous = CURRENT.get();
		if (LoadingTaskScheduler.FIXES_ENABLED) CURRENT.set(new Scope());
		return previous;
	}

	public static void end(Object previous) {
		Scope finished = CURRENT.get();
		// The identity check skips the marker when begin installed no scope, because then the
		// current scope is still the caller's outer one.
		if (finished != null && finished != previous)
			Diagnostics.marker("font_cache providers=" + finished.supported.size()
				+ " supported_hits=" + finished.supportedHits
				+ " selections=" + finished.selections.size()
				+ " selection_hits=" + finished.selectionHits
				+ " selection_misses=" + finished.selectionMisses
				+ " unsupported_glyph_calls_avoided=" + finished.unsupportedCallsAvoided
				+ " linear_selections=" + finished.linearSelections
				+ " glyph_lookups=" + finished.glyphLookups
				+ " glyph_requests=" + finished.glyphRequests
				+ " glyph_cache_hits=" + finished.glyphCacheHits
				+ " union_hits=" + finished.unions.hits()
				+ " union_misses=" + finished.unions.misses()
				+ " union_uncached=" + finished.unions.uncached()
				+ " union_signatures_codepoints=" + finished.unions.signatureCodepoints()
				+ " union_retained_codepoints=" + finished.unions.unionCodepoints()
				+ " union_entries=" + finished.unions.retainedUnions()
				+ " modernfix_delegates=" + finished.delegates.size()
				+ " cached_codepoints=" + finished.cachedCodepoints);
		// Pairs must be ended on the same thread in reverse order of begin. remove, rather than
		// set(null), clears the thread's entry once the outermost scope ends.
		if (previous == null) CURRENT.remove();
		else CURRENT.set((Scope) previous);
	}

	public static IntSet supportedGlyphs(GlyphProvider provider) {
		Scope scope = CURRENT.get();
		if (scope == null) return provider.getSupportedGlyphs();
		GlyphProvider stable = stableProvider(provider);
		if (stable == null) return provider.getSupportedGlyphs();
		// The entry is keyed by the provider as passed in, so a ModernFix wrapper and its delegate
		// are cached separately.
		IntSet cached = scope.supported.get(provider);
		if (cached != null) {
			scope.supportedHits++;
			return cached;
		}
		IntSet supported = stable.getSupportedGlyphs();
		// The budget test subtracts instead of adding to avoid int overflow. For example, with
		// 1_999_000 codepoints already cached, a set of 5_000 codepoints is returned as is and not
		// stored.
		if (supported.size() <= MAX_CACHED_CODEPOINTS - scope.cachedCodepoints) {
			// Shared entries are wrapped as unmodifiable so that no caller can change what later
			// callers receive.
			cached = IntSets.unmodifiable(supported);
			scope.supported.put(provider, cached);
			scope.cachedCodepoints += supported.size();
			return cached;
		}
		return supported;
	}

	/**
	 * Skips the glyph request when the provider's cached supported set excludes the codepoint.
	 * The missing-glyph provider is always asked.
	 */
	public static UnbakedGlyph glyphForSelection(GlyphProvider provider, int codepoint) {
		Scope scope = CURRENT.get();
		if (scope != null && provider.getClass() != AllMissingGlyphProvider.class) {
			IntSet supported = scope.supported.get(provider);
			// Filtering happens only when supportedGlyphs has already cached this provider's set
			// in the scope; otherwise the provider is asked. A null return means no glyph.
			if (supported != null && !supported.contains(codepoint)) {
				scope.unsupportedCallsAvoided++;
				return null;
			}
		}
		return provider.getGlyph(codepoint);
	}

	public static Selection find(List<GlyphProvider.Conditional> providers, Set<FontOption> options) {
		Scope scope = CURRENT.get();
		if (scope == null) return null;
		// A null key, meaning some accepted provider is not stable, always counts as a miss.
		ProviderKey key = key(providers, options);
		Selection selection = key == null ? null : scope.selections.get(key);
		if (selection == null) scope.selectionMisses++;
		else scope.selectionHits++;
		return selection;
	}

	public static List<GlyphProvider> selectLinear(List<GlyphProvider.Conditional> providers,
		Set<FontOption> options, Int2ObjectMap<IntList> widths) {
		Scope scope = CURRENT.get();
		if (scope == null) return null;
		ProviderKey key = key(providers, options);
		if (key == null) return null;
		Selection cached = scope.selections.get(key);
		if (cached != null) {
			scope.selectionHits++;
			// Width lists are copied into the caller's map, so the caller can mutate them without
			// touching the cached snapshot.
			cached.copyWidthsTo(widths);
			return cached.active();
		}
		scope.selectionMisses++;
		List<LinearGlyphSelection.Provider<UnbakedGlyph>> views = new ArrayList<>();
		// key.providers holds only the filter-accepted providers, in order. Each view reports the
		// original provider as its identity but looks up glyphs and supported sets through the
		// stable form.
		for (GlyphProvider provider : key.providers) {
			GlyphProvider stable = stableProvider(provider);
			IntFunction<UnbakedGlyph> glyphLookup = bindGlyphLookup(stable);
			IntSet supported = supportedGlyphs(provider);
			views.add(new LinearGlyphSelection.Provider<>() {
				@Override public Object identity() {
					return provider;
				}

				@Override public IntSet supported() {
					return supported;
				}

				@Override public boolean missingFallback() {
					return stable.getClass() == AllMissingGlyphProvider.class;
				}

				@Override public UnbakedGlyph glyph(int codepoint) {
					return glyphLookup.apply(codepoint);
				}
			});
		}
		// A glyph counts as missing when its info is SpecialGlyphs.MISSING. Its width is the
		// advance rounded up, so an advance of 5.5 becomes 6. The result lists indexes into views,
		// which mirror key.providers.
		List<Integer> activeIndexes = LinearGlyphSelection.select(views, glyph ->
			glyph.info() == SpecialGlyphs.MISSING, glyph -> Mth.ceil(glyph.info().getAdvance(false)), widths,
			scope.unions);
		List<GlyphProvider> active = activeIndexes.stream().map(key.providers::get).toList();
		scope.linearSelections++;
		// remember rebuilds the key from the same inputs and snapshots the widths just filled in,
		// so the next identical request becomes a hit.
		remember(providers, options, active, widths);
		return active;
	}

	/**
	 * Returns a glyph lookup for the provider's stable form that caches results for the current scope.
	 * Providers without a stable form are queried directly.
	 */
	public static IntFunction<UnbakedGlyph> bindGlyphLookup(GlyphProvider provider) {
		Scope scope = CURRENT.get();
		GlyphProvider stable = scope == null ? null : stableProvider(provider);
		if (stable == null) return provider::getGlyph;
		// One cache per stable provider is shared by every lookup bound in this scope, including
		// lookups bound through different wrappers of the same delegate.
		Int2ObjectMap<UnbakedGlyph> cache = scope.glyphCaches.computeIfAbsent(stable,
			ignored -> new Int2ObjectOpenHashMap<>());
		return codepoint -> {
			scope.glyphRequests++;
			UnbakedGlyph glyph = cache.get(codepoint);
			// containsKey separates a cached null, meaning the provider has no glyph, from an
			// absent entry, so a known miss is not asked of the provider again.
			if (glyph != null || cache.containsKey(codepoint)) {
				scope.glyphCacheHits++;
				return glyph;
			}
			scope.glyphLookups++;
			glyph = stable.getGlyph(codepoint);
			// Once the budget is spent, lookups still work but no longer add entries.
			if (scope.cachedCodepoints < MAX_CACHED_CODEPOINTS) {
				cache.put(codepoint, glyph);
				scope.cachedCodepoints++;
			}
			return glyph;
		};
	}

	public static void remember(List<GlyphProvider.Conditional> providers, Set<FontOption> options,
		List<GlyphProvider> active, Int2ObjectMap<IntList> widths) {
		Scope scope = CURRENT.get();
		if (scope == null || scope.selections.size() >= MAX_SELECTIONS) return;
		ProviderKey key = key(providers, options);
		// An existing selection is never replaced, and a null key means the provider list cannot
		// be cached.
		if (key == null || scope.selections.containsKey(key)) return;
		int count = 0;
		// Sums codepoints across all width buckets; for example, {6:[65,66], 4:[105]} gives 3.
		for (IntList width : widths.values()) count += width.size();
		if (count > MAX_SELECTION_CODEPOINTS - scope.selectionCodepoints
			|| count > MAX_CACHED_CODEPOINTS - scope.cachedCodepoints) return;
		Int2ObjectMap<IntList> snapshot = new Int2ObjectOpenHashMap<>();
		// Deep copy, so later edits to the caller's widths map do not alter the remembered
		// selection.
		widths.int2ObjectEntrySet().forEach(entry -> snapshot.put(entry.getIntKey(), new IntArrayList(entry.getValue())));
		scope.selections.put(key, new Selection(List.copyOf(active), snapshot));
		scope.cachedCodepoints += count;
		scope.selectionCodepoints += count;
	}

	private static ProviderKey key(List<GlyphProvider.Conditional> providers, Set<FontOption> options) {
		List<GlyphProvider> accepted = new ArrayList<>();
		for (GlyphProvider.Conditional conditional : providers) {
			// Providers rejected by the filter are left out of the key, so two option sets that
			// accept the same providers share one selection.
			if (!conditional.filter().apply(options)) continue;
			GlyphProvider provider = conditional.provider();
			// A single unstable provider disables caching for the whole list.
			if (stableProvider(provider) == null) return null;
			accepted.add(provider);
		}
		return new ProviderKey(accepted);
	}

	private static boolean isStableVanillaProvider(GlyphProvider provider) {
		Class<?> type = provider.getClass();
		// Classes are compared exactly, so subclasses of these providers are never treated as
		// stable.
		return type == UnihexProvider.class || type == BitmapProvider.class || type == SpaceProvider.class
			|| type == AllMissingGlyphProvider.class || type == TrueTypeGlyphProvider.class;
	}

	/**
	 * Returns the vanilla provider whose supported set and glyphs can safely be cached.
	 * ModernFix's lazy proxy is recognized by class name and unwrapped to its delegate when that
	 * delegate is a stable vanilla provider. Other providers return null and stay uncached.
	 */
	private static GlyphProvider stableProvider(GlyphProvider provider) {
		if (isStableVanillaProvider(provider)) return provider;
		Scope scope = CURRENT.get();
		if (scope != null && provider.getClass().getName()
			.equals("org.embeddedt.modernfix.render.font.LazyGlyphProvider")
			&& provider instanceof ModernFixGlyphProviderBridge bridge) {
			// After the first unwrap the delegate is reused for the rest of the scope. A null or
			// unstable delegate is not recorded, so it is fetched again on the next call.
			GlyphProvider delegate = scope.delegates.get(provider);
			if (delegate != null) return delegate;
			delegate = bridge.smoothloading$getDelegate();
			if (delegate != null && isStableVanillaProvider(delegate)) {
				scope.delegates.put(provider, delegate);
				return delegate;
			}
		}
		return null;
	}

	public record Selection(List<GlyphProvider> active, Int2ObjectMap<IntList> widths) {
		public void copyWidthsTo(Int2ObjectMap<IntList> target) {
			// Each list is copied, so the target never shares lists with the cached selection.
			widths.int2ObjectEntrySet().forEach(entry ->
				target.put(entry.getIntKey(), new IntArrayList(entry.getValue())));
		}
	}

	private static final class Scope {
		/**
		 * Identity maps are used because providers are matched by reference, not by equals.
		 */
		final IdentityHashMap<GlyphProvider, IntSet> supported = new IdentityHashMap<>();
		final IdentityHashMap<GlyphProvider, GlyphProvider> delegates = new IdentityHashMap<>();
		final IdentityHashMap<GlyphProvider, Int2ObjectMap<UnbakedGlyph>> glyphCaches = new IdentityHashMap<>();
		final Map<ProviderKey, Selection> selections = new HashMap<>();
		final OrderedGlyphUnionCache unions = new OrderedGlyphUnionCache();
		/**
		 * The two int fields enforce the budgets; the long counters feed only the marker printed
		 * by end.
		 */
		int cachedCodepoints;
		int selectionCodepoints;
		long supportedHits;
		long selectionHits;
		long selectionMisses;
		long unsupportedCallsAvoided;
		long linearSelections;
		long glyphLookups;
		long glyphRequests;
		long glyphCacheHits;
	}

	private static final class ProviderKey {
		final List<GlyphProvider> providers;
		final int hash;

		ProviderKey(List<GlyphProvider> providers) {
			this.providers = List.copyOf(providers);
			int value = 1;
			// The hash is built from identity hash codes in list order, which matches the
			// reference-based equals below.
			for (GlyphProvider provider : providers) value = 31 * value + System.identityHashCode(provider);
			hash = value;
		}

		@Override public int hashCode() {
			return hash;
		}

		@Override public boolean equals(Object value) {
			if (!(value instanceof ProviderKey other) || providers.size() != other.providers.size()) return false;
			for (int i = 0; i < providers.size(); i++) if (providers.get(i) != other.providers.get(i)) return false;
			return true;
		}
	}
}
