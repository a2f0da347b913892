package io.github.evtatia.tiktools;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Caption -> first play URL of the feed items the hooked app parsed; only the newest 300 are kept.
final class MediaCatalog {
    private static final Map<String,String> URLS = Collections.synchronizedMap(new LinkedHashMap<>() {
        protected boolean removeEldestEntry(Map.Entry<String,String> eldest) { return size() > 300; }
    });

    static void add(JSONObject feed) {
        JSONArray items = feed.optJSONArray("aweme_list"); if (items == null) return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i), video = item == null ? null : item.optJSONObject("video");
            JSONObject play = video == null ? null : video.optJSONObject("play_addr");
            JSONArray urls = play == null ? null : play.optJSONArray("url_list");
            if (urls != null && urls.length() > 0 && !item.optString("desc").isEmpty()) URLS.put(item.optString("desc"), urls.optString(0));
        }
    }

    static String forCaption(String caption) { return URLS.getOrDefault(caption, ""); }
}
