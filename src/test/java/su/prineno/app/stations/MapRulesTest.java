package su.prineno.app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import stubs.server.StationServer;
import stubs.server.Store;

import su.prineno.app.stations.data.ObjMarker;

/** Error paths of the map page: a broken marker record, no station of a type, Apply and a new region while disconnected. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapRulesTest {

	/**
	 * This builds one marker as the reply carries it: a 4-byte big-endian length, then the
	 * ObjToByteA bytes.
	 */
	static byte[] record(int id, double lat, double lon) {
		ObjMarker m = new ObjMarker();
		m.id = id;
		m.partner_id = 1;
		m.type = 2;
		m.latitude = lat;
		m.longitude = lon;
		byte[] b = ObjMarker.ObjToByteA(m);
		return ByteBuffer.allocate(4 + b.length).putInt(b.length).put(b).array();
	}

	@Test
	public void markerReplyErrorsAndApplyWhileDisconnected() throws Exception {
		AppRun run = AppRun.start();
		run.waitFor(() -> run.markerAt(50.4475, 30.5220) != null, 15000); // the start-up markers are shown before the tap
		byte[] good1 = record(301, 50.451, 30.521), good2 = record(302, 50.452, 30.522);
		// This record declares 8 bytes and holds 8 bytes that are not a marker.
		byte[] broken = ByteBuffer.allocate(12).putInt(8).putLong(0x0123456789abcdefL).array();
		// The broken record sits between two good ones, and both good markers must still show.
		run.im.fragment_map.updateMarkers((short) 0, ByteBuffer.allocate(good1.length + broken.length + good2.length)
				.put(good1).put(broken).put(good2).array());
		run.waitFor(() -> run.markerAt(50.451, 30.521) != null && run.markerAt(50.452, 30.522) != null, 10000);

		synchronized (AppRun.server.store()) {
			// With station 103's status set to 0, the wash button must report
			// error_station_not_found.
			AppRun.server.store().station(103).status = 0;
		}
		MapPageTest.nearest(run, 6);
		run.waitFor(() -> run.string(R.string.error_station_not_found).equals(AppRun.lastToast()), 10000);

		run.disconnect();
		// A request goes out after the disconnect, and is_connected is awaited false only after
		// it.
		MapPageTest.nearest(run, 0);
		run.waitFor(() -> !run.im.is_connected, 10000);
		int shown = ShadowToast.shownToastCount();
		View apply = AppRun.field(run.im.fragment_map, "tv_apply");
		// Apply while disconnected must show exactly one toast, the connection-lost message, and
		// leave the button enabled.
		apply.performClick();
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		assertEquals(run.string(R.string.error_connection_lost), AppRun.lastToast());
		assertTrue(apply.isEnabled());

		// a region entered while disconnected is asked for once the connection is back
		run.map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(50.60, 30.80)));
		run.idle(100);
		// The server restarts on the same port. The new station sits at the camera centre, and its
		// marker must show with no further camera move.
		AppRun.server = StationServer.start(AppSettings.port);
		Store.Station s = new Store.Station();
		s.id = 304;
		s.partner_id = s.type = s.status = 1;
		s.name = "Fuel East";
		s.address = "-";
		s.latitude = 50.60;
		s.longitude = 30.80;
		synchronized (AppRun.server.store()) {
			AppRun.server.store().stations.add(s);
		}
		run.waitFor(() -> run.markerAt(50.60, 30.80) != null, 20000);
	}
}
