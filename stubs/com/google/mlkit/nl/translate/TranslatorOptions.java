// Stand-in for the on-device ML Kit library (not served here): no model, languages told apart by Unicode script.
package com.google.mlkit.nl.translate;

public final class TranslatorOptions {
    final String source, target;
    TranslatorOptions(String source, String target) { this.source = source; this.target = target; }

    public static final class Builder {
        private String source, target;
        public Builder setSourceLanguage(String language) { source = language; return this; }
        public Builder setTargetLanguage(String language) { target = language; return this; }
        public TranslatorOptions build() { return new TranslatorOptions(source, target); }
    }
}
