/*
 * Projects longitude and latitude onto a square world of 256·2^zoom pixels per side and back
 * again. x and lon wrap horizontally, while y and lat clamp to the map's vertical limits.
 */
package io.github.evtatia.tiktools;

// Converts geographic coordinates between longitude/latitude and Web Mercator map pixels.
public final class WebMercator {

    private WebMercator() {}

    public static double size(int zoom) {
        // For example, zoom 2 gives 1024.
        return Math.scalb(256.0, zoom);
    }

    public static double wrap(double value, double size) {
        // The floor-based modulo keeps results in [0, size) even for negative input; for example,
        // -10 with size 1024 gives 1014.
        return value - Math.floor(value / size) * size;
    }

    public static double x(double longitude, int zoom) {
        return wrap((longitude + 180.0) / 360.0 * size(zoom), size(zoom));
    }

    public static double y(double latitude, int zoom) {
        // At about ±85.0511° the projected map is square, and clamping keeps tan and cos finite.
        double clamped = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double radians = Math.toRadians(clamped);
        double projection = Math.log(Math.tan(radians) + 1.0 / Math.cos(radians));
        return (1.0 - projection / Math.PI) / 2.0 * size(zoom);
    }

    public static double lon(double x, int zoom) {
        return wrap(x, size(zoom)) / size(zoom) * 360.0 - 180.0;
    }

    public static double lat(double y, int zoom) {
        double value = Math.max(0.0, Math.min(size(zoom), y));
        double projection = Math.PI * (1.0 - 2.0 * value / size(zoom));
        return Math.toDegrees(Math.atan(Math.sinh(projection)));
    }

    public static double near(double x, int zoom) {
        // Shifts x by whole world widths into [-size/2, size/2); for example, 900 at zoom 2 gives
        // -124.
        return x - Math.floor((x + size(zoom) / 2.0) / size(zoom)) * size(zoom);
    }
}
