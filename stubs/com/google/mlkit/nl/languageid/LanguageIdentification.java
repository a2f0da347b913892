// Stand-in for the on-device ML Kit library (not served here): no model, languages told apart by Unicode script.
package com.google.mlkit.nl.languageid;

public final class LanguageIdentification {
    private LanguageIdentification() {}
    public static LanguageIdentifier getClient() { return new LanguageIdentifier(); }
}
