/*
 * Client-only Forge mod entry point whose pre-initialization handler records the current thread as
 * the client thread, which enables SearchIndexCheckpoint's message pumping.
 */
package com.syraria.smoothloading.legacy;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

@Mod(
    modid = "smoothloading",
    name = "Smooth Loading",
    useMetadata = true,
    acceptedMinecraftVersions = "[1.12.2]",
    acceptableRemoteVersions = "*",
    clientSideOnly = true
)
public final class SmoothLoading {
    @Mod.EventHandler
    public void initialize(FMLPreInitializationEvent event) {
        SearchIndexCheckpoint.initialize();
    }
}
