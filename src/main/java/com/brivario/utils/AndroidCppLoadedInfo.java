/*
 * Runs Runnables immediately once native code has signalled that it is loaded, and queues them
 * until then. The queue and the flag are static and shared by all callers.
 */
package com.brivario.utils;

import android.support.annotation.Keep;

import java.util.ArrayList;

public class AndroidCppLoadedInfo {
    private static ArrayList<PendingRunnable> pendingRunnables = new ArrayList<>();
    private static boolean cppLoaded;

    public static void runWhenCppLoaded(Runnable runnable) {
        if (isCppLoaded()) {
            runnable.run();
        } else {
            addPendingRunnable(new PendingRunnable(runnable));
        }
    }

    static boolean isCppLoaded() {
        return cppLoaded;
    }

    /**
     * Drops queued tasks without running them and requires a new load signal.
     */
    public static void reset() {
        pendingRunnables = new ArrayList<>();
        cppLoaded = false;
    }

    @Keep
    public static void nativeCallSetIsCppLoaded() {
        // The flag is set before draining, so a queued task that calls runWhenCppLoaded runs at
        // once instead of adding to the list being iterated.
        cppLoaded = true;
        for (PendingRunnable runnable : pendingRunnables) {
            if (runnable != null) {
                runnable.run();
            }
        }
        pendingRunnables.clear();
    }

    private static void addPendingRunnable(PendingRunnable runnable) {
        pendingRunnables.add(runnable);
    }

    private static class PendingRunnable {
        private final Runnable runnable;

        PendingRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        void run() {
            runnable.run();
        }
    }
}
