/*
 * Extends a station with its map marker and its normal and selected icon bitmaps, and lets the
 * clustering library place it at the inherited point.
 */
package su.prineno.app.stations;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

public class StationMarker extends Station implements ClusterItem {
    static final String TAG = StationMarker.class.getSimpleName();

    public Marker marker;
    public Bitmap icon_selected;
    public Bitmap icon;

    public StationMarker(int id, int partner_id, byte type, double latitude, double longitude) {
        super(id, partner_id, type, latitude, longitude);
    }

    /**
     * The float rating is cast to byte, which drops the fraction: 4.7 becomes 4.
     */
    public StationMarker(int id, int partner_id, byte type, double latitude, double longitude, long spec, float rating) {
        super(id, partner_id, type, latitude, longitude, spec, (byte) rating);
    }

    @Override
    public LatLng getPosition() {
        return point;
    }

    /**
     * Adds nothing to the text, so the output is exactly the station's.
     */
    @Override
    public String toString() {
        return super.toString();
    }

}
