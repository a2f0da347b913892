// Stand-in for the on-device ML Kit library (not served here): no model, languages told apart by Unicode script.
package com.google.mlkit.nl.translate;

public final class Translation {
    private Translation() {}
    public static Translator getClient(TranslatorOptions options) { return new Translator(options.source + "→" + options.target); }
}
