/*
 * Connects a UI-side InterfaceManager to the background AppService through Android Messengers and
 * routes the service's replies to the map, partners and advertisement fragments. onStart binds to
 * the service, and once the connection arrives the client registers its own Messenger, which wraps
 * this Handler, so replies reach handleMessage; onStop unregisters and unbinds. sendBundle and
 * sendData pass requests to the service while it is connected and drop them otherwise. Replies
 * longer than AppService.byte_limit arrive in chunks, which handleMessage reassembles per stage in
 * data_sparse before messageHandler dispatches them; shorter replies are dispatched at once.
 */
package su.prineno.app.stations;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import su.prineno.app.stations.service.AppService;
import su.prineno.app.stations.tool.Tool;

/**
 * Extends Handler so the same object can be wrapped in the reply Messenger; its messages run on
 * the Looper of the thread that built it, and the fragment callbacks are called from there.
 */
public class ServiceIncoming extends Handler {
    static final String TAG = ServiceIncoming.class.getSimpleName();

    final InterfaceManager interface_manager;

    private boolean bound = false;
    /**
     * disconnect_from_server and is_connected together decide in onStop whether the binding
     * survives: it is kept only while the service reports a connection and disconnect_from_server
     * is false.
     */
    private boolean disconnect_from_server = true;
    private boolean is_connected = false;

    /**
     * Reads a status from the first two bytes through Tool.b2s; a null array or one shorter than
     * two bytes gives -1, so an error stage with no payload still passes a value.
     */
    public static short CODE(byte[] data) {
        if (data == null || data.length < 2)
            return -1;
        else return Tool.b2s(data[0], data[1]);
    }

    public ServiceIncoming(InterfaceManager fragment_interface) {
        interface_manager = fragment_interface;
        data_sparse = new SparseArray<ServiceIncoming.SparseData>();
    }

    /**
     * Setting false lets a connected client stay bound across onStop, so the service can keep
     * sending to this Handler while the UI is stopped; it has no effect once is_connected is
     * false.
     */
    public void setDisconnectFromServer(boolean disconnect) {
        disconnect_from_server = disconnect;
    }

    public void onStop() {
        // Unbind from service
        if ((!is_connected || disconnect_from_server) && bound) {
            // The unregister message goes out before unbinding, with replyTo naming this client's
            // Messenger. messenger_service is null if the connection never arrived or was lost,
            // and a RemoteException is ignored; in both cases the unbind still happens.
            if (messenger_service != null) {
                try {
                    Message msg = Message.obtain(null, AppService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = messenger;
                    messenger_service.send(msg);
                } catch (RemoteException ex) {}
            }
            interface_manager.context.unbindService(service_connection);
            // Clearing bound lets the next onStart bind again.
            bound = false;
        }
    }

    /**
     * bound becomes true as soon as the binding is made, so a stop before the connection arrives
     * still unbinds.
     */
    public void onStart() {
        if (!bound)
            bound = interface_manager.context.bindService(new Intent(interface_manager.context, AppService.class), service_connection, Context.BIND_AUTO_CREATE);
    }

    public void sendBundle(Bundle bundle, int what) {
        // Requests are dropped silently while messenger_service is null, that is, before
        // onServiceConnected or after onServiceDisconnected; the caller's what becomes the message
        // code.
        if (bundle != null && messenger_service != null) {
        try {
                Message msg = Message.obtain(null, what);
                msg.setData(bundle);
                messenger_service.send(msg);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void sendData(byte[] data, boolean encrypt, int message_code) {
        if (data != null && messenger_service != null) {
            try {
                Bundle bundle = new Bundle();
                // The payload and flag travel under the keys "data" and "encrypt", and
                // message_code goes in what; a null data array sends nothing.
                bundle.putByteArray("data", data);
                bundle.putBoolean("encrypt", encrypt);

                Message msg = Message.obtain(null, message_code);
                msg.setData(bundle);
                messenger_service.send(msg);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    private ServiceConnection service_connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The register message carries this Handler's Messenger in replyTo, which is the only
            // way the code gives the service to reach handleMessage.
            messenger_service = new Messenger(service);
            try {
                Message msg = Message.obtain(null, AppService.MSG_REGISTER_CLIENT);
                msg.replyTo = messenger;
                messenger_service.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
            // bound is set here again, although onStart has already set it from the result of
            // bindService.
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected — process crashed.
            // The binding stays registered and reconnects when the service restarts, so bound stays set.
            messenger_service = null;
        }
    };

    Messenger messenger_service = null;
    /**
     * Wraps this Handler; it is the replyTo of both the register and unregister messages.
     */
    final Messenger messenger = new Messenger(this);

    @Override
    public void handleMessage(Message msg) {

        // Each message carries its stage in what, the full payload size under "length", this
        // chunk's offset under "from" and the bytes under "data"; Bundle.getInt returns 0 for a
        // missing key.
        Bundle bundle = msg.getData();
        final int total_length = bundle.getInt("length");
        final int from = bundle.getInt("from");
        byte[] src_data = bundle.getByteArray("data");
        final int stage = msg.what;

        // An entry in data_sparse means a chunked transfer for this stage is already under way, so
        // the message is taken as a further chunk even when its length is small.
        SparseData sparse = data_sparse.get(stage, null);
        if (sparse == null) {
            // Short messages are handled at once: the five stages named below take their values
            // from bundle fields and ignore data, and every other stage goes to messageHandler
            // with the raw bytes.
            if (total_length <= AppService.byte_limit) {
                switch (stage) {
                    case Stages.service_update_location:
                        interface_manager.fragment_map.updateLocation(
                                bundle.getDouble("latitude"),
                                bundle.getDouble("longitude"));
                        break;

                    case Stages.service_get_location:
                        interface_manager.setLocation(bundle);
                        break;

                    case Stages.service_connection_lost:
                        // is_connected changes only on these two stages, and onStop reads it to
                        // decide whether to unbind.
                        interface_manager.onConnectionChange(false);
                        is_connected = false;
                        break;

                    case Stages.service_connection_ok:
                        interface_manager.onConnectionChange(true);
                        is_connected = true;
                        break;

                    case Stages.service_connection_code:
                        interface_manager.connectionCode(bundle.getShort("code"));
                        break;

                    default: messageHandler(src_data, stage);
                }
            } else {
                // The first chunk of a long payload allocates the whole buffer and copies itself
                // at its offset; for example, total_length 3000 and a first 1000-byte chunk at
                // from 0 give a 3000-byte array with summ 1000.
                sparse = new SparseData(stage, total_length);
                System.arraycopy(src_data, 0, sparse.data, from, src_data.length);
                sparse.summ = src_data.length;

                // Entries are keyed by stage, so only one chunked transfer per stage can be in
                // progress at a time.
                data_sparse.append(stage, sparse);
            }
        } else {
            sparse = data_sparse.get(stage);
            System.arraycopy(src_data, 0, sparse.data, from, src_data.length);
            // Completion is judged by byte count alone. Continuing the example, chunks of 1000
            // bytes at from 1000 and 2000 raise summ to 2000 and then 3000, which equals
            // total_length, so the payload is dispatched. A repeated chunk is counted again, and
            // only an exact match ends the transfer.
            sparse.summ += src_data.length;
            if (sparse.summ == sparse.total_length) {
                // The entry is removed before dispatch, so a later transfer on the same stage
                // starts with a new buffer.
                data_sparse.remove(stage);
                messageHandler(sparse.data, sparse.stage);
            }
        }
    }

    /**
     * Routes a complete reply to the fragment callback for its stage; each callback takes a short
     * status and a byte array, and a stage that matches no case is dropped silently.
     */
    private void messageHandler(byte[] array, int stage) {
        switch (stage) {
            // negative stages carry an error code in the first two bytes
            case -39:
                // Each error stage passes CODE of its payload and a null body to the same callback
                // that its success stage uses, so on this path the callbacks receive a null array.
                interface_manager.fragment_partners.updatePartnerEmail(CODE(array), null);
                break;
            case -38:
                interface_manager.fragment_advertisement.updateAds(CODE(array), null);
                break;
            case -37:
                interface_manager.fragment_map.updateVisibleRegion(CODE(array), null);
                break;
            case -36:
                interface_manager.fragment_map.updateGooglePlace(CODE(array), null);
                break;
            case -35:
                interface_manager.imageData(CODE(array), null);
                break;
            case -34:
                interface_manager.fragment_partners.partnerRegistrationCode(CODE(array), null);
                break;
            case -33:
                interface_manager.fragment_partners.partnerRegistration(CODE(array), null);
                break;
            case -32:
                interface_manager.fragment_partners.deleteStation(CODE(array), null);
                break;
            case -31:
                interface_manager.fragment_partners.stationReviews(CODE(array), null);
                break;
            case -30:
                interface_manager.fragment_partners.deletePhone(CODE(array), null);
                break;
            case -29:
                interface_manager.fragment_partners.insertPhone(CODE(array), null);
                break;
            case -28:
                interface_manager.fragment_partners.updatePhone(CODE(array), null);
                break;
            case -27:
                interface_manager.fragment_partners.deleteItem(CODE(array), null);
                break;
            case -26:
                interface_manager.fragment_partners.insertItem(CODE(array), null);
                break;
            case -25:
                interface_manager.fragment_partners.updateItem(CODE(array), null);
                break;
            case -24:
                interface_manager.fragment_partners.updateAdStatus(CODE(array), null);
                break;
            case -23:
                interface_manager.fragment_partners.deleteStationAd(CODE(array), null);
                break;
            case -22:
                interface_manager.fragment_partners.insertStationAd(CODE(array), null);
                break;
            case -21:
                interface_manager.fragment_partners.updateStationAdTime(CODE(array), null);
                break;
            case -20:
                interface_manager.fragment_partners.updateStationAdText(CODE(array), null);
                break;
            case -19:
                interface_manager.fragment_partners.updateStationAdBanner(CODE(array), null);
                break;
            case -18:
                interface_manager.fragment_partners.updateSpecification(CODE(array), null);
                break;
            case -17:
                interface_manager.fragment_partners.updateStationName(CODE(array), null);
                break;
            case -16:
                interface_manager.fragment_partners.updateStationAddress(CODE(array), null);
                break;
            case -15:
                interface_manager.fragment_partners.updateScheduleDay(CODE(array), null);
                break;
            case -14:
                interface_manager.fragment_partners.updateSchedule(CODE(array), null);
                break;
            case -13:
                interface_manager.fragment_partners.insertStation(CODE(array), null);
                break;
            case -12:
                interface_manager.fragment_partners.updateStationStatus(CODE(array), null);
                break;
            case -11:
                interface_manager.fragment_partners.updatePartnerAddress(CODE(array), null);
                break;
            case -10:
                interface_manager.fragment_partners.updatePartnerName(CODE(array), null);
                break;
            case -9:
                interface_manager.fragment_partners.updatePartnerPhone(CODE(array), null);
                break;
            case -8:
                interface_manager.fragment_partners.updateLogo(CODE(array), null);
                break;
            case -6:
                interface_manager.fragment_partners.updateEnter(CODE(array), null);
                break;
            case -5:
                interface_manager.fragment_map.updateReview(CODE(array), null);
                break;
            case -4:
                interface_manager.fragment_map.updateStationReviews(CODE(array), null);
                break;
            case -3:
                interface_manager.fragment_map.updateStationInfo(CODE(array), null);
                break;
            case -1:
                interface_manager.fragment_map.updateMarkers(CODE(array), null);
                break;

            // Success stages pass status 0 together with the whole payload, whether it arrived as
            // a single message or was reassembled from chunks.
            case Stages.get_station_markers:
                interface_manager.fragment_map.updateMarkers((short) 0, array);
                break;
            case Stages.get_station_info:
                interface_manager.fragment_map.updateStationInfo((short) 0, array);
                break;
            case Stages.get_reviews:
                interface_manager.fragment_map.updateStationReviews((short) 0, array);
                break;
            case Stages.insert_review:
                interface_manager.fragment_map.updateReview((short) 0, array);
                break;

            case Stages.partner_login:
                interface_manager.fragment_partners.updateEnter((short) 0, array);
                break;
            case Stages.upload_logo:
                interface_manager.fragment_partners.updateLogo((short) 0, array);
                break;
            case Stages.update_partner_phone:
                interface_manager.fragment_partners.updatePartnerPhone((short) 0, array);
                break;
            case Stages.update_partner_name:
                interface_manager.fragment_partners.updatePartnerName((short) 0, array);
                break;
            case Stages.update_partner_address:
                interface_manager.fragment_partners.updatePartnerAddress((short) 0, array);
                break;
            case Stages.update_station_status:
                interface_manager.fragment_partners.updateStationStatus((short) 0, array);
                break;
            case Stages.insert_station:
                interface_manager.fragment_partners.insertStation((short) 0, array);
                break;
            case Stages.update_schedule:
                interface_manager.fragment_partners.updateSchedule((short) 0, array);
                break;
            case Stages.update_schedule_day:
                interface_manager.fragment_partners.updateScheduleDay((short) 0, array);
                break;
            case Stages.update_station_address:
                interface_manager.fragment_partners.updateStationAddress((short) 0, array);
                break;
            case Stages.update_station_name:
                interface_manager.fragment_partners.updateStationName((short) 0, array);
                break;
            case Stages.update_specification:
                interface_manager.fragment_partners.updateSpecification((short) 0, array);
                break;
            case Stages.update_ad_banner:
                interface_manager.fragment_partners.updateStationAdBanner((short) 0, array);
                break;
            case Stages.update_ad_text:
                interface_manager.fragment_partners.updateStationAdText((short) 0, array);
                break;
            case Stages.update_ad_time:
                interface_manager.fragment_partners.updateStationAdTime((short) 0, array);
                break;

            case Stages.insert_ad:
                interface_manager.fragment_partners.insertStationAd((short) 0, array);
                break;
            case Stages.delete_ad:
                interface_manager.fragment_partners.deleteStationAd((short) 0, array);
                break;
            case Stages.update_ad_status:
                interface_manager.fragment_partners.updateAdStatus((short) 0, array);
                break;
            case Stages.update_item:
                interface_manager.fragment_partners.updateItem((short) 0, array);
                break;
            case Stages.insert_item:
                interface_manager.fragment_partners.insertItem((short) 0, array);
                break;
            case Stages.delete_item:
                interface_manager.fragment_partners.deleteItem((short) 0, array);
                break;
            case Stages.update_phone:
                interface_manager.fragment_partners.updatePhone((short) 0, array);
                break;
            case Stages.insert_phone:
                interface_manager.fragment_partners.insertPhone((short) 0, array);
                break;
            case Stages.delete_phone:
                interface_manager.fragment_partners.deletePhone((short) 0, array);
                break;
            case Stages.station_reviews:
                interface_manager.fragment_partners.stationReviews((short) 0, array);
                break;
            case Stages.delete_station:
                interface_manager.fragment_partners.deleteStation((short) 0, array);
                break;
            case Stages.partner_registration:
                interface_manager.fragment_partners.partnerRegistration((short) 0, array);
                break;
            case Stages.partner_registration_code:
                interface_manager.fragment_partners.partnerRegistrationCode((short) 0, array);
                break;

            case Stages.get_image_data:
                interface_manager.imageData((short) 0, array);
                break;

            case Stages.get_google_place:
                interface_manager.fragment_map.updateGooglePlace((short) 0, array);
                break;
            case Stages.get_visible_region:
                interface_manager.fragment_map.updateVisibleRegion((short) 0, array);
                break;
            case Stages.select_stations_ads:
                interface_manager.fragment_advertisement.updateAds((short) 0, array);
                break;
            case Stages.update_partner_email:
                interface_manager.fragment_partners.updatePartnerEmail((short) 0, array);
                break;
        }
    }

    /**
     * Holds partly received payloads keyed by stage; an entry leaves only when its byte count
     * reaches total_length exactly.
     */
    final SparseArray<SparseData> data_sparse;

    /**
     * Buffer for one chunked reply: data is sized to total_length up front, and summ counts the
     * bytes copied in so far.
     */
    private class SparseData {
        final int stage, total_length;
        final byte[] data;
        int summ;

        SparseData(int stage, int total_length) {
            this.stage = stage;
            this.total_length = total_length;

            // total_length comes from the sender's "length" value, and every chunk must fit inside
            // it, because System.arraycopy throws when from plus the chunk length exceeds the
            // array.
            data = new byte[total_length];
        }
    }
}
