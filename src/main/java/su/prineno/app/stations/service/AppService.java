/*
 * Background service that owns a Session to the server and a ClientLocation, and relays between
 * one bound client and the server through Messengers. Client messages go to ClientHandler.
 * Registering stores the reply Messenger and starts or stops session reading by network state.
 * Location requests are answered locally. Exceptions are sent to the server or saved as .exlog
 * files. Every other code is framed and sent through sendData. Session reports go to the server
 * handler, which splits server payloads into code and body for the client, flushes saved logs once
 * connected, and passes on connection state. onCreate must run first because it sets the context,
 * session, location provider and log directory that both handlers use.
 */
package su.prineno.app.stations.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import su.prineno.app.stations.Stages;
import su.prineno.app.stations.tool.AES;
import su.prineno.app.stations.tool.Logcat;
import su.prineno.app.stations.tool.Tool;

public class AppService extends Service {

	/**
	 * This action is only logged in onStartCommand.
	 */
	static final String ACTION_UPDATE_APK = "ACTION_UPDATE_APK";
	/**
	 * These codes share the ClientHandler switch with Stages codes, so they must differ from them
	 * or the duplicate case labels will not compile.
	 */
	public static final int MSG_REGISTER_CLIENT = 1001;
	public static final int MSG_UNREGISTER_CLIENT = 1002;
	/**
	 * Chunk size, in bytes, for payloads forwarded to the client. For example, 1,200,000 bytes go
	 * out as three messages starting at 0, 500000 and 1000000.
	 */
	public final static int byte_limit = 500 * 1000;
	static final String TAG = AppService.class.getSimpleName();

	static final String exlog = ".exlog";
	/**
	 * Saved exception files are named with a timestamp down to the millisecond, so two saves get
	 * distinct names unless they fall in the same millisecond.
	 */
	static final SimpleDateFormat exlog_name_format = new SimpleDateFormat(
			"dd_MM_yyyy_HH_mm_ss_SSS");

	private Session session;
	private ClientLocation location_provider;

	private Handler server_handler;
	/**
	 * The binder returned by onBind wraps this messenger. ClientHandler is created during service
	 * construction, so client messages run on the service's main thread.
	 */
	private final Messenger messenger = new Messenger(new ClientHandler());
	/**
	 * Stays null until MSG_REGISTER_CLIENT arrives, and every send to the client checks it first.
	 */
	private Messenger client_messenger;

	private Context context;

	/**
	 * Возвращает каталог для временных файлов
	 */
	private String getCachePath() {
		// Uses the external cache when external storage is mounted or cannot be removed, and the
		// internal cache otherwise. getExternalCacheDir can return null, which is why a second
		// fallback to the internal cache follows.
		File cache_path = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)
				|| !Environment.isExternalStorageRemovable() ? context.getExternalCacheDir()
				: context.getCacheDir();
		String cache_dir = cache_path != null ? cache_path.getPath()
				: context.getCacheDir().getPath();
		File cache_file = new File(cache_dir);
		// mkdir creates only the last directory level.
		if (!cache_file.exists())
			cache_file.mkdir();

		return cache_file.getPath();
	}

	/**
	 * Set at the end of onCreate. loadLogs and the exception save path both build file paths from
	 * it.
	 */
	String exlog_path;

	/**
	 * Joins the lines with newlines into one message. A service has no activity window, so the
	 * dialog is given a system alert window type.
	 */
	private void createWarningDialog(String[] msg) {

		if (msg == null || msg.length < 1)
			return;

		StringBuilder sb = new StringBuilder();
		for (String line : msg)
			sb.append(line).append('\n');

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Ашипка :'(");
		builder.setMessage(sb.toString());

		AlertDialog alert = builder.create();
		alert.getWindow().setType(LayoutParams.TYPE_SYSTEM_ALERT);
		alert.show();

		// The message view is looked up after show() because the dialog builds its views when it
		// is shown.
		TextView textView = (TextView) alert.findViewById(android.R.id.message);
		textView.setTextSize(10.0f);
		textView.setTextColor(Color.RED);

	}

	@Override
	public void onCreate() {
		super.onCreate();

		context = getApplicationContext();
		server_handler = createServerHandler();

		session = new Session(context);
		// Routes every Session event to createServerHandler's handler.
		session.setHandler(server_handler);

		location_provider = new ClientLocation(getApplicationContext());

		exlog_path = getCachePath();
	}

	/**
	 * Загружает с диска содержимое всех файлов с расширением .exlog и удаляет прочитанные файлы:
	 * вызывающий сразу отправляет их на сервер, и в следующей сессии они не уйдут повторно
	 */
	private List<byte[]> loadLogs() {

		// Accepts plain files whose text after the last dot equals ".exlog".
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {

				if (pathname.isDirectory())
					return false;

				String path = pathname.getPath();
				String ext = path.substring(path.lastIndexOf("."));
				return ext.equals(exlog);
			}
		};

		File exlog_dir = new File(exlog_path + File.separator);
		File[] files_list = exlog_dir.listFiles(filter);

		// Names are collected first and each file is then reopened by its full path.
		List<String> name_list = new ArrayList<String>();
		if (files_list != null && files_list.length > 0)
			for (File file : files_list)
				name_list.add(file.getName());

		List<byte[]> exception_list = new ArrayList<byte[]>();
		for (String file_name : name_list) {
			File file = new File(exlog_path + File.separator + file_name);
			int size = (int) file.length();
			byte[] bytes = new byte[size];
			try {
				BufferedInputStream buf = new BufferedInputStream(
						new FileInputStream(file));
				buf.read(bytes, 0, bytes.length);
				buf.close();
				exception_list.add(bytes);
				// A file is deleted only after a successful read, so a file that fails is left in
				// place for the next call.
				file.delete();
			} catch (FileNotFoundException e) {
				Logcat.e(TAG, "FileNotFoundException [" + file_name + "] "
						+ e.getMessage());
			} catch (IOException e) {
				Logcat.e(TAG,
						"IOException [" + file_name + "] " + e.getMessage());
			}
		}
		return exception_list;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The superclass result is used only for logging. Every path below returns START_STICKY.
		int return_int = super.onStartCommand(intent, flags, startId);
		printState(return_int, flags);

		// After a kill, a sticky service can be restarted with a null intent; it is then just kept
		// running.
		if (intent == null || intent.getAction() == null)
			return Service.START_STICKY;

		if (intent.getAction().equals(ACTION_UPDATE_APK)) {
			Logcat.i(TAG, "intent is ACTION_APK");

		} else if (intent.getAction().equals("connect")) {
			if (session != null)
				session.startRead();

		} else if (intent.getAction().equals("disconnect")) {
			if (session != null)
				session.stopRead();
		}

		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The session is nulled after destruction, so a later sendData call or start command skips
		// it.
		if (session != null) {
			session.destroy();
			session = null;
		}

		if (location_provider != null) {
			// Stops location updates and detaches the client so that ClientLocation stops sending
			// to it.
			location_provider.setUpdate(false);
			location_provider.bindMessenger(null);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	private void printState(int return_int, int flags) {

		switch (flags) {
		case Service.START_FLAG_RETRY:
			Logcat.i(TAG, "onStartCommand() flags START_FLAG_RETRY");
			break;
		case Service.START_FLAG_REDELIVERY:
			Logcat.i(TAG, "onStartCommand() flags START_FLAG_REDELIVERY");
			break;
		default:
			Logcat.i(TAG, "onStartCommand() flags " + flags);
		}

		switch (return_int) {
		case Service.START_STICKY:
			Logcat.i(TAG, "onStartCommand() return START_STICKY");
			break;
		case Service.START_NOT_STICKY:
			Logcat.i(TAG, "onStartCommand() return START_NOT_STICKY");
			break;
		case Service.START_REDELIVER_INTENT:
			Logcat.i(TAG, "onStartCommand() return START_REDELIVER_INTENT");
			break;
		default:
			break;
		}
	}

	/**
	 * Frames a message as a two-byte big-endian code followed by the data. For example, code 5
	 * with 3 data bytes gives 5 bytes: 00 05 and then the data. The code is cut to 16 bits, so
	 * 40000 becomes -25536.
	 */
	public void sendData(int code, byte[] data) {

		if (session == null)
			return;

		// без данных отправляется только двухбайтовый код
		if (data == null || data.length <= 0) {
			session.sendDATA(Tool.s2b((short) code));
			return;
		}

		Logcat.i(TAG, "######### SEND DATA. STAGE[" + code + "] data["
				+ data.length + "]");

		ByteBuffer byte_buffer = ByteBuffer.allocate(2 + data.length);
		byte_buffer.order(ByteOrder.BIG_ENDIAN);
		byte_buffer.putShort((short) code);
		byte_buffer.put(data);

		session.sendDATA(byte_buffer.array());
		byte_buffer.clear();
	}

	private Handler createServerHandler() {

		// Created in onCreate on the main thread, so Session events are handled on the main
		// looper.
		return new Handler() {

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {

				// данные от сервера: первые два байта - код, остальное передаётся клиенту
				case Session.HANDLER_data:
					byte server_data[] = (byte[]) msg.obj;
					// The first two bytes are the code and the rest is the body. For example, a
					// 7-byte message gives a 5-byte body.
					byte[] data = Arrays.copyOfRange(server_data, 2,
							server_data.length);
					short stage = Tool.b2s(server_data[0], server_data[1]);

					if (client_messenger != null)
						try {

							// большие данные отправляются клиенту частями
							if (data.length > byte_limit) {

								// Every chunk carries the total length and its start offset so the
								// client can reassemble the payload. For 1,200,000 bytes the last
								// chunk holds 200,000 bytes.
								for (int i = 0; i < data.length; i += byte_limit) {

									int to = i + byte_limit;
									if (to > data.length)
										to = data.length;

									byte[] chunk = Arrays.copyOfRange(
											data, i, to);

									Message client_msg = Message.obtain(null,
											stage);
									Bundle bundle = new Bundle();
									bundle.putByteArray("data", chunk);
									bundle.putInt("length", data.length);
									bundle.putInt("from", i);
									client_msg.setData(bundle);

									client_messenger.send(client_msg);
									try {
										// Pauses 50 ms between chunks on this handler's thread, so
										// three chunks hold that thread for about 150 ms.
										Thread.sleep(50);
									} catch (InterruptedException e1) {
									}
								}

							} else {
								Message client_msg = Message.obtain(null, stage);
								Bundle bundle = new Bundle();
								bundle.putByteArray("data", data);
								bundle.putInt("length", data.length);
								// Small payloads use the same keys with offset 0, so the client
								// reads both cases the same way.
								bundle.putInt("from", 0);
								client_msg.setData(bundle);
								client_messenger.send(client_msg);
							}
						} catch (TransactionTooLargeException e1) {
							Logcat.e(TAG,
									"Cant send data to client TransactionTooLargeException[ "
											+ e1.getMessage()
											+ " ]");
							e1.printStackTrace();
						} catch (RemoteException e) {
							Logcat.e(TAG, "Cant send data to client RemoteException[ "
								+ e.getMessage() + " ]");
						}
					break;

				// отправляет на сервер сохранённые логи и уведомляет клиента
				case Session.HANDLER_connection_ok:
					// Loading also deletes the files, and each log is then framed with the
					// apk_exception code in the same layout as sendData. Empty logs are skipped.
					List<byte[]> logs = loadLogs();
					for (byte[] log : logs) {
						if (log == null || log.length == 0)
							continue;

						ByteBuffer byte_buffer = ByteBuffer.allocate(2
								+ log.length);
						byte_buffer.order(ByteOrder.BIG_ENDIAN);
						byte_buffer.putShort(Stages.apk_exception);
						byte_buffer.put(log);

						session.sendDATA(byte_buffer.array());
						byte_buffer.clear();
					}

					if (client_messenger != null)
						try {
							Bundle bundle = new Bundle();
							// Tells the client the connection is up.
							Message client_msg = Message.obtain(null, Stages.service_connection_ok);
							if (bundle != null)
								client_msg.setData(bundle);
							client_messenger.send(client_msg);

						} catch (RemoteException e) {
							Logcat.e(TAG, "Cant send data to client [ "
									+ e.getMessage() + " ]");
						}
					break;

				// уведомляет клиента о потере соединения
				case Session.HANDLER_connection_error:
					if (client_messenger != null)
						try {
							Bundle bundle = new Bundle();
							// Tells the client the connection is lost.
							Message client_msg = Message.obtain(null, Stages.service_connection_lost);
							if (bundle != null)
								client_msg.setData(bundle);

							client_messenger.send(client_msg);

						} catch (RemoteException e) {
							Logcat.e(TAG, "Cant send data to client [ "
									+ e.getMessage() + " ]");
						}
					break;

				// передаёт клиенту код сервера, если он пришёл
				case Session.HANDLER_code:

					if (client_messenger != null)
						try {
							Bundle bundle = new Bundle();
							Message client_msg = Message.obtain(null, Stages.service_connection_code);

							// A code reaches the client only when obj is a Short; any other value
							// sends nothing.
							if (msg.obj != null) {
								if (msg.obj instanceof Short) {
									bundle.putShort("code", (Short) msg.obj);

									if (bundle != null)
										client_msg.setData(bundle);

									client_messenger.send(client_msg);
								}
							}
						} catch (RemoteException e) {
							Logcat.e(TAG, "Cant send data to client [ "
									+ e.getMessage() + " ]");
						}
					break;

				default:
					break;
				}
			}
		};
	}

	/**
	 * Client requests run on the main thread and may use session, location_provider and
	 * client_messenger directly.
	 */
	class ClientHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// исключение: отправить на сервер или сохранить в файл
			case Stages.apk_exception:
				Bundle data = msg.getData();
				byte[] exception = null;
				String[] exception_info = data.getStringArray("exception");
				if (exception_info != null)
					exception = Tool.stringAToByteA(exception_info);

				if (exception != null) {

					// The exception is sent at once when connected. Otherwise it is saved as a
					// timestamped .exlog file that loadLogs sends on the next
					// HANDLER_connection_ok.
					if (session != null && session.isConnected()) {

						ByteBuffer byte_buffer = ByteBuffer.allocate(2
								+ exception.length);
						byte_buffer.order(ByteOrder.BIG_ENDIAN);
						byte_buffer.putShort(Stages.apk_exception);
						byte_buffer.put(exception);

						session.sendDATA(byte_buffer.array());
						byte_buffer.clear();

					}

					else {

						String new_exception_path = exlog_path
								+ File.separator + exlog_name_format.format(new Date())
								+ exlog;

						try {
							BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(new_exception_path));
							bos.write(exception);
							bos.flush();
							bos.close();
						} catch (IOException e) {
							Logcat.e(TAG, "Cant save exception to file [ "
									+ new_exception_path + " ] "
									+ e.getMessage());
						}
					}
				}

				// The dialog is shown whenever exception strings arrived, whether they were sent
				// or saved.
				createWarningDialog(exception_info);
				break;

			// включение или выключение обновления локации
			case Stages.service_update_location:
				if (location_provider != null) {
					// A missing "update" key reads as false and turns updates off.
					location_provider.setUpdate(msg.getData().getBoolean("update"));
				}
				break;

			// запрос текущей локации
			case Stages.service_get_location:
				// The request code is echoed back so the client can match the reply to its
				// request. A missing value reads as 0.
				Bundle local_data = new Bundle();
				Bundle data_loc = msg.getData();
				local_data.putInt("request_code",
						data_loc.getInt("request_code"));
				if (location_provider != null) {
					Location location = location_provider.getLocation();
					boolean enable = location_provider.isEnabled();

					if (location != null) {

						local_data.putDouble("latitude", location.getLatitude());
						local_data.putDouble("longitude",
								location.getLongitude());
						local_data.putBoolean("provider_enabled", enable);
					} else {
						// Zero coordinates mean no fix, and provider_enabled lets the client tell
						// a disabled provider from one still waiting for a fix.
						local_data.putDouble("latitude", 0);
						local_data.putDouble("longitude", 0);
						local_data.putBoolean("provider_enabled", enable);
					}
				} else {
					local_data.putDouble("latitude", 0);
					local_data.putDouble("longitude", 0);
					local_data.putBoolean("provider_enabled", false);
				}

				try {
					Message client_msg = Message.obtain(null, Stages.service_get_location);
					client_msg.setData(local_data);
					// With no registered client there is no one to answer.
					if (client_messenger != null)
						client_messenger.send(client_msg);
				} catch (RemoteException e) {
				}
				break;

			// регистрация клиента: чтение сессии по состоянию сети, привязка к локации
			case MSG_REGISTER_CLIENT:

				// Reading is matched to the current network, using the same test as AppReceiver.
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo net_info = cm.getActiveNetworkInfo();
				if (net_info != null && net_info.isConnected())
					session.startRead();
				else
					session.stopRead();

				// The replyTo messenger becomes the only client, and a later registration replaces
				// it.
				client_messenger = msg.replyTo;
				location_provider.bindMessenger(client_messenger);
				break;

			case MSG_UNREGISTER_CLIENT:
				client_messenger = null;
				location_provider.bindMessenger(null);
				// Reading stops on unregister whatever the network state.
				session.stopRead();
				break;

			// остальные коды отправляются на сервер
			default:
				Bundle bundle_data = msg.getData();

				// нет соединения - сообщаем клиенту
				if (!session.isConnected() && client_messenger != null) {
					try {
						Bundle bundle = new Bundle();
						bundle.putByteArray("data", null);
						Message client_msg = Message.obtain(null, Stages.service_connection_lost);
						if (bundle != null)
							client_msg.setData(bundle);
						client_messenger.send(client_msg);
					} catch (RemoteException e) {
						Logcat.e(TAG, "Cant send data to client [ "
								+ e.getMessage() + " ]");
					}
					return;
				}

				if (bundle_data != null) {

					byte[] data_to_server = msg.getData().getByteArray("data");
					// When "encrypt" is set, only the body is encrypted with the session's AES
					// key. sendData adds the plain code in front of the encrypted bytes.
					if (bundle_data.getBoolean("encrypt")) {
						byte[] encrypt_data = AES.encrypt(data_to_server,
								session.getAESKey());
						sendData(msg.what, encrypt_data);

					} else {
						sendData(msg.what, data_to_server);
					}
				} else {
					sendData(msg.what, null);
				}

				break;
			}
		}
	}
}
