/*
 * The mixin implements this on MouseHandler, so callers can cast the handler and discard input
 * accumulated during preparation.
 */
package com.syraria.smoothloading.worldcreation;

public interface PreparationInputBridge {

    void smoothloading$resetPreparationInput();
}
