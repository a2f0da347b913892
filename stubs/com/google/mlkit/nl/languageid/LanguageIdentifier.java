// Stand-in for the on-device ML Kit library (not served here): no model, languages told apart by Unicode script.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;

public final class LanguageIdentifier {
    LanguageIdentifier() {}

    // The script of the first letter that has one decides; no letter gives "und".
    public Task<String> identifyLanguage(String text) {
        for (int c : text.codePoints().toArray()) {
            if (!Character.isLetter(c)) continue;
            Character.UnicodeScript script = Character.UnicodeScript.of(c);
            String language = switch (script) {
                case HIRAGANA, KATAKANA -> "ja";
                case HAN -> text.codePoints().anyMatch(k -> Character.UnicodeScript.of(k) == Character.UnicodeScript.HIRAGANA
                    || Character.UnicodeScript.of(k) == Character.UnicodeScript.KATAKANA) ? "ja" : "zh";
                case HANGUL -> "ko";
                case CYRILLIC -> "ru";
                case THAI -> "th";
                case ARABIC -> "ar";
                // Every Latin-script text counts as English here, while ML Kit's model tells
                // Latin-script languages apart.
                case LATIN -> "en";
                default -> "und";
            };
            return new Task<>(language, null);
        }
        return new Task<>("und", null);
    }
}
