/*
 * Wraps each keyboard and mouse callback that InputConstants hands to GLFW so that, while
 * WorldCreationLoading.blocksInput() reports true, native events are discarded before the game's
 * own handlers see them. Each @ModifyArg replaces argument 1 of a glfwSet...Callback call, the
 * callback object (argument 0 is the window handle), with a lambda that closes over the original.
 * The wrappers are installed once, at registration, and consult the flag on every event, so
 * blocking can switch on and off without anything being registered again. Events that arrive while
 * blocked are dropped, not buffered for later delivery.
 */
package com.syraria.smoothloading.mixin.worldcreation;

import com.mojang.blaze3d.platform.InputConstants;
import com.syraria.smoothloading.worldcreation.WorldCreationLoading;

import org.lwjgl.glfw.GLFWCharCallbackI;
import org.lwjgl.glfw.GLFWCursorPosCallbackI;
import org.lwjgl.glfw.GLFWDropCallbackI;
import org.lwjgl.glfw.GLFWKeyCallbackI;
import org.lwjgl.glfw.GLFWMouseButtonCallbackI;
import org.lwjgl.glfw.GLFWScrollCallbackI;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Native GLFW input guard.
 *
 * <p>This mixin intercepts the input callbacks at the GLFW registration level.
 *
 * <p>GLFW callback interfaces ({@code GLFWKeyCallbackI}, {@code GLFWCharCallbackI},
 * {@code GLFWCursorPosCallbackI}, {@code GLFWMouseButtonCallbackI},
 * {@code GLFWScrollCallbackI}, {@code GLFWDropCallbackI}) all have a single
 * abstract method {@code invoke(...)}, so they can be used as lambda targets.
 * Each callback is wrapped in a lambda that checks {@link WorldCreationLoading#blocksInput()}
 * before delegating to the original.
 */
@Mixin(value = InputConstants.class, remap = false)
public abstract class PreparationNativeInputMixin {

    // -------------------------------------------------------------------------
    // setupKeyboardCallbacks  →  glfwSetKeyCallback + glfwSetCharCallback
    // -------------------------------------------------------------------------

    @ModifyArg(
            method = "setupKeyboardCallbacks",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/glfw/GLFW;glfwSetKeyCallback(JLorg/lwjgl/glfw/GLFWKeyCallbackI;)Lorg/lwjgl/glfw/GLFWKeyCallback;"
            ),
            index = 1)
    private static GLFWKeyCallbackI smoothloading$guardKey(GLFWKeyCallbackI original) {
        // A null callback tells GLFW to clear the slot, so it passes through unchanged; wrapping
        // it would install a handler that throws on its first event.
        if (original == null) return null;
        return (window, key, scan, action, mods) -> {
            // The flag is read per event rather than at registration, so it follows the current
            // loading state; a key released while blocked never reaches the original, which may
            // then see a press with no matching release.
            if (!WorldCreationLoading.blocksInput()) {
                original.invoke(window, key, scan, action, mods);
            }
        };
    }

    /**
     * Text input needs its own guard because the char callback delivers Unicode code points
     * separately from key events, so blocking keys alone would still let typed characters through.
     */
    @ModifyArg(
            method = "setupKeyboardCallbacks",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/glfw/GLFW;glfwSetCharCallback(JLorg/lwjgl/glfw/GLFWCharCallbackI;)Lorg/lwjgl/glfw/GLFWCharCallback;"
            ),
            index = 1)
    private static GLFWCharCallbackI smoothloading$guardChar(GLFWCharCallbackI original) {
        if (original == null) return null;
        return (window, codepoint) -> {
            if (!WorldCreationLoading.blocksInput()) {
                original.invoke(window, codepoint);
            }
        };
    }

    // -------------------------------------------------------------------------
    // setupMouseCallbacks  →  glfwSetCursorPosCallback + glfwSetMouseButtonCallback
    //                          glfwSetScrollCallback + glfwSetDropCallback
    // -------------------------------------------------------------------------

    @ModifyArg(
            method = "setupMouseCallbacks",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/glfw/GLFW;glfwSetCursorPosCallback(JLorg/lwjgl/glfw/GLFWCursorPosCallbackI;)Lorg/lwjgl/glfw/GLFWCursorPosCallback;"
            ),
            index = 1)
    private static GLFWCursorPosCallbackI smoothloading$guardCursorPos(GLFWCursorPosCallbackI original) {
        // Cursor positions are absolute, so after unblocking, the first move delivered reports the
        // current location and skips every position reached while blocked.
        if (original == null) return null;
        return (window, x, y) -> {
            if (!WorldCreationLoading.blocksInput()) {
                original.invoke(window, x, y);
            }
        };
    }

    /**
     * Button presses and releases are filtered independently, just like keys.
     */
    @ModifyArg(
            method = "setupMouseCallbacks",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/glfw/GLFW;glfwSetMouseButtonCallback(JLorg/lwjgl/glfw/GLFWMouseButtonCallbackI;)Lorg/lwjgl/glfw/GLFWMouseButtonCallback;"
            ),
            index = 1)
    private static GLFWMouseButtonCallbackI smoothloading$guardMouseButton(GLFWMouseButtonCallbackI original) {
        if (original == null) return null;
        return (window, button, action, mods) -> {
            if (!WorldCreationLoading.blocksInput()) {
                original.invoke(window, button, action, mods);
            }
        };
    }

    /**
     * Scroll offsets dropped here are lost, not added up for delivery after unblocking.
     */
    @ModifyArg(
            method = "setupMouseCallbacks",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/glfw/GLFW;glfwSetScrollCallback(JLorg/lwjgl/glfw/GLFWScrollCallbackI;)Lorg/lwjgl/glfw/GLFWScrollCallback;"
            ),
            index = 1)
    private static GLFWScrollCallbackI smoothloading$guardScroll(GLFWScrollCallbackI original) {
        if (original == null) return null;
        return (window, x, y) -> {
            if (!WorldCreationLoading.blocksInput()) {
                original.invoke(window, x, y);
            }
        };
    }

    /**
     * The names pointer refers to count native path strings that GLFW keeps valid only while the
     * callback runs, so the original must be invoked inside this lambda, as it is; deferring the
     * call would read memory already released.
     */
    @ModifyArg(
            method = "setupMouseCallbacks",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/glfw/GLFW;glfwSetDropCallback(JLorg/lwjgl/glfw/GLFWDropCallbackI;)Lorg/lwjgl/glfw/GLFWDropCallback;"
            ),
            index = 1)
    private static GLFWDropCallbackI smoothloading$guardDrop(GLFWDropCallbackI original) {
        if (original == null) return null;
        return (window, count, names) -> {
            if (!WorldCreationLoading.blocksInput()) {
                original.invoke(window, count, names);
            }
        };
    }
}
