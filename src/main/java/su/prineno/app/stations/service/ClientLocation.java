/*
 * Tracks the device position from the GPS and network location providers and forwards each new fix
 * to a bound client Messenger as a latitude/longitude message. setUpdate(true) registers both
 * listeners, fills the two cached fixes from the last known locations and pushes the current
 * position; setUpdate(false) unregisters both listeners. Each listener writes only its own cached
 * field and sends the fix it received, while getLocation prefers the GPS fix over the network one.
 * bindMessenger has to be called before updates start, otherwise sendLocation skips every fix
 * until a Messenger is bound.
 */
package su.prineno.app.stations.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import su.prineno.app.stations.Stages;
import su.prineno.app.stations.tool.Logcat;

public class ClientLocation {
	static final String TAG=ClientLocation.class.getSimpleName();

	final LocationManager location_manager;
	private Messenger client_messenger;
	private Location gps_location;		// локация gps провайдера
	private Location network_location;	// локация network провайдера
	/**
	 * Guards setUpdate so listeners are registered only on a false-to-true change and removed only
	 * on a true-to-false change; repeating the same value does nothing.
	 */
	private boolean enable;

	final Context context;

	/**
	 * Minimum interval between updates in milliseconds (3000 ms = 3 s); a refresh distance of 0
	 * means updates are not filtered by distance moved.
	 */
	static final int minTime = 3000;
	static final float LOCATION_REFRESH_DISTANCE = 0;
	/**
	 * One Bundle serves every message; the two keys are overwritten on each send.
	 */
	final Bundle bundle = new Bundle(); 

    public ClientLocation(Context context){
        this.context = context;
        location_manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Falls back to the network fix only when no GPS fix is cached; returns null if neither
     * provider has reported.
     */
    public Location getLocation() {
        if (gps_location!=null) return gps_location;
        return network_location;
    }

    /**
     * Проверка на наличие одного из провайдеров
     * @return  true - настроен какой-то из провайдеров
     */
	public boolean isEnabled() {
		// An exception from either provider query is logged and the method reports false.
		boolean res = false;
		try	{
			boolean gps_enabled = location_manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	        boolean network_enabled = location_manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	        if (gps_enabled || network_enabled) res=true;
		} catch (Exception ex) {
			Logcat.e(TAG,"Exception: " + ex.getMessage());
		}
		return res;
	}

	public void bindMessenger(Messenger client_messenger) {
		this.client_messenger=client_messenger;
	}
	
	/**
	 * Both registrations sit in one try, so if the GPS request throws, the network listener is
	 * never registered and network_location keeps its old value.
	 */
	private void setProvider() {
		if (location_manager!=null) {
			try	{
			    location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, LOCATION_REFRESH_DISTANCE, gps_provider_listener);
				// The last known location may be null, in which case getLocation falls back to the
				// network fix.
				gps_location = location_manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// настраиваем слушателей для получения геолокации с сети
		        location_manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, LOCATION_REFRESH_DISTANCE, network_provider_listener);
				network_location = location_manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex) {
				Logcat.e(TAG,"Exception " + ex.getMessage());
			}
		}
	}

	/**
	 *  Включаем и отключаем обновление данных
	 * @param update true - включить обновление данных
	 */
	public void setUpdate(boolean update) {
		// Providers are registered and the caches filled before sending, so the client gets a
		// position at once; enable becomes true even if setProvider only logged an exception.
		if (update && enable==false) {
			setProvider();
            sendLocation(getLocation());
			enable = true;
		} else if (update==false && enable==true) {
	    	// отключаем обновления от обоих провайдеров
			if (location_manager!=null) {
				location_manager.removeUpdates(gps_provider_listener);
				location_manager.removeUpdates(network_provider_listener);
			}
			enable = false;
		}
	}

	/**
	 * Посылает клиенту сообщение об обновлении данных
	 * @param location - текущее местоположение
	 */
	private void sendLocation(Location location) {
		try
		{
			// A null location or an unbound client means nothing is sent.
			if (location!=null && client_messenger!=null) {
				bundle.putDouble("latitude", location.getLatitude());
				bundle.putDouble("longitude", location.getLongitude());
				Message msg = Message.obtain(null, Stages.service_update_location);
				msg.setData(bundle);
				client_messenger.send(msg);
			}
		} catch (RemoteException e) {
			// Once a send fails, later fixes are skipped until bindMessenger supplies a new
			// Messenger.
			client_messenger = null;// клиент не доступен, освобождаем messenger
		}
	}

    /**
     * Keeps gps_location current; each GPS fix is sent on its own, so the client may get GPS and
     * network positions interleaved, whatever getLocation prefers.
     */
    LocationListener gps_provider_listener = new LocationListener() {
        /** вызывается при включении провайдера */
        @Override
        public void onProviderEnabled(String provider) {
            // Refreshes the cache without notifying the client; the next onLocationChanged sends.
            gps_location = location_manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        /** вызывается при отключении */
        @Override
        public void onProviderDisabled(String provider) {
            // Clearing the GPS fix makes getLocation fall back to the network fix.
            gps_location = null;
        }
        /** вызывается при изменении местоположения*/
        @Override
        public void onLocationChanged(Location location) {
            gps_location = location;
            sendLocation(location);
        }
        /** вызывается при изменении статуса провайдера */
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    };


    /**
     * Mirrors the GPS listener but only reads and writes network_location.
     */
    LocationListener network_provider_listener = new LocationListener() {
        /** вызывается при включении провайдера */
        @Override
        public void onProviderEnabled(String provider) {
            network_location = location_manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        /** вызывается при отключении */
        @Override
        public void onProviderDisabled(String provider) {
            network_location = null;
        }

        /** вызывается при изменении местоположения*/
        @Override
        public void onLocationChanged(Location location) {
            network_location = location;
            sendLocation(location);
        }
        /** вызывается при изменении статуса провайдера */
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
}
