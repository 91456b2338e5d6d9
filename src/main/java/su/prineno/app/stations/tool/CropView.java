/*
 * Shows a bitmap under a dimmed mask with a framed viewport window centred in the view, lets the
 * user drag it with one finger and pinch-scale it with two, and cuts out the framed part. The
 * image's placement is three numbers: its centre x, y in view pixels and scale. setImageBitmap
 * seeds them, dispatchTouchEvent changes them through the finger slots that updateMotionEvent
 * fills, updatePos clamps them, and both onDraw and crop turn them into the same matrix in
 * drawBitmap, so the cut matches the screen. setViewport should be given a size first, since
 * fitting, clamping and cropping all read it.
 */
package su.prineno.app.stations.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import su.prineno.app.stations.Template;

public class CropView extends ImageView {

    static final String TAG = CropView.class.getSimpleName();

    /**
     * Only two fingers are tracked, and a move event scans no more than this many pointer indices.
     */
    private static final int MAX_TOUCH = 2;

    /**
     * Finger slots: t1 is filled first, and t2 takes a second finger while t1 is busy; a slot
     * whose state is UP is free.
     */
    TouchPoint t1 = new TouchPoint();
    TouchPoint t2 = new TouchPoint();

    private Paint viewport_paint = new Paint();
    private Paint bitmap_paint = new Paint();
    private Paint frame_paint = new Paint();
    private Bitmap bitmap;

    private Matrix transform = new Matrix();

    int viewport_width;
    int viewport_height;
    float bitmap_width;
    float bitmap_height;

    /**
     * x, y is where the bitmap's centre sits in view pixels and scale is its zoom; sx, sy keep the
     * centre as it was when the current drag began, and save_scale the zoom when the current pinch
     * began.
     */
    float scale = 1f;
    float save_scale;
    float x;
    float y;
    float sx;
    float sy;

    /**
     * len is the finger distance at the start of a pinch; start_vector_len is true while a pinch
     * is under way, so the first two-finger move only records the base values.
     */
    float len;
    boolean start_vector_len;

    public CropView(Context context) {
        super(context);
        initCropView(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCropView(context, attrs);
    }

    /**
     * The mask is half-transparent black, and the frame is a stroked outline in the template's
     * orange.
     */
    void initCropView(Context context, AttributeSet attrs) {
        bitmap_paint.setFilterBitmap(true);
        viewport_paint.setColor(Color.BLACK);
        viewport_paint.setAlpha(128);
        frame_paint.setColor(Template.color_orange);
        frame_paint.setStrokeWidth(Tool.W(0.005f));
        frame_paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Size in pixels of the crop window; the window is centred in the view, and crop returns a
     * bitmap of exactly this size.
     */
    void setViewport(int w, int h) {
        viewport_width = w;
        viewport_height = h;
    }

    /**
     * Without a bitmap, only the ImageView's own drawing happens; with one, the background, the
     * placed image and the mask are painted in that order, so the mask lies on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawColor(Template.color_dark_gray);
            drawBitmap(canvas);
            drawOverlay(canvas);
        }
    }

    /**
     * Moves the bitmap's centre to the origin, scales about it, then moves the centre to x, y. For
     * example, a 200x100 bitmap at scale 2 with its centre at 540, 960 spans 340 to 740 across and
     * 860 to 1060 down.
     */
    private void drawBitmap(Canvas canvas) {
        transform.reset();
        transform.postTranslate(-bitmap_width / 2f, -bitmap_height / 2f);
        transform.postScale(scale, scale);
        transform.postTranslate(x, y);
        canvas.drawBitmap(bitmap, transform, bitmap_paint);
    }

    /**
     * Dims four bands around the window, then strokes its edge. With a 1080x1920 view and an
     * 800x800 window, left is 140 and top is 560; the side bands cover 560 to 1360 vertically, and
     * the top and bottom bands run the full width.
     */
    private void drawOverlay(Canvas canvas) {
        int left = (getWidth() - viewport_width) / 2;
        int top = (getHeight() - viewport_height) / 2;
        canvas.drawRect(0f, top, left, getHeight() - top, viewport_paint);
        canvas.drawRect(0f, 0f, getWidth(), top, viewport_paint);
        canvas.drawRect(getWidth() - left, top, getWidth(), getHeight() - top, viewport_paint);
        canvas.drawRect(0f, getHeight() - top, getWidth(), getHeight(), viewport_paint);
        canvas.drawRect(left, top, getWidth() - left, getHeight() - top, frame_paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Width over height of the current bitmap, or 0 when there is none.
     */
    public float getImageRatio() {
        final Bitmap bitmap = getImageBitmap();
        return bitmap != null ? (float)bitmap.getWidth() / bitmap.getHeight() : 0f;
    }

    public float getViewportRatio() {
        return 1f;
    }

    public void setViewportRatio(float ratio) {
        if (Float.compare(ratio, 0f) != 0) {

        } else {
            ratio = getImageRatio();
        }
        invalidate();
    }

    /**
     * A resource id of 0 or less clears the image instead of decoding anything.
     */
    @Override
    public void setImageResource(@DrawableRes int resId) {
        setImageBitmap(resId > 0 ? BitmapFactory.decodeResource(getResources(), resId) : null);
    }

    /**
     * A bitmap drawable hands over its bitmap directly; any other drawable is drawn into a new
     * bitmap at least the view's size, and null clears the image.
     */
    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        final Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        } else if (drawable != null) {
            bitmap = asBitmap(drawable, getWidth(), getHeight());
        } else {
            bitmap = null;
        }

        setImageBitmap(bitmap);
    }

    /**
     * Resets the placement for each new bitmap: the centre goes to the view's centre and the scale
     * fits the bitmap's width to the view. It reads getWidth() and the viewport, so layout and
     * setViewport should come first; before layout the scale comes out 0.
     */
    @Override
    public void setImageBitmap(@Nullable Bitmap bitmap) {
        if (bitmap == null) {
            this.bitmap = null;
            invalidate();
            return;
        }

        this.bitmap = Bitmap.createBitmap(bitmap);

        bitmap_width = this.bitmap.getWidth();
        bitmap_height = this.bitmap.getHeight();

        x = getWidth() / 2;
        y = getHeight() / 2;

        scale = getWidth() / bitmap_width;

        // A landscape bitmap too short to fill the window is scaled up to the window's height. For
        // example, view width 1080 and a 2000x1000 bitmap give scale 0.54 and a height of 540, and
        // a window 800 high raises the scale to 0.8. Portrait and square bitmaps are not checked
        // here.
        if (bitmap_width > bitmap_height)
            if (viewport_height > bitmap_height * scale) scale = viewport_height / bitmap_height;

        invalidate();
    }

    @Nullable
    public Bitmap getImageBitmap() {
        return bitmap;
    }

    /**
     * ImageView handles the event first, then the finger slots are refreshed and acted on: two
     * moving fingers scale the image, otherwise one remaining finger drags it. Returns false only
     * when no slot holds a finger, and redraws on every event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);
        updateMotionEvent(event);
        invalidate();
        if (t1.state == t1.MOVE && t2.state == t2.MOVE) {
            if (!start_vector_len) {
                len = Vector2D.length(t1.x, t1.y, t2.x, t2.y);
                start_vector_len = true;
                save_scale = scale;
            } else {
                float new_len = Vector2D.length(t1.x, t1.y, t2.x, t2.y);
                // The scale follows the ratio of the current finger distance to the base distance:
                // a base of 200 px, a current 300 px and a base scale of 1 give 1.5.
                float tmp_scale = save_scale * (new_len / len);

                float scaled_w = bitmap_width * tmp_scale;
                float scaled_h = bitmap_height * tmp_scale;

                // Keeps the shorter side of the bitmap no smaller than the window along that side:
                // a portrait bitmap never gets narrower than the window, a landscape one never
                // lower, and a square one is checked on height first.
                if (scaled_w < scaled_h && scaled_w < viewport_width) {
                    tmp_scale = viewport_width / bitmap_width;
                } else if (scaled_h < scaled_w && scaled_h < viewport_height) {
                    tmp_scale = viewport_height / bitmap_height;
                } else if (scaled_w == scaled_h) {
                    if (scaled_h < viewport_height) {
                        tmp_scale = viewport_height / bitmap_height;
                    } else if (scaled_w < viewport_width) {
                        tmp_scale = viewport_width / bitmap_width;
                    }
                }
                scale = tmp_scale;
            }
            // Shrinking can pull an edge inside the window, so the centre is clamped again after
            // every scale change.
            updatePos();
        } else if (t1.state == t1.DOWN || t1.state == t1.MOVE) {
            float tmp_x, tmp_y;
            // When a pinch ends and one finger stays down, the drag restarts from that finger's
            // current point and the current centre, so the image does not jump.
            if (start_vector_len) {
                save_scale = scale;
                start_vector_len = false;

                tmp_x = t1.x;
                tmp_y = t1.y;
                t1.sx = tmp_x;
                t1.sy = tmp_y;
                sx = x;
                sy = y;
            } else {
                tmp_x = t1.x;
                tmp_y = t1.y;
            }

            // DOWN records the centre as the drag's start. MOVE sets the centre to that start plus
            // the finger's travel from its down point, so sx 540, a down point of 100 and a
            // current point of 160 put x at 600.
            if (t1.state == t1.DOWN) {
                sx = x;
                sy = y;
            } else if (t1.state == t1.MOVE) {
                x = sx + (tmp_x - t1.sx);
                y = sy + (tmp_y - t1.sy);
            } else if (t1.state == t1.UP) {
                sx = x;
                sy = y;
            }
            updatePos();
        } else if (t2.state == t2.DOWN || t2.state == t2.MOVE) {
            float tmp_x, tmp_y;
            if (start_vector_len) {
                save_scale = scale;
                start_vector_len = false;

                tmp_x = t2.x;
                tmp_y = t2.y;
                t2.sx = tmp_x;
                t2.sy = tmp_y;
                sx = x;
                sy = y;
            } else {
                tmp_x = t2.x;
                tmp_y = t2.y;
            }

            if (t2.state == t2.DOWN) {
                sx = x;
                sy = y;
            } else if (t2.state == t2.MOVE) {
                x = sx + (tmp_x - t2.sx);
                y = sy + (tmp_y - t2.sy);
            } else if (t2.state == t2.UP) {
                sx = x;
                sy = y;
            }
            updatePos();
        } else {
            return false;
        }
        return true;
    }

    // Keeps the bitmap edges from moving inside the viewport frame.
    private void updatePos() {
        // Window edges in view pixels, computed as in drawOverlay.
        int left = (getWidth() - viewport_width) / 2;
        int top = (getHeight() - viewport_height) / 2;
        int bottom = top + viewport_height;
        int right = left + viewport_width;

        float scaled_bmp_w = bitmap_width * scale * 0.5f;
        float scaled_bmp_h = bitmap_height * scale * 0.5f;

        // If the bitmap's right edge falls left of the window's right edge, the bitmap is pushed
        // so that edge sits on it; otherwise the left edge is checked. For example, a window from
        // 140 to 940, a half width of 500 and x of 400 give a right edge of 900, so x becomes 440.
        // For a bitmap narrower than the window, this first check wins.
        if (x + scaled_bmp_w < right) {
            x = right - scaled_bmp_w;
        } else if (x - scaled_bmp_w > left) {
            x = left + scaled_bmp_w;
        }

        // Vertically, the top edge is checked first.
        if (y - scaled_bmp_h > top) {
            y = top + scaled_bmp_h;
        } else if (y + scaled_bmp_h < bottom) {
            y = bottom - scaled_bmp_h;
        }
    }

    /**
     * Copies the event's fingers into the two slots. Down events claim a slot and store the start
     * point in sx, sy; up events free the slot with the matching pointer id; every other action,
     * moves among them, updates x, y and marks the slot MOVE.
     */
    private void updateMotionEvent(MotionEvent event) {
        final int action_masked = event.getActionMasked();
        int pointer_count = event.getPointerCount();

        // The last finger lifting, or a cancelled gesture, frees both slots.
        if (action_masked == MotionEvent.ACTION_UP || action_masked == MotionEvent.ACTION_CANCEL) {
            t1.reset();
            t2.reset();
        } else if (action_masked == MotionEvent.ACTION_POINTER_UP) {
            final int action_index = event.getActionIndex();
            final int id = event.getPointerId(action_index);

            if (id == t1.id) {
                t1.reset();
            } else if (id == t2.id) {
                t2.reset();
            }
        } else if (action_masked == MotionEvent.ACTION_DOWN) {
            // The first finger always takes t1 from pointer index 0. Only its start point is
            // stored here; its current point arrives with the first move.
            t1.sx = event.getX(0);
            t1.sy = event.getY(0);
            t1.id = event.getPointerId(0);
            t1.state = t1.DOWN;
        } else if (action_masked == MotionEvent.ACTION_POINTER_DOWN) {
            // A further finger takes the first free slot, and is ignored when both slots are busy.
            final int action_index = event.getActionIndex();
            final int id = event.getPointerId(action_index);
            if (t1.state == t1.UP) {
                t1.sx = event.getX(action_index);
                t1.sy = event.getY(action_index);
                t1.id = id;
                t1.state = t1.DOWN;
            } else if (t2.state == t2.UP) {
                t2.sx = event.getX(action_index);
                t2.sy = event.getY(action_index);
                t2.id = id;
                t2.state = t2.DOWN;
            }
        } else {
            // Only pointer indices 0 and 1 are scanned, and each is matched to a slot by pointer
            // id, not by index.
            if (pointer_count > MAX_TOUCH) {
                pointer_count = MAX_TOUCH;
            }
            for (int i = 0; i < pointer_count; i++) {
                final int id = event.getPointerId(i);
                if (id == t1.id) {
                    t1.x = event.getX(i);
                    t1.y = event.getY(i);
                    t1.state = t1.MOVE;
                } else if (id == t2.id) {
                    t2.x = event.getX(i);
                    t2.y = event.getY(i);
                    t2.state = t2.MOVE;
                }
            }
        }
    }

    @Nullable
    public Bitmap crop() {
        final Bitmap dst;
        // With no bitmap there is nothing to cut, and null is returned.
        if (bitmap == null) {
            dst = null;
        } else {
            Bitmap.Config c = bitmap.getConfig();
            // getConfig() can return null for some bitmaps, so ARGB_8888 is used in that case.
            if (c == null) {
                c = Bitmap.Config.ARGB_8888;
            }
            // createBitmap throws for a width or height of 0, so setViewport must have been given
            // a size.
            dst = Bitmap.createBitmap(viewport_width, viewport_height, c);
            final Canvas canvas = new Canvas(dst);

            int left = (getWidth() - viewport_width) / 2;
            int top = (getHeight() - viewport_height) / 2;

            // Shifts the canvas so the window's top-left corner lands on the new bitmap's origin;
            // drawBitmap then places the image exactly as on screen, without the mask or frame.
            canvas.translate(-left, -top);
            drawBitmap(canvas);
        }
        return dst;
    }

    /**
     * Draws a drawable into a new ARGB_8888 bitmap the size of its bounds. Empty bounds are first
     * set, on the drawable itself, to the larger of the minimum size and the intrinsic size in
     * each direction, which also covers an intrinsic size of -1; for example, a minimum of
     * 1080x1920 and an intrinsic size of 48x48 give 1080x1920.
     */
    public static Bitmap asBitmap(Drawable drawable, int minWidth, int minHeight) {
        final Rect tmpRect = new Rect();
        drawable.copyBounds(tmpRect);

        if (tmpRect.isEmpty()) {
            tmpRect.set(0, 0,
                        Math.max(minWidth, drawable.getIntrinsicWidth()),
                        Math.max(minHeight, drawable.getIntrinsicHeight()));
            drawable.setBounds(tmpRect);
        }

        final Bitmap bitmap = Bitmap.createBitmap(tmpRect.width(), tmpRect.height(),
                                                  Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * One tracked finger: x, y is its latest point, sx, sy is where it went down, id is its
     * MotionEvent pointer id, and state is UP while the slot is free.
     */
    class TouchPoint {
        static final int UP = 1;
        static final int DOWN = 2;
        static final int MOVE = 3;

        float x;
        float y;
        float sx;
        float sy;
        int id;
        int state = UP;

        void reset() {
            x = 0;
            y = 0;
            sx = 0;
            sy = 0;
            id = 0;
            state = UP;
        }
    }
}
