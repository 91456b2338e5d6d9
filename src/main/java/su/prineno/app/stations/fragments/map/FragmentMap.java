/*
 * Runs the station map screen: a Google map with clustered station markers, overlay panels built
 * in code, and the requests and replies that feed them. Requests go out as big-endian byte
 * payloads through interface_manager.incoming_handler, tagged with a Stages value, and replies
 * come back through the public update methods as a code plus data. stations_list mirrors the
 * cluster manager's items, rl_filter holds the user's coordinates for every distance and request,
 * and two flags carry state between calls. Setup order matters: onCreate builds the views and most
 * animators, onMapReady sets up the map and clustering, and the welcome animator's start listener
 * then calls mapReady.
 */
package su.prineno.app.stations.fragments.map;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceFilter;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import su.prineno.app.stations.InterfaceManager;
import su.prineno.app.stations.MessageCode;
import su.prineno.app.stations.ParserTask;
import su.prineno.app.stations.R;
import su.prineno.app.stations.Stages;
import su.prineno.app.stations.Station;
import su.prineno.app.stations.StationMarker;
import su.prineno.app.stations.Template;
import su.prineno.app.stations.data.ObjPlace;
import su.prineno.app.stations.data.ObjStation;
import su.prineno.app.stations.tool.AnimatorProperty;
import su.prineno.app.stations.tool.Logcat;
import su.prineno.app.stations.tool.MarkerThreadLoader;
import su.prineno.app.stations.tool.TileSystem;
import su.prineno.app.stations.tool.Tool;

/**
 * The map callbacks set in onMapReady point at this instance, but the later
 * setOnMarkerClickListener(cluster_manager) call takes over marker clicks. GoogleMap keeps only
 * one marker click listener, so marker taps reach the cluster manager's item and cluster listeners
 * below.
 */
public class FragmentMap extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    /**
     * Tag under which the hosting code can register and find this fragment.
     */
    public static final String fragment_tag = "map";
    static final String TAG = FragmentMap.class.getSimpleName();
    /**
     * Set in onMapReady. The click listener uses it to look up the Marker currently drawn for a
     * station, so it is null until the map is ready.
     */
    CustomClusterRenderer custom_cluster_rendered = null;
    /**
     * Receives the raw marker payloads from successful server replies. It is created in onCreate,
     * only when an interface_manager is present.
     */
    private MarkerThreadLoader marker_thread;
    public RLFilter rl_filter;
    public RLStationInfo rl_station_info;
    private View v_map;
    /**
     * Last orientation passed to rebuildInterface. The first build in onCreate uses portrait for
     * the info panel without setting this field.
     */
    public int orientation;
    private RelativeLayout rl_welcome;
    private RelativeLayout rl_main;
    private RelativeLayout rl_map_bar;
    private RelativeLayout rl_filter_bar;
    private RelativeLayout rl_filter_apply;
    private TextView tv_apply;
    private RelativeLayout rl_to_marker;
    private RelativeLayout rl_stations_buttons;
    private TextView tv_search;
    /**
     * Holds 0x00 when no nearest-station search is pending, or one of the button_* type codes set
     * by a station-type button. searchNearest reads it and resets it to 0x00, so each button press
     * leads to at most one route search.
     */
    private byte draw_closest_route = 0x00;
    private AnimatorProperty anim_to_marker;
    private AnimatorProperty anim_map;
    private AnimatorProperty anim_map_bar;
    private AnimatorProperty anim_filter_bar;
    private AnimatorProperty anim_apply;
    private AnimatorProperty anim_welcome;
    private AnimatorProperty anim_search_stations;
    private AnimatorProperty anim_stations_buttons;
    /**
     * Keyed by station id. It holds the same StationMarker objects that were added to
     * cluster_manager, so an id that appears in a later reply is not added twice. updateMarkers
     * clears both together.
     */
    private SparseArray<StationMarker> stations_list = new SparseArray<>();
    /**
     * True while no visible-region request is outstanding. The camera listener sends a request
     * only when this is true and then sets it false. updateVisibleRegion sets it back on any
     * reply, and onConnectionChange does too after a reconnect.
     */
    private boolean responce_visible_region = true;
    /**
     * True while the camera follows the user's location. It is cleared when the camera centre
     * drifts more than 0.01 from the user in Tool.calculationDistance units, and set again after a
     * successful location request in setLocation.
     */
    private boolean snap_to_marker = true;
    /**
     * Last state given to onConnectionChange. The apply-filter button refuses to send while this
     * is false.
     */
    private boolean is_connected = false;
    private GoogleMap map;
    private Context context;
    private Polyline pl_sector, pl_sector_visible, pl_route;
    private GoogleApiClient google_api_client;
    private ClusterManager<StationMarker> cluster_manager;
    private StationMarker station_marker_selected;
    private Marker client_marker;
    /**
     * Tile of the last camera position seen by the camera listener. Null forces the next camera
     * change to count as a new tile.
     */
    private Point last_tile;
    /**
     * Final, and null when the fragment is built through the no-argument constructor. In that case
     * onCreate builds nothing.
     */
    private final InterfaceManager interface_manager;
    /**
     * Station type codes. The same values label the four panel buttons, are stored in
     * draw_closest_route, select the marker icon in selectStation, and are compared with
     * StationMarker.type in searchNearest.
     */
    public static final byte button_fuel = 0x01;
    public static final byte button_repair = 0x02;
    public static final byte button_wash = 0x03;
    public static final byte button_tire = 0x04;
    /**
     * Runs when a single station marker is tapped. It opens the info panel, requesting the
     * station's details unless the panel already shows that station, and then moves the
     * highlighted icon from the previously selected marker to this one.
     */
    private ClusterManager.OnClusterItemClickListener<StationMarker> onClusterItemClickListener = new ClusterManager.OnClusterItemClickListener<StationMarker>() {
        @Override
        public boolean onClusterItemClick(StationMarker station_marker) {
            // When the tapped station is the one already loaded in the panel, the panel only
            // reopens and no new request is made.
            if ((rl_station_info.station != null) && (rl_station_info.station.id == station_marker.id)) {
                rl_station_info.open(0, 400);
                anim_map.start(0, 400);
                anim_search_stations.start(0, 100);
                anim_stations_buttons.start(0, 100);
                anim_map_bar.start(0, 100);
            } else {
                // The info request is 8 bytes, partner_id then id, each a big-endian int. For
                // example, partner 7 and station 42 give 00 00 00 07 00 00 00 2A. The reply
                // arrives in updateStationInfo.
                ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
                bb.putInt(station_marker.partner_id);
                bb.putInt(station_marker.id);
                interface_manager.incoming_handler.sendData(bb.array(), false, Stages.get_station_info);
                // The loading state is shown until updateStationInfo fills in the reply.
                rl_station_info.setStationLoad();
                rl_station_info.open(0, 400);
                anim_map.end(0, 400);
                anim_map_bar.start(0, 400);
                anim_search_stations.start(0, 100);
                anim_stations_buttons.start(0, 100);
            }
            // Markers are looked up fresh from the renderer because re-clustering can replace a
            // station's Marker. getMarker gives null while the station is drawn inside a cluster,
            // and then the icon change is skipped. If the same station is tapped twice, it is
            // first reset to icon and then set to icon_selected, so it stays highlighted.
            if (station_marker_selected != null) {
                station_marker_selected.marker = custom_cluster_rendered.getMarker(station_marker_selected);
                if (station_marker_selected.marker != null) {
                    station_marker_selected.marker.setIcon(BitmapDescriptorFactory.fromBitmap(station_marker_selected.icon));
                }
                station_marker_selected = station_marker;
                station_marker.marker = custom_cluster_rendered.getMarker(station_marker);
                if (station_marker.marker != null) {
                    station_marker.marker.setIcon(BitmapDescriptorFactory.fromBitmap(station_marker.icon_selected));
                }
            } else {
                station_marker_selected = station_marker;
                station_marker.marker = custom_cluster_rendered.getMarker(station_marker);
                if (station_marker.marker != null) {
                    station_marker.marker.setIcon(BitmapDescriptorFactory.fromBitmap(station_marker.icon_selected));
                }
            }
            // Returning false leaves the tap unconsumed, so the map's default marker handling
            // still runs after this listener.
            return false;
        }
    };
    /**
     * Tapping a cluster animates the camera to the cluster's centre one zoom level closer, with
     * tilt and bearing reset to 0. For example, zoom 12 becomes 13. Returning true consumes the
     * tap, so no default marker behaviour follows.
     */
    ClusterManager.OnClusterClickListener<StationMarker> onClusterClickListener = new ClusterManager.OnClusterClickListener<StationMarker>() {
        @Override
        public boolean onClusterClick(Cluster<StationMarker> cluster) {
            CameraPosition cp = map.getCameraPosition();
            CameraPosition new_cp = new CameraPosition(cluster.getPosition(), cp.zoom + 1, 0, 0);
            CameraUpdate cu = CameraUpdateFactory.newCameraPosition(new_cp);
            map.animateCamera(cu);
            return true;
        }
    };

    /**
     * No-argument form for the framework to recreate the fragment. It leaves interface_manager
     * null, so onCreate skips all setup.
     */
    public FragmentMap() {
        this.interface_manager = null;
    }

    /**
     * Used by newInstance. Every view and request in this class depends on the manager given here.
     */
    public FragmentMap(InterfaceManager interface_manager) {
        this.interface_manager = interface_manager;
    }

    /**
     * Builds the bottom-centred "nearest station" button, 260 by 26 scaled pixels. leftMargin
     * centres it: with Tool.W 1080 and a width of 780, it is 1080/2 − 390 = 150. Its click toggles
     * the station-type panel, using isStart to decide whether to call end or start.
     */
    private TextView createNearestStations() {
        int w = Tool.px(260f);
        int h = Tool.px(26f);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, h);
        rlp.addRule(RelativeLayout.ALIGN_TOP);
        rlp.leftMargin = Tool.W / 2 - w / 2;
        rlp.topMargin = Tool.H - Tool.px(35f);
        TextView tv = new TextView(context);
        tv.setPadding(0, 0, 0, 0);
        tv.setTextColor(Template.color_dark_gray);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(10f));
        tv.setTypeface(Template.font_regular, Typeface.BOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setText(R.string.nearest_station);
        tv.setLayoutParams(rlp);
        tv.setBackgroundResource(R.drawable.button_map);
        tv.setOnTouchListener(Template.createPush());
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (anim_stations_buttons.isStart()) {
                    anim_stations_buttons.end(0, 100);
                } else {
                    anim_stations_buttons.start(0, 400);
                }
            }
        });
        return tv;
    }

    /**
     * Builds the full-width panel of four station-type buttons in the order repair, fuel, tire,
     * wash, with orange dividers between them. Its animator is created by the caller from the same
     * Tool.W and Tool.H values.
     */
    private RelativeLayout createStationsButtons() {
        RelativeLayout rl = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Tool.W, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_TOP);
        rl.setLayoutParams(rlp);
        rl.setGravity(Gravity.CENTER);
        rl.setBackgroundColor(Color.WHITE);

        LinearLayout ll = new LinearLayout(context);
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(Tool.W, RelativeLayout.LayoutParams.WRAP_CONTENT);
        llp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setBackgroundColor(Template.color_dark_gray);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout ll_repair = createButton(R.drawable.repair1, R.string.name_station_repair, button_repair);
        LinearLayout ll_fuel = createButton(R.drawable.fuel1, R.string.name_station_refueling, button_fuel);
        LinearLayout ll_tire = createButton(R.drawable.tire1, R.string.name_station_tire, button_tire);
        LinearLayout ll_wash = createButton(R.drawable.carwash1, R.string.name_station_wash, button_wash);
        // The divider width is a fraction of the screen width, raised to at least 1 so the divider
        // stays visible when the fraction rounds down to 0.
        int line_w = Tool.W(0.001f);
        if (line_w < 1) {
            line_w = 1;
        }
        int line_h = Tool.px(70f);
        ll.addView(ll_repair);
        ll.addView(createLine(line_w, line_h, Template.color_orange));
        ll.addView(ll_fuel);
        ll.addView(createLine(line_w, line_h, Template.color_orange));
        ll.addView(ll_tire);
        ll.addView(createLine(line_w, line_h, Template.color_orange));
        ll.addView(ll_wash);
        rl.addView(ll);

        return rl;
    }

    /**
     * Builds a plain coloured divider. A height below 1 is raised to 1 so the view never
     * collapses.
     */
    private View createLine(int w, int h, int color) {
        if (h < 1) {
            h = 1;
        }
        View line = new View(context);
        line.setBackgroundColor(color);
        line.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        return line;
    }

    /**
     * Builds one station-type button a quarter of the screen wide, so four fill the row. Its touch
     * listener does both the pressed colouring and the action. On release it closes the panel,
     * stores button_id in draw_closest_route, removes any shown route and requests markers for the
     * current filter. searchNearest, run from setStationsList, later uses the stored type.
     */
    private LinearLayout createButton(int img_res, int str_res, final byte button_id) {
        int w = Tool.W / 4;
        final LinearLayout ll = new LinearLayout(context);
        ll.setLayoutParams(new LinearLayout.LayoutParams(w, Tool.px(80f)));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        ll.setClickable(true);
        ll.setBackgroundColor(Color.TRANSPARENT);
        int hor_padd = Tool.px(6f);
        final ImageView iv = new ImageView(context);
        iv.setLayoutParams(new LinearLayout.LayoutParams(Tool.px(40f), Tool.px(40f)));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageResource(img_res);
        iv.setPadding(hor_padd, 0, hor_padd, 0);
        iv.setColorFilter(Template.color_orange);
        Template.setBackgroundDrawable(iv, new BitmapDrawable(context.getResources(), Template.white_rim));
        String text = context.getResources().getString(str_res);
        final TextView tv = new TextView(context);
        tv.setPadding(0, 0, 0, 0);
        tv.setTextColor(Template.color_orange);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(10f));
        tv.setTypeface(Template.font_regular, Typeface.BOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setText(text);
        tv.setLayoutParams(new LinearLayout.LayoutParams(w, Tool.px(15f)));
        // Pressing inverts the colours (orange background, dark icon and text), and releasing
        // restores them before acting.
        ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ll.setBackgroundColor(Template.color_orange);
                        iv.setColorFilter(Template.color_dark_gray);
                        tv.setTextColor(Template.color_dark_gray);
                        break;
                    case MotionEvent.ACTION_UP:
                        ll.setBackgroundColor(Color.TRANSPARENT);
                        iv.setColorFilter(Template.color_orange);
                        tv.setTextColor(Template.color_orange);
                        anim_stations_buttons.end(0, 100);
                        draw_closest_route = button_id;
                        if (pl_route != null) {
                            pl_route.remove();
                        }
                        // rl_filter.getData() is the same payload the apply button sends, so this
                        // request reloads the stations under the current filter. The reply arrives
                        // in updateMarkers.
                        interface_manager.incoming_handler.sendData(rl_filter.getData(), false, Stages.get_station_markers);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the touch unconsumed, so the view's normal touch handling
                // still runs.
                return false;
            }
        });
        ll.addView(iv);
        ll.addView(tv);
        return ll;
    }

    /**
     * Called with every connectivity change. A reconnect re-enables the apply button, which stays
     * disabled while a marker request is in flight.
     */
    public void onConnectionChange(boolean is_connected) {
        if (is_connected) {
            if (!tv_apply.isEnabled()) {
                tv_apply.setEnabled(true);
            }
            // A visible-region request refused or lost while there was no connection is asked
            // again for the current camera.
            if (!responce_visible_region) {
                responce_visible_region = true;
                // Clearing last_tile and moving the camera to its own position fires the camera
                // listener with a "new" tile, which sends a fresh visible-region request.
                last_tile = null;
                map.moveCamera(CameraUpdateFactory.newCameraPosition(map.getCameraPosition()));
            }
        }
        this.is_connected = is_connected;
    }

    /**
     * Keeps at most one route line on the map: any previous route is removed before the new one is
     * added and stored in pl_route.
     */
    public void setNewPolyline(PolylineOptions plo) {
        if (pl_route != null) {
            pl_route.remove();
        }
        pl_route = map.addPolyline(plo);
    }

    /**
     * Adds only stations whose id is not yet in stations_list, then re-clusters once for the whole
     * batch rather than once per item. searchNearest then handles any nearest-station request that
     * was waiting for this list.
     */
    public void setStationsList(List<StationMarker> list) {
        for (StationMarker sm : list) {
            if (stations_list.get(sm.id, null) == null) {
                stations_list.put(sm.id, sm);
                cluster_manager.addItem(sm);
            }
        }
        cluster_manager.cluster();
        searchNearest();
    }

    /**
     * Builds the full-screen white welcome layer with the centred logo. Its animator is created
     * here because onMapReady attaches the listener that starts mapReady.
     */
    private RelativeLayout createrWelcome() {
        RelativeLayout rl = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Tool.W, Tool.H);
        anim_welcome = new AnimatorProperty(rl, -Tool.W, 0, 0, 0, AnimatorProperty.END);
        rlp.addRule(RelativeLayout.ALIGN_TOP);
        rl.setLayoutParams(rlp);
        rl.setGravity(Gravity.CENTER);
        rl.setBackgroundColor(Color.WHITE);
        LinearLayout ll = new LinearLayout(context);
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        llp.addRule(RelativeLayout.ALIGN_TOP);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(0, 0, 0, 0);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setLayoutParams(llp);
        ImageView iv_menu = new ImageView(context);
        LinearLayout.LayoutParams llp_iv_menu = new LinearLayout.LayoutParams(Tool.px(300f), Tool.px(300f));
        llp_iv_menu.gravity = Gravity.CENTER;
        iv_menu.setLayoutParams(llp_iv_menu);
        iv_menu.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv_menu.setImageResource(R.drawable.logo);
        iv_menu.setPadding(0, 0, 0, 0);
        ll.addView(iv_menu);
        rl.addView(ll);
        return rl;
    }

    /**
     * Builds the bottom bar holding the apply-filter button. Offline, a click only shows a
     * warning. Online, it clears the shown station, cancels any pending nearest-station search,
     * removes the route and requests markers for the new filter.
     */
    private RelativeLayout createFilterApply() {
        int h = Tool.px(54f);
        RelativeLayout rl = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Tool.W, h);
        rlp.topMargin = Tool.H - h;
        rl.setLayoutParams(rlp);
        rl.setGravity(Gravity.CENTER);
        Template.setBackgroundDrawable(rl, Template.customGradient(Template.color_gray_gradient_bottom, Template.color_gray_gradient_top));
        tv_apply = new TextView(context);
        LinearLayout.LayoutParams llp_tv_apply = new LinearLayout.LayoutParams(Tool.px(200f), Tool.px(30f));
        tv_apply.setPadding(0, 0, 0, 0);
        tv_apply.setText(R.string.apply_filter);
        tv_apply.setTextColor(Template.color_dark_gray);
        tv_apply.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(10f));
        tv_apply.setTypeface(Template.font_regular, Typeface.BOLD);
        tv_apply.setGravity(Gravity.CENTER);
        tv_apply.setLayoutParams(llp_tv_apply);
        tv_apply.setClickable(true);
        tv_apply.setOnTouchListener(Template.createPush());
        tv_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!is_connected) {
                    interface_manager.showWarning(R.string.error_connection_lost);
                } else {
                    rl_station_info.setStation(null);
                    draw_closest_route = 0x00;
                    if (pl_route != null) {
                        pl_route.remove();
                    }
                    interface_manager.incoming_handler.sendData(rl_filter.getData(), false, Stages.get_station_markers);
                    // The button stays disabled until updateMarkers handles the reply or
                    // onConnectionChange reports a reconnect, so a second click cannot send a
                    // duplicate request.
                    tv_apply.setEnabled(false);
                }
            }
        });
        Template.setBackgroundDrawable(tv_apply, Template.customShapeGradient(Tool.px(20f), Tool.px(0.01f), Template.color_orange_gradient_top, Template.color_orange_gradient_bottom));
        rl.addView(tv_apply);
        return rl;
    }

    /**
     * Builds the "where am I" pill. Its click asks the location service for one fix tagged
     * RC_MAP_LOCATION_UPDATE, which setLocation handles by animating the camera to the user.
     */
    private RelativeLayout createToMarker() {
        int size = Tool.px(36f);
        int p = Tool.px(10f);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, size);
        RelativeLayout rl = new RelativeLayout(context);
        rl.setLayoutParams(rlp);
        rl.setPadding(p, 0, p, 0);
        Template.setBackgroundDrawable(rl, Template.customShapeStroke(Tool.px(18f), Tool.px(2.5f), Template.color_dark_gray, Template.color_orange));
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Bundle bundle = new Bundle();
                bundle.putInt("request_code", InterfaceManager.RC_MAP_LOCATION_UPDATE);
                interface_manager.incoming_handler.sendBundle(bundle, Stages.service_get_location);
            }
        });

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, size));
        ll.setGravity(Gravity.CENTER);

        ImageView iv = new ImageView(context);
        iv.setPadding(0, 0, 0, 0);
        iv.setImageResource(R.drawable.button_location);
        iv.setLayoutParams(new LinearLayout.LayoutParams(Tool.px(20f), Tool.px(20f)));
        TextView tv = new TextView(context);
        tv.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, size));
        tv.setPadding(Tool.px(5f), 0, 0, 0);
        tv.setText(R.string.where_am_i);
        tv.setTextColor(Template.color_orange);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(10f));
        tv.setTypeface(Template.font_bold, Typeface.BOLD);
        tv.setGravity(Gravity.CENTER);
        ll.addView(iv);
        ll.addView(tv);
        rl.addView(ll);
        return rl;
    }

    /**
     * Builds the filter page's top bar. The back icon goes through
     * interface_manager.onBackPressed, so it behaves like the system back key.
     */
    private RelativeLayout createFilterBar() {
        int h = Tool.px(52f);
        RelativeLayout rl = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Tool.W, h);
        rlp.addRule(RelativeLayout.ALIGN_TOP);
        rl.setLayoutParams(rlp);
        Template.setBackgroundDrawable(rl, Template.customGradient(Template.color_gray_gradient_bottom, Template.color_gray_gradient_top));
        LinearLayout ll = new LinearLayout(context);
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(Tool.W, h);
        llp.addRule(RelativeLayout.ALIGN_TOP);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(0, 0, 0, 0);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setLayoutParams(llp);
        ImageView iv_back = new ImageView(context);
        LinearLayout.LayoutParams llp_iv_back = new LinearLayout.LayoutParams(h, h);
        llp_iv_back.gravity = Gravity.CENTER;
        int pxi_padd = Tool.px(15f);
        iv_back.setLayoutParams(llp_iv_back);
        iv_back.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv_back.setImageResource(R.drawable.button_back);
        iv_back.setPadding(pxi_padd, 0, pxi_padd, 0);
        iv_back.setOnTouchListener(Template.createPush(0.9f));
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                interface_manager.onBackPressed();
            }
        });
        TextView tv_title = new TextView(context);
        // The title spans W − h and has right padding h, so its text is centred on the whole
        // screen width even though the back icon takes h pixels on the left.
        LinearLayout.LayoutParams llp_tv_title = new LinearLayout.LayoutParams(Tool.W - h, h);
        tv_title.setPadding(0, 0, h, 0);
        tv_title.setText(R.string.filter);
        tv_title.setTextColor(Template.color_orange);
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(15f));
        tv_title.setTypeface(Template.font_bold, Typeface.BOLD);
        tv_title.setGravity(Gravity.CENTER);
        tv_title.setLayoutParams(llp_tv_title);
        ll.addView(iv_back);
        ll.addView(tv_title);
        rl.addView(ll);
        return rl;
    }

    /**
     * Builds the main top bar with the menu and filter buttons. topMargin −bar_h places it just
     * above the screen until its animator moves it.
     */
    private RelativeLayout createMapBar() {
        int bar_w = Tool.W;
        int bar_h = Tool.px(52f);
        int icon_s = Tool.px(52f);
        RelativeLayout rl = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(bar_w, bar_h);
        rlp.addRule(RelativeLayout.ALIGN_TOP);
        rlp.leftMargin = 0;
        rlp.topMargin = -bar_h;
        rl.setLayoutParams(rlp);
        Template.setBackgroundDrawable(rl, Template.customGradient(Template.color_gray_gradient_bottom, Template.color_gray_gradient_top));
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(0, 0, 0, 0);
        ll.setGravity(Gravity.CENTER);
        ll.setLayoutParams(new LinearLayout.LayoutParams(bar_w, bar_h));
        int pxi_padd = Tool.px(15f);
        ImageView iv_menu = new ImageView(context);
        LinearLayout.LayoutParams llp_iv_menu = new LinearLayout.LayoutParams(icon_s, bar_h);
        llp_iv_menu.gravity = Gravity.CENTER;
        iv_menu.setLayoutParams(llp_iv_menu);
        iv_menu.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv_menu.setImageResource(R.drawable.button_menu);
        iv_menu.setPadding(pxi_padd, 0, pxi_padd, 0);
        iv_menu.setOnTouchListener(Template.createPush(0.9f));
        iv_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interface_manager.side_menu.move();
            }
        });
        TextView tv_title = new TextView(context);
        // The title takes whatever width the two square icons leave, so the three views together
        // span exactly Tool.W.
        LinearLayout.LayoutParams llp_tv_title = new LinearLayout.LayoutParams(Tool.W - icon_s * 2, bar_h);
        tv_title.setPadding(0, 0, 0, 0);
        tv_title.setText(R.string.str_map);
        tv_title.setTextColor(Template.color_orange);
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(15f));
        tv_title.setTypeface(Template.font_bold, Typeface.BOLD);
        tv_title.setGravity(Gravity.CENTER);
        tv_title.setLayoutParams(llp_tv_title);
        ImageView iv_filter = new ImageView(context);
        LinearLayout.LayoutParams llp_iv_filter = new LinearLayout.LayoutParams(icon_s, bar_h);
        llp_iv_filter.gravity = Gravity.CENTER;
        iv_filter.setLayoutParams(llp_iv_filter);
        iv_filter.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv_filter.setImageResource(R.drawable.button_filter);
        iv_filter.setPadding(0, pxi_padd, 0, pxi_padd);
        iv_filter.setOnTouchListener(Template.createPush(0.9f));
        iv_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the filter goes through the manager's page stack, which leads back to
                // PageSelector(map_filter) here.
                interface_manager.stackPageSelector(InterfaceManager.PageSelector.map_filter);
            }
        });
        ll.addView(iv_menu);
        ll.addView(tv_title);
        ll.addView(iv_filter);
        rl.addView(ll);
        return rl;
    }

    private static void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(1000);
        v.startAnimation(a);
    }

    private static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(1000);
        v.startAnimation(a);
    }

    private static void rotate(View v, float start, float end) {
        int w = v.getMeasuredWidth() / 2;
        int h = v.getMeasuredHeight() / 2;
        RotateAnimation anim = new RotateAnimation(start, end, w, h);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(1000);
        anim.setFillAfter(true);
        v.startAnimation(anim);
    }

    private void setMapBounds(double llx, double lly, double urx, double ury) {
        LatLngBounds bounds = new LatLngBounds(new LatLng(llx, lly), new LatLng(urx, ury));
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
    }

    private void updateMarker(MarkerOptions marker, double x, double y, float alpha, String text) {
        marker.position(new LatLng(x, y));
        marker.title(text);
        marker.draggable(false);
        marker.alpha(alpha);
        marker.anchor(0.5f, 0.3f);
        marker.rotation(0);
        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_launcher));
        marker.flat(false);
    }

    private void addMarker(MarkerOptions marker, double x, double y, float alpha, String text) {
        marker.position(new LatLng(x, y));
        marker.title(text);
        marker.draggable(false);
        marker.alpha(alpha);
        marker.anchor(0.5f, 0.3f);
        marker.rotation(0);
        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_launcher));
        marker.flat(false);
        map.addMarker(marker);
    }

    private void markerLoad() {
        Random rand = new Random();
        int count = 50;
        ByteBuffer bb = ByteBuffer.allocate(1000).order(ByteOrder.BIG_ENDIAN);
        for (int i = 0; i < count; i++) {
            double delta = 0.0515;
            double latitude = (rand.nextFloat() - 0.5f) * 2.0 * delta + rl_filter.latitude;
            double longitude = (rand.nextFloat() - 0.5f) * 2.0 * delta + rl_filter.longitude;
            bb.putInt(i);             // id
            bb.putDouble(latitude);
            bb.putDouble(longitude);
        }
        updateMarkers((short) 0, bb.array());
    }

    /**
     * Centres the map on one station at zoom 15 and shows its details. A station not seen before
     * is created, given an icon by type and added to the cluster manager. An unknown type leaves
     * icon null, so the renderer falls back to the launcher icon.
     */
    public void selectStation(int station_id, int partner_id, byte type, double latitude, double longitude) {
        StationMarker sm = stations_list.get(station_id, null);
        if (sm == null) {
            sm = new StationMarker(station_id, partner_id, type, latitude, longitude);
            switch (type) {
                case button_fuel:
                    sm.icon = Template.marker_fuel;
                    break;
                case button_repair:
                    sm.icon = Template.marker_repeir;
                    break;
                case button_wash:
                    sm.icon = Template.marker_wash;
                    break;
                case button_tire:
                    sm.icon = Template.marker_tire;
                    break;
                default:
                    break;
            }
            cluster_manager.addItem(sm);
            cluster_manager.cluster();
            if (stations_list != null) {
                stations_list.put(station_id, sm);
            }
        }

        CameraPosition cp = new CameraPosition(sm.point, 15f, 0, 0);
        CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cp);
        map.animateCamera(cu);
        // The same already-loaded check as in the cluster item listener applies: only a different
        // station triggers a new 8-byte partner_id/id info request.
        if ((rl_station_info.station != null) && (rl_station_info.station.id == sm.id)) {
            rl_station_info.open(0, 400);
            anim_map.start(0, 400);
        } else {
            ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
            bb.putInt(sm.partner_id);
            bb.putInt(sm.id);
            interface_manager.incoming_handler.sendData(bb.array(), false, Stages.get_station_info);
        }
    }

    /**
     * Reply to a get_station_markers request. Every marker is removed whatever the code, then code
     * 0 hands the data to marker_thread. markers_not_found shows "please wait", and any other code
     * is shown as a warning. A place request and the map_google page switch always follow.
     */
    public void updateMarkers(short code, byte[] data) {
        if (!tv_apply.isEnabled()) {
            tv_apply.setEnabled(true);
        }
        stations_list.clear();
        cluster_manager.clearItems();
        cluster_manager.cluster();
        if (0 == code) {
            if (data != null) {
                marker_thread.put(data);
            }
        } else if (MessageCode.markers_not_found == code) {
            interface_manager.showWarning(R.string.please_wait);
        } else {
            interface_manager.showWarning(code);
        }

        // 28 bytes: latitude (8) + longitude (8) + the filter's specification bits (8) + the
        // search distance as an int (4). The reply arrives in updateGooglePlace.
        ByteBuffer bb = ByteBuffer.allocate(28).order(ByteOrder.BIG_ENDIAN);
        bb.putDouble(rl_filter.latitude);
        bb.putDouble(rl_filter.longitude);
        bb.putLong(rl_filter.getSpecification());
        bb.putInt(rl_filter.dist); // dist
        interface_manager.incoming_handler.sendData(bb.array(), false, Stages.get_google_place);
        interface_manager.stackPageSelector(InterfaceManager.PageSelector.map_google);
    }

    /**
     * Reply to a visible-region request. It first allows the camera listener to send again.
     * markers_not_found, time_interval and same_sector are expected outcomes and show nothing,
     * while other nonzero codes are shown.
     */
    public void updateVisibleRegion(short code, byte[] data) {
        responce_visible_region = true;
        if (code == 0) {
            if (data != null) {
                marker_thread.put(data);
            }
        } else if ((MessageCode.markers_not_found != code) && (MessageCode.time_interval != code) && (MessageCode.same_sector != code)) {
            interface_manager.showWarning(code);
        }
    }

    /**
     * Reply to the place request from updateMarkers. Data is passed on only when the code is 0 and
     * the payload is non-empty. An error is shown only when no stations are on the map, so a
     * missing place result does not hide stations that did load.
     */
    public void updateGooglePlace(short code, byte[] data) {
        if ((code == 0) && (data != null) && (data.length > 0)) {
            marker_thread.put(data);
        } else if (MessageCode.markers_not_found != code) {
            if ((stations_list != null) && (stations_list.size() == 0)) {
                interface_manager.showWarning(code);
            } else if (stations_list == null) {
                interface_manager.showWarning(code);
            }
        }
    }

    /**
     * Finds the station of the pending type nearest to the user and shows it. The pending type is
     * read and reset before the early returns, so it is used once even when nothing is found.
     */
    private void searchNearest() {
        byte type = draw_closest_route;
        draw_closest_route = 0x00;
        if ((stations_list == null) || (stations_list.size() == 0) || (type == 0x00))
            return;
        if (pl_route != null) {
            pl_route.remove();
        }
        pl_route = null;
        // The start value is far above any distance on Earth, so the first matching station always
        // replaces it. With fuel stations at 1200 m and 800 m, the 800 m one wins; on equal
        // distances the first one in stations_list is kept.
        double minmail_dist = 1E19;
        Station station_closest = null;
        StationMarker sm;
        float[] results = new float[1];
        for (int i = 0; i < stations_list.size(); i++) {
            sm = stations_list.valueAt(i);
            if (sm.type == type) {
                // Location.distanceBetween writes the distance in metres into results[0]. The
                // one-element array is reused for every station in the loop.
                Location.distanceBetween(rl_filter.latitude, rl_filter.longitude, sm.point.latitude, sm.point.longitude, results);
                if (minmail_dist > results[0]) {
                    minmail_dist = results[0];
                    station_closest = sm;
                }
            }
        }
        if (station_closest == null) {
            interface_manager.showWarning(R.string.error_station_not_found);
            return;
        }

        ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
        bb.putInt(station_closest.partner_id);
        bb.putInt(station_closest.id);
        interface_manager.incoming_handler.sendData(bb.array(), false, Stages.get_station_info);
        // newLatLng pans to the station without changing the zoom. The info panel is filled when
        // the reply reaches updateStationInfo.
        CameraUpdate cu = CameraUpdateFactory.newLatLng(station_closest.point);
        map.animateCamera(cu);
    }

    /**
     * Reply to a reviews request. An empty payload with code 0 leaves the panel unchanged, and any
     * nonzero code is shown as a warning.
     */
    public void updateStationReviews(short code, byte[] data) {
        if (code == 0) {
            if (data != null && data.length > 0) {
                rl_station_info.setStationReview(data);
            }
        } else {
            interface_manager.showWarning(code);
        }
    }

    /**
     * Takes periodic location updates. The user marker and rl_filter always move, but the camera
     * follows only while snap_to_marker is set.
     */
    public void updateLocation(double latitude, double longitude) {
        rl_filter.latitude = latitude;
        rl_filter.longitude = longitude;
        setUserMarker(latitude, longitude);
        if (snap_to_marker) {
            LatLng client_pos = new LatLng(rl_filter.latitude, rl_filter.longitude);
            CameraUpdate cu = CameraUpdateFactory.newLatLng(client_pos);
            map.animateCamera(cu);
        }
    }

    /**
     * Reply to a station info request. The payload is turned back into an ObjStation by
     * Tool.byteAToObj, and a null result is ignored. The distance from the user is the
     * Tool.calculationDistance value times 1000, truncated: 1.2345 becomes 1234.
     */
    public void updateStationInfo(short code, byte[] data) {
        if (code == 0) {
            if (data != null && data.length > 0) {
                ObjStation station = (ObjStation) Tool.byteAToObj(data);
                if (station != null) {
                    rl_station_info.setStation(station);
                    rl_station_info.setDistance((int) (Tool.calculationDistance(rl_filter.latitude, rl_filter.longitude, station.latitude, station.longitude) * 1000));
                }
            }
        } else {
            interface_manager.showWarning(code);
        }
    }

    /**
     * Reply after a review is posted. The payload starts with the station id. When the panel still
     * shows that station, the same bytes go out as a get_reviews request, so the shown reviews are
     * reloaded.
     */
    public void updateReview(short code, byte[] data) {
        if (code == 0) {
            int station_id = Tool.byteArray2Int(data);
            if ((rl_station_info.station != null) && (rl_station_info.station.id == station_id)) {
                interface_manager.incoming_handler.sendData(data, false, Stages.get_reviews);
            }
        } else {
            interface_manager.showWarning(code);
        }
    }

    /**
     * Closes the info panel and brings back the map bars. It does nothing and returns false while
     * the panel's animation reports isStart, and returns true only when it did close the panel.
     */
    public boolean closeInfo() {
        boolean closed = false;
        if (!rl_station_info.animation.isStart()) {
            rl_station_info.close(0, 100);
            anim_map.start(0, 100);
            anim_search_stations.end(0, 400);
            anim_map_bar.end(0, 400);
            anim_stations_buttons.start(0, 100);
            closed = true;
        }
        return closed;
    }

    /**
     * Arranges the panels for the map_google and map_filter pages. Other pages leave everything as
     * it is.
     */
    public void PageSelector(InterfaceManager.PageSelector page) {
        switch (page) {
            case map_google:
                anim_map.start(0, 100);
                anim_map_bar.end(100, 400);
                anim_filter_bar.start(0, 100);
                anim_search_stations.end(100, 400);
                anim_stations_buttons.start();
                anim_apply.start(100, 100);
                rl_filter.close(0, 100);
                rl_station_info.close(0, 100);
                break;
            case map_filter:
                anim_map.start(0, 100);
                anim_map_bar.start(0, 100);
                anim_filter_bar.end(100, 400);
                anim_stations_buttons.start(0, 100);
                anim_search_stations.start(0, 100);
                anim_apply.end(100, 400);
                rl_filter.open(100, 400);
                rl_station_info.close(0, 100);
                break;
            default:
                break;
        }
    }

    /**
     * The superclass creates the actual map view, which is kept as v_map and sized to the screen.
     * The view returned is rl_main from onCreate; updateRLMain places v_map inside it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v_map = super.onCreateView(inflater, container, savedInstanceState);
        RelativeLayout.LayoutParams llp_map = new RelativeLayout.LayoutParams(Tool.W, Tool.H);
        v_map.setLayoutParams(llp_map);
        return rl_main;
    }

    /**
     * getMapAsync is registered before the fragment is attached, so onMapReady runs once the map
     * is available, after onCreate has built the views it uses.
     */
    public static FragmentMap newInstance(InterfaceManager interface_manager) {
        FragmentMap fm = new FragmentMap(interface_manager);
        fm.getMapAsync(fm);
        return fm;
    }

    /**
     * Location updates run only while the map is visible: hiding the fragment stops them and
     * showing it again restarts them.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            setAutoLocation(false);
        } else {
            setAutoLocation(true);
        }
    }

    /**
     * Sets up the map once it exists. The cluster icons are scaled from 5% of the screen size,
     * with a factor that grows with the size bucket (1.8 up to 3.4). They are static, so the
     * renderer reads them directly.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        int w = Tool.W(0.05f);
        int h = Tool.H(0.05f);
        bmp_dse_cluster_6 = BitmapDescriptorFactory.fromBitmap(Tool.scaledBitmapFromResources(context.getResources(), R.drawable.cluster_6, w, h, 1.8f, true));
        bmp_dse_cluster_8 = BitmapDescriptorFactory.fromBitmap(Tool.scaledBitmapFromResources(context.getResources(), R.drawable.cluster_8, w, h, 2f, true));
        bmp_dse_cluster_10 = BitmapDescriptorFactory.fromBitmap(Tool.scaledBitmapFromResources(context.getResources(), R.drawable.cluster_10, w, h, 2.2f, true));
        bmp_dse_cluster_20 = BitmapDescriptorFactory.fromBitmap(Tool.scaledBitmapFromResources(context.getResources(), R.drawable.cluster_20, w, h, 2.4f, true));
        bmp_dse_cluster_50 = BitmapDescriptorFactory.fromBitmap(Tool.scaledBitmapFromResources(context.getResources(), R.drawable.cluster_50, w, h, 2.6f, true));
        bmp_dse_cluster_100 = BitmapDescriptorFactory.fromBitmap(Tool.scaledBitmapFromResources(context.getResources(), R.drawable.cluster_100, w, h, 2.8f, true));
        bmp_dse_cluster_500 = BitmapDescriptorFactory.fromBitmap(Tool.scaledBitmapFromResources(context.getResources(), R.drawable.cluster_500, w, h, 3f, true));
        bmp_dse_cluster_1000 = BitmapDescriptorFactory.fromBitmap(Tool.scaledBitmapFromResources(context.getResources(), R.drawable.cluster_1000, w, h, 3.2f, true));
        bmp_dse_cluster_10000 = BitmapDescriptorFactory.fromBitmap(Tool.scaledBitmapFromResources(context.getResources(), R.drawable.cluster_10000, w, h, 3.4f, true));

        this.map = map;
        UiSettings map_ui = map.getUiSettings();
        map_ui.setZoomControlsEnabled(true);
        map_ui.setCompassEnabled(true);
        map_ui.setTiltGesturesEnabled(true);
        // Rotation gestures are off, so swiping never changes the map bearing.
        map_ui.setRotateGesturesEnabled(false);
        map_ui.setScrollGesturesEnabled(true);
        map.setOnMapClickListener(this);
        map.setOnMapLongClickListener(this);
        map.setOnMarkerClickListener(this);
        map.setOnInfoWindowClickListener(this);

        // clustering
        cluster_manager = new ClusterManager<>(getContext(), map);
        // The cluster manager follows the camera here so re-clustering happens on zoom. mapReady
        // later replaces this listener with one that forwards to it.
        map.setOnCameraChangeListener(cluster_manager);
        // GoogleMap keeps one marker click listener, so this call replaces the one set above. The
        // cluster manager then dispatches taps to onClusterClickListener and
        // onClusterItemClickListener.
        map.setOnMarkerClickListener(cluster_manager);
        custom_cluster_rendered = new CustomClusterRenderer(getContext(), map, cluster_manager);
        cluster_manager.setRenderer(custom_cluster_rendered);
        cluster_manager.setOnClusterItemClickListener(onClusterItemClickListener);
        cluster_manager.setOnClusterClickListener(onClusterClickListener);

        // Needs v_map from onCreateView and the views from onCreate, which both exist before the
        // map is ready.
        updateRLMain();

        // The map animator's second y offset is half the space under the top bar. With Tool.H 1920
        // and a 156-pixel bar, (960 − 156) / 2 = 402, so it is −402.
        int tb_h = ((Tool.H / 2) - Tool.px(52f)) / 2;
        anim_map = new AnimatorProperty(v_map, 0, 0, 0, -tb_h, AnimatorProperty.START);

        anim_welcome.setActionListener(new AnimatorProperty.ActionListener() {
            @Override
            public void start() {
                mapReady();
            }

            @Override
            public void end() {

            }
        });
        // The welcome animator's start listener calls mapReady, so location requests and the
        // camera listener begin from this call.
        anim_welcome.start(1500, 400);

        // The bottom padding keeps the map's own controls clear of the bottom buttons.
        map.setPadding(0, 0, 0, Tool.px(50f));
    }

    /**
     * Brings the screen to life after the welcome step. It unlocks rotation, shows the top bar and
     * search button, starts location updates, unlocks the side menu and requests one location fix
     * tagged RC_MAP_LOCATION_MOVE.
     */
    private void mapReady() {
        interface_manager.activity_main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        anim_map_bar.end(0, 400);
        anim_search_stations.end(0, 400);

        setAutoLocation(true);
        interface_manager.side_menu.unlock();
        draw_closest_route = 0x00;
        // request the client location once
        Bundle bundle = new Bundle();
        bundle.putInt("request_code", InterfaceManager.RC_MAP_LOCATION_MOVE);
        interface_manager.incoming_handler.sendBundle(bundle, Stages.service_get_location);
        // Replaces the cluster manager as camera listener. The manager is called first in the new
        // listener, so clustering still follows every camera change.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cp) {
                cluster_manager.onCameraChange(cp);
                double latitude = cp.target.latitude;
                double longitude = cp.target.longitude;
                // Panning more than 0.01 away from the user stops camera following and hides the
                // "where am I" button.
                if (snap_to_marker && (Tool.calculationDistance(latitude, longitude, rl_filter.latitude, rl_filter.longitude) > 0.01)) {
                    anim_to_marker.end(100, 400);
                    snap_to_marker = false;
                }

                // The visible width is measured along the middle row of the map view, from the
                // left edge to the right edge, in the same units as Tool.calculationDistance and
                // then converted to metres.
                Point p1 = new Point(0, v_map.getHeight() / 2);
                Point p2 = new Point(v_map.getWidth(), v_map.getHeight() / 2);
                LatLng llp1 = map.getProjection().fromScreenLocation(p1);
                LatLng llp2 = map.getProjection().fromScreenLocation(p2);
                double horizontal_dist_km = Tool.calculationDistance(llp1.latitude, llp1.longitude, llp2.latitude, llp2.longitude);

                // A request goes out only when the tile for the centre and the visible width
                // changes, and only when no request is outstanding. last_tile is updated even when
                // the request is skipped. The payload is 24 bytes: latitude, longitude, width in
                // metres.
                Point tile = TileSystem.getTile(latitude, longitude, horizontal_dist_km * 1000);
                if (last_tile == null || (tile.x != last_tile.x || tile.y != last_tile.y)) {
                    last_tile = tile;
                    if (responce_visible_region) {
                        ByteBuffer bb = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN);
                        bb.putDouble(latitude);
                        bb.putDouble(longitude);
                        bb.putDouble(horizontal_dist_km * 1000);
                        interface_manager.incoming_handler.sendData(bb.array(), false, Stages.get_visible_region);
                        responce_visible_region = false;
                    }
                }
            }
        });
    }

    /**
     * Handles location replies by request code. UPDATE animates to the user at the current zoom.
     * MOVE jumps there at zoom 16. With the provider off, UPDATE only warns, while MOVE still
     * jumps to rl_filter's current coordinates, warns, hides the button and stops following. Other
     * codes are ignored.
     */
    public void setLocation(double latitude, double longitude, int request_code, boolean provider_enable) {
        if (request_code == InterfaceManager.RC_MAP_LOCATION_UPDATE) {
            if (provider_enable) {
                rl_filter.latitude = latitude;
                rl_filter.longitude = longitude;
                LatLng client_pos = new LatLng(rl_filter.latitude, rl_filter.longitude);
                CameraUpdate cu = CameraUpdateFactory.newLatLng(client_pos);
                map.animateCamera(cu);
                setUserMarker(latitude, longitude);
                anim_to_marker.start(0, 100);
                snap_to_marker = true;
            } else {
                interface_manager.showLocationProviderWarning();
            }
        } else if (request_code == InterfaceManager.RC_MAP_LOCATION_MOVE) {
            if (provider_enable) {
                rl_filter.latitude = latitude;
                rl_filter.longitude = longitude;
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(rl_filter.latitude, rl_filter.longitude), 16f));
                setUserMarker(latitude, longitude);
                anim_to_marker.start(0, 100);
                snap_to_marker = true;
            } else {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(rl_filter.latitude, rl_filter.longitude), 16f));
                interface_manager.showLocationProviderWarning();
                anim_to_marker.end(100, 400);
                snap_to_marker = false;
            }
        }
    }

    @Override
    public void onMapClick(LatLng latlng) {
    }

    private void tileSystemTest(double latitude, double longitude) {
        Logcat.v(TAG, "latitude[ " + latitude + " ] longitude[ " + longitude + " ]");
        Logcat.v(TAG, "max sector[ " + (Math.pow(2, 15)) + " ]");
        Logcat.v(TAG, "GroundResolution[ " + TileSystem.GroundResolution(latitude, 15) + " ]");
        Logcat.v(TAG, "TileResolution[ " + TileSystem.TileResolution(latitude, 15) + " ]");
        Logcat.v(TAG, "MapSize[ " + TileSystem.MapSize(15) + " ]");
        Point pixel = TileSystem.LatLongToPixelXY(latitude, longitude, 15, null);
        Logcat.v(TAG, "pixel[ " + pixel.x + " | " + pixel.y + " ]");
        Point sector = TileSystem.PixelXYToTileXY(pixel.x, pixel.y, null);
        drawSector(sector.x, sector.y, 15);
        Logcat.v(TAG, "sector[ " + sector.x + " | " + sector.y + " ]");
        String quad_key = TileSystem.TileXYToQuadKey(sector.x, sector.y, 15);
        Logcat.v(TAG, "quad_key[ " + quad_key + " ]");
        String str_quad_key_dec = Tool.toDec(quad_key);
        Logcat.v(TAG, "str_quad_key_dec[ " + str_quad_key_dec + " ]");
    }

    private void drawGrid() {
        int level_of_detail = 10;
        int grid = (int) Math.pow(2, level_of_detail);
        for (int x = 1; x <= grid; x++) {
            double[] coords_1 = TileSystem.PixelXYToLatLong(TileSystem.getTileSize() * x, TileSystem.getTileSize() * 1, level_of_detail, null);
            { // vertical
                PolylineOptions rectOptions = new PolylineOptions();
                rectOptions.width(1f).color(Color.GRAY).geodesic(false);
                rectOptions.add(new LatLng(-80, coords_1[1]));
                rectOptions.add(new LatLng(80, coords_1[1]));
                map.addPolyline(rectOptions);
            }
        }
        for (int y = 1; y <= grid; y++) {
            double[] coords_1 = TileSystem.PixelXYToLatLong(TileSystem.getTileSize() * 16, TileSystem.getTileSize() * y, level_of_detail, null);
            { // horizontal
                PolylineOptions rectOptions = new PolylineOptions();
                rectOptions.width(2f).color(Color.GRAY).geodesic(false);
                rectOptions.add(new LatLng(coords_1[0], 0));
                rectOptions.add(new LatLng(coords_1[0], 170));
                rectOptions.add(new LatLng(coords_1[0], -170));
                rectOptions.add(new LatLng(coords_1[0], 0));
                map.addPolyline(rectOptions);
            }
        }
    }

    private void drawSector(int sector_x, int sector_y, int level_of_detail) {
        if (pl_sector != null) {
            pl_sector.remove();
            pl_sector = null;
        }
        double[] coords1 = TileSystem.PixelXYToLatLong(TileSystem.getTileSize() * sector_x, TileSystem.getTileSize() * sector_y, level_of_detail, null);
        double[] coords2 = TileSystem.PixelXYToLatLong((sector_x + 1) * TileSystem.getTileSize(), (sector_y + 1) * TileSystem.getTileSize(), level_of_detail, null);

        PolylineOptions rectOptions = new PolylineOptions();
        rectOptions.width(2f).color(Color.GREEN).geodesic(false);
        rectOptions.add(new LatLng(coords1[0], coords1[1]));
        rectOptions.add(new LatLng(coords1[0], coords2[1]));
        rectOptions.add(new LatLng(coords2[0], coords2[1]));
        rectOptions.add(new LatLng(coords2[0], coords1[1]));
        rectOptions.add(new LatLng(coords1[0], coords1[1]));
        pl_sector = map.addPolyline(rectOptions);
    }

    private void drawVisibleRegion(double latitude, double longitude, double horizontal_dist_km) {
        int lod = TileSystem.levelOfDetail(latitude, horizontal_dist_km * 1000);
        Point tile = TileSystem.getTile(latitude, longitude, horizontal_dist_km * 1000);

        if (pl_sector_visible != null) {
            pl_sector_visible.remove();
            pl_sector_visible = null;
        }
        double[] coords1 = TileSystem.PixelXYToLatLong(tile.x * TileSystem.getTileSize(), tile.y * TileSystem.getTileSize(), lod, null);
        double[] coords2 = TileSystem.PixelXYToLatLong((tile.x + 1) * TileSystem.getTileSize(), (tile.y + 1) * TileSystem.getTileSize(), lod, null);
        PolylineOptions rectOptions = new PolylineOptions();
        rectOptions.width(5f).color(Color.RED).geodesic(false);
        rectOptions.add(new LatLng(coords1[0], coords1[1]));
        rectOptions.add(new LatLng(coords1[0], coords2[1]));
        rectOptions.add(new LatLng(coords2[0], coords2[1]));
        rectOptions.add(new LatLng(coords2[0], coords1[1]));
        rectOptions.add(new LatLng(coords1[0], coords1[1]));
        pl_sector_visible = map.addPolyline(rectOptions);
    }

    /**
     * Collects places around the long-pressed point on a background thread, reading up to three
     * result pages from ParserTask with 10000 as its second argument. After each of the first two
     * parsed pages it waits five seconds before asking for the next one.
     */
    @Override
    public void onMapLongClick(final LatLng lat_lng) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ParserTask pt = new ParserTask(lat_lng, 10000);
                String responce_1 = pt.firstPageResponce();
                if (responce_1 != null) {
                    pt.parse(responce_1);
                    sleep();
                }
                String responce_2 = pt.nextPageResponce();
                if (responce_2 != null) {
                    pt.parse(responce_2);
                    sleep();
                }
                String responce_3 = pt.nextPageResponce();
                if (responce_3 != null) {
                    pt.parse(responce_3);
                }
                // each place is written as its length followed by its serialized bytes
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Each place that serializes to a non-empty array is written as its length from
                // Tool.int2ByteArray followed by its bytes. A place that fails to serialize is
                // logged and skipped, and the rest are still sent, even when none remain.
                for (ObjPlace place : pt.found_places) {
                    try {
                        byte[] place_data = Tool.serialize(place);
                        if ((place_data != null) && (place_data.length > 0)) {
                            bos.write(Tool.int2ByteArray(place_data.length));
                            bos.write(place_data);
                        }
                    } catch (IOException e) {
                        Logcat.e(TAG, "IOException serialize place_data");
                    }
                }
                byte[] all_data = bos.toByteArray();
                interface_manager.incoming_handler.sendData(all_data, false, Stages.create_place);
            }

            // An interrupted wait is logged and the thread goes on with the next page.
            private void sleep() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Logcat.e(TAG, "InterruptedException " + e.getMessage());
                }
            }
        }).start();
    }

    private String convertStreamToString(InputStream in) {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        StringBuilder jsonstr = new StringBuilder();
        String line = "";
        try {
            while ((line = br.readLine()) != null) {
                jsonstr.append(line + "\n");
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonstr.toString();
    }

    private void getPlaces() {
        List<String> place_types = new ArrayList<>();
        place_types.add(Integer.toString(41));
        place_types.add(Integer.toString(20));
        place_types.add(Integer.toString(19));
        PlaceFilter pf = new PlaceFilter(false, place_types);
        PendingResult<PlaceLikelihoodBuffer> result = Places.PlaceDetectionApi.getCurrentPlace(google_api_client, pf);
        result.setResultCallback(new ResultCallback<PlaceLikelihoodBuffer>() {
            @Override
            public void onResult(PlaceLikelihoodBuffer likelyPlaces) {
                for (PlaceLikelihood placeLikelihood : likelyPlaces) {
                    Place place = placeLikelihood.getPlace();
                    StringBuilder sb = new StringBuilder();
                    sb.append("Name          | ").append(place.getName());
                    sb.append("Likelihood    | ").append(placeLikelihood.getLikelihood());
                    sb.append("Phone Number  | ").append(place.getPhoneNumber());
                    sb.append("Rating        | ").append(place.getRating());
                    sb.append("Address       | ").append(place.getAddress());
                    sb.append("Attributions  | ").append(place.getAttributions());
                    sb.append("LatLng        | ").append(place.getLatLng().toString());
                    Logcat.i(TAG, sb.toString());
                    placeLikelihood.getPlace().getAddress();
                }
                likelyPlaces.release();
            }
        });
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Toast.makeText(context, "Marker", Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    /**
     * Creates the user marker on first use, anchored at its bottom centre. Later calls only move
     * it, so there is always at most one user marker.
     */
    public void setUserMarker(double latitide, double longitude) {
        if (client_marker == null) {
            MarkerOptions marker_options = new MarkerOptions();
            LatLng client_pos = new LatLng(latitide, longitude);
            marker_options.position(client_pos);
            marker_options.draggable(false);
            marker_options.alpha(1f);
            marker_options.anchor(0.5f, 1f);
            marker_options.rotation(0);
            marker_options.icon(BitmapDescriptorFactory.fromBitmap(Template.marker_client));
            marker_options.flat(false);
            client_marker = map.addMarker(marker_options);
        } else {
            LatLng client_pos = new LatLng(latitide, longitude);
            client_marker.setPosition(client_pos);
        }
    }

    /**
     * Does nothing before the user marker exists or when the bitmap is null or recycled. The
     * anchor is set again so the new icon also points from its bottom centre.
     */
    public void updateClientMarkerIcon(Bitmap bmp) {
        if ((client_marker != null) && (bmp != null) && !bmp.isRecycled()) {
            client_marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
            client_marker.setAnchor(0.5f, 1f);
        }
    }

    /**
     * Turns periodic location updates on or off through the service with an "update" flag. It is
     * skipped while the manager has no handler yet.
     */
    private void setAutoLocation(boolean update) {
        if (interface_manager.incoming_handler != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("update", update);
            interface_manager.incoming_handler.sendBundle(bundle, Stages.service_update_location);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logcat.d(TAG, "onAttach");
    }

    /**
     * Builds everything only when an interface_manager was given. The Places client is built here
     * but connected in onStart and disconnected in onStop. Views are created before the animators
     * below because each animator is given its view; anim_map waits for onMapReady because v_map
     * comes from onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logcat.d(TAG, "onCreate");
        if (interface_manager != null) {
            context = getContext();
            google_api_client = new GoogleApiClient.Builder(context).addApi(Places.GEO_DATA_API).addApi(Places.PLACE_DETECTION_API).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult err) {
                    Logcat.w(TAG, "GoogleApiClient: " + err.toString());
                }
            }).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnectionSuspended(int i) {
                }

                @Override
                public void onConnected(Bundle bundle) {
                }
            }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    Logcat.w(TAG, "GoogleApiClient: addOnConnectionFailedListener " + connectionResult.getErrorMessage());
                }
            }).build();


            rl_main = new RelativeLayout(context);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Tool.W, Tool.H);
            rlp.addRule(RelativeLayout.ALIGN_TOP);
            rl_main.setLayoutParams(rlp);
            rl_welcome = createrWelcome();

            rl_map_bar = createMapBar();
            rl_filter_bar = createFilterBar();
            rl_to_marker = createToMarker();
            tv_search = createNearestStations();
            rl_filter = new RLFilter(context);
            rl_filter_apply = createFilterApply();
            rl_station_info = new RLStationInfo(context, interface_manager, Configuration.ORIENTATION_PORTRAIT);
            rl_stations_buttons = createStationsButtons();
            { // animations
                int h = Tool.px(52f);
                anim_map_bar = new AnimatorProperty(rl_map_bar, 0, 0, -h, 0, AnimatorProperty.START);
                anim_filter_bar = new AnimatorProperty(rl_filter_bar, 0, 0, -h, 0, AnimatorProperty.START);
                // The apply bar's y values run from Tool.H, just below the screen, to Tool.H − h,
                // its shown position.
                anim_apply = new AnimatorProperty(rl_filter_apply, 0, 0, Tool.H, Tool.H - h, AnimatorProperty.START);
                int w = Tool.px(260f);
                h = Tool.px(35f);
                int sx = Tool.W / 2 - w / 2;
                // sx centres the 260-pixel search button horizontally, and its y values run from
                // just below the screen to 35 scaled pixels above the bottom.
                anim_search_stations = new AnimatorProperty(tv_search, sx, sx, Tool.H + h, Tool.H - h, AnimatorProperty.START);
                int sy = Tool.H - Tool.px(125f);
                anim_stations_buttons = new AnimatorProperty(rl_stations_buttons, -Tool.W, 0, sy, sy, AnimatorProperty.START);
            }
            // The "where am I" pill's first x is 30% of the screen width to the left of the
            // screen, and its second x is 10 scaled pixels in from the left edge.
            anim_to_marker = new AnimatorProperty(rl_to_marker, -Tool.pxW(0.3f), Tool.px(10f), Tool.px(80f), Tool.px(80f), AnimatorProperty.START);
            marker_thread = new MarkerThreadLoader(interface_manager);
        }
    }

    /**
     * Rebuilds every overlay panel and animator for the current Tool.W and Tool.H after a
     * rotation. The root's layout params are cast to FrameLayout params, so rl_main must sit in a
     * FrameLayout. The welcome layer and v_map are reused, but the info panel is new and starts
     * empty.
     */
    public void rebuildInterface(int orientation) {
        this.orientation = orientation;
        FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams) rl_main.getLayoutParams();
        rlp.width = Tool.W;
        rlp.height = Tool.H;
        rl_main.setLayoutParams(rlp);

        RelativeLayout.LayoutParams llp_map = (RelativeLayout.LayoutParams) v_map.getLayoutParams();
        llp_map.width = Tool.W;
        llp_map.height = Tool.H;
        v_map.setLayoutParams(llp_map);

        rl_map_bar = createMapBar();
        rl_filter_bar = createFilterBar();
        tv_search = createNearestStations();
        rl_stations_buttons = createStationsButtons();
        rl_station_info = new RLStationInfo(context, interface_manager, orientation);
        rl_filter_apply = createFilterApply();
        RLFilter old_filter = rl_filter;
        rl_filter = new RLFilter(context);
        // the user's location is kept; the new filter starts with its default settings
        rl_filter.latitude = old_filter.latitude;
        rl_filter.longitude = old_filter.longitude;
        rl_to_marker = createToMarker();

        { // animations
            int h = Tool.px(52f);
            anim_map_bar = new AnimatorProperty(rl_map_bar, 0, 0, -h, 0, AnimatorProperty.START);
            anim_filter_bar = new AnimatorProperty(rl_filter_bar, 0, 0, -h, 0, AnimatorProperty.START);
            anim_apply = new AnimatorProperty(rl_filter_apply, 0, 0, Tool.H, Tool.H - h, AnimatorProperty.START);
            int w = Tool.px(260f);
            h = Tool.px(35f);
            int sx = Tool.W / 2 - w / 2;
            anim_search_stations = new AnimatorProperty(tv_search, sx, sx, Tool.H + h, Tool.H - h, AnimatorProperty.START);
            int sy = Tool.H - Tool.px(125f);
            anim_stations_buttons = new AnimatorProperty(rl_stations_buttons, -Tool.W, 0, sy, sy, AnimatorProperty.START);

            // The map animator's offset depends on orientation. In portrait, with Tool.H 1920 and
            // Tool.W 1080, tb_h = 420 and the y offset is −(960 − 420) = −540. In landscape the
            // same sum runs along x.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                int tb_h = (Tool.H - Tool.W) / 2;
                anim_map = new AnimatorProperty(v_map, 0, 0, 0, -(Tool.H / 2 - tb_h), AnimatorProperty.START);
            } else {
                int tb_w = (Tool.W - Tool.H) / 2;
                anim_map = new AnimatorProperty(v_map, 0, -(Tool.W / 2 - tb_w), 0, 0, AnimatorProperty.START);
            }
        }
        anim_to_marker = new AnimatorProperty(rl_to_marker, -Tool.pxW(0.3f), Tool.px(10f), Tool.px(80f), Tool.px(80f), AnimatorProperty.START);

        // The restored bars are shown, and the "where am I" button keeps its visibility through
        // the rebuild by following snap_to_marker.
        anim_search_stations.end(0, 400);
        anim_map_bar.end(0, 400);
        if (snap_to_marker) {
            anim_to_marker.start(0, 400);
        } else {
            anim_to_marker.end(0, 400);
        }

        updateRLMain();
    }

    /**
     * Re-adds all layers in drawing order, so later views sit on top: the map at the bottom, then
     * the bars and panels, then the welcome layer, with the filter panel above everything.
     * removeAllViews comes first because adding a view that already has a parent throws
     * IllegalStateException.
     */
    private void updateRLMain() {
        rl_main.removeAllViews();
        rl_main.addView(v_map);

        rl_main.addView(tv_search);

        rl_main.addView(rl_map_bar);
        rl_main.addView(rl_filter_bar);
        rl_main.addView(rl_filter_apply);
        rl_main.addView(rl_to_marker);
        rl_main.addView(rl_stations_buttons);
        rl_main.addView(rl_station_info);
        rl_main.addView(rl_welcome);

        rl_main.addView(rl_filter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logcat.d(TAG, "onActivityCreated");
    }

    @Override
    public void onStart() {
        // Connects the Places client on start; onStop disconnects it, so it is connected only
        // while the fragment is started.
        super.onStart();
        Logcat.d(TAG, "onStart");
        // A fragment restored through the no-argument constructor has no client (see onCreate).
        if (google_api_client != null) {
            google_api_client.connect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logcat.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logcat.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logcat.d(TAG, "onStop");
        if (google_api_client != null) {
            google_api_client.disconnect();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logcat.d(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logcat.d(TAG, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logcat.d(TAG, "onDetach");
    }

    /**
     * Cluster icons shared by every instance. onMapReady sets them and CustomClusterRenderer reads
     * them, so they stay null until a map has been ready once.
     */
    public static BitmapDescriptor bmp_dse_cluster_6;
    public static BitmapDescriptor bmp_dse_cluster_8;
    public static BitmapDescriptor bmp_dse_cluster_10;
    public static BitmapDescriptor bmp_dse_cluster_20;
    public static BitmapDescriptor bmp_dse_cluster_50;
    public static BitmapDescriptor bmp_dse_cluster_100;
    public static BitmapDescriptor bmp_dse_cluster_500;
    public static BitmapDescriptor bmp_dse_cluster_1000;
    public static BitmapDescriptor bmp_dse_cluster_10000;

    /**
     * Draws stations and clusters with this app's icons in place of the library's default markers.
     */
    class CustomClusterRenderer extends DefaultClusterRenderer<StationMarker> {

        public CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<StationMarker> clusterManager) {
            super(context, map, clusterManager);
        }

        /**
         * Uses the station's own bitmap, or the launcher icon when none was assigned, anchored at
         * the bottom centre so the icon's tip sits on the station's position.
         */
        @Override
        protected void onBeforeClusterItemRendered(StationMarker station_marker, MarkerOptions markerOptions) {
            if (station_marker.icon != null) {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(station_marker.icon));
            } else {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_launcher));
            }
            markerOptions.anchor(0.5f, 1f);
            markerOptions.position(station_marker.getPosition());

            super.onBeforeClusterItemRendered(station_marker, markerOptions);
        }

        /**
         * Picks a cluster icon by size bucket, each lower bound included. For example, 37 stations
         * is at least 20 and below 50, so it gets bmp_dse_cluster_20, and any size below 8 gets
         * bmp_dse_cluster_6. The superclass is not called, so only these icons are used.
         */
        @Override
        protected void onBeforeClusterRendered(Cluster<StationMarker> cluster, MarkerOptions markerOptions) {
            int size = cluster.getSize();
            if (size < 8) {
                markerOptions.icon(bmp_dse_cluster_6);
            } else if (size < 10) {
                markerOptions.icon(bmp_dse_cluster_8);
            } else if (size < 20) {
                markerOptions.icon(bmp_dse_cluster_10);
            } else if (size < 50) {
                markerOptions.icon(bmp_dse_cluster_20);
            } else if (size < 100) {
                markerOptions.icon(bmp_dse_cluster_50);
            } else if (size < 500) {
                markerOptions.icon(bmp_dse_cluster_100);
            } else if (size < 1000) {
                markerOptions.icon(bmp_dse_cluster_500);
            } else if (size < 10000) {
                markerOptions.icon(bmp_dse_cluster_1000);
            } else {
                markerOptions.icon(bmp_dse_cluster_10000);
            }
        }
    }
}
