/*
 * Fetches a driving route between two points off the UI thread and gives the map fragment a green
 * polyline for it. doInBackground builds the request URL on AppSettings.google_api, reads the
 * whole reply, decodes the first route's overview polyline and returns PolylineOptions, or null on
 * any failure. onPostExecute runs on the UI thread and passes only a non-null result to
 * FragmentMap.setNewPolyline.
 */
package su.prineno.app.stations.fragments.map;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import su.prineno.app.stations.AppSettings;
import su.prineno.app.stations.Template;
import su.prineno.app.stations.tool.Logcat;

/**
 * Asks the Directions web API for a driving route from origin to destination and draws its
 * overview polyline on the map; no route draws nothing.
 */
public class GMapV2DirectionAsyncTask extends AsyncTask<Void, Void, PolylineOptions> {

    static final String TAG = GMapV2DirectionAsyncTask.class.getSimpleName();

    final FragmentMap fragment_map;
    final LatLng origin;
    final LatLng destination;

    public GMapV2DirectionAsyncTask(FragmentMap fragment_map, LatLng origin, LatLng destination) {
        this.fragment_map = fragment_map;
        this.origin = origin;
        this.destination = destination;
    }

    @Override
    protected PolylineOptions doInBackground(Void... params) {
        // Coordinates use Java's default double text, so origin (50.45, 30.52) becomes
        // "origin=50.45,30.52"; the base string may carry scheme, host and port.
        String url = AppSettings.google_api + "/maps/api/directions/json?origin=" + origin.latitude + "," + origin.longitude
                + "&destination=" + destination.latitude + "," + destination.longitude + "&mode=driving";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The body is buffered whole, because JSONObject needs the complete text before it can
            // parse.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream is = connection.getInputStream();
            byte[] buffer = new byte[4096];
            // Copies 4 KB chunks until read stops returning data.
            for (int n; (n = is.read(buffer)) > 0; ) {
                bos.write(buffer, 0, n);
            }
            is.close();

            // A reply without a "routes" array throws JSONException, which the catch turns into
            // null.
            JSONArray routes = new JSONObject(bos.toString("UTF-8")).getJSONArray("routes");
            if (routes.length() == 0) {
                return null;
            }
            // Only the first route is used; its "points" string is the encoded polyline format
            // that PolyUtil.decode expands into LatLng points.
            String points = routes.getJSONObject(0).getJSONObject("overview_polyline").getString("points");
            return new PolylineOptions().width(5f).color(Template.color_polyline_green).addAll(PolyUtil.decode(points));
        } catch (Exception e) {
            Logcat.e(TAG, "Route request failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(PolylineOptions result) {
        if (result != null) {
            fragment_map.setNewPolyline(result);
        }
    }
}
