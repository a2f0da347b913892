package io.github.evtatia.tiktools;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

// The module's settings: one JSON file in the module app, read in both processes through SettingsProvider.
public final class Config {
    private final JSONObject values;
    private Config(JSONObject values) { this.values = values; }

    // Asks the provider, so it works inside the hooked app too; any failure gives an empty config.
    public static Config load(Context context) {
        try {
            Bundle reply = context.getContentResolver().call(SettingsProvider.URI, "config", null, null);
            return new Config(new JSONObject(reply.getString("json")));
        } catch (Exception e) {
            return new Config(new JSONObject());
        }
    }

    public boolean on(String key) { return values.optBoolean(key); }
    public String text(String key, String fallback) { return values.optString(key, fallback); }
    public double number(String key, double fallback) { return values.optDouble(key, fallback); }

    // A null value removes the key.
    public Config put(String key, Object value) {
        try { values.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return this;
    }

    public void save(Context context) { SettingsProvider.write(context, SettingsProvider.CONFIG, values.toString()); }
}
