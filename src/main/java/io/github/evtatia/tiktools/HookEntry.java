package io.github.evtatia.tiktools;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.json.JSONObject;

// Module entry (named in assets/xposed_init): starts UiAdapter inside the hooked app and feeds MediaCatalog.
public final class HookEntry implements IXposedHookLoadPackage {
    // Play URL of the caption on screen, set by UiAdapter's scan.
    static String mediaUrl = "";

    @Override public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        if (!lpparam.packageName.equals("com.zhiliaoapp.musically") && !lpparam.packageName.equals("com.ss.android.ugc.trill")) return;
        XposedHelpers.findAndHookMethod(Instrumentation.class, "callApplicationOnCreate", Application.class, new XC_MethodHook() {
            protected void afterHookedMethod(MethodHookParam p) {
                Application app = (Application) p.args[0];
                UiAdapter.install(app, Config.load(app), () -> report(app));
            }
        });
        XposedHelpers.findAndHookConstructor(JSONObject.class, String.class, new XC_MethodHook() {
            protected void afterHookedMethod(MethodHookParam p) { MediaCatalog.add((JSONObject) p.thisObject); }
        });
    }

    // Hands the last scan's matches to the module app; a failure is dropped.
    static void report(Context app) {
        try {
            Bundle in = new Bundle();
            in.putString("json", new JSONObject().put("matches", UiAdapter.matches()).put("total", UiAdapter.totalMatches())
                .put("ids", UiAdapter.ids()).put("samples", UiAdapter.samples()).toString());
            app.getContentResolver().call(SettingsProvider.URI, "report", null, in);
        } catch (Throwable ignored) {}
    }
}
