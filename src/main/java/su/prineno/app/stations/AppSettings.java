/*
 * Holds process-wide static configuration: date formats, server endpoint and timeouts, animation
 * and refresh intervals, complaint reasons, and file locations. The constructor must run once with
 * an activity before the path helpers are used, because it sets the static cache_dir and
 * databases_path. Until then cache_dir is null, and the helpers return paths starting with "null".
 */
package su.prineno.app.stations;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;

import su.prineno.app.stations.tool.Logcat;

public class AppSettings {	
	public static String databases_path;
	public static String cache_dir;

	private static final String TAG = AppSettings.class.getSimpleName();

	public static final 
	SimpleDateFormat ddmmyyhhmmss = new SimpleDateFormat(
			"dd.MM.yyyy HH:mm:ss");
	public static final 
	SimpleDateFormat ddmmyyhhmm = new SimpleDateFormat(
			"dd.MM.yyyy HH:mm");
	public static final 
	SimpleDateFormat ddmmyy = new SimpleDateFormat(
			"dd.MM.yyyy");
	public static final 
	SimpleDateFormat hhmmss = new SimpleDateFormat(
			"HH:mm:ss");
	public static final 
	SimpleDateFormat hhmm = new SimpleDateFormat(
			"HH:mm");

	public static String address = "203.0.113.10";
	public static int port = 6061;
	public static final int connection_timeout = 40000;
	public static final int socket_timout = 30000;
	public static String google_api = "https://maps.googleapis.com";

	public final static String jpg = ".jpg";
	public final static String png = ".png";

	public static final int anim_open_ms = 400;
	public static final int anim_close_ms = 100;
	
	public static final long update_acquaintance_timeout = 30000;
	public static final long update_marker_timeout = 600000;
	
	public static final int update_active_online = 20000;
	
	/**
	 * Binary 00001111, decimal 15, with the lowest four bits set.
	 */
	public static final byte default_settings = 0b00001111;
	
	public static final String[] complaint_list = new String[]{
		"Грубость, угрозы", 
		"Некорректное имя пользователя",
		"Просьба перевода денег",
		"Реклама, мошенничество", 
		"Непристойное предложение",
		"Непристойная фотография"};
	
	/**
	 * Read once, when the class is loaded.
	 */
	public static final int sdk = Build.VERSION.SDK_INT;
	
	/**
	 * Returns a "Social" folder under the public Pictures directory, creating it if needed. It
	 * returns null when external storage is not mounted or the folder cannot be made, so callers
	 * must check for null.
	 */
	public static File getPhotoDirectory(){
		File output_dir = null;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Get the directory for the user's public pictures directory. 
			File photo_dir = Environment
					.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES);

			output_dir = new File(photo_dir,
					"Social");

			if (!output_dir.exists()){
				if (!output_dir.mkdirs()){
					Logcat.w(TAG, 
					"Failed to create directory "
							+ output_dir.getAbsolutePath());
					output_dir = null;
				}
			}
		}
		return output_dir;
	}

	public AppSettings(Activity acticity) {
		File cache_path;
		// The internal cache is chosen only when external storage is both unmounted and removable.
		// Otherwise the external cache is used, which can be null; that case is handled below.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false 
				&& Environment.isExternalStorageRemovable() == true) {
			cache_path = acticity.getCacheDir();
		} else {
			cache_path = acticity.getExternalCacheDir();
		}
		// From API 17 the app's data directory is used; older builds assemble the path from the
		// package name. Both paths end with a slash.
		if (sdk >= 17) {
			databases_path = acticity.getApplicationInfo().dataDir + "/databases/";
		} else {
			databases_path = "/data/data/" + acticity.getPackageName() + "/databases/";
		} 
		
		if (cache_path != null) {
			cache_dir = cache_path.getPath();
		} else {
			Logcat.w(TAG, "Cache path is null");
			cache_dir = acticity.getCacheDir().getPath();
		}
		
		File cache_file = new File(cache_dir);
		// mkdir creates only the last path segment, and its result is ignored.
		if (!cache_file.exists()) {
			cache_file.mkdir();
		}
	}
	
	/**
	 * Example: cache_dir "/c", partner 7 and name "a" give "/c/7/a.jpg". None of these helpers
	 * creates the partner directory.
	 */
	public static String getPartnerCacheFile(int partner_id, String name) {
		return cache_dir + File.separator + partner_id + File.separator + name + jpg;
	}
	
	public static String getPartnerCacheFilePng(int partner_id, String name) {
		return cache_dir + File.separator + partner_id + File.separator + name + png;
	}
	
	public static String getPartnerCacheDir(int partner_id) {
		return cache_dir + File.separator + partner_id;
	}
}
