/*
 * A background thread that keeps one TCP connection to AppSettings.address and AppSettings.port,
 * performs a handshake that ends with sending the session AES key encrypted with the server's RSA
 * key, and then reads length-prefixed blocks and hands each to the Handler as HANDLER_data. Its
 * loop dispatches on the volatile session_state: Pause waits on the Session monitor, Read either
 * connects or reads one block, and Destroy closes the socket and ends the loop. Writes go through
 * the inner ThreadOut, which drains a queue of byte arrays into the current output stream, and a
 * timer thread queues an empty block every 30 seconds as a heartbeat. startRead, stopRead and
 * destroy are called from other threads; they change the state and then either wake the waiting
 * loop or close the input stream to unblock a pending read.
 */
package su.prineno.app.stations.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import su.prineno.app.stations.AppSettings;
import su.prineno.app.stations.tool.AES;
import su.prineno.app.stations.tool.Logcat;
import su.prineno.app.stations.tool.RSA;

public class Session extends Thread {
	static final String TAG = Session.class.getSimpleName();
	
	public final static int HANDLER_data = 20;
	public final static int HANDLER_connection_ok = 21;
	public final static int HANDLER_connection_error = 22;
	public final static int HANDLER_connection_mess = 23;

	public final static int HANDLER_disconnection_ok = 24;
	public final static int HANDLER_disconnection_error = 25;
	public final static int HANDLER_disconnection_mess = 26;
	
	public final static int HANDLER_heartBeat_ok = 27;
	public final static int HANDLER_heartBeat_error = 28;
	public final static int HANDLER_heartBeat_mess = 29;
	
	public final static int HANDLER_code = 30;

	final static byte SESSION_Read    = 1;
	final static byte SESSION_Pause   = 2;
	final static byte SESSION_Destroy = 3;

    final Context context;
	final Thread timer_thread;

	private int ver_code;
	private final String AES_key;
    private volatile byte session_state;
    boolean run;
    
    Socket socket;
	private DataInputStream in;
	final ThreadOut thread_out; // поток вывода

	private boolean connected;
	private Handler handler;
	short server_code;
	boolean heartbeat;

public Session(Context context) {
	
	// получаем код версии программы
	try {   PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        ver_code = pInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e1) { ver_code = 0; }
	
	// One AES key per Session; every reconnect sends this same key again.
	AES_key = AES.createKey();
	run = true;
	this.context=context;
	// Starting in Pause means nothing connects until startRead is called.
	session_state = SESSION_Pause;
	connected = false;
	heartbeat = true;
	
	thread_out=new ThreadOut();
	thread_out.setDaemon(true);
	thread_out.start();
	setDaemon(true);
	start();

	
	Runnable runnable = new Runnable() {
		// This field shadows Session.run, so the heartbeat loop ends only through an interrupt,
		// which destroy sends.
		public boolean run = true;
		@Override
		public void run() {
			while (run) {
				try {
					// sendDATA drops the empty block unless the session is reading; ThreadOut
					// writes it as a lone zero length.
					if (heartbeat) sendDATA(new byte []{});
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					Logcat.e(TAG,"InterruptedException [ " + e.getMessage() + " ]");
					run = false;
				}
			}
		}
	};
	
	timer_thread = new Thread(runnable);
	timer_thread.setDaemon(true);
	timer_thread.setName("Timer server heartbeat");
	timer_thread.start();
	
}


@Override
public void run() {
	// Each handler does one step and returns, so a state change made by another thread is seen on
	// the next pass.
	while (run) {
		switch (session_state)
		{
		case SESSION_Read:
			session_Read();
		break;
		
		case SESSION_Pause:
			session_Pause();
		break;
		
		case SESSION_Destroy:
			session_Destroy();
		break;
		}
	} // run
}
  


private void session_Pause() { 
	synchronized (this) {
		if (connected) { // пауза пришла не во время readInt(): соединение уже закрыто в stopRead()
			connected = false;
			message(HANDLER_connection_error, null);
		}
		try {
			// After a wake-up the method returns and run() dispatches on the new state.
			if (session_state == SESSION_Pause) wait(); // проверка под блокировкой: notify() из startRead()/destroy() не теряется
		} catch (InterruptedException e) {
			Logcat.e(TAG,"InterruptedException [ " + e.getMessage() + " ]");
		}
	}
}

/**
 * Режим чтения данных.
 * Проверяется состояние соединения перед чтение входных данных и в случае разрыва соединения оно восстанавливается
 */
@SuppressWarnings("deprecation")
private void session_Read() {

        if (connected) { // соединение установлено
            	try {
            		// A read that stays idle for 40 s throws SocketTimeoutException, which marks
            		// the connection lost so the next pass reconnects.
            		socket.setSoTimeout(40000);
            		// DataInputStream.readInt reads a four-byte big-endian length prefix.
            		int data_size = in.readInt();
            		// A length of zero or below delivers nothing, and readBlock is not called for
            		// it.
            		if (data_size>0) {
            			byte []data = readBlock(data_size);
            			if (handler!=null) {
            				handler.sendMessage(handler.obtainMessage(HANDLER_data, data));
            			}
            		}
					
            	} catch (SocketTimeoutException ex) {
					// Лог ошибки
					Logcat.e(TAG,"SocketTimeoutException: " + ex.getMessage());
					message(HANDLER_connection_error,"Таймаут подключения");
					connected = false;
				} catch (IOException ex) {
					Logcat.e(TAG,"IOException: " +ex.getMessage());
					message(HANDLER_connection_error, null);
					// Also reached when stopRead or destroy closes the input stream under a
					// blocked readInt; with connected false, session_Pause does not report the
					// error again.
					connected = false;
				}
		} else {
			// Reconnect branch: any old socket, input stream and writer stream are dropped first.
			closeSocket();
	        socket = null;
	        
			try {
				InetSocketAddress	addr = new InetSocketAddress(AppSettings.address, AppSettings.port); // Создаем адрес подключения к серверу
				socket = new Socket();
				// 30 s connect timeout; timeout and unknown-host failures retry on the next pass
				// at once, while other I/O errors first sleep 10 s.
				socket.connect(addr, 30000);	//- 0 непрерывное
			} catch (SocketTimeoutException ex) {
				Logcat.e(TAG,"Error: SocketTimeoutException: " + ex.getMessage());
				message(HANDLER_connection_error,"Таймаут подключения");
				return;
			} catch (UnknownHostException ex) {
				Logcat.e(TAG,"UnknownHostException: " + ex.getMessage());
				message(HANDLER_connection_error, "Ошибка хоста");
				return;
			} catch (IOException ex) {
				Logcat.e(TAG,"IOException: " + ex.getMessage());
				message(HANDLER_connection_error, "Ошибка соединения");
				try {Thread.sleep(10000);} catch (InterruptedException e) {Logcat.e(TAG,"InterruptedException: " + e.getMessage());}
				return;
			}
			
			if (socket!=null) {
				try {
					socket.setSoTimeout(40000);
					// Открываем потоки
					in  = new DataInputStream (socket.getInputStream());
					DataOutputStream out = new DataOutputStream(socket.getOutputStream());
					// setDataOutputStream also clears anything queued for the previous connection.
					thread_out.setDataOutputStream(out);
					
					
					// отправляем код версии
					out.writeInt(ver_code);
					out.flush();
				// читаем ответ	
					server_code = in.readShort();
					
					if (server_code!=0) { // сервер вернул ненулевой код
						if (handler!=null) {
		    				handler.sendMessage(handler.obtainMessage(HANDLER_code, Short.valueOf(server_code)));
		    			}
						// The state is Read here, so destroy switches it to Destroy and the loop
						// closes the socket on its next pass.
						destroy();
					} else { // код 0, продолжаем обмен данными.
						// читаем публичный ключ RSA от сервера
						int pklen=in.readInt();
						byte []RSApublicKey = readBlock(pklen);
						PublicKey RSASessionPublicKey = RSA.getPublicKey(RSApublicKey);
						
						// шифруем ключ AES публичным ключом RSA
						byte [] encryptedAESkey = RSA.encrypt(AES_key, RSASessionPublicKey);
						// отсылаем зашифрованный ключ AES серверу
						int lpklen = encryptedAESkey.length;
						out.writeInt(lpklen);
						out.write(encryptedAESkey, 0, lpklen);
						out.flush();

						// Set only after the key is sent; any handshake exception leaves it false,
						// so the next pass closes the socket and reconnects.
						connected = true;
						message(HANDLER_connection_ok, "ok");
					}
				} catch (SocketTimeoutException ex) {
					// Лог ошибки
					Logcat.e(TAG,"SocketTimeoutException: " +ex.getMessage());
					message(HANDLER_connection_error, "SocketTimeoutException");
	            				
				} catch (IOException ex) {
					Logcat.e(TAG,"IOException: " +ex.getMessage());
					message(HANDLER_connection_error, "IOException");
				}
			}
		}
   }

    
private void session_Destroy() {
	// Closes the socket and input stream and reports disconnection_ok; the loop ends whatever the
	// close outcome.
	if (socket!=null)
		try {
			socket.close();
			if (socket.isClosed()) {
				try {
					if (in !=null) in.close();
				} catch (IOException e) {
				    Logcat.e(TAG,"Error close in/out streams: " + e.getMessage());
				}
				in = null;
				socket = null;
				
				message(HANDLER_disconnection_ok, "Socket closed");
			} else {
				socket.close();
			}
			
		} catch (IOException e) {
			Logcat.e(TAG,"Connection closed error: " + e.getMessage());
			message(HANDLER_disconnection_error, "Connection closed error: " + e.getMessage());
		}
	connected = false;
	run = false;
   }


    
/**
 * @return true - соединение установлено 
 */
public boolean isConnected() { return connected; }
    
/**
 *  Устанавливает Handler для сообщений сессии
 */
public void setHandler (Handler handler) { this.handler = handler; }
    
/**
 * Данный метод запускает поток чтения данных
 */
public void startRead() {
	heartbeat = true;
	// The state change and notify happen under the monitor, so session_Pause's check-then-wait
	// cannot miss the wake-up.
	if (session_state==SESSION_Pause) {
		synchronized (this) {	
			session_state = SESSION_Read;
			notify();
		}
	}
}

/**
 *  Данный метод ставит на паузу поток чтения данных. 
 *  При этом отключается ожидание входных данных (in.readInt()).
 */
public void stopRead() {
	heartbeat = false;
	// Only a reading session is paused; the socket stays open, but because session_Pause clears
	// connected, each resume reconnects and repeats the handshake.
	if (session_state==SESSION_Read) {
		session_state = SESSION_Pause;
	    try {
			if (in !=null) in.close(); // что бы освобождался in.readInt(), которое может ожидать входящих данных
		} catch (IOException e) {
			Logcat.e(TAG,"stopRead() close socket IOException: ", e);
		}
	}
}
    
/**
 *  Данный метод закрывает соединение и уничтожает Thread
 */
public void destroy() {
	// The writer and heartbeat are stopped first so nothing more is queued during teardown.
	thread_out.stopThread();
	heartbeat = false;
	timer_thread.interrupt();
	// A paused loop is woken under the monitor; a reading loop is unblocked by closing its input
	// stream.
	if (session_state==SESSION_Pause) {
		synchronized (this) {	
			session_state = SESSION_Destroy;
			notify();
		}
	} else {
		session_state = SESSION_Destroy;
		try {
		    if (in !=null) in.close(); // что бы освобождался in.readInt(), которое может ожидать входащих данных
		} catch (IOException e) {
			Logcat.e(TAG,"destroy() close socket IOException: ", e);
		}
	}
}
    
/**
 *  Метод для отправки данных.
 * Если пуст, то это команда проверки соединения
*/
public void sendDATA(byte [] data) {
	// пишем в поток
	if (session_state==SESSION_Read && thread_out!=null) {
		// Data is dropped unless the session is reading; ThreadOut also drops it when it has no
		// stream or already holds 30 blocks.
		thread_out.outData(data);
	}
}

/**
 * @return ключ шифрования для этой сессии
 */
public String getAESKey() { return AES_key; }

@SuppressWarnings("deprecation")
private void closeSocket() {
	if (socket!=null) 
		try {
			this.socket.close();
			if (this.socket.isClosed()) {
				try {
					if (in !=null) in.close();
					// Also closes the writer's stream so ThreadOut stops writing to the dead
					// connection.
					thread_out.setDataOutputStream(null);
				} catch (IOException e) {
				    Logcat.e(TAG,"Error close in/out streams: " + e.getMessage());
				}
				in = null;
				this.socket = null;
			} else {this.socket.close();}
		} catch (IOException e) {
			Logcat.e(TAG,"Connection closed error: " + e.getMessage());
		}
 }




/**
 * Читает блок заданной длины из входного потока.
 * Буфер растёт по мере фактического поступления данных.
 */
private byte[] readBlock(int size) throws IOException {
	// Example: a size of 20000 gives 8192-byte chunks, read as 8192, 8192, then 3616 if each read
	// fills; shorter reads just loop more, size 0 returns an empty array, and an early end of
	// stream throws EOFException.
	if (size < 0) throw new IOException("Invalid block size: " + size);
	int chunk_size = Math.min(size, 8192);
	ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk_size);
	byte []chunk = new byte [chunk_size];
	int remaining = size;
	while (remaining > 0) {
		int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
		if (n < 0) throw new EOFException();
		buffer.write(chunk, 0, n);
		remaining -= n;
	}
	return buffer.toByteArray();
}

private void message(int what, String str) {
	// Without a Handler, status messages are dropped.
	if (handler!=null) {
		handler.sendMessage(handler.obtainMessage(what, str));
	}
}

class ThreadOut extends Thread {
	final String tag = ThreadOut.class.getSimpleName();
	/**
	 * Used as a FIFO queue: blocks are appended and taken from index 0.
	 */
	private final List<byte []> stack;
	private DataOutputStream out;
	/**
	 * True while the writer is idle; outData sends a notify only then.
	 */
	private volatile boolean ready;
	private volatile boolean run; 
	
	 ThreadOut() {
		 super("ThreadOut");
		 setDaemon(true);
		 stack = Collections.synchronizedList(new ArrayList<byte []>());
		 ready = true;
		 run = true;
	 }

	 void setDataOutputStream(DataOutputStream data_output_stream) {
		// Null closes the current stream; a new stream replaces the old one without closing it.
		if (data_output_stream == null && out !=null) {
			try {
				out.close();
				out = null;
			} catch (IOException e) {}  
		} else {
			out = data_output_stream;
		}
		// Either call empties the queue, so blocks queued for one connection are never written to
		// another.
		if (stack.size()>0) stack.clear();
	}
	 
	 void outData(byte [] data) {
		 if (run==true && out!=null && data!=null) {
			 // The queue holds at most 30 blocks and extra blocks are dropped; the clone lets the
			 // caller reuse its array.
			 if (stack.size()< 30) stack.add(data.clone());
			 if (ready) synchronized (ThreadOut.this) {notify();}
		 }
	 }
	 
	 void stopThread() {
		 run = false;
		 ready = false;
		 stack.clear();
		 try {
			if (out != null) {out.close(); out = null;}
		 } catch (IOException e) {}
		 this.interrupt();
		 synchronized (this) {notify();} // чтобы поток не остался в wait()
	 }

	 @Override
	 public void run() {
		 while (run == true) {
			 try { 
				DataOutputStream out = this.out; // stopThread()/setDataOutputStream(null) могут обнулить поле во время записи
				if(out!=null) {
					// Frame format: a four-byte length, then the body; an empty block is sent as
					// the length 0 alone.
					while (stack.size()>0) {
						if (ready) ready = false;
						byte [] data = stack.remove(0);
						if (data.length==0) {
							out.writeInt(0);
							out.flush();
						} else {
							out.writeInt(data.length);
							out.write(data, 0, data.length);
							out.flush();
						}
					}
				}
				ready = true;
				// The wait condition is checked under the monitor that outData notifies on; on an
				// IOException the block was already removed and is lost, and the loop goes on.
				synchronized (ThreadOut.this) {if (out == null || stack.isEmpty()) wait();}
			 } catch (IOException e) {Logcat.e(tag, "ThreadOut: IOException[ " +  e.getMessage() + " ]");
			 } catch (InterruptedException e) {Logcat.e(tag, "ThreadOut: InterruptedException[ " +  e.getMessage() + " ]");}
		 }
	 }
}
}
