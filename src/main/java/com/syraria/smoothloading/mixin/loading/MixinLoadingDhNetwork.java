/*
 * Wraps the targeted WebDownloader.downloadAsString so that, on the client thread during a
 * LoadingOverlay with no level loaded, the download goes through LoadingIo.await with
 * LoadingPresentation::checkpoint as its callback; every other caller gets the plain original
 * call.
 */
package com.syraria.smoothloading.mixin.loading;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.syraria.smoothloading.LoadingPresentation;
import com.syraria.smoothloading.LoadingTaskScheduler;
import com.syraria.smoothloading.loading.LoadingIo;

import java.net.URL;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.jar.installer.WebDownloader", remap = false)
public abstract class MixinLoadingDhNetwork {
    @WrapMethod(method = "downloadAsString(Ljava/net/URL;)Ljava/lang/String;")
    private static String smoothloading$request(URL url, Operation<String> original) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // Any single condition takes the direct path: fixes disabled, the
        // smoothloading.disableNetworkCheckpoints system property set to true, no client instance,
        // a caller off the client thread, a level present, or some other overlay.
        if (!LoadingTaskScheduler.FIXES_ENABLED
                || Boolean.getBoolean("smoothloading.disableNetworkCheckpoints")
                || mc == null
                || !mc.isSameThread()
                || mc.level != null
                || !(mc.getOverlay() instanceof LoadingOverlay)) {
            return original.call(url);
        }
        return LoadingIo.await(() -> original.call(url), LoadingPresentation::checkpoint);
    }
}
