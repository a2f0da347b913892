package io.github.evtatia.tiktools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private String base;

    // Tiles: /{z}/{x}/{y}.png fresh for a minute; the other paths answer as their names say.
    @Before public void serve() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", e -> {
            String path = e.getRequestURI().getPath(), match = e.getRequestHeaders().getFirst("If-None-Match");
            synchronized (requests) { requests.add(path + (match == null ? "" : " " + match)); }
            if (path.equals("/stale.png") && "\"v1\"".equals(match)) { reply(e, 304, "max-age=0", null); return; }
            switch (path) {
                case "/stale.png" -> reply(e, 200, "max-age=0", png.toByteArray());
                case "/no-store.png" -> reply(e, 200, "no-store", png.toByteArray());
                case "/error.png" -> reply(e, 500, null, new byte[1]);
                case "/big.png" -> reply(e, 200, null, new byte[2 * 1024 * 1024 + 1]);
                case "/text.png" -> reply(e, 200, null, "not an image".getBytes());
                default -> reply(e, 200, "max-age=60", png.toByteArray());
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Config.load(app).put("map_tile_url", base + "/{z}/{x}/{y}.png").save(app);
    }
    @After public void stop() { server.stop(0); }

    private static void reply(HttpExchange e, int status, String cacheControl, byte[] body) throws java.io.IOException {
        if (cacheControl != null) e.getResponseHeaders().set("Cache-Control", cacheControl);
        e.getResponseHeaders().set("ETag", "\"v1\"");
        e.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) e.getResponseBody().write(body);
        e.close();
    }

    static View view(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text,
            View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(found.size() - 1);
    }
    private static void idle(int millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }
    // Draws the screen as the display would; drawing requests the visible tiles.
    static void draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }
    private static void waitForLoad(MapActivity map, String expected) throws Exception {
        TextView status = (TextView) view(map, "Loading map"); draw(map);
        HookTest.waitFor(() -> status.getText().toString().equals(expected));
        assertEquals(expected, status.getText().toString());
    }

    @Test public void tapSelectsAPointKeptOnRecreationAndReturned() throws Exception {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        waitForLoad(controller.get(), "Map loaded, zoom level 14");
        view(controller.get(), "Zoom in").performClick();
        TextView coordinates = (TextView) view(controller.get(), "Latitude");
        String before = coordinates.getText().toString();
        View map = view(controller.get(), "Map: drag");
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 60, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 40, 60, 0));
        idle(500);
        String selected = coordinates.getText().toString();
        assertNotEquals(before, selected);
        controller.recreate();
        assertEquals(selected, ((TextView) view(controller.get(), "Latitude")).getText().toString());
        waitForLoad(controller.get(), "Map loaded, zoom level 15");
        view(controller.get(), "Use this location").performClick();
        Intent result = shadowOf(controller.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals(String.format(Locale.ROOT, "Latitude %.6f, longitude %.6f", result.getDoubleExtra("lat", 0),
            result.getDoubleExtra("lon", 0)), selected);
        assertFalse(result.hasExtra("city_iso"));
    }

    @Test public void cityIsReturnedAndCancelReturnsNothing() {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        view(map, "Jump to city").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(((TextView) view(map, "Latitude")).getText().toString().endsWith("\nTokyo"));
        view(map, "Use this location").performClick();
        Intent result = shadowOf(map).getResultIntent();
        assertEquals(35.6762, result.getDoubleExtra("lat", 0), 0);
        assertEquals("JP", result.getStringExtra("city_iso"));
        assertEquals("Asia/Tokyo", result.getStringExtra("city_zone"));
        assertEquals("TOKYO", result.getStringExtra("city_name"));
        MapActivity cancelled = Robolectric.buildActivity(MapActivity.class).setup().get();
        view(cancelled, "Cancel").performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test public void tileCacheFollowsTheServersHeaders() throws Exception {
        MapTileStore store = new MapTileStore(app);
        File directory = new File(app.getCacheDir(), "map-tiles");
        assertNotNull(store.load(base + "/1/0/0.png"));
        assertNotNull(store.load(base + "/1/0/0.png"));
        assertNotNull(store.load(base + "/stale.png"));
        assertNotNull(store.load(base + "/stale.png"));
        assertEquals(List.of("/1/0/0.png", "/stale.png", "/stale.png \"v1\""), requests);
        int files = directory.list().length;
        assertNotNull(store.load(base + "/no-store.png"));
        assertEquals(files, directory.list().length);
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void badTileRepliesThrow() {
        MapTileStore store = new MapTileStore(app);
        for (String path : new String[] {"/error.png", "/big.png", "/text.png"})
            assertThrows(path, java.io.IOException.class, () -> store.load(base + path));
    }
}
