/*
 * Runs a blocking call on its own daemon thread while the caller polls it and does other work
 * between polls through a checkpoint callback.
 */
package com.syraria.smoothloading.loading;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/// Blocking request helpers that keep presenting frames while waiting.
public final class LoadingIo {
    private LoadingIo() {}

    /// Runs the request on a daemon thread and calls the checkpoint every 16 ms
    /// until the result is available.
    public static <T> T await(Callable<T> io, Runnable checkpoint) throws Exception {
        var result = new FutureTask<>(io);
        var worker = new Thread(result, "SmoothLoading update request");
        worker.setDaemon(true);
        worker.start();
        try {
            while (true) try {
                // Each 16 ms timeout runs the checkpoint once and polls again; a finished call
                // returns at once.
                return result.get(16, TimeUnit.MILLISECONDS);
            } catch (TimeoutException waiting) {
                checkpoint.run();
            } catch (ExecutionException failed) {
                var cause = failed.getCause();
                // Unwraps the worker's failure so callers see the original exception or error
                // instead of ExecutionException.
                if (cause instanceof Exception exception) throw exception;
                if (cause instanceof Error error) throw error;
                throw new IllegalStateException(cause);
            }
        } catch (InterruptedException interrupted) {
            result.cancel(true);
            // Restores the caller's interrupt flag before rethrowing.
            Thread.currentThread().interrupt();
            throw interrupted;
        } finally {
            // Interrupts and cancels the worker when the checkpoint throws before the request is
            // done.
            if (!result.isDone()) result.cancel(true);
        }
    }
}
