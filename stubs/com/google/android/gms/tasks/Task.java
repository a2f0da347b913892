// Stand-in for the on-device ML Kit library (not served here): no model, languages told apart by Unicode script.
package com.google.android.gms.tasks;

// An already finished task: its result or its failure.
public final class Task<T> {
    final T result; final Exception failure;
    public Task(T result, Exception failure) { this.result = result; this.failure = failure; }
}
