package su.prineno.app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;
import su.prineno.app.stations.fragments.map.FragmentMap;
import su.prineno.app.stations.tool.TileSystem;
import su.prineno.app.stations.tool.Tool;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

	/** Job 4: after the splash the camera is on the device at zoom 16 with the client marker and the map bar; job 7: the visible region's stations arrive as markers, panning loads the new area's, and a drag within that tile shows what its answer holds. */
	@Test
	public void centresOnMeThenLoadsStationsOfTheVisibleRegion() throws Exception {
		AppRun run = AppRun.start();
		CameraPosition camera = run.map().getCameraPosition();
		assertEquals(AppRun.LATITUDE, camera.target.latitude, 1e-9);
		assertEquals(AppRun.LONGITUDE, camera.target.longitude, 1e-9);
		assertEquals(16f, camera.zoom, 0f);
		Marker me = AppRun.field(run.im.fragment_map, "client_marker");
		assertEquals(new LatLng(AppRun.LATITUDE, AppRun.LONGITUDE), me.getPosition());
		assertTrue(AppRun.texts(run.im.fragment_map.getView()).contains(run.string(R.string.str_map)));

		run.waitFor(() -> run.markerAt(50.4475, 30.5220) != null, 15000);

		// Panning into another tile asks for its area; within that tile the app asks no more, and a drag that stays
		// in it still shows a station 1.3 view widths from where it asked.
		FragmentMap fm = run.im.fragment_map;
		View view = AppRun.field(fm, "v_map");
		LatLng left = run.map().getProjection().fromScreenLocation(new Point(0, view.getHeight() / 2));
		LatLng right = run.map().getProjection().fromScreenLocation(new Point(view.getWidth(), view.getHeight() / 2));
		// calculationDistance gives kilometres; this is the view's width in metres.
		double width = Tool.calculationDistance(left.latitude, left.longitude, right.latitude, right.longitude) * 1000;
		int level = TileSystem.levelOfDetail(50.45, width);
		Point tile = TileSystem.getTile(50.45, 30.60, width);
		// The point is at pixel 250 of the tile's 256, and 128 down, so it lies inside the tile
		// near its east edge.
		double[] asked = TileSystem.PixelXYToLatLong(tile.x * 256 + 250, tile.y * 256 + 128, level, null); // by the tile's east edge
		// Metres to degrees of longitude: 111,320 m per degree at the equator times cos(latitude).
		// At 50.45° that is about 70,900 m per degree.
		double degrees = width / (111320 * Math.cos(Math.toRadians(asked[0])));
		Store.Station s = new Store.Station();
		s.id = 301;
		s.partner_id = s.type = s.status = 1;
		s.name = "Fuel West";
		s.address = "-";
		s.latitude = asked[0];
		s.longitude = asked[1] - 1.3 * degrees;
		// Locked on the store, since the stub server reads it from its own thread.
		synchronized (AppRun.server.store()) {
			AppRun.server.store().stations.add(s);
		}
		run.map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(asked[0], asked[1])));
		run.waitFor(() -> AppRun.<Boolean>field(fm, "responce_visible_region"), 10000);
		for (int step = 1; step <= 9; step++) {
			// The steps move west 0.1 to 0.9 view widths and stay in the same tile. So no new
			// request is made, and the station must come from the first answer.
			run.map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(asked[0], asked[1] - step * 0.1 * degrees)));
			run.idle(100);
			assertEquals(tile, AppRun.field(fm, "last_tile"));
		}
		run.waitFor(() -> run.markerAt(s.latitude, s.longitude) != null, 5000);
	}

}
