package su.prineno.app.stations.tool;

import android.graphics.Point;

/**
 * Web-Mercator tile system in the Bing Maps layout: 256-pixel tiles, level of detail 1-23,
 * tile (0,0) at the north-west corner.
 */
public class TileSystem {

    private static final double EarthRadius = 6378137;
    /**
     * At ±85.05112878° the Mercator map is exactly square. Points beyond it are clipped to its
     * edge.
     */
    private static final double MinLatitude = -85.05112878;
    private static final double MaxLatitude = 85.05112878;
    private static final double MinLongitude = -180;
    private static final double MaxLongitude = 180;
    private static final int tile_size = 256;

    private static double Clip(double n, double min_value, double max_value) {
        return Math.min(Math.max(n, min_value), max_value);
    }

    public static int getTileSize() {
        return tile_size;
    }

    /** Map width and height in pixels at the given level. */
    public static long MapSize(int level_of_detail) {
        // long, because 256 << 23 = 2^31 overflows an int. Level 1 gives 512 px.
        return (long) tile_size << level_of_detail;
    }

    /** Metres per pixel at the given latitude and level. */
    public static double GroundResolution(double latitude, int level_of_detail) {
        latitude = Clip(latitude, MinLatitude, MaxLatitude);
        // At the equator and level 0 this is 2π·6378137 / 256 ≈ 156543 m per pixel; it shrinks
        // with cos(latitude).
        return Math.cos(latitude * Math.PI / 180) * 2 * Math.PI * EarthRadius / MapSize(level_of_detail);
    }

    /** Metres covered by one tile at the given latitude and level. */
    public static double TileResolution(double latitude, int level_of_detail) {
        return GroundResolution(latitude, level_of_detail) * tile_size;
    }

    /** The deepest level whose tile is still at least dist_m metres wide. */
    public static int levelOfDetail(double latitude, double dist_m) {
        // Example: at the equator the level-0 tile spans ≈ 40075017 m. For 10000 m, log2(4007.5) ≈
        // 11.97, floors to 11, and that tile is ≈ 19568 m wide.
        int lod = (int) Math.floor(Math.log(TileResolution(latitude, 0) / dist_m) / Math.log(2));
        // A zero dist_m gives +Infinity, which casts to Integer.MAX_VALUE and clamps to 23. A
        // negative dist_m gives NaN, which casts to 0 and clamps to 1.
        return Math.min(Math.max(lod, 1), 23);
    }

    /** Tile holding the point at the level where one tile spans dist_m metres. */
    public static Point getTile(double latitude, double longitude, double dist_m) {
        int lod = levelOfDetail(latitude, dist_m);
        Point pixel = LatLongToPixelXY(latitude, longitude, lod, null);
        // The pixel Point is reused to hold the tile result.
        return PixelXYToTileXY(pixel.x, pixel.y, pixel);
    }

    public static Point LatLongToPixelXY(double latitude, double longitude, int level_of_detail, Point reuse) {
        Point p = (reuse == null) ? new Point() : reuse;
        latitude = Clip(latitude, MinLatitude, MaxLatitude);
        longitude = Clip(longitude, MinLongitude, MaxLongitude);

        double x = (longitude + 180) / 360;
        double sin_latitude = Math.sin(latitude * Math.PI / 180);
        double y = 0.5 - Math.log((1 + sin_latitude) / (1 - sin_latitude)) / (4 * Math.PI);

        long map_size = MapSize(level_of_detail);
        // Adding 0.5 rounds to the nearest pixel, and the clip keeps x and y in 0..map_size-1. At
        // level 23 that is 2^31-1, which still fits an int.
        p.x = (int) Clip(x * map_size + 0.5, 0, map_size - 1);
        p.y = (int) Clip(y * map_size + 0.5, 0, map_size - 1);
        return p;
    }

    /** Returns {latitude, longitude} of the pixel. */
    public static double[] PixelXYToLatLong(int pixel_x, int pixel_y, int level_of_detail, double[] reuse) {
        double[] out = (reuse == null) ? new double[2] : reuse;
        double map_size = MapSize(level_of_detail);
        double x = (Clip(pixel_x, 0, map_size - 1) / map_size) - 0.5;
        double y = 0.5 - (Clip(pixel_y, 0, map_size - 1) / map_size);

        // This inverts LatLongToPixelXY: x -0.5..0.5 maps to -180..180° and y to about ±85.05°.
        out[0] = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
        out[1] = 360 * x;
        return out;
    }

    public static Point PixelXYToTileXY(int pixel_x, int pixel_y, Point reuse) {
        Point p = (reuse == null) ? new Point() : reuse;
        // Pixels are non-negative, so integer division floors, e.g. pixel 511 is tile 1.
        p.x = pixel_x / tile_size;
        p.y = pixel_y / tile_size;
        return p;
    }

    public static String TileXYToQuadKey(int tile_x, int tile_y, int level_of_detail) {
        StringBuilder quad_key = new StringBuilder();
        // One digit per level, taken from the highest bit down: an x bit adds 1 and a y bit adds
        // 2. Tile (3,5) at level 3 gives "213", and level 0 gives "".
        for (int i = level_of_detail; i > 0; i--) {
            char digit = '0';
            int mask = 1 << (i - 1);
            if ((tile_x & mask) != 0) digit++;
            if ((tile_y & mask) != 0) digit += 2;
            quad_key.append(digit);
        }
        return quad_key.toString();
    }
}
