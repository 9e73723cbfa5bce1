/*
 * Stops the creative inventory from refreshing search results against an index that is still being
 * built. A hook at the head of refreshSearchResults cancels the refresh when the current tab's
 * name or tag index future is not yet done, and sets a pending flag. A hook at the end of
 * containerTick checks that flag each tick. It reruns the refresh once the index completes, or
 * drops the flag if the screen, connection, tab or query no longer apply.
 */
package com.syraria.smoothloading.mixin.fix;

import com.syraria.smoothloading.LoadingTaskScheduler;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.multiplayer.SessionSearchTrees;
import net.minecraft.client.searchtree.SearchTree;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.CreativeModeTabSearchRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CreativeModeInventoryScreen.class, remap = false)
public abstract class MixinCreativeSearchResponsive {
    @Shadow(remap = false)
    private static CreativeModeTab selectedTab;

    @Shadow(remap = false)
    private EditBox searchBox;

    @Unique
    private boolean smoothloading$searchPending;

    @Shadow(remap = false)
    private void refreshSearchResults() {
        throw new AssertionError();
    }

    @Inject(method = "refreshSearchResults()V", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void smoothloading$deferIndexWait(CallbackInfo ci) {
        // Cleared first so that any refresh that goes ahead, including the retry from
        // containerTick, ends the pending state.
        this.smoothloading$searchPending = false;
        // Disabled fixes, tabs without a search bar and empty queries take the normal path, since
        // no index lookup is needed.
        if (!LoadingTaskScheduler.FIXES_ENABLED || selectedTab == null || !selectedTab.hasSearchBar() || searchBox == null || searchBox.getValue().isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Without a connection there are no session search trees to look at, and isIndexReady
        // would dereference null.
        if (mc.getConnection() == null) {
            return;
        }
        if (!this.smoothloading$isIndexReady()) {
            this.smoothloading$searchPending = true;
            ci.cancel();
        }
    }

    @Inject(method = "containerTick()V", at = @At("TAIL"), require = 1, remap = false)
    private void smoothloading$finishDeferredSearch(CallbackInfo ci) {
        if (!this.smoothloading$searchPending) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The screen comparison stops polling once this inventory is closed or replaced.
        if (mc.gui.screen() != (Object) this || mc.getConnection() == null || selectedTab == null || !selectedTab.hasSearchBar() || searchBox == null || searchBox.getValue().isEmpty()) {
            this.smoothloading$searchPending = false;
            return;
        }
        if (this.smoothloading$isIndexReady()) {
            // The retry passes through the head hook again, which clears the flag or re-arms it if
            // the index is still busy.
            refreshSearchResults();
        }
    }

    @Unique
    private boolean smoothloading$isIndexReady() {
        CreativeSearchIndexAccessor indices = (CreativeSearchIndexAccessor) Minecraft.getInstance().getConnection().searchTrees();
        // A query starting with "#" checks the tag index, so "#logs" uses the tag key and "oak"
        // uses the name key.
        SessionSearchTrees.Key key = this.searchBox.getValue().startsWith("#")
                ? CreativeModeTabSearchRegistry.getTagSearchKey(selectedTab)
                : CreativeModeTabSearchRegistry.getNameSearchKey(selectedTab);
        CompletableFuture<SearchTree<ItemStack>> index = indices.smoothloading$creativeIndices().get(key);
        // A missing entry counts as ready, so only a registered future that is still running
        // defers the search.
        return index == null || index.isDone();
    }
}
