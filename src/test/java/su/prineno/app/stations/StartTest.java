package su.prineno.app.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

	/** Job 4: after the splash the camera is on the device at zoom 16 with the client marker and the map bar; job 7: the visible region's stations arrive as markers, and panning loads the new area's. */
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

		run.waitFor(() -> marker(run, 50.4475, 30.5220), 15000);
		assertTrue(!marker(run, 50.4400, 30.5350));
		run.map().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(50.4400, 30.5350)));
		run.waitFor(() -> marker(run, 50.4400, 30.5350), 15000);
	}

	static boolean marker(AppRun run, double lat, double lon) {
		for (Marker m : run.map().getMarkers())
			if (m.getPosition().latitude == lat && m.getPosition().longitude == lon) return true;
		return false;
	}
}
