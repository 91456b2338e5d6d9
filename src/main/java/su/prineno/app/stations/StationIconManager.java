/*
 * Caches circular station preview icons in memory by partner id and hands them to listeners.
 * getBitmapAsync answers from the cache when it can. Otherwise it starts a thread that decodes the
 * on-disk PNG or, if no file exists, sends an image request through the interface manager.
 * updateImage writes the same preview path that load reads and adds the cropped bitmap to the
 * cache, so later lookups hit it.
 */
package su.prineno.app.stations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.SparseArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import su.prineno.app.stations.tool.Logcat;
import su.prineno.app.stations.tool.Tool;

public class StationIconManager {
    static final String TAG = StationIconManager.class.getSimpleName();
    final InterfaceManager interface_manager;
    /**
     * Keyed by partner id and shared by the calling thread, loader threads and reset, so it is
     * only touched while synchronized on itself.
     */
    final SparseArray<Bitmap> images = new SparseArray<>();

    public interface LoadListener{
        void result(Bitmap bmp);
    }

    public StationIconManager(InterfaceManager interface_manager) {
        this.interface_manager = interface_manager;
    }

    /**
     * On a cache hit the listener is called synchronously on the calling thread. A miss or a
     * recycled entry calls it later on the UI thread, or not at all if no file exists yet or
     * decoding fails.
     */
    public void getBitmapAsync(final int partner_id, final LoadListener load_listener){
        Bitmap bmp_ava;
        // The cache is filled from loader threads, so every access holds its lock, as reset does.
        synchronized (images) {
            bmp_ava = images.get(partner_id);
        }
        if(bmp_ava != null && !bmp_ava.isRecycled()) {
            if(load_listener != null) {
                load_listener.result(bmp_ava);
            }
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    load(partner_id, load_listener);
                }
            }).start();
        }
    }

    private void load(int partner_id, LoadListener load_listener){
        String png_path = AppSettings.getPartnerCacheFilePng(partner_id, "preview");
        if (png_path != null) {
            File png_file = new File(png_path);
            Bitmap bmp_cache = null;
            if (png_file.exists()) {
                int counter = 0;
                // Makes up to 11 decode attempts. The counter is bumped and 100 ms are slept after
                // every try, including a successful one, and the loop breaks once the counter
                // reaches 11.
                while (bmp_cache == null) {
                    try {
                        bmp_cache = BitmapFactory.decodeFile(png_file.getAbsolutePath());
                        final int MAX_TRY = 10;
                        counter++;
                        Thread.sleep(100);
                        if (counter > MAX_TRY) {
                            break;
                        }
                    } catch (Exception e) {
                        // An exception here, including an interrupt during the sleep, ends the
                        // retries with whatever bitmap was already decoded.
                        Logcat.e(TAG, "Exception: " + e.getMessage());
                        break;
                    }
                }
                if (bmp_cache != null && !bmp_cache.isRecycled()) {
                    synchronized (images) {
                        images.put(partner_id, bmp_cache);
                    }
                    call(load_listener, bmp_cache);
                } else {
                    Logcat.w(TAG, "ERROR decode file. Bitmap is NULL: " + png_path + " station_image_name[" + partner_id + "]");
                }
            } else {
                // no cached image yet: request it
                byte settings = (byte) Tool.setValue(64L, 0, InterfaceManager.get_pic_logo, 6);
                // The request frame is 9 bytes, big-endian: one settings byte, the 4-byte partner
                // id, then a 4-byte zero.
                ByteBuffer bb = ByteBuffer.allocate(9).order(ByteOrder.BIG_ENDIAN);
                bb.put(settings);
                bb.putInt(partner_id);
                bb.putInt(0);
                interface_manager.incoming_handler.sendData(bb.array(), false, Stages.get_image_data);
            }
        }
    }

    private void call(final StationIconManager.LoadListener load_listener, final Bitmap bmp){
        // Nothing is posted when there is no listener or no activity, so the result is then
        // dropped without notice.
        if(load_listener != null && interface_manager != null && interface_manager.activity_main != null) {
            interface_manager.activity_main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    load_listener.result(bmp);
                }
            });
        }
    }

    /**
     * Recycling frees pixel memory, so any bitmap from this cache that a listener still holds is
     * recycled as well.
     */
    public void reset(){
        synchronized (images) {
            for (int i = 0; i < images.size(); i++) {
                Bitmap b = images.valueAt(i);
                if (b != null) {
                    if (!b.isRecycled()) {
                        b.recycle();
                    }
                }
            }
            images.clear();
        }
    }

    /**
     * Decodes the received bytes, crops them to a circle, writes them as PNG to the partner's
     * preview cache file and caches the result. If the file cannot be opened, nothing is cached,
     * and no listener is called here.
     */
    public void updateImage(byte[] data, int partner_id) {
        String png_file_path = AppSettings.getPartnerCacheFilePng(partner_id, "preview");
        String partner_dir = AppSettings.getPartnerCacheDir(partner_id);
        Bitmap bmp = null;
        try {
            new File(partner_dir).mkdirs();
            FileOutputStream out = new FileOutputStream(new File(png_file_path));
            try {
                Bitmap load_bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                bmp = Tool.getCircleCroppedBitmap(load_bmp, Tool.W(0.5f), true);
                bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (FileNotFoundException fe) {
            Logcat.e(TAG, "Cant save image to cache:[ " + fe.getMessage() + " ] FileNotFoundException");
        } catch (IOException e) {
            Logcat.e(TAG, "Cant save image to cache:[ " + e.getMessage() + " ] IOException");
        }
        if(bmp != null) {
            synchronized (images) {
                images.append(partner_id, bmp);
            }
        }
    }

    public static Bitmap createCircleBitmap(Bitmap bitmap){
        Bitmap output;
        if(bitmap != null && !bitmap.isRecycled()) {
            final int w = bitmap.getWidth();
            final int h = bitmap.getHeight();

            output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            // Only this color's opaque alpha matters, because SRC_IN then keeps bitmap pixels
            // solely where the circle was painted.
            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect src_bmp_rect = new Rect(0, 0, w, h);
            final Rect dst_bmp_rect = new Rect(0, 0, w, h);
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            // The center and radius come from the width alone. For a 100x100 bitmap the circle is
            // centered at (50,50) with radius 50 and touches all four edges.
            canvas.drawCircle(w * 0.5f, w * 0.5f, w * 0.5f, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, src_bmp_rect, dst_bmp_rect, paint);
        } else {
            output = null;
        }
        return output;
    }
}
