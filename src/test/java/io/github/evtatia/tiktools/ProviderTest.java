/*
 * Checks the provider's translate call: a language pair works only after its model has been
 * downloaded once, and text with no letters fails even when a download is asked for.
 */
package io.github.evtatia.tiktools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    /**
     * Passes the text and the download flag to the provider's translate method and returns its
     * reply Bundle, which carries ok and the translated text.
     */
    private Bundle translate(String text, boolean download) {
        Bundle in = new Bundle(); in.putString("text", text); in.putBoolean("download", download);
        return RuntimeEnvironment.getApplication().getContentResolver().call(SettingsProvider.URI, "translate", null, in);
    }

    @Test public void translationNeedsItsModelDownloadedOnce() {
        assertFalse(translate("こんにちは、世界", false).getBoolean("ok"));
        Bundle done = translate("こんにちは、世界", true);
        assertTrue(done.getBoolean("ok"));
        assertEquals("[ja→en] こんにちは、世界", done.getString("text"));
        // This succeeds without a download because the ja→en model was fetched by the call above.
        assertTrue(translate("日本語の文です", false).getBoolean("ok"));
        // Digits and punctuation have no letters, so no language is found and the call fails.
        assertFalse(translate("12345 !?", true).getBoolean("ok"));
    }
}
