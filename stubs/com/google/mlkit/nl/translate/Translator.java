// Stand-in for the on-device ML Kit library (not served here): no model, languages told apart by Unicode script.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Translator {
    // Language pairs "downloaded" in this process.
    private static final Set<String> DOWNLOADED = ConcurrentHashMap.newKeySet();
    private final String pair;
    Translator(String pair) { this.pair = pair; }

    /**
     * This records the pair at once and never fails, whereas ML Kit fetches the model and can
     * fail.
     */
    public Task<Void> downloadModelIfNeeded() { DOWNLOADED.add(pair); return new Task<>(null, null); }

    // The text comes back marked with its language pair.
    public Task<String> translate(String text) {
        if (!DOWNLOADED.contains(pair)) return new Task<>(null, new IllegalStateException("Model " + pair + " is not downloaded"));
        return new Task<>("[" + pair + "] " + text, null);
    }
}
