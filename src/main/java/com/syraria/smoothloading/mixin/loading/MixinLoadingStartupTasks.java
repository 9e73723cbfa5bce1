/*
 * Routes startup tasks onto the client thread while the startup overlay shows: the game executor
 * given to the startup resource reload is wrapped by LoadingTaskScheduler, and the per-frame task
 * drain of runTick stays within the frame budget meanwhile.
 */
package com.syraria.smoothloading.mixin.loading;

import com.syraria.smoothloading.LoadingTaskScheduler;
import com.syraria.smoothloading.TaskBudget;

import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = Minecraft.class, remap = false)
public abstract class MixinLoadingStartupTasks {
    @ModifyArg(method = "<init>", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/packs/resources/ReloadableResourceManager;createReload(Ljava/util/concurrent/Executor;Ljava/util/concurrent/Executor;Ljava/util/concurrent/CompletableFuture;Ljava/util/List;)Lnet/minecraft/server/packs/resources/ReloadInstance;"),
            index = 1)
    private Executor smoothloading$startupExecutor(Executor original) {
        Minecraft minecraft = (Minecraft) (Object) this;
        return LoadingTaskScheduler.wrapStartupExecutor(minecraft, original, minecraft::isGameLoadFinished);
    }

    @Redirect(method = "runTick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;runAllTasks()V"))
    private void smoothloading$budgetedTasks(Minecraft minecraft) {
        if (LoadingTaskScheduler.isStartupOverlay(minecraft, minecraft.isGameLoadFinished())) {
            TaskBudget.drain(minecraft::pollTask, System::nanoTime, LoadingTaskScheduler.FRAME_TASK_BUDGET_NANOS);
        } else {
            minecraft.runAllTasks();
        }
    }
}
