package io.github.evtatia.tiktools;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// Start of the app under Robolectric, doing only the Android host's part: it starts MainActivity, starts the MapActivity
// that the map button asks for as the system would, and saves both screens in target/screenshots/.
// mvn -q test -Dtest=AppLauncher -Dtiles=http://127.0.0.1:8099/{z}/{x}/{y}.png   (tiles from stubs/standin/TileServer.java)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (System.getProperty("tiles") != null) Config.load(app).put("map_tile_url", System.getProperty("tiles")).save(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shot(((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0), "main");
        MapTest.view(main, "Map point").performClick();
        MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        View screen = map.getWindow().getDecorView(); shot(screen, "map");
        TextView status = (TextView) MapTest.view(map, "Loading map");
        for (int i = 0; i < 150 && !status.getText().toString().startsWith("Map loaded"); i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        Thread.sleep(1500); shadowOf(Looper.getMainLooper()).idle();
        System.out.println(status.getText());
        shot(screen, "map");
    }

    // Draws the view (the whole of a scrolled page) as the display would and saves it as a PNG.
    static void shot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png"); file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Saved " + file);
    }
}
