package io.github.evtatia.tiktools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.FeedActivity;

@RunWith(RobolectricTestRunner.class)
public class HookTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void clearHooks() { XposedHelpers.HOOKS.clear(); }

    // The Xposed host's part: load the module for the package, create the Application, start the screen.
    private void load(String packageName) throws Throwable {
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam(); param.packageName = packageName;
        new HookEntry().handleLoadPackage(param);
        XposedHelpers.callHooks(Instrumentation.class, "callApplicationOnCreate", null, null, app);
    }
    private FeedActivity start(String config) throws Throwable {
        Config values = Config.load(app); JSONObject json = new JSONObject(config);
        for (String key : (Iterable<String>) json::keys) values.put(key, json.get(key));
        values.save(app);
        load("com.zhiliaoapp.musically");
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        XposedHelpers.callHooks(Activity.class, "onResume", feed, null);
        return feed;
    }
    private static void scan() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400)); }
    // Lets worker threads finish and runs what they post to the main thread, until done or about 5 s.
    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(done.getAsBoolean());
    }

    @Test public void anotherPackageGetsNoHooks() throws Throwable {
        load("com.example.other");
        assertTrue(XposedHelpers.HOOKS.isEmpty());
    }

    @Test public void matchedViewsHideAndComeBackAndTheReportIsKept() throws Throwable {
        FeedActivity feed = start("{ui_enabled:true,purify_sidebtn:true,purify_tabbar:true}");
        scan();
        assertEquals(View.INVISIBLE, feed.like.getVisibility());
        assertEquals(View.INVISIBLE, feed.shop.getVisibility());
        assertEquals(View.VISIBLE, feed.caption.getVisibility());
        feed.shop.setText("Create");
        scan();
        assertEquals(View.VISIBLE, feed.shop.getVisibility());
        assertEquals(View.INVISIBLE, feed.like.getVisibility());
        scan(); scan();
        JSONObject report = new JSONObject(SettingsProvider.read(app, SettingsProvider.REPORT, "{}"));
        assertEquals(3, report.getJSONObject("matches").getInt("purify_sidebtn"));
    }

    @Test public void commentKeywordsAndCustomSelectorsHide() throws Throwable {
        FeedActivity feed = start("{ui_enabled:true,comment_filter:true,purify_author:true,filter_keywords:'spam，bad',"
            + "custom_selectors:'{comment_filter:[\"text2\"],purify_author:[\"text1\"]}'}");
        feed.caption.setText("a bad caption");
        String[] comments = {"First! SPAM", "so Bad", "nice video"};
        int[] expected = {View.INVISIBLE, View.INVISIBLE, View.VISIBLE};
        for (int i = 0; i < comments.length; i++) {
            feed.comment.setText(comments[i]); scan();
            assertEquals(comments[i], expected[i], feed.comment.getVisibility());
        }
        assertEquals(View.INVISIBLE, feed.author.getVisibility());
        assertEquals(View.VISIBLE, feed.caption.getVisibility());
    }

    @Test public void captionTranslationShowsInTheOverlay() throws Throwable {
        Bundle in = new Bundle(); in.putString("text", "Вечерняя прогулка у залива"); in.putBoolean("download", true);
        app.getContentResolver().call(SettingsProvider.URI, "translate", null, in);
        FeedActivity feed = start("{trans:true}");
        scan();
        TextView overlay = feed.getWindow().getDecorView().findViewWithTag("tiktools-overlay");
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        assertEquals("[ru→en] Вечерняя прогулка у залива", overlay.getText().toString());
    }

    @Test public void saveRowDownloadsTheCaptionsPlayUrl() throws Throwable {
        String feedJson = "{aweme_list:[{desc:'Вечерняя прогулка у залива',video:{play_addr:{url_list:['https://v.test/a.mp4','https://v.test/b.mp4']}}},"
            + "{desc:'live show',video:{play_addr:{url_list:['https://v.test/s.m3u8']}}}]}";
        FeedActivity feed = start("{download_restrictions:true,show_tool_button:true}");
        XposedHelpers.callHooks(JSONObject.class, "<init>", new JSONObject(feedJson), null, feedJson);
        assertEquals("", MediaCatalog.forCaption("unknown"));
        scan();
        View tool = feed.getWindow().getDecorView().findViewWithTag("tiktools-overlay");
        tool.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("已加入下载队列", ShadowToast.getTextOfLatestToast());
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("https://v.test/a.mp4", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().contains("/Movies/TikTools/"));
        feed.caption.setText("live show"); scan();
        tool.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("分段流请使用 TikTok 自带下载功能", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
    }
}
