/*
 * Runs the module once inside Robolectric the way the Xposed host would. It saves the user's
 * settings, fetches the caption's translation model through the provider, and loads the entry
 * class named in the xposed_init asset so it can record its hooks. It then fires those hooks
 * around application start, a feed JSON parse and the feed screen's resume. After idling the main
 * looper so that posted work runs, it prints hidden views and overlays and saves a screenshot.
 */
package io.github.evtatia.tiktools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.FeedActivity;

// Start of the module: does the Xposed host's part for the stand-in hooked app under Robolectric and prints what the
// module did; the screen is saved in target/screenshots/module.png.   mvn -q test -Dtest=ModuleExample
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModuleExample {
    @Test public void run() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // What the user set on the settings screen, and the caption's language model downloaded on its tools page.
        Config.load(app).put("ui_enabled", true).put("purify_topbar", true).put("purify_sidebtn", true).put("purify_tabbar", true)
            .put("trans", true).put("show_tool_button", true).put("download_restrictions", true).save(app);
        // Setting download to true fetches the model for the caption's language pair. ProviderTest
        // shows that a translate call without it fails until that model has been fetched once.
        Bundle model = new Bundle(); model.putString("text", "Вечерняя прогулка"); model.putBoolean("download", true);
        app.getContentResolver().call(SettingsProvider.URI, "translate", null, model);

        // The asset holds the fully qualified name of the entry class. trim drops surrounding
        // whitespace so that Class.forName can find it.
        String entry = new String(app.getAssets().open("xposed_init").readAllBytes()).trim();
        IXposedHookLoadPackage module = (IXposedHookLoadPackage) Class.forName(entry).getDeclaredConstructor().newInstance();
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam(); param.packageName = "com.zhiliaoapp.musically";
        module.handleLoadPackage(param);
        // No original body is run. The application is the only argument, as
        // Instrumentation.callApplicationOnCreate receives it.
        XposedHelpers.callHooks(Instrumentation.class, "callApplicationOnCreate", null, null, app);
        String feed = "{\"aweme_list\":[{\"desc\":\"Вечерняя прогулка у залива\",\"video\":{\"play_addr\":{\"url_list\":[\"https://v.test/walk.mp4\"]}}}]}";
        // The object is already parsed, so original is null. Hooks on the JSONObject(String)
        // constructor see the parsed object as thisObject and the raw feed text as their argument.
        XposedHelpers.callHooks(JSONObject.class, "<init>", new JSONObject(feed), null, feed);

        // Only create and start run here. Resume is left to the onResume hook call below, so
        // before hooks see the activity before it resumes and after hooks see the visible screen.
        ActivityController<FeedActivity> screen = Robolectric.buildActivity(FeedActivity.class).create().start();
        XposedHelpers.callHooks(Activity.class, "onResume", screen.get(), () -> screen.resume().visible());
        // Four steps of 1400 ms move the main looper clock 5.6 s forward, so messages delayed up
        // to that long after resume get to run.
        for (int i = 0; i < 4; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400)); Thread.sleep(100); }
        shadowOf(Looper.getMainLooper()).idle();

        View decor = screen.get().getWindow().getDecorView();
        print(decor);
        System.out.println("Play URL of the caption: " + HookEntry.mediaUrl);
        AppLauncher.shot(decor, "module");
    }

    /**
     * Walks the tree depth first. It reports every INVISIBLE view, but not GONE ones, and every
     * visible view tagged tiktools-overlay.
     */
    private static void print(View view) {
        if (view.getVisibility() == View.INVISIBLE) System.out.println("Hidden: " + describe(view));
        if ("tiktools-overlay".equals(view.getTag()) && view.getVisibility() == View.VISIBLE) System.out.println("Overlay: " + describe(view));
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }
    private static String describe(View view) {
        // Builds the text plus the content description in brackets. For example, the like button
        // gives "♥ 12K (Like video)", and a view that is not a TextView with no description gives
        // an empty string.
        return (view instanceof TextView text ? text.getText() : "") + (view.getContentDescription() == null ? "" : " (" + view.getContentDescription() + ")");
    }
}
