/*
 * Assigns each codepoint in the union of all providers' supported sets to the first provider, in
 * list order, whose glyph lookup returns non-null. It then groups the winning visible glyphs'
 * codepoints by width into the caller's map and returns the list indices of providers that won at
 * least one codepoint. The public entry builds the union itself, while the package entry takes a
 * prepared union from an OrderedGlyphUnionCache. Both pass to one dispatcher, which uses a
 * per-thread Workspace of bit sets and a dense width array when every codepoint is a valid Unicode
 * value, and hash maps otherwise. Long loops call LoadingPresentation.checkpoint every 4096
 * iterations so a loading frame can still be shown mid-selection.
 */
package com.syraria.smoothloading;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

public final class LinearGlyphSelection {
    /**
     * Exclusive upper bound of Unicode codepoints, which also sizes the Workspace arrays, so only
     * codepoints in [0, UNICODE_LIMIT) may index them.
     */
    static final int UNICODE_LIMIT = 0x110000;
    /**
     * One reusable Workspace per thread, so its large arrays are allocated once per thread rather
     * than on every call.
     */
    private static final ThreadLocal<Workspace> WORKSPACE = ThreadLocal.withInitial(Workspace::new);

    private LinearGlyphSelection() {
    }

    public static <T> List<Integer> select(
            List<? extends Provider<T>> providers,
            Predicate<T> missing,
            ToIntFunction<T> width,
            Int2ObjectMap<IntList> widths
    ) {
        IntOpenHashSet union = new IntOpenHashSet();
        for (Provider<T> provider : providers) {
            union.addAll(provider.supported());
        }

        // A single out-of-range value, for example a negative codepoint, sends the whole call to
        // the hash-map path because it could not index the Workspace arrays.
        boolean unicode = true;
        for (IntIterator iterator = union.iterator(); iterator.hasNext(); ) {
            int codepoint = iterator.nextInt();
            if (codepoint < 0 || codepoint >= UNICODE_LIMIT) {
                unicode = false;
                break;
            }
        }

        return select(providers, missing, width, widths, union, unicode);
    }

    static <T> List<Integer> select(
            List<? extends Provider<T>> providers,
            Predicate<T> missing,
            ToIntFunction<T> width,
            Int2ObjectMap<IntList> widths,
            OrderedGlyphUnionCache cache
    ) {
        OrderedGlyphUnionCache.PreparedUnion prepared = cache.prepare(providers);
        return select(providers, missing, width, widths, prepared.codepoints(), prepared.unicode());
    }

    private static <T> List<Integer> select(
            List<? extends Provider<T>> providers,
            Predicate<T> missing,
            ToIntFunction<T> width,
            Int2ObjectMap<IntList> widths,
            IntSet union,
            boolean unicode
    ) {
        Workspace workspace = WORKSPACE.get();
        // A nested call on the same thread finds busy set and takes the hash-map path, so the
        // shared bit sets are not overwritten while an outer call is still using them.
        if (unicode && !workspace.busy) {
            workspace.busy = true;
            try {
                return selectUnicode(providers, missing, width, widths, union, workspace);
            } finally {
                // Only the bit sets are cleared; stale width entries remain but are read only
                // where visible is set, and selectUnicode always writes both together.
                workspace.claimed.clear();
                workspace.visible.clear();
                workspace.busy = false;
            }
        }

        Int2ObjectMap<T> winners = new Int2ObjectOpenHashMap<>(union.size());
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Object> used = Collections.newSetFromMap(new IdentityHashMap<>());

        for (Provider<T> provider : providers) {
            // Once every codepoint has a winner, later providers cannot win anything, so the scan
            // stops early.
            if (winners.size() == union.size()) {
                break;
            }

            // Providers that share an identity are scanned only at their first occurrence, but
            // every index with a used identity is still reported at the end.
            if (!visited.add(provider.identity())) {
                continue;
            }

            // A missing-fallback provider is offered every codepoint in the union, not just its
            // own supported set, so it can fill gaps that earlier providers left.
            IntSet candidates = provider.missingFallback() ? union : provider.supported();
            boolean selected = false;
            int work = 0;

            for (IntIterator iterator = candidates.iterator(); iterator.hasNext(); ) {
                // The low twelve bits of the counter are zero once per 4096 candidates, which
                // gives the loading screen a chance to present.
                if ((++work & 0xFFF) == 0) {
                    LoadingPresentation.checkpoint();
                }

                int codepoint = iterator.nextInt();
                // Earlier providers take priority, so a codepoint that is already won is not
                // looked up again.
                if (winners.containsKey(codepoint)) {
                    continue;
                }

                T glyph = provider.glyph(codepoint);
                if (glyph == null) {
                    continue;
                }

                winners.put(codepoint, glyph);
                selected = true;
            }

            if (selected) {
                used.add(provider.identity());
            }
        }

        for (IntIterator iterator = union.iterator(); iterator.hasNext(); ) {
            int codepoint = iterator.nextInt();
            T glyph = winners.get(codepoint);
            // A winner that the missing predicate accepts still occupies its codepoint and blocks
            // later providers, but it gets no width entry.
            if (glyph != null && !missing.test(glyph)) {
                widths.computeIfAbsent(width.applyAsInt(glyph), ignored -> new IntArrayList()).add(codepoint);
            }
        }

        // Indices come out in ascending order; for providers [A, B, A] where only A won a
        // codepoint, the result is [0, 2].
        List<Integer> active = new ArrayList<>();
        for (int i = 0; i < providers.size(); i++) {
            if (used.contains(providers.get(i).identity())) {
                active.add(i);
            }
        }
        return active;
    }

    private static <T> List<Integer> selectUnicode(
            List<? extends Provider<T>> providers,
            Predicate<T> missing,
            ToIntFunction<T> width,
            Int2ObjectMap<IntList> widths,
            IntSet union,
            Workspace workspace
    ) {
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Object> used = Collections.newSetFromMap(new IdentityHashMap<>());
        // claimed counts the bits set, so the early exit can compare it against the union size
        // without recounting the bit set.
        int claimed = 0;
        int work = 0;

        for (Provider<T> provider : providers) {
            if (claimed == union.size()) {
                break;
            }

            if (!visited.add(provider.identity())) {
                continue;
            }

            boolean selected = false;
            for (IntIterator iterator = (provider.missingFallback() ? union : provider.supported()).iterator();
                 iterator.hasNext(); ) {
                // work carries on across both loops, so the checkpoint cadence stays at once per
                // 4096 steps overall.
                if ((++work & 0xFFF) == 0) {
                    LoadingPresentation.checkpoint();
                }

                int codepoint = iterator.nextInt();
                if (workspace.claimed.get(codepoint)) {
                    continue;
                }

                T glyph = provider.glyph(codepoint);
                if (glyph == null) {
                    continue;
                }

                workspace.claimed.set(codepoint);
                claimed++;
                selected = true;
                // As on the hash-map path, a missing glyph still claims the codepoint; only
                // visible glyphs record a width.
                if (!missing.test(glyph)) {
                    workspace.visible.set(codepoint);
                    workspace.width[codepoint] = width.applyAsInt(glyph);
                }
            }

            if (selected) {
                used.add(provider.identity());
            }
        }

        // Iterating the union rather than the bit set gives each per-width list the same order the
        // hash-map path produces.
        for (IntIterator iterator = union.iterator(); iterator.hasNext(); ) {
            if ((++work & 0xFFF) == 0) {
                LoadingPresentation.checkpoint();
            }

            int codepoint = iterator.nextInt();
            if (workspace.visible.get(codepoint)) {
                widths.computeIfAbsent(workspace.width[codepoint], ignored -> new IntArrayList()).add(codepoint);
            }
        }

        List<Integer> active = new ArrayList<>();
        for (int i = 0; i < providers.size(); i++) {
            if (used.contains(providers.get(i).identity())) {
                active.add(i);
            }
        }
        return active;
    }

    /**
     * identity is used to deduplicate providers and to key the union cache; glyph returns null
     * when the provider cannot supply that codepoint.
     */
    public interface Provider<T> {
        Object identity();

        IntSet supported();

        T glyph(int codepoint);

        boolean missingFallback();
    }

    /**
     * The width array alone holds 1,114,112 ints, about 4.5 MB, for each thread that ever takes
     * the Unicode path.
     */
    private static final class Workspace {
        final BitSet claimed = new BitSet(UNICODE_LIMIT);
        final BitSet visible = new BitSet(UNICODE_LIMIT);
        final int[] width = new int[UNICODE_LIMIT];
        boolean busy;
    }
}
