/*
 * Hooks the targeted anvil helper so JeiAnvilSimulation can recognise and track its menus: the
 * menu returned by getFakeAnvilMenu is passed to identify, and each setAnvilMenu call runs between
 * enter and leave. With @Pseudo and require = 0, a missing target class or method just leaves
 * these hooks out.
 */
package com.syraria.smoothloading.mixin.loading;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.syraria.smoothloading.loading.JeiAnvilSimulation;

import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mezz.jei.library.plugins.vanilla.anvil.AnvilHelper", remap = false)
public abstract class MixinJeiAnvilSimulation {
    @Inject(method = "getFakeAnvilMenu", at = @At("RETURN"), require = 0)
    private static void smoothloading$privateMenu(CallbackInfoReturnable<AnvilMenu> ci) {
        JeiAnvilSimulation.identify(ci.getReturnValue());
    }

    @WrapMethod(method = "setAnvilMenu", require = 0)
    private static AnvilMenu smoothloading$simulation(AnvilMenu menu, ItemStack left, ItemStack right,
                                                      Operation<AnvilMenu> original) {
        // enter hands back the prior state and the finally block gives it to leave, so nested
        // calls unwind in order and an exception from the original cannot skip the restore.
        var previous = JeiAnvilSimulation.enter(menu);
        try {
            return original.call(menu, left, right);
        } finally {
            JeiAnvilSimulation.leave(previous);
        }
    }
}
