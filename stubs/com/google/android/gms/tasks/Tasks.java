// Stand-in for the on-device ML Kit library (not served here): no model, languages told apart by Unicode script.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {}
    /**
     * This await has no main-thread check, unlike Play services, whose await throws when it is
     * called on the main thread.
     */
    public static <T> T await(Task<T> task) throws ExecutionException {
        if (task.failure != null) throw new ExecutionException(task.failure);
        return task.result;
    }
}
