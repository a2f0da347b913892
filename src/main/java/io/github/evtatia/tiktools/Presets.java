package io.github.evtatia.tiktools;

import android.content.Context;

import java.util.Locale;

// Preset regions and cities; their enum names are the stable ids that are stored.
public final class Presets {
    private Presets() {}

    public enum Region {
        PH, JP, KR, SG, TH, US;
        public String displayName(Context context) {
            return new Locale("", name()).getDisplayCountry(context.getResources().getConfiguration().getLocales().get(0));
        }
    }
    public static final Region[] ALL = Region.values();

    public enum City {
        MANILA(Region.PH, 14.5995, 120.9842, "Asia/Manila", R.string.city_manila),
        TOKYO(Region.JP, 35.6762, 139.6503, "Asia/Tokyo", R.string.city_tokyo),
        SEOUL(Region.KR, 37.5665, 126.9780, "Asia/Seoul", R.string.city_seoul),
        SINGAPORE(Region.SG, 1.3521, 103.8198, "Asia/Singapore", R.string.city_singapore),
        BANGKOK(Region.TH, 13.7563, 100.5018, "Asia/Bangkok", R.string.city_bangkok),
        LOS_ANGELES(Region.US, 34.0522, -118.2437, "America/Los_Angeles", R.string.city_los_angeles);

        private final Region region; private final double lat, lon; private final String zone; private final int label;
        City(Region region, double lat, double lon, String zone, int label) {
            this.region = region; this.lat = lat; this.lon = lon; this.zone = zone; this.label = label;
        }
        public double lat() { return lat; }
        public double lon() { return lon; }
        public String iso() { return region.name(); }
        public String zone() { return zone; }
        public String label(Context context) { return context.getString(label); }
    }
    public static final City[] CITIES = City.values();
}
