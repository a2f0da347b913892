/*
 * Tests three helpers. UiText labels, routes and errors are checked in English and in a context
 * switched to Chinese. Config values are saved and read back through the provider, with defaults
 * for missing keys. WebMercator conversions are checked to round-trip, wrap and clamp.
 */
package io.github.evtatia.tiktools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextAndConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Copies the current configuration with the locale set to zh, so resources looked up through
     * the returned context resolve to Chinese.
     */
    private Context chinese() {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocales(LocaleList.forLanguageTags("zh"));
        return context.createConfigurationContext(config);
    }

    @Test public void labelsRoutesAndErrorsAreLocalized() {
        Context zh = chinese();
        assertEquals("Philippines", UiText.label(context, "PH"));
        assertEquals("马尼拉", UiText.label(zh, "MANILA"));
        assertEquals("Manila", UiText.label(context, Presets.CITIES[0].toString()));
        // A known name stored in Chinese still gives the English label in an English context.
        assertEquals("This device (recommended)", UiText.label(context, "本机真实设备（推荐）"));
        assertEquals("Custom", UiText.label(context, UiText.CUSTOM_DEVICE));
        assertEquals("Map point", UiText.label(context, UiText.MAP_POINT));
        // An unknown label comes back unchanged, and null gives an empty string.
        assertEquals("my place", UiText.label(context, "my place"));
        assertEquals("", UiText.label(context, null));
        assertEquals("Moves in a circle", UiText.route(context, "circle"));
        assertEquals("自定义路线", UiText.route(zh, "route"));
        // A route name that is neither circle nor route ("other" here) gives the fixed-location
        // text.
        assertEquals("Fixed location", UiText.route(context, "other"));
        // The resource is filled from the error's numbers, so 1.5 and 2.0 show with six decimals.
        // The "ignored" argument does not appear in the result.
        assertEquals("Latitude 1.500000, longitude 2.000000",
            UiText.error(context, new UiText.Error(R.string.map_coordinates, "ignored", 1.5, 2.0)));
        assertEquals("disk full", UiText.error(context, new java.io.IOException("disk full")));
        // A message that is only blank falls back to the generic failure text in the context's
        // language.
        assertEquals("操作失败", UiText.error(zh, new RuntimeException(" ")));
        // english turns a Chinese context back into one that gives English labels.
        assertEquals("Coordinates", UiText.label(UiText.english(zh), UiText.COORDINATES));
        assertEquals("坐标", UiText.label(zh, UiText.COORDINATES));
    }

    @Test public void configSavedIsLoadedThroughTheProvider() {
        // Robolectric gives each test a fresh application, so nothing is saved yet and the flag
        // reads false.
        assertFalse(Config.load(context).on("trans"));
        Config.load(context).put("trans", true).put("map_tile_url", "http://127.0.0.1:1/{z}.png").put("lat", 1.25).save(context);
        Config loaded = Config.load(context);
        assertTrue(loaded.on("trans"));
        assertFalse(loaded.on("fullscreen"));
        assertEquals("http://127.0.0.1:1/{z}.png", loaded.text("map_tile_url", ""));
        assertEquals("x", loaded.text("filter_keywords", "x"));
        assertEquals(1.25, loaded.number("lat", 0), 0);
        // lon was never saved, so the default 7 comes back.
        assertEquals(7, loaded.number("lon", 7), 0);
    }

    @Test public void mercatorRoundTripsAndWraps() {
        // 2048 is 256 × 2³, the world width in pixels at zoom 3.
        assertEquals(2048, WebMercator.size(3), 0);
        // -10 is brought into the range 0..256 by adding 256, giving 246.
        assertEquals(246, WebMercator.wrap(-10, 256), 1e-9);
        // 200 lies closer to 0 once shifted down by the 256 world width, giving -56.
        assertEquals(-56, WebMercator.near(200, 0), 1e-9);
        assertEquals(14.5995, WebMercator.lat(WebMercator.y(14.5995, 14), 14), 1e-9);
        assertEquals(120.9842, WebMercator.lon(WebMercator.x(120.9842, 14), 14), 1e-9);
        // Longitudes 10 and 370 give the same x, so x wraps every 360°.
        assertEquals(WebMercator.x(10, 5), WebMercator.x(370, 5), 1e-6);
        // Latitude 90 comes back as the Mercator limit of about 85.0511°.
        assertEquals(85.05112878, WebMercator.lat(WebMercator.y(90, 2), 2), 1e-6);
    }
}
