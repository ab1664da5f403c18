package com.zenrinex.madv.common;

/**
 * Runs tasks on background threads. Tasks with the same serial run one after another in the
 * order they were given; a delay postpones the start. The AndroidAnnotations executor does the
 * work.
 */
public final class BackgroundExecutor {

    private BackgroundExecutor() {
    }

    public static void execute(Task task) {
        org.androidannotations.api.BackgroundExecutor.execute(task);
    }

    public abstract static class Task extends org.androidannotations.api.BackgroundExecutor.Task {

        public Task(String id, long delayMs, String serial) {
            super(id, delayMs, serial);
        }
    }
}
