/*
 * Maps stored labels, route modes and exceptions to strings from the app's resources. label tries
 * region names from Presets.ALL first, then city strings from Presets.CITIES, then a fixed set of
 * legacy labels, and returns the input unchanged when none match. error prefers the resource held
 * in a UiText.Error, then the exception's own message, then a generic failure string.
 */
package io.github.evtatia.tiktools;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

// Turns preset identifiers and error messages into localized UI strings.
public final class UiText {

    public static final String COORDINATES = "坐标";
    public static final String CUSTOM_DEVICE = "自定义";
    public static final String CUSTOM_COORDINATES = "自定义坐标";
    public static final String MAP_POINT = "地图选点";
    public static final String FAVORITE_COORDINATES = "收藏坐标";

    private UiText() {
    }

    // Returns a context whose resources resolve in English.
    public static Context english(Context context) {
        // The configuration is copied so that setting the locale does not change the one held by
        // the caller's resources.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocales(LocaleList.forLanguageTags("en"));
        return context.createConfigurationContext(config);
    }

    // Converts stable preset IDs to text while preserving unknown labels.
    public static String label(Context context, String legacy) {
        // Null becomes an empty string; the switch below would throw on a null string.
        if (legacy == null) return "";
        // Regions are checked before cities, so a string equal to both resolves as a region.
        for (Presets.Region region : Presets.ALL) if (region.name().equals(legacy)) return region.displayName(context);
        for (Presets.City city : Presets.CITIES) if (city.toString().equals(legacy)) return city.label(context);
        int id = switch (legacy) {
            case COORDINATES -> R.string.coordinate;
            case MAP_POINT -> R.string.map_picker;
            case FAVORITE_COORDINATES -> R.string.favorite_coordinates;
            case "地区默认坐标" -> R.string.region_coordinates;
            case "本机真实设备（推荐）" -> R.string.device_actual;
            case "Redmi K40 · 同平台模板" -> R.string.device_k40;
            case "POCO F3 · 同平台模板" -> R.string.device_f3;
            case CUSTOM_DEVICE -> R.string.custom_profile;
            case CUSTOM_COORDINATES -> R.string.custom_coordinates;
            // Zero marks no match, since Android never assigns 0 as a resource ID.
            default -> 0;
        };
        return id == 0 ? legacy : context.getString(id);
    }

    // Maps each route option to its route-type summary.
    public static String route(Context context, String mode) {
        // Any mode other than "circle" or "route" falls back to the fixed-route summary.
        return context.getString(switch (mode) {
            case "circle" -> R.string.route_circle;
            case "route" -> R.string.route_custom;
            default -> R.string.route_fixed;
        });
    }

    // Exception carrying a string resource and its format arguments.
    public static final class Error extends IllegalArgumentException {
        private final int resource;
        private final Object[] arguments;
        public Error(int resource, String message, Object... arguments) {
            // The plain message stays available through getMessage for code that does not localize
            // it.
            super(message);
            this.resource = resource;
            this.arguments = arguments;
        }
    }

    // Preserves localized validation messages while falling back for unknown exceptions.
    public static String error(Context context, Throwable error) {
        // Error here is the nested UiText.Error, not java.lang.Error; its stored arguments fill
        // the resource's format placeholders.
        if (error instanceof Error value) return context.getString(value.resource, value.arguments);
        String text = error.getMessage();
        // A null or whitespace-only message falls back to the generic failure text.
        return text == null || text.isBlank() ? context.getString(R.string.operation_failed) : text;
    }
}
