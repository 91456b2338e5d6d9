/*
 * Receives raw marker replies through put and parses them one at a time on a thread it starts
 * itself. Each reply becomes a list of StationMarker whose icons are chosen by station type. The
 * list is then posted to the main looper, where it goes to the map fragment and each marker with
 * an ad goes to the advertisement fragment. Replies are handled in the order they were put, and
 * the thread ends only when it is interrupted while waiting.
 */
package su.prineno.app.stations.tool;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import su.prineno.app.stations.InterfaceManager;
import su.prineno.app.stations.Station;
import su.prineno.app.stations.StationMarker;
import su.prineno.app.stations.Template;
import su.prineno.app.stations.data.ObjMarker;

/**
 * Turns marker replies (records of i32 length + serialized ObjMarker, big-endian) into
 * StationMarkers on its own daemon thread and hands them to the map on the UI thread.
 */
public class MarkerThreadLoader implements Runnable {

    static final String TAG = MarkerThreadLoader.class.getSimpleName();

    private final InterfaceManager interface_manager;
    /**
     * Unbounded, so offer never rejects and put never blocks; replies pile up if parsing falls
     * behind.
     */
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    /**
     * Bound to the main looper, so the fragments are touched only on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MarkerThreadLoader(InterfaceManager interface_manager) {
        this.interface_manager = interface_manager;
        // Both fields are assigned before the thread starts, so run always sees them set; as a
        // daemon, the thread does not keep the process alive.
        Thread thread = new Thread(this, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    public void put(byte[] data) {
        queue.offer(data);
    }

    @Override
    public void run() {
        while (true) {
            byte[] data;
            try {
                data = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            // Parsing stays off the UI thread, and each reply gets a new list that this thread no
            // longer touches once it is posted.
            final List<StationMarker> list = parse(data);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Called once per reply, even when the list is empty.
                    interface_manager.fragment_map.setStationsList(list);
                    for (StationMarker sm : list) {
                        if (sm.ad != null) {
                            interface_manager.fragment_advertisement.addAd(sm);
                        }
                    }
                }
            });
        }
    }

    private static List<StationMarker> parse(byte[] data) {
        List<StationMarker> list = new ArrayList<>();
        ByteBuffer bb = ByteBuffer.wrap(data);
        // Parsing stops when fewer than 4 bytes remain, so 1-3 trailing bytes are ignored.
        while (bb.remaining() >= 4) {
            int length = bb.getInt();
            // A negative or oversized length ends parsing but keeps the markers read so far; for
            // example, length 12 with 10 bytes left stops here.
            if (length < 0 || length > bb.remaining()) {
                Logcat.w(TAG, "Broken marker record length " + length);
                break;
            }
            byte[] record = new byte[length];
            bb.get(record);
            ObjMarker om;
            try {
                // The buffer is already past this record, so a thrown RuntimeException or a null
                // result skips only this record and the next one still parses.
                om = ObjMarker.byteAToObj(record);
            } catch (RuntimeException e) {
                om = null;
            }
            if (om == null) {
                Logcat.w(TAG, "Skipped a malformed marker record");
                continue;
            }
            StationMarker sm = new StationMarker(om.id, om.partner_id, om.type, om.latitude, om.longitude);
            sm.name = om.name;
            sm.ad = om.ad;
            // An unknown type leaves both icons unset, but the marker is still added.
            switch (om.type) {
                case Station.STATION_fuel:
                    sm.icon = Template.marker_fuel;
                    sm.icon_selected = Template.marker_fuel_selected;
                    break;
                case Station.STATION_repair:
                    sm.icon = Template.marker_repeir;
                    sm.icon_selected = Template.marker_repeir_selected;
                    break;
                case Station.STATION_wash:
                    sm.icon = Template.marker_wash;
                    sm.icon_selected = Template.marker_wash_selected;
                    break;
                case Station.STATION_tire:
                    sm.icon = Template.marker_tire;
                    sm.icon_selected = Template.marker_tire_selected;
                    break;
                default:
                    break;
            }
            list.add(sm);
        }
        return list;
    }
}
