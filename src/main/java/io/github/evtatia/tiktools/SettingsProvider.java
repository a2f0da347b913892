package io.github.evtatia.tiktools;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// Serves the config to both processes and does the hook's translate, download and report calls in the module app.
public final class SettingsProvider extends ContentProvider {
    public static final Uri URI = Uri.parse("content://io.github.evtatia.tiktools.settings");
    static final String CONFIG = "config.json", REPORT = "report.json";

    static String read(Context context, String name, String fallback) {
        try { return new String(Files.readAllBytes(new File(context.getFilesDir(), name).toPath()), StandardCharsets.UTF_8); }
        catch (Exception missing) { return fallback; }
    }
    static void write(Context context, String name, String text) {
        try { Files.write(new File(context.getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        Context context = getContext(); Bundle out = new Bundle();
        try {
            switch (method) {
                case "config" -> out.putString("json", read(context, CONFIG, "{}"));
                case "translate" -> {
                    String text = extras.getString("text", "");
                    String source = Tasks.await(LanguageIdentification.getClient().identifyLanguage(text));
                    if (source.equals("und")) break;
                    // The target is the module's own language.
                    Translator translator = Translation.getClient(new TranslatorOptions.Builder().setSourceLanguage(source)
                        .setTargetLanguage(context.getResources().getConfiguration().getLocales().get(0).getLanguage()).build());
                    if (extras.getBoolean("download")) Tasks.await(translator.downloadModelIfNeeded());
                    out.putString("text", Tasks.await(translator.translate(text)));
                    out.putBoolean("ok", true);
                }
                case "download" -> {
                    context.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse(extras.getString("url")))
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, "TikTools/video-" + System.currentTimeMillis() + ".mp4")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED));
                    out.putBoolean("ok", true);
                }
                case "report" -> { write(context, REPORT, extras.getString("json", "{}")); out.putBoolean("ok", true); }
                default -> {}
            }
        } catch (Exception failed) {
            out.putBoolean("ok", false);
        }
        return out;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
