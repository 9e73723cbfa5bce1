/*
 * Answers indexOf queries for one alphabet through a table built on the first call, mapping
 * character code to first position; other strings fall back to a plain scan.
 */
package com.syraria.smoothloading.legacy;

public final class GlyphIndex {
    private static volatile GlyphIndex cached;
    private final String alphabet;
    private final short[] indices;

    private GlyphIndex(String alphabet) {
        this.alphabet = alphabet;
        int highest = 0;
        for (int i = 0; i < alphabet.length(); i++) {
            highest = Math.max(highest, alphabet.charAt(i));
        }
        this.indices = new short[highest + 1];
        // Stores index + 1 so that 0 marks characters missing from the alphabet;
        // iterating backwards keeps the first occurrence, like String.indexOf.
        for (int i = alphabet.length() - 1; i >= 0; i--) {
            this.indices[alphabet.charAt(i)] = (short) (i + 1);
        }
    }

    public static int find(String alphabet, int character) {
        GlyphIndex lookup = cached;
        if (lookup == null) {
            cached = lookup = new GlyphIndex(alphabet);
        }
        // Reference comparison: only the exact instance cached first uses the table, and equal but
        // distinct strings take the scan.
        if (alphabet != lookup.alphabet) {
            return alphabet.indexOf(character);
        }
        // Codes outside the table, or absent from the alphabet (stored as 0), yield -1.
        return character >= 0 && character < lookup.indices.length ? lookup.indices[character] - 1 : -1;
    }
}
