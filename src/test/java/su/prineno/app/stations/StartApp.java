/*
 * Starts the app under Robolectric at the location given by the lat and lon system properties, or
 * at AppRun's defaults. It waits until the map has more than one marker, then prints the on-screen
 * texts and saves the window as a PNG under target/screenshots.
 */
package su.prineno.app.stations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: `mvn -B test -Dtest=StartApp [-Dlat=.. -Dlon=..]` runs ActivityMain hosted by Robolectric. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// parseDouble throws NumberFormatException when a property is not a number.
		AppRun run = AppRun.start(Double.parseDouble(System.getProperty("lat", "" + AppRun.LATITUDE)),
				Double.parseDouble(System.getProperty("lon", "" + AppRun.LONGITUDE)));
		run.waitFor(() -> run.map().getMarkers().size() > 1, 15000);
		run.idle(1000);
		View decor = run.activity.getWindow().getDecorView();
		System.out.println("Texts on screen: " + AppRun.texts(decor));
		// The bitmap takes the decor view's laid-out size; native graphics mode makes draw produce
		// real pixels.
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		File png = new File("target/screenshots/main.png");
		// mkdirs creates the folder on the first run and returns false once it exists; that result
		// is ignored.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
