package com.zenrinex.madv.common;

/**
 * Runs a Runnable on the main thread after delayMs; the AndroidAnnotations executor does the work.
 */
public final class UiThreadExecutor {

    private UiThreadExecutor() {
    }

    public static void runTask(String id, Runnable runnable, long delayMs) {
        org.androidannotations.api.UiThreadExecutor.runTask(id, runnable, delayMs);
    }
}
