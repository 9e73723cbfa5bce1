/*
 * Exposes the private map of creative-search index futures held by SessionSearchTrees, keyed by
 * search key, so other code can check whether an index has finished building without blocking on
 * it.
 */
package com.syraria.smoothloading.mixin.fix;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.multiplayer.SessionSearchTrees;
import net.minecraft.client.searchtree.SearchTree;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SessionSearchTrees.class, remap = false)
public interface CreativeSearchIndexAccessor {
    @Accessor("creativeSearch")
    Map<SessionSearchTrees.Key, CompletableFuture<SearchTree<ItemStack>>> smoothloading$creativeIndices();
}
