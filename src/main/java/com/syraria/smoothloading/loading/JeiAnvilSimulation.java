/*
 * Marks, per thread, when JEI's identified fake anvil menu is running a calculation, so other code
 * can ask whether a given menu is that private simulation. enter and leave bracket the calculation
 * and must be paired, with leave receiving what enter returned, so nested brackets restore the
 * outer menu. skipped and avoided keep a count shared by all threads.
 */
package com.syraria.smoothloading.loading;

import com.syraria.smoothloading.LoadingTaskScheduler;

import java.lang.ref.WeakReference;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;

/// Tracks when JEI's private anvil menu is being used for a calculation on the current thread.
public final class JeiAnvilSimulation {
    /**
     * Weak, so keeping the identity does not keep the menu alive; once it is collected, enter
     * stops matching.
     */
    private static WeakReference<AnvilMenu> fake = new WeakReference<>(null);
    private static final ThreadLocal<AnvilMenu> CURRENT = new ThreadLocal<>();
    private static long avoided;

    private JeiAnvilSimulation() {}

    /// Registers the fake menu received from JEI.
    public static void identify(AnvilMenu menu) { fake = new WeakReference<>(menu); }

    public static AnvilMenu enter(AnvilMenu menu) {
        var previous = CURRENT.get();
        if (menu != null && menu == fake.get() && menu.getClass() == AnvilMenu.class
            && LoadingTaskScheduler.FIXES_ENABLED
            && !Boolean.getBoolean("smoothloading.disableAnvilOptimization")) CURRENT.set(menu);
        else CURRENT.remove();
        return previous;
    }

    public static void leave(AnvilMenu previous) {
        if (previous == null) CURRENT.remove();
        else CURRENT.set(previous);
    }

    public static boolean privateSimulation(AbstractContainerMenu menu) { return CURRENT.get() == menu; }
    public static void skipped() { avoided++; }
    public static long avoided() { return avoided; }
}
