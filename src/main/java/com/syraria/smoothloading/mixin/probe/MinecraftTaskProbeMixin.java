/*
 * Times client tasks run by the event loop. The head hook records a start time and the task when
 * the outermost doRunTask is entered, and the return hook passes both to Diagnostics when that
 * call ends. The fields are added to every ReentrantBlockableEventLoop, but they are only touched
 * when the loop is the Minecraft client.
 */
package com.syraria.smoothloading.mixin.probe;

import com.syraria.smoothloading.Diagnostics;

import net.minecraft.client.Minecraft;
import net.minecraft.util.thread.ReentrantBlockableEventLoop;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ReentrantBlockableEventLoop.class, remap = false)
abstract class MinecraftTaskProbeMixin {
    // Nesting depth, so only the outermost client task is timed.
    @Unique
    private int smoothloading$taskDepth;
    /**
     * Value from Diagnostics.taskTimerStart, read back only when the depth falls back to zero.
     */
    @Unique
    private long smoothloading$taskStart;
    /**
     * The outermost task, kept until its end is reported and then cleared so it is not held.
     */
    @Unique
    private Object smoothloading$task;

    @Inject(method = "doRunTask(Ljava/lang/Runnable;)V", at = @At("HEAD"), remap = false)
    private void smoothloading$beforeTask(final Runnable task, final CallbackInfo ci) {
        // The post-increment tests the old depth. An outer task takes depth 0 to 1 and starts the
        // timer, while a task run inside it takes 1 to 2 and records nothing.
        if ((Object) this instanceof Minecraft && this.smoothloading$taskDepth++ == 0) {
            this.smoothloading$taskStart = Diagnostics.taskTimerStart();
            this.smoothloading$task = task;
        }
    }

    @Inject(method = "doRunTask(Ljava/lang/Runnable;)V", at = @At("RETURN"), remap = false)
    private void smoothloading$afterTask(final Runnable task, final CallbackInfo ci) {
        // The pre-decrement tests the new depth. The inner task's return takes 2 to 1 and is
        // ignored, while the outer task's return takes 1 to 0 and reports.
        if ((Object) this instanceof Minecraft && --this.smoothloading$taskDepth == 0) {
            Diagnostics.taskTimerEnd(this.smoothloading$task, this.smoothloading$taskStart);
            this.smoothloading$task = null;
        }
    }
}
