/*
 * Caches the union of the providers' supported codepoints, keyed by the ordered list of each
 * provider's supported-set iteration order, so repeated selections over the same provider stack
 * skip rebuilding it. Each provider identity maps once to a Sequence that is shared by all
 * providers with equal content, and a provider list becomes a list of Sequences. Two budgets limit
 * the codepoints stored in signatures and in cached unions; once they run out, calls fall back to
 * uncached builds, and nothing is ever evicted. Counters track hits, misses and uncached builds,
 * and the class does no synchronization.
 */
package com.syraria.smoothloading;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class OrderedGlyphUnionCache {
    private static final int MAX_PROVIDER_SIGNATURES = 4_096;
    private static final int MAX_UNIONS = 32;

    private final int signatureBudget;
    private final int unionBudget;
    private final IdentityHashMap<Object, Sequence> providerSequences = new IdentityHashMap<>();
    /**
     * Maps each sequence to its shared instance, so equal content is stored once and counted once
     * against the signature budget.
     */
    private final Map<Sequence, Sequence> sequences = new HashMap<>();
    private final Map<List<Sequence>, PreparedUnion> unions = new HashMap<>();
    private boolean acceptingSignatures = true;
    private int signatureCodepoints;
    private int unionCodepoints;
    private long hits;
    private long misses;
    private long uncached;

    OrderedGlyphUnionCache() {
        this(2_000_000, 2_000_000);
    }

    OrderedGlyphUnionCache(int signatureBudget, int unionBudget) {
        this.signatureBudget = signatureBudget;
        this.unionBudget = unionBudget;
    }

    PreparedUnion prepare(List<? extends LinearGlyphSelection.Provider<?>> providers) {
        // Too many providers to key: build the union without caching.
        if (providers.size() > MAX_PROVIDER_SIGNATURES) {
            uncached++;
            return build(providers);
        }

        List<Sequence> key = new ArrayList<>(providers.size());
        for (LinearGlyphSelection.Provider<?> provider : providers) {
            Sequence sequence = sequence(provider);
            if (sequence == null) {
                uncached++;
                return build(providers);
            }
            key.add(sequence);
        }

        // List equality compares Sequences by content, so different provider objects with
        // identical supported orders share one cached union.
        PreparedUnion cached = unions.get(key);
        if (cached != null) {
            hits++;
            return cached;
        }

        misses++;
        PreparedUnion built = build(providers);
        // With nothing evicted, once 32 unions are kept or the budget is spent, misses are built
        // and returned but not stored. Example: with 1.5 M codepoints already stored, a 600 k
        // union exceeds the 2 M default and is not kept.
        if (unions.size() < MAX_UNIONS && built.codepoints().size() <= unionBudget - unionCodepoints) {
            unions.put(List.copyOf(key), built);
            unionCodepoints += built.codepoints().size();
        }
        return built;
    }

    private Sequence sequence(LinearGlyphSelection.Provider<?> provider) {
        Object identity = provider.identity();
        // The first sequence recorded for an identity is reused from then on, without re-reading
        // that provider's supported set.
        Sequence cached = providerSequences.get(identity);
        if (cached != null) {
            return cached;
        }
        if (!acceptingSignatures || providerSequences.size() >= MAX_PROVIDER_SIGNATURES) {
            return null;
        }

        IntSet supported = provider.supported();
        if (supported.size() > signatureBudget) {
            return null;
        }
        // The key records iteration order, so two sets with equal contents but a different
        // iteration order get different sequences.
        int[] order = new int[supported.size()];
        int index = 0;
        for (IntIterator iterator = supported.iterator(); iterator.hasNext(); ) {
            order[index++] = iterator.nextInt();
        }

        Sequence requested = new Sequence(order);
        Sequence canonical = sequences.get(requested);
        if (canonical == null) {
            // Out of signature budget: stop admitting new signatures but keep those already cached.
            if (order.length > signatureBudget - signatureCodepoints) {
                // From now on only identities already mapped can form a key, so any new provider
                // makes prepare build without caching.
                acceptingSignatures = false;
                return null;
            }
            canonical = requested;
            sequences.put(canonical, canonical);
            signatureCodepoints += order.length;
        }

        providerSequences.put(identity, canonical);
        return canonical;
    }

    private static PreparedUnion build(List<? extends LinearGlyphSelection.Provider<?>> providers) {
        IntOpenHashSet union = new IntOpenHashSet();
        for (LinearGlyphSelection.Provider<?> provider : providers) {
            union.addAll(provider.supported());
        }
        boolean unicode = true;
        for (IntIterator iterator = union.iterator(); iterator.hasNext(); ) {
            int codepoint = iterator.nextInt();
            // Same range test as in LinearGlyphSelection, deciding whether selection may use the
            // dense per-thread arrays.
            if (codepoint < 0 || codepoint >= LinearGlyphSelection.UNICODE_LIMIT) {
                unicode = false;
                break;
            }
        }
        // Cached unions are handed to many callers, so they get a read-only view.
        return new PreparedUnion(IntSets.unmodifiable(union), unicode);
    }

    long hits() {
        return hits;
    }

    long misses() {
        return misses;
    }

    long uncached() {
        return uncached;
    }

    int signatureCodepoints() {
        return signatureCodepoints;
    }

    int unionCodepoints() {
        return unionCodepoints;
    }

    int retainedUnions() {
        return unions.size();
    }

    record PreparedUnion(IntSet codepoints, boolean unicode) {
    }

    private static final class Sequence {
        private final int[] order;
        private final int hash;

        Sequence(int[] order) {
            this.order = order;
            // The hash is computed once because each key-list lookup hashes every element again.
            this.hash = Arrays.hashCode(order);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object value) {
            return this == value || value instanceof Sequence other && Arrays.equals(order, other.order);
        }
    }
}
