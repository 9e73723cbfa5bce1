/*
 * The mixin implements this on Minecraft, so callers can cast the client and request one
 * preparation frame.
 */
package com.syraria.smoothloading.worldcreation;

public interface PreparationFrameBridge {

    void smoothloading$drawPreparation();
}
