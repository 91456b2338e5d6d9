/*
 * Gathers static helpers for an Android app: screen metrics and unit scaling, byte and bit
 * packing, Java serialization, bitmap decoding and compositing, network checks, and a few string,
 * time and distance conversions. versionSetup fills the shared static screen fields (W, H,
 * density, ratio and others). px, pxW, pxH, W, H, mm, unit, fontSize and the first getMarkerBitmap
 * read those fields, so versionSetup has to run first; until then the fields are zero and these
 * helpers return 0. The short, int, float and long byte converters come in matched pairs that use
 * big-endian order. The sampled bitmap decoders read the image bounds first and then decode a
 * downsampled copy.
 */
package su.prineno.app.stations.tool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Formatter;

import su.prineno.app.stations.AppSettings;

/**
 * Holds only static state and methods and is never instantiated here. The screen fields below are
 * written by versionSetup and read by the scaling helpers without any locking.
 */
public class Tool {

    /**
     * Log tag, the simple class name, used by the Logcat and Log calls below.
     */
    static final String TAG = Tool.class.getSimpleName();

    /**
     * use xdpi, ydpi, density, scaledDensity for use display metrics
     */
    public static float xdpi, ydpi, density, scaledDensity;
    /**
     * Full display size in pixels, status bar included; W and H below hold the usable size.
     */
    public static int screen_w, screen_h;
    /**
     * Aspect ratios of the usable area, W / H and H / W, set together in versionSetup.
     */
    public static float width_to_height;
    public static float height_to_width;
    /**
     * Usable height in pixels: the display height minus the status bar height.
     */
    public static int H;
    /**
     * Usable width in pixels; the status bar does not reduce it, so it equals screen_w.
     */
    public static int W;
    /**
     * Each is the pixel size multiplied by density, not a size in dp.
     */
    public static float dp_width;
    public static float dp_height;
    /**
     * Scale factor used by px, dp_ and unit(2): the system density, raised or lowered by
     * versionSetup according to how large 70 dp is on the shorter screen side.
     */
    public static float ratio;

    @SuppressLint("NewApi")
    public static void versionSetup(Activity context) {
        int status_bar_height = 0;
        // Looks up the system status bar height resource; if it is missing, resourceId is 0 and
        // the bar counts as 0 px.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            status_bar_height = context.getResources().getDimensionPixelSize(resourceId);
        }

        if (Build.VERSION.SDK_INT > 12) {
            Point size = new Point();

            // From API 18 getRealSize is used, which measures the whole display, including any
            // system navigation area; getSize on older versions returns the size available to the
            // app.
            if (Build.VERSION.SDK_INT > 17) {
                context.getWindowManager().getDefaultDisplay().getRealSize(size);
            } else {
                context.getWindowManager().getDefaultDisplay().getSize(size);
            }

            W = size.x;
            H = size.y - status_bar_height;
            screen_w = size.x;
            screen_h = size.y;

        } else {
            // Below API 13 only the older getWidth and getHeight calls on Display are used, since
            // the Point-based calls do not exist there.
            W = context.getWindowManager().getDefaultDisplay().getWidth();
            H = context.getWindowManager().getDefaultDisplay().getHeight() - status_bar_height;

            screen_w = context.getWindowManager().getDefaultDisplay().getWidth();
            screen_h = context.getWindowManager().getDefaultDisplay().getHeight();
        }

        // width_to_height and height_to_width are aspect ratios; for 1080x1920 with a 63 px status
        // bar, width_to_height = 1080 / 1857 ≈ 0.58.
        width_to_height = (float) W / (float) H;
        height_to_width = (float) H / (float) W;


        // The metrics come from the application context, so they reflect the app-wide
        // configuration and not any per-activity override.
        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        density = dm.density;
        scaledDensity = dm.scaledDensity;
        xdpi = dm.xdpi;
        ydpi = dm.ydpi;


        dp_width = W * density;
        dp_height = H * density;


        // Example: density 3.0 with a shorter side of 1080 px gives first_level = 210 / 1080 ≈
        // 0.194 > 0.19, so ratio becomes 2.4. Density 2.0 with 1440 px gives 140 / 1440 ≈ 0.097 <
        // 0.12, so ratio becomes 2.8. Density 2.0 with 1080 px gives ≈ 0.13, so ratio stays 2.0.
        ratio = density;
        float screen_min_side = (screen_w < screen_h) ? screen_w : screen_h;
        float first_level = (float) 70 * density / screen_min_side;
        if (first_level < 0.12f) {
            ratio *= 1.4f;
        } else if(first_level > 0.19f){
            ratio *= 0.8F;
        }
    }

    /**
     * Converts a dip-like value with the adjusted ratio, not the raw density, and truncates: with
     * ratio 2.4, px(10) = 24 and px(0.3f) = 0.
     */
    public static int px(float dip) {
        return (int) (ratio * dip);
    }

    /**
     * Takes w as a fraction of the usable width and rounds: pxW(0.5f) on a 1080 px width gives
     * 540. pxH does the same with H.
     */
    public static int pxW(float w) {
        return Math.round(W * w);
    }

    public static int pxH(float h) {
        return Math.round(H * h);
    }


    /**
     * 0.03937008 is inches per millimetre (1 / 25.4). With xdpi 400, mm(10) = 157.48, truncated to
     * 157.
     */
    public static int mm(float mm) {
        return (int) (xdpi * mm * 0.03937008f);
    }

    /**
     * Returns the unrounded float version of px.
     */
    public static float dp_(float pix) {
        return pix * ratio;
    }

    // CONVERTER: 1 - px, 2 - dip, 3 - sp, 4 - pt, 5 - in, 6 - mm
    public static float unit(int unit, float value) {
        switch (unit) {
            case 1:
                return value;
            case 2:
                value = value * ratio;
                return value;
            case 3:
                value = value * scaledDensity;
                return value;
            case 4:
                value = value * xdpi * 1 / 72;
                return value;
            case 5:
                value = value * xdpi;
                return value;
            case 6:
                value = value * xdpi * 0.03937008f;
                return value;
        }
        return 0;
    }


    /**
     * Same result as pxW; both round W times the fraction.
     */
    public static int W(float w) {
        return Math.round(W * w);
    }

    /**
     * Scales by H times width_to_height, which is W / H, so this is about W * h; H(0.5f) on 1080x1857
     * gives about 540, keeping squares square.
     */
    public static int H(float h) {
        return Math.round(H * (width_to_height * h));
    }

    /**
     * Uses the system density from the context's metrics, so on devices where versionSetup
     * adjusted ratio this differs from px: 10 dip at density 3.0 gives 30, while px(10) with ratio
     * 2.4 gives 24.
     */
    public static int dipix(Context context, float dip) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, metrics);
    }


    /**
     * NO_WRAP keeps the output on a single line with no line breaks. toByte decodes with the same
     * flag, so the two form a round trip.
     */
    public static String toBase64(byte[] vector) {
        return Base64.encodeToString(vector, Base64.NO_WRAP);
    }


    public static byte[] toByte(String base64) {
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    /**
     * Treats sp as a fraction of the usable width, not as scaled pixels: fontSize(0.04f) on a 1080
     * px width gives 43.2.
     */
    public static float fontSize(float sp) {
        return W * sp;
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and returns everything it read. The input
     * stream is left open, so the caller keeps ownership and must close it.
     */
    public static byte[] getBytes(InputStream inputStream) throws IOException {

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int read = 0;

        byte[] buffer = new byte[1024];
        // read starts at 0 so the loop runs at least once; the inner check keeps the final -1 from
        // being passed to write as a length.
        while (read != -1) {

            read = inputStream.read(buffer);
            if (read != -1)
                byteBuffer.write(buffer, 0, read);
        }

        byteBuffer.close();

        return byteBuffer.toByteArray();
    }


    /**
     * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters, or null if the
     * encoding or algorithm is unavailable. A null string throws NullPointerException from
     * getBytes.
     */
    public static String getMD5HashVal(String string) {

        try {
            byte[] bytes = string.getBytes("UTF-8");
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            Formatter formatter = new Formatter();
            // %02x on a byte formats it as unsigned, so each byte, including a negative one, gives
            // exactly two hex digits.
            for (byte b : digest) formatter.format("%02x", b);
            return formatter.toString().toLowerCase();
        } catch (UnsupportedEncodingException e) {
            Log.e("AppTools", "UnsupportedEncodingException", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e("AppTools", "NoSuchAlgorithmException", e);
        }

        return null;
    }


    /**
     * Writes data to a file of that name in the external storage root, replacing any file already
     * there. An IOException is logged and not passed to the caller.
     */
    public static void saveData(byte[] data, String fileName) {

        File f = new File(Environment.getExternalStorageDirectory(), fileName);
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(f.getPath());
            try {
                fos.write(data);
            } finally {
                // The finally block closes the stream even if write fails; the exception then
                // reaches the outer catch.
                fos.close();
            }
            Log.i("SAVE FILE", "File successful saved");

        } catch (java.io.IOException e) {
            Log.e("PictureDemo", "Exception in photoCallback", e);
        }


    }

    /**
     * Builds one string from the telephony device id, a run of digits taken from Build field
     * lengths, the secure Android id and the Wi-Fi MAC address, then returns its MD5 hex digest.
     */
    public static String getUniqIdDevice(Context context) {

        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice, androidId;
        // Prefixing with "" turns a null result into the text "null", so the concatenation below
        // never fails on a null.
        tmDevice = "" + tm.getDeviceId();
        androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);


        String perc = "35";
        // Each appended digit is a Build field's length mod 10: a 7-character BOARD adds "7", and
        // a 12-character one adds "2".
        perc += (Build.BOARD.length() % 10);
        perc += (Build.BRAND.length() % 10);
        perc += (Build.CPU_ABI.length() % 10);
        perc += (Build.DEVICE.length() % 10);
        perc += (Build.DISPLAY.length() % 10);
        perc += (Build.HOST.length() % 10);
        perc += (Build.ID.length() % 10);
        perc += (Build.MANUFACTURER.length() % 10);
        perc += (Build.MODEL.length() % 10);
        perc += (Build.PRODUCT.length() % 10);
        perc += (Build.TAGS.length() % 10);
        perc += (Build.TYPE.length() % 10);
        perc += (Build.USER.length() % 10);


        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String macAddr = wifiInf.getMacAddress();

        String deviceId = tmDevice + perc + androidId + macAddr;

        String hash = getMD5HashVal(deviceId);
        return hash;
    }


    /**
     * True only when an active network exists and reports itself both connected and available;
     * with no active network, getActiveNetworkInfo returns null and the result is false.
     */
    public static boolean isConnectedToInternet(Context context) {

        ConnectivityManager connectivityMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = connectivityMgr.getActiveNetworkInfo();
        return net != null && net.isConnected() && net.isAvailable();

    }


    /**
     * Null and "" both count as empty; notEmpty below is its exact negation.
     */
    public static boolean isEmpty(String string) {
        return string == null || string.length() <= 0;
    }

    public static boolean isWiFiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // On devices without Wi-Fi, getNetworkInfo can return null: not connected then.
        return networkInfo != null && networkInfo.isConnected();
    }


    public static boolean notEmpty(String string) {
        return string != null && string.length() > 0;
    }


    /**
     * Drops the first byte, which the caller treats as a header. A message shorter than 1 byte
     * fails on the negative array size.
     */
    public static byte[] takeData(byte[] message) {

        byte[] ret = new byte[message.length - 1];
        System.arraycopy(message, 1, ret, 0, ret.length);
        return ret;

    }

    /**
     * Reads a 16-bit code after the first byte, with message[1] as the low byte and message[2] as
     * the high byte: {x, 0x34, 0x12} gives 0x1234 = 4660. Values above 0x7FFF come back negative.
     */
    public static short takeCode(byte[] message) {
        int c2 = (((message[2] & 0xff)) << 8) | ((message[1] & 0xff));
        return (short) c2;
    }

    /**
     * Decodes everything after the first byte with the platform default charset, unlike
     * byteToString, which forces UTF-8.
     */
    public static String takeString(byte[] message) {

        byte[] ret = new byte[message.length - 1];
        System.arraycopy(message, 1, ret, 0, ret.length);
        return new String(ret);
    }

    /**
     * Big-endian IEEE 754 bytes: 1.0f gives 3F 80 00 00. clear() only resets the buffer position,
     * so the returned backing array is unaffected.
     */
    public static byte[] float2ByteArray(float value) {
        ByteBuffer buf = ByteBuffer.allocate(4);

        byte[] array = buf.order(ByteOrder.BIG_ENDIAN).putFloat(value).array();
        buf.clear();
        return array;
    }

    /**
     * Reads the first 4 bytes as a big-endian float; fewer than 4 bytes throw
     * BufferUnderflowException, and extra bytes are ignored.
     */
    public static float byteArray2Float(byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value);
        float f = buffer.order(ByteOrder.BIG_ENDIAN).getFloat();
        buffer.clear();
        return f;
    }


    /**
     * High byte first: 0x1234 gives {0x12, 0x34}; b2s(byte[]) reverses it.
     */
    public static byte[] s2b(short value) {
        byte[] code = new byte[2];
        code[1] = (byte) (value & 0xff);
        code[0] = (byte) ((value >> 8) & 0xff);

        return code;
    }

    /**
     * Masking with 0xff stops sign extension, so b2s(0x12, (byte) 0xF0) gives 0x12F0 and not a
     * negative mix; the final cast wraps values above 0x7FFF to negatives.
     */
    public static short b2s(byte high, byte low) {
        int c2 = (((high & 0xff)) << 8) | ((low & 0xff));
        return (short) c2;
    }


    public static short b2s(byte[] code) {
        int c2 = (((code[0] & 0xff)) << 8) | ((code[1] & 0xff));
        return (short) c2;
    }


    // used for int <--> byte[]

    public static byte[] int2ByteArray(int value) {
        // Big-endian: 1 gives 00 00 00 01 and -1 gives FF FF FF FF.
        ByteBuffer buf = ByteBuffer.allocate(4);
        byte[] array = buf.order(ByteOrder.BIG_ENDIAN).putInt(value).array();
        buf.clear();
        return array;
    }

    /**
     * Needs at least 4 bytes; bytes after the first four are ignored.
     */
    public static int byteArray2Int(byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value);
        int i = buffer.order(ByteOrder.BIG_ENDIAN).getInt();
        buffer.clear();
        return i;
    }


    // used for obj <--> byte[]
    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream o = new ObjectOutputStream(b);
        o.writeObject(obj);
        return b.toByteArray();
    }

    /**
     * The varargs let callers pass loose strings or an array. The whole String[] is serialized as
     * one object, so byteAToStringA can cast it straight back. A null array or an IOException
     * gives null.
     */
    public static byte[] stringAToByteA(String... str_array) {

        byte[] result = null;

        if (str_array != null) {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(str_array);
            } catch (IOException e) {
                Logcat.e(TAG, "stringArrayToByte [ " + e.getMessage() + " ]");
                return result;
            }

            result = bos.toByteArray();
        }

        return result;
    }

    /**
     * Returns null for null input and for any of the caught read failures. If the bytes hold an
     * object that is not a String[], the cast throws ClassCastException, which is not caught here.
     */
    public static String[] byteAToStringA(byte[] str_array) {

        String[] result = null;

        if (str_array != null) {

            ByteArrayInputStream bis = new ByteArrayInputStream(str_array);

            try {
                ObjectInputStream ois = new ObjectInputStream(bis);
                result = (String[]) ois.readObject();

            } catch (OptionalDataException e) {
                Logcat.e(TAG, "byteAToStringA OptionalDataException [ " + e.getMessage() + " ]");
            } catch (StreamCorruptedException e) {
                Logcat.e(TAG, "byteAToStringA StreamCorruptedException [ " + e.getMessage() + " ]");
            } catch (ClassNotFoundException e) {
                Logcat.e(TAG, "byteAToStringA ClassNotFoundException [ " + e.getMessage() + " ]");
            } catch (IOException e) {
                Logcat.e(TAG, "byteAToStringA IOException [ " + e.getMessage() + " ]");
            }
        }
        return result;
    }

    /**
     * Big-endian, with byte 0 the most significant: 258 gives 00 00 00 00 00 00 01 02.
     * byteArrayToLong reverses it.
     */
    public static byte[] longToByteArray(long value) {

        byte[] array = new byte[8];

        array[0] = (byte) (value >> 56);
        array[1] = (byte) (value >> 48);
        array[2] = (byte) (value >> 40);
        array[3] = (byte) (value >> 32);
        array[4] = (byte) (value >> 24);
        array[5] = (byte) (value >> 16);
        array[6] = (byte) (value >> 8);
        array[7] = (byte) value;

        return array;
    }

    /**
     * Shifts in each byte, masked to unsigned, so {0x01, 0x02} gives 258. Arrays shorter than 8
     * give a small unsigned value; with more than 8 bytes the earliest ones are shifted out.
     */
    public static long byteArrayToLong(byte[] value) {
        long result = 0;
        for (int i = 0; i < value.length; i++) {
            result = (result << 8) + (value[i] & 0xFF);
        }

        return result;
    }

    public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream b = new ByteArrayInputStream(bytes);
        ObjectInputStream o = new ObjectInputStream(b);
        return o.readObject();
    }

    /**
     * Returns the host address of the first non-loopback address in enumeration order, which may
     * be IPv4 or IPv6, or "" when there is none or the interface list cannot be read.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return "";
    }

    /**
     * Two-pass decode: the bounds pass reads only the size, then inSampleSize is picked from the
     * height and, if the width still exceeds its limit, from the width. Example: a 4000x1000 file
     * with req 800x600 gives round(1000/600) = 2, expected width 2000 > 800, so round(4000/800) =
     * 5. The decoder may round the sample size down to a power of two.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;


        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        // RGB_565 uses 2 bytes per pixel and has no alpha channel, so transparent areas are lost.
        options.inPreferredConfig = Bitmap.Config.RGB_565;


        int inSampleSize = 1;

        if (height > reqHeight) {
            inSampleSize = Math.round((float) height / (float) reqHeight);
        }
        int expectedWidth = width / inSampleSize;

        if (expectedWidth > reqWidth) {
            inSampleSize = Math.round((float) width / (float) reqWidth);
        }

        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);

    }

    /**
     * Decodes a downsampled copy, crops a centred square from it, scales that to fWidth x fHeight
     * and recycles both intermediate bitmaps. A file that fails to decode leaves small_bmp null
     * and throws on getWidth.
     */
    public static Bitmap decodeSampledBitmapFromFileQuad(String path, int reqWidth, int reqHeight, int fWidth, int fHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        options.inPreferredConfig = Bitmap.Config.RGB_565;

        int inSampleSize = 1;

        if (height > reqHeight) {
            inSampleSize = Math.round((float) height / (float) reqHeight);
        }
        int expectedWidth = width / inSampleSize;

        if (expectedWidth > reqWidth) {
            inSampleSize = Math.round((float) width / (float) reqWidth);
        }

        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;


        Bitmap small_bmp = BitmapFactory.decodeFile(path, options);


        Bitmap clipped_bmp;
        // Takes the largest centred square: a 400x300 bitmap gives x = 200 - 150 = 50 and a
        // 300x300 crop; a portrait bitmap is cropped vertically in the same way.
        if (small_bmp.getWidth() >= small_bmp.getHeight()) {
            clipped_bmp = Bitmap.createBitmap(small_bmp, small_bmp.getWidth() / 2 - small_bmp.getHeight() / 2, 0, small_bmp.getHeight(), small_bmp.getHeight());
        } else {
            clipped_bmp = Bitmap.createBitmap(small_bmp, 0, small_bmp.getHeight() / 2 - small_bmp.getWidth() / 2, small_bmp.getWidth(), small_bmp.getWidth());
        }

        Bitmap final_bmp = Bitmap.createScaledBitmap(clipped_bmp, fWidth, fHeight, false);
        if (!small_bmp.isRecycled()) {
            small_bmp.recycle();
        }
        if (!clipped_bmp.isRecycled()) {
            clipped_bmp.recycle();
        }
        return final_bmp;

    }

    /**
     * Decodes the full resource, scales it to exactly width x height and recycles the decoded
     * source. Only the scaled copy is returned.
     */
    public static Bitmap scaledBitmapFromResources(Resources resources, int res_id, int width, int height, boolean filter) {
        Bitmap bmp = BitmapFactory.decodeResource(resources, res_id);
        Bitmap bitmap_scaled = Bitmap.createScaledBitmap(bmp, width, height, filter);
        if (!bmp.isRecycled()) {
            bmp.recycle();
        }
        return bitmap_scaled;
    }

    public static Bitmap scaledBitmapFromResources(Resources resources, int res_id, int width, int height, float scale, boolean filter) {
        Bitmap bmp = BitmapFactory.decodeResource(resources, res_id);

        // Truncates after scaling: width 100 with scale 1.5 gives 150, and 0.99 gives 99.
        int w = (int) (width * scale);
        int h = (int) (height * scale);

        Bitmap bitmap_scaled = Bitmap.createScaledBitmap(bmp, w, h, filter);
        if (!bmp.isRecycled()) {
            bmp.recycle();
        }
        return bitmap_scaled;

    }

    /**
     * Same sampling as decodeSampledBitmapFromFile, but reads path from the assets "textures"
     * folder, opening the asset twice because the bounds pass consumes the stream. It returns null
     * and logs if decoding fails.
     */
    public static Bitmap decodeSampledBitmapFromAssets(AssetManager asset, String path, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        InputStream in;

        try {
            in = asset.open("textures" + File.separator + path);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

        } catch (IOException e) {
            e.printStackTrace();
        }


        // Calculate inSampleSize
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        // ARGB_4444 keeps alpha at 2 bytes per pixel, at the cost of colour precision.
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        int inSampleSize = 1;

        if (height > reqHeight) {
            inSampleSize = Math.round((float) height / (float) reqHeight);
        }
        int expectedWidth = width / inSampleSize;

        if (expectedWidth > reqWidth) {
            inSampleSize = Math.round((float) width / (float) reqWidth);
        }

        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap bmp = null;

        try {
            in = asset.open("textures" + File.separator + path);
            bmp = BitmapFactory.decodeStream(in, null, options);
            in.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bmp == null) {
            Logcat.e(TAG, "BMP is NULL");
        }

        return bmp;

    }

    /**
     * Downsamples from file, then scales; a 0 for one target side keeps the aspect ratio. With a
     * 400x300 decode, dstWidth 0 and dstHeight 150 give round(150 x 1.333) = 200 wide. Both 0
     * return the decoded bitmap unchanged.
     */
    public static Bitmap decodeSampledScaledBitmapFromFile(
            String path, int reqWidth, int reqHeight, int dstWidth, int dstHeight, boolean filter) {

        Bitmap bitmap, bitmapScaled = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        bitmap = decodeSampledBitmapFromFile(path, reqWidth, reqHeight);

        // These locals shadow the static W and H fields, so within this method they mean the
        // decoded bitmap's size, not the screen's.
        int W = bitmap.getWidth();
        int H = bitmap.getHeight();
        float ratio = (float) W / (float) H;

        if (dstWidth == 0 && dstHeight != 0) {
            bitmapScaled = Bitmap.createScaledBitmap(bitmap, Math.round(dstHeight * ratio), dstHeight, filter);
        }

        if (dstHeight == 0 && dstWidth != 0) {
            bitmapScaled = Bitmap.createScaledBitmap(bitmap, dstWidth, Math.round(dstWidth / ratio), filter);
        }

        if (dstHeight != 0 && dstWidth != 0) {
            bitmapScaled = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, filter);
        }

        if (dstHeight == 0 && dstWidth == 0) {
            bitmapScaled = bitmap;
        }
        // the source is returned as is when no scaling took place
        if (bitmapScaled != bitmap) {
            bitmap.recycle();
        }

        return bitmapScaled;

    }

    /**
     * Crops the largest centred square, as in decodeSampledBitmapFromFileQuad, and scales it to
     * width x height. It recycles neither the source nor the crop.
     */
    public static Bitmap tileFromBitmap(Bitmap src_bmp, int width, int height, boolean filter) {
        Bitmap bmp;
        if (src_bmp.getWidth() >= src_bmp.getHeight()) {

            bmp = Bitmap.createBitmap(
                    src_bmp,
                    src_bmp.getWidth() / 2 - src_bmp.getHeight() / 2,
                    0,
                    src_bmp.getHeight(),
                    src_bmp.getHeight()
            );

        } else {

            bmp = Bitmap.createBitmap(
                    src_bmp,
                    0,
                    src_bmp.getHeight() / 2 - src_bmp.getWidth() / 2,
                    src_bmp.getWidth(),
                    src_bmp.getWidth()
            );
        }


        return Bitmap.createScaledBitmap(bmp, width, height, filter);
    }

    /**
     * Returns a rotated copy and recycles the input, so the caller must not use bmp afterwards. A
     * null or already recycled input gives null. The bounding box grows for angles that are not
     * multiples of 90.
     */
    public static Bitmap rotateBitmap(Bitmap bmp, float angle_deg) {
        Bitmap bitmap = null;
        if (bmp != null && bmp.isRecycled() == false) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle_deg);
            bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            bmp.recycle();
        }
        return bitmap;
    }

    /*
    * getValue
    * long data - 01101100
    * start_bit - 4
    * return
    * 00000110
    * */
    public static long getValue(long data, int start_bit, int bit_count) {
        long result = 0;

        int end_bit = start_bit + bit_count;

        if (start_bit >= 0 && bit_count > 0 && end_bit <= 64) {

            int bit_index = 0;

            for (int i = start_bit; i < end_bit; i++) {

                // Unsigned shift, so bit 63 gives 1 and not the sign-extended -1.
                long bit = ((1L << i) & data) >>> i;

                // bit_index counts from 0, so the extracted field lands at the low end of result.
                result |= bit << bit_index;

                bit_index++;
            }
        }
        return result;
    }

    /**
     * Writes the low value_len bits of value into data starting at start_bit and returns the new
     * data; bits of value above value_len are ignored. Example: data 0, start 4, value 5 (101),
     * length 3 sets bits 4 and 6, giving 0x50 = 80. Invalid ranges return data unchanged.
     */
    public static long setValue(long data, int start_bit, long value, int value_len) {

        if (start_bit >= 0 && value_len > 0 && (start_bit + value_len) <= 64) {

            int bit_index = start_bit;

            for (int i = 0; i < value_len; i++) {

                long bit = ((1L << i) & value) >> i;

                if (bit == 0) {
                    // A 0 bit must be cleared explicitly, because data may already have a 1 there.
                    data = (~(1L << bit_index) & data);
                } else {
                    data |= (1L << bit_index);
                }

                bit_index++;
            }

        }

        return data;
    }


    /**
     * Reads one bit of a long; index is expected to be 0 to 63, since Java uses only the low 6
     * bits of a long shift count.
     */
    public static boolean getBoolean(long data, int index) {
        int value = (int) (((1L << index) & data) >> index);
        return value != 0;
    }

    /**
     * Sets or clears one bit and returns the new value; data is passed by value, so the caller
     * must keep the result.
     */
    public static long setBoolean(long data, int index, boolean bool) {
        if (bool) {
            data = ((1L << index) | data);
        } else {
            data = (~(1L << index) & data);
        }


        return data;
    }


    /**
     * The byte is sign-extended to int, but the mask keeps only the tested bit, so index 7 on a
     * negative byte still gives true.
     */
    public static boolean getBoolean(byte data, int index) {
        int value = ((1 << index) & data) >> index;
        return value != 0;
    }


    /**
     * The casts back to byte keep the low 8 bits; clearing bit 7 of (byte) 0x80 gives 0.
     */
    public static byte setBoolean(byte data, int index, boolean bool) {
        if (bool) {
            data = (byte) ((1 << index) | data);
        } else {
            data = (byte) (~(1 << index) & data);
        }
        return data;
    }

    /**
     * Draws the centred square of bitmap scaled into a size x size circle on a transparent
     * ARGB_8888 canvas. A null bitmap gives null; recycle frees the source afterwards.
     */
    public static Bitmap getCircleCroppedBitmap(Bitmap bitmap, int size, boolean recycle) {

        if (bitmap == null) {
            return null;
        } else {

            Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();


            int x = 0, y = 0, w = 0, h = 0;

            if (bitmap.getWidth() == bitmap.getHeight()) {
                x = 0;
                y = 0;
                w = bitmap.getWidth();
                h = bitmap.getHeight();
            } else if (bitmap.getWidth() < bitmap.getHeight()) {
                x = 0;
                y = bitmap.getHeight() / 2 - bitmap.getWidth() / 2;
                // Rect takes right and bottom edges, not sizes, so w and h here are edges: a
                // 100x200 source gives Rect(0, 50, 100, 150).
                w = x + bitmap.getWidth();
                h = y + bitmap.getWidth();

            } else if (bitmap.getWidth() > bitmap.getHeight()) {
                x = bitmap.getWidth() / 2 - bitmap.getHeight() / 2;
                y = 0;
                w = x + bitmap.getHeight();
                h = y + bitmap.getHeight();
            }

            Rect src_bmp_rect = new Rect(x, y, w, h);
            Rect dst_bmp_rect = new Rect(0, 0, size, size);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            float value = (float) size * 0.5f;
            // The grey circle only serves as a mask: with SRC_IN set next, the bitmap is drawn
            // only where the circle has pixels, and its colour replaces the grey.
            canvas.drawCircle(value, value, value, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, src_bmp_rect, dst_bmp_rect, paint);
            if (recycle) {
                bitmap.recycle();
            }

            return output;
        }
    }

    /*
    * Получаем иконку маркера
    * */
    public static Bitmap getMarkerBitmap(Bitmap icon, Bitmap frame, boolean recycle_icon) {

        // Marker size comes from the static screen fields, so versionSetup must have run. Because
        // H() scales by width_to_height, both sides follow the width: on a 1080 px width, w = 76
        // and h is about 94.
        int w = W(0.07f);
        int h = H(0.0875f);

        Rect src_icon = new Rect(0, 0, icon.getWidth(), icon.getHeight());
        // The icon always goes into a fixed 4 to 56 px square, whatever w and h turn out to be.
        Rect dst_icon = new Rect(4, 4, 56, 56);

        Rect src_marker = new Rect(0, 0, frame.getWidth(), frame.getHeight());
        Rect dst_marker = new Rect(0, 0, w, h);


        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff000000);
        // Circle mask of radius W(0.03), about 32 px on a 1080 px width, which the icon is then
        // clipped to via SRC_IN.
        canvas.drawCircle(w / 2, w / 2, W(0.03f), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(icon, src_icon, dst_icon, paint);
        // The frame is drawn with a null paint, so it is painted normally on top of the clipped
        // icon and is not masked.
        canvas.drawBitmap(frame, src_marker, dst_marker, null);

        if (recycle_icon) {
            icon.recycle();
        }

        return output;

    }

    public static Bitmap getMarkerBitmap(Bitmap icon, Bitmap frame, int icon_size, int frame_width, int offset_y, boolean recycle_icon) {

        // offset_y - на сколько смещен центр маркера по Y,  < 0 -> вверх, если >0 -> вниз

        float height_ratio = (float) frame.getHeight() / (float) frame.getWidth();

        // Keeps the frame's aspect ratio: a 100x150 frame at frame_width 60 gives frame_height 90.
        int frame_height = (int) (frame_width * height_ratio);

        int frame_w_half = frame_width / 2;
        int frame_h_half = frame_height / 2;
        int icon_size_half = icon_size / 2;

        Rect src_icon = new Rect(0, 0, icon.getWidth(), icon.getHeight());
        // Centres the icon horizontally and at frame_h_half + offset_y vertically. With frame
        // 60x90, icon_size 40 and offset_y -10 this gives Rect(10, 15, 50, 55).
        Rect dst_icon = new Rect(

                (-icon_size_half + frame_w_half),
                (frame_h_half + offset_y - icon_size_half),
                frame_w_half + icon_size_half,
                frame_h_half + offset_y + icon_size_half

        );

        Rect src_marker = new Rect(0, 0, frame.getWidth(), frame.getHeight());
        Rect dst_marker = new Rect(0, 0, frame_width, frame_height);


        Bitmap output = Bitmap.createBitmap(frame_width, frame_height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff000000);
        // The mask circle is centred at (frame_w_half, frame_w_half) with radius 1.1 times half
        // the icon size: 22 px in the example above.
        canvas.drawCircle(frame_w_half, frame_w_half, icon_size_half * 1.1f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(icon, src_icon, dst_icon, paint);
        canvas.drawBitmap(frame, src_marker, dst_marker, null);

        if (recycle_icon) {
            icon.recycle();
        }

        return output;

    }

    /*  RATIO OF RESOURCE  */
    public static float getResourceRatio(Resources resources, int id) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, id, options);
        return (float) options.outWidth / (float) options.outHeight;
    }

    /**
     * Encodes as UTF-8, returning null for null input. Below SDK 19 the charset is named by
     * string; from 19 the StandardCharsets constant is used, and if that class cannot be loaded
     * the named form is used instead. Encoding failures leave the result null.
     */
    public static byte[] strToByte(String str) {

        byte[] bs = null;

        if (str != null) {

            if (AppSettings.sdk < 19) {
                try {
                    bs = str.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                }

            } else {
                try {
                    bs = str.getBytes(StandardCharsets.UTF_8);
                } catch (NoClassDefFoundError e) {
                    try {
                        bs = str.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                    }
                }
            }
        }
        return bs;
    }

    /**
     * Mirror of strToByte: decodes UTF-8 with the same version branch and fallback, and returns
     * null for null input.
     */
    public static String byteToString(byte[] str) {

        String s = null;

        if (str != null) {

            if (AppSettings.sdk < 19) {

                try {
                    s = new String(str, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }

            } else {

                try {
                    s = new String(str, StandardCharsets.UTF_8);
                } catch (NoClassDefFoundError e) {
                    try {
                        s = new String(str, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                    }
                }
            }
        }

        return s;
    }

    /**
     * Splits a duration in milliseconds, not a calendar date, into whole days, hours, minutes and
     * seconds, dropping leftover milliseconds. 90061000 gives "d:h:m:s|1:1:1:1|". Negative input
     * yields negative parts.
     */
    public static String longToDateTime(long datetime) {


        long days = datetime / (24 * 60 * 60 * 1000);
        long left_ms = datetime - (days * 24 * 60 * 60 * 1000);

        long hours = left_ms / (60 * 60 * 1000);
        left_ms = left_ms - (hours * 60 * 60 * 1000);

        long mins = left_ms / (60 * 1000);
        left_ms = left_ms - (mins * 60 * 1000);

        long sec = left_ms / 1000;

        StringBuilder sb = new StringBuilder();
        sb.append("d:h:m:s|");
        sb.append(days).append(":").append(hours).append(":").append(mins).append(":").append(sec).append("|");

        return sb.toString();
    }

    // Distance in Km between two points
    public static double calculationDistance(double p1_lat, double p1_lng,
                                             double p2_lat, double p2_lng) {

        // Haversine formula on a sphere of mean radius 6371 km. One degree of latitude along a
        // meridian gives c ≈ 0.017453 rad, so about 111.19 km.
        double R = 6371; // km
        double dLat = Math.toRadians(p2_lat - p1_lat);
        double dLon = Math.toRadians(p2_lng - p1_lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(p1_lat)) * Math.cos(Math.toRadians(p2_lat)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));

        return R * c;
    }


    /**
     * Reads quadkey as a base-4 number and returns it in decimal: "123" is 1x16 + 2x4 + 3 = 27,
     * giving "27". Null input, digits other than 0 to 3, or a value too large for a long give
     * null.
     */
    public static String toDec(String quadkey) {

        String result = null;

        try {
            long x = Long.parseLong(quadkey, 4);
            result = Long.toString(x, 10);
        } catch (NumberFormatException e) {
        }

        return result;
    }


    /*
    *  Object to ByteA
    * */
    public static byte[] ObjToByteA(Object object) {

        byte[] data = null;

        if (object != null) {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput out = null;
            try {

                out = new ObjectOutputStream(bos);
                out.writeObject(object);
                // The flush pushes any data still buffered in the object stream into bos before
                // its bytes are copied out.
                out.flush();
                data = bos.toByteArray();

            } catch (IOException e) {
            } finally {
                try {
                    bos.close();
                } catch (IOException ex) {
                    // ignore close exception
                }
            }
        }

        return data;
    }


    /**
     * Returns null for null input, a stream that cannot be read, or a class that cannot be found;
     * the input stream is closed in every case where it was opened.
     */
    public static Object byteAToObj(byte[] obj_data) {

        Object o = null;

        if (obj_data != null) {

            ByteArrayInputStream bis = new ByteArrayInputStream(obj_data);
            ObjectInput in = null;
            try {
                in = new ObjectInputStream(bis);
                o = in.readObject();
            } catch (IOException e) {

            } catch (ClassNotFoundException e) {

            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
                    // ignore close exception
                }
            }
        }

        return o;
    }


    /**
     * Builds params for a child of a LinearLayout: w and h go straight to the constructor, so
     * MATCH_PARENT and WRAP_CONTENT work as well as pixel sizes.
     */
    public static LinearLayout.LayoutParams LinearLayout(int w, int h, int margin_h, int margin_v, int gravity) {
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(w, h);
        // Left and right margins take margin_h, and top and bottom take margin_v.
        llp.setMargins(margin_h, margin_v, margin_h, margin_v);
        llp.gravity = gravity;
        return llp;
    }

    /**
     * Fills the caller's Rect with the text's bounds as drawn with the view's current paint, so
     * font and size match the view, and returns the same Rect; bounds.width() gives the width.
     */
    public static Rect getTextViewWidth(Rect bounds, String text, TextView view) {
        Paint textPaint = view.getPaint();

        // use bounds to get the text width
        textPaint.getTextBounds(
                text,         // text we want to know the dimensions of
                0,            // start index of text, if we want to measure only part of the text
                text.length(),// end index of text
                bounds        // Rect that will hold our text's bounding rectangle
        );
        return bounds;
    }
}
