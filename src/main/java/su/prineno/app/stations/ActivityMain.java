/*
 * Sets up a full-screen, portrait-locked activity and hands most of its work to an interface
 * manager and a social network object. Creation checks Google Play services first; only when they
 * are present does it start the background service if needed, install a process-wide crash
 * handler, and build the settings, geo database copy, maps, template, interface manager and social
 * network. Later callbacks forward to those objects, so each forward checks for null. The crash
 * handler shares the info array with onCreate: slots 0 to 2 are filled at setup, and slots 3 and 4
 * are filled when a crash happens.
 */
package su.prineno.app.stations;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.MapsInitializer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

import su.prineno.app.stations.service.AppService;
import su.prineno.app.stations.tool.Logcat;
import su.prineno.app.stations.tool.Tool;

public class ActivityMain extends FragmentActivity{

	public Activity activity;
	static final String TAG = ActivityMain.class.getSimpleName();
	public static String PREF_TOKEN;
	OrientationEventListener mOrientationListener;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;

		// The window pans so a focused input stays visible, instead of resizing the layout.
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Window features must be requested before any content is added to the window.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Tool.versionSetup(this);	

		decorView = getWindow().getDecorView();

		// The visibility listener needs API 11 and the immersive sticky flag needs API 19, hence
		// the two version checks. Each time the system bars reappear, navigation is hidden again.
		if (Build.VERSION.SDK_INT > 10) {
			decorView.setOnSystemUiVisibilityChangeListener (
					new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							if (Build.VERSION.SDK_INT > 18) {
								decorView.setSystemUiVisibility(
							    		View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							    		| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
							}
						}
					}
			);
		}

		// On failure only a toast is shown; the managers are never created, so interface_manager
		// and social_network stay null for the activity's life.
		if(!isGooglePlayServicesAvailable(this)){
			Toast.makeText(this, 
					this.getResources().getString(
							R.string.error_google_play_services_not_found),
							Toast.LENGTH_LONG).show();	
		}else{
			// The service is started only when it is not already running. The extra "action" holds
			// the text "null", not a Java null.
			if(!isServiceRunning(this, su.prineno.app.stations.service.AppService.class)){
				Logcat.w(TAG, "Service is not running:");
				Intent service_app_intent = new Intent(this, 
						su.prineno.app.stations.service.AppService.class);

				service_app_intent.putExtra("action", "null");

				startService(service_app_intent);
			}

			String[] info = new String[5];

			// verCode stays 0 if the package lookup fails.
			int verCode = 0;
			try {
				PackageInfo pInfo = getPackageManager()
						.getPackageInfo(getPackageName(), 0);
				verCode = pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}

			info[0] = Integer.toString(android.os.Build.VERSION.SDK_INT);
			info[1] = android.os.Build.MODEL;
			info[2] = Integer.toString(verCode); 

			// Replaces the default handler for every thread and does not pass the error on to any
			// previous handler. After logging and reporting, the process ends with status 1.
			Thread.setDefaultUncaughtExceptionHandler(
					new Thread.UncaughtExceptionHandler() {
						@Override
						public void uncaughtException(Thread thread, 
								Throwable throwable) {
							throwable.printStackTrace();

							info[3] = throwable.toString();

							StackTraceElement[] ste = 
									throwable.getStackTrace();
							StringBuilder sb = new StringBuilder();
							int index = 0;
							// Each frame becomes one line, e.g. "0 ) Class:[ a.B ] Method:[ run;
							// line: 42 ] File: B.java", with " (Native Method)" added before the
							// newline for native frames.
							for(StackTraceElement e : ste){
								sb.append(index)
								.append(" ) Class:[ ")
								.append(e.getClassName())
								.append(" ] Method:[ ")
								.append(e.getMethodName())
								.append("; line: ")
								.append(e.getLineNumber())
								.append(" ] File: ")
								.append(e.getFileName());
								if (e.isNativeMethod()) {
									sb.append(" (Native Method)").append('\n');
								} else {
									sb.append('\n');
								}
								index++;
							}

							info[4] = sb.toString();

							Log.e(TAG, info[4]);
							// Without the manager or its handler, the trace is only written to the
							// log before exiting.
							if(interface_manager != null 
									&& interface_manager.incoming_handler != null){
								Bundle b = new Bundle();

								b.putStringArray("exception", info);

								interface_manager.incoming_handler.sendBundle(
										b, Stages.apk_exception);

								interface_manager.incoming_handler.onStop();
							}
							System.exit(1);
						}
					}  
					);

			// The settings constructor fills the static cache and database paths before the geo
			// database copy and the other objects are created.
			new AppSettings(this);

			SQLGeo.copyGeoDB(this);

			MapsInitializer.initialize(getApplicationContext());

			new Template(this);

			interface_manager = new InterfaceManager(this);

			social_network = new SocialNetwork(activity);
			
			getHashKeyForFacebook();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Tool.versionSetup(this);

		// Any orientation other than landscape or portrait is ignored, and so is every change when
		// Play Services were missing and the manager was never created.
		if(interface_manager == null)
			return;
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			interface_manager.orientationChanged(Configuration.ORIENTATION_LANDSCAPE);
		}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			interface_manager.orientationChanged(Configuration.ORIENTATION_PORTRAIT);
		}
	}
	
	/**
	 * For each signing certificate, computes a SHA digest, Base64-encodes it with default flags,
	 * and logs it. Every failure is only logged, so activity creation continues.
	 */
	private void getHashKeyForFacebook(){	    
		try {
			String app_name = getApplicationContext().getPackageName();
			PackageInfo info = getPackageManager().getPackageInfo(
					app_name, 
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String hash_key = new String(Base64.encode(md.digest(), 0));
				Logcat.e("hash key",hash_key);
			}
		} catch (PackageManager.NameNotFoundException e1) {
			Logcat.e("name not found",e1.toString());
		} catch (NoSuchAlgorithmException e) {
			Logcat.e("no such an algorithm",e.toString());
		} catch (Exception e) {
			Logcat.e("exception",e.toString());
		}
	}

	/**
	 * Returns true only for SUCCESS. For errors the user can resolve, it also shows the Play
	 * services dialog with request code 2404.
	 */
	public boolean isGooglePlayServicesAvailable(Activity activity){
		GoogleApiAvailability googleApiAvailability = 
				GoogleApiAvailability.getInstance();
		int status = googleApiAvailability.
				isGooglePlayServicesAvailable(activity);

		if(status != ConnectionResult.SUCCESS) {
			if(googleApiAvailability.isUserResolvableError(status)) {
				googleApiAvailability.getErrorDialog(activity, status,
						2404).show();
			}

			return false;
		}
		return true;
	}

	/**
	 * Scans every running service reported by the ActivityManager and matches on the fully
	 * qualified class name. An empty list gives false.
	 */
	public static boolean isServiceRunning(
			Context c, 
			Class<?> serviceClass) {
		ActivityManager manager 
		= (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if(interface_manager != null)
		interface_manager.intent(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		if(interface_manager != null){
			interface_manager.onStart();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(interface_manager != null){
			interface_manager.onResume();
			// onNewIntent does not call setIntent, so getIntent here still returns the intent that
			// launched the activity.
			interface_manager.activityGetIntent(getIntent());
		}
	}
	
	
	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onStop(){
		super.onStop();
		if(interface_manager != null){
			interface_manager.onStop();
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	/**
	 * Time of the last back press in milliseconds. It starts at 0, so the first press can never
	 * count as a double press.
	 */
	long last_back_pressed = 0;

	// A second press within one second closes the activity.
	@Override
	public void onBackPressed() {
		// Example: a press at t=5000 stores 5000 and is forwarded. A press at 5600 gives 600 <
		// 1000 and finishes. A press at 6200 instead stores 6200 and is forwarded again.
		if(System.currentTimeMillis() - last_back_pressed < 1000){
			finish();
		}else{
			last_back_pressed = System.currentTimeMillis();
			if(interface_manager != null)
			interface_manager.onBackPressed();
		}
	}

	/**
	 * Makes StrictMode log disk reads, disk writes and network use on the calling thread, plus
	 * leaked SQLite objects in the VM. The only penalty is a log entry.
	 */
	public static void enableStrictMode(Context c) {
		StrictMode.setThreadPolicy(
				new StrictMode.ThreadPolicy.Builder()
			       .detectDiskReads()
			       .detectDiskWrites()
			       .detectNetwork()   
			       .penaltyLog()
			       .build());
			StrictMode.setVmPolicy(
			     new StrictMode.VmPolicy.Builder()
			         .detectLeakedSqlLiteObjects()
			         .penaltyLog()
			         .build());
	}

	InterfaceManager interface_manager;

	public SocialNetwork social_network;

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results go to the social network first, then request code 10 may end the process, and
		// only then does the map fragment see the result.
		if(social_network != null)
		social_network.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == ACTIVITY_UNCAUGHT_EXCEPTION) {
			System.exit(1);
		}
		if(interface_manager != null && interface_manager.fragment_map != null)
		interface_manager.
			fragment_map.onActivityResult(requestCode, resultCode, intent);
	}

	static final int ACTIVITY_UNCAUGHT_EXCEPTION = 10;

	/**
	 * With no active network, getActiveNetworkInfo returns null and this yields false. Otherwise
	 * the network must be both available and connected.
	 */
	public boolean checkConnection(Activity activity) {
	    ConnectivityManager connectivity_mgr = 
	    		(ConnectivityManager) activity
	                .getSystemService(Context.CONNECTIVITY_SERVICE);

	    if (connectivity_mgr.getActiveNetworkInfo() != null
	    		&& connectivity_mgr.getActiveNetworkInfo().isAvailable()
	    		&& connectivity_mgr.getActiveNetworkInfo().isConnected()) 
	        return true;
	    else
	        return false;
	}

	/**
	 * Native heap figures are divided as doubles, but runtime figures are divided as longs. For
	 * example, 16,252,928 bytes (15.5 MB) becomes 15 and prints as "15.00".
	 */
	public static void logHeap(String tag) {
		double allocated_mb = Debug.getNativeHeapAllocatedSize() / 
				(1024.0 * 1024.0);
		double available_mb = Debug.getNativeHeapSize() / 
				1048576.0;
		double free_mb = Debug.getNativeHeapFreeSize() / 
				1048576.0;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		Logcat.w(tag, "heap native: allocated " + 
		df.format(allocated_mb) + "MB of " + 
				df.format(available_mb) + "MB (" + 
		df.format(free_mb) + "MB free)");
		Logcat.w(tag, "memory: " + 
		"allocated: " + df.format((Runtime.getRuntime().totalMemory() / 1048576L)) + 
			"MB of " + df.format(Runtime.getRuntime().maxMemory() / 1048576L) + 
		"MB (" + df.format(Runtime.getRuntime().freeMemory() / 1048576L) + 
		"MB free)");
	}
	
	/**
	 * Assigned in onCreate; the focus and visibility callbacks below depend on it.
	 */
	View decorView;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
	    // Immersive mode is reapplied on every focus change, whether focus is gained or lost.
	    decorView.setSystemUiVisibility(
	    		View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	    		| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
