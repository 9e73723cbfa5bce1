package com.syraria.smoothloading.compat;

import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

/// Typed access to JEI's anvil simulation menu.
public interface JeiAnvilBridge {
    AnvilMenu getFakeAnvilMenu();
    AnvilMenu setAnvilMenu(AnvilMenu menu, ItemStack left, ItemStack right);
}
