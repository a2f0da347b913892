package io.github.evtatia.tiktools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void switchSavesItsFlagAndTheLastReportShows() {
        Bundle in = new Bundle(); in.putString("json", "{\"matches\":{\"purify_tabbar\":3}}");
        app.getContentResolver().call(SettingsProvider.URI, "report", null, in);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapTest.view(main, "Caption translation").performClick();
        assertTrue(Config.load(app).on("trans"));
        MapTest.view(main, "Caption translation").performClick();
        assertFalse(Config.load(app).on("trans"));
        MapTest.view(main, "purify_tabbar\":3");
    }

    @Test public void mapResultIsStoredAndShown() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapTest.view(main, "Map point").performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MapActivity.class.getName(), asked.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("lat", 35.6762).putExtra("lon", 139.6503)
            .putExtra("city_iso", "JP").putExtra("city_zone", "Asia/Tokyo").putExtra("city_name", "TOKYO"));
        Config config = Config.load(app);
        assertEquals(35.6762, config.number("lat", 0), 0);
        assertEquals("Asia/Tokyo", config.text("city_zone", ""));
        MapTest.view(main, "Tokyo\nLatitude 35.676200, longitude 139.650300");
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("lat", 1.5).putExtra("lon", 2.5));
        config = Config.load(app);
        assertEquals("", config.text("city_iso", ""));
        assertEquals(UiText.MAP_POINT, config.text("label", ""));
        MapTest.view(main, "Map point\nLatitude 1.500000");
    }

    @Test public void translationToolShowsTheResultOrTheFailure() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View translate = MapTest.view(main, "Translate");
        ViewGroup base = (ViewGroup) translate.getParent(); int at = base.indexOfChild(translate);
        EditText input = (EditText) base.getChildAt(at - 2); TextView result = (TextView) base.getChildAt(at - 1);
        String[][] cases = {{"안녕하세요", "[ko→en] 안녕하세요"}, {"", "Translation failed: language not recognised or model unavailable"}};
        for (String[] c : cases) {
            input.setText(c[0]); translate.performClick();
            HookTest.waitFor(() -> result.getText().toString().equals(c[1]));
            assertEquals(c[1], result.getText().toString());
        }
    }
}
