/*
 * Loads a bitmap for an ImageView off the main thread. It reads a local JPEG cache file when one
 * exists and caching is allowed; otherwise it downloads from a URL and writes the result to that
 * cache. An optional single Float argument sends the result through Tool.getCircleCroppedBitmap at
 * size Tool.W(crop). onPostExecute shows the loaded bitmap, or the reserve set through
 * setReserveBitmap when loading gave nothing, or else clears the view.
 */
package su.prineno.app.stations.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImgAsyncLoader extends AsyncTask<Float, Void, Bitmap> {

    final ImageView image_view;
    final int image_name;
    final boolean thumbnail;
    final boolean update_cache;
    final String link;
    /**
     * Fallback image shown when the load returns null; it is read only in onPostExecute.
     */
    Bitmap reserve;

    static final String TAG = ImgAsyncLoader.class.getSimpleName();

    public ImgAsyncLoader(ImageView image_view, String link, int image_name, boolean thumbnail, boolean update_cache) {
        this.image_view = image_view;
        this.link = link;
        this.image_name = image_name;
        this.thumbnail = thumbnail;
        this.update_cache = update_cache;
    }

    public void setReserveBitmap(Bitmap reserve_bitmap) {
        reserve = reserve_bitmap;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs on the main thread once the background work is done, so the view is touched only here.
     */
    @Override
    protected void onPostExecute(Bitmap result) {
        if ( result != null && image_view != null ) {
            image_view.setImageBitmap(result);
        } else {
            if ( reserve != null ) {
                image_view.setImageBitmap(reserve);
            } else {
                image_view.setImageBitmap(null);
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected Bitmap doInBackground(Float... params) {
        // Exactly one argument sets the crop size; no arguments or several mean 0, which skips
        // cropping.
        final float crop = (params != null && params.length == 1) ? params[0] : 0;
        // Cancellation is checked only once, before any work starts.
        if (isCancelled()) {
            return null;
        }
        if ( image_view != null ) {
            final String jpg_path = "null";
            if (jpg_path == null) return null;
            Bitmap bmp;
            final File jpg_file = new File(jpg_path);
            // The cache is read unless update_cache forces a fresh download. The cached copy is
            // uncropped, so the crop is applied again on every read.
            if ( !update_cache && jpg_file.exists() ) {
                bmp = BitmapFactory.decodeFile(jpg_path);
                if ( crop > 0 ) {
                    bmp = Tool.getCircleCroppedBitmap(bmp, Tool.W(crop), true);
                }
                return bmp;
            }
            try {
                final URL url = new URL("null");
                final InputStream is = url.openConnection().getInputStream();
                bmp = BitmapFactory.decodeStream(is);
                is.close();
                // Data that is not an image decodes to null; the reserve bitmap is shown then.
                if (bmp == null) return null;
                // A failed cache write is only logged; the downloaded bitmap is still returned.
                try {
                    final File cache_dir = new File("null");
                    cache_dir.mkdirs();
                    final FileOutputStream out = new FileOutputStream(new File(jpg_path));
                    // Saved as JPEG at quality 100, so any transparency is lost in the cached
                    // copy.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                } catch (FileNotFoundException ex) {
                    Logcat.e(TAG, "Cant save image to cache:[ " + ex.getMessage() + " ] FileNotFoundException");
                } catch (IOException ex) {
                    Logcat.e(TAG, "Cant save image to cache:[ " + ex.getMessage() + " ] IOException");
                }
                if ( crop > 0 ) {
                    bmp = Tool.getCircleCroppedBitmap(bmp, Tool.W(crop), true);
                }
                return bmp;
            } catch (MalformedURLException ex) {
                Logcat.e(TAG, "MalformedURLException Cant load image:[ " + ex.getMessage() + " ] MalformedURLException");
            } catch (IOException ex) {
                Logcat.e(TAG, "IOException Cant load image:[ " + ex.getMessage() + " ] IOException");
            }
        }
        // Reached when any load step fails or there is no view.
        return null;
    }
}
