/*
 * Builds a white scrolling panel in code with a distance slider and four service toggles, and
 * keeps the chosen values in fields that getData packs into a request. The slider maps progress
 * 0-49 to dist 1000-50000 m and refreshes the label on each change, while each toggle flips one
 * bit of specification and shows or clears its check mark. open and close slide the whole panel
 * through a single AnimatorProperty. latitude and longitude are only written from outside and stay
 * 0.0 until then.
 */
package su.prineno.app.stations.fragments.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import su.prineno.app.stations.R;
import su.prineno.app.stations.Template;
import su.prineno.app.stations.tool.AnimatorProperty;
import su.prineno.app.stations.tool.Tool;

/**
 * Filter panel of the map_filter page, between the filter bar and the Apply bar: the search
 * radius (1-50 km) and the additional services (specification bits 0 food, 1 Wi-Fi, 2 bank,
 * 3 toilet). It also holds the user's position that FragmentMap writes.
 */
public class RLFilter extends RelativeLayout {
    static final String TAG = RLFilter.class.getSimpleName();

    /**
     * Written by the caller; getData sends whatever is held here, 0.0 if never set.
     */
    public double latitude, longitude;
    /**
     * Metres; the slider keeps it a multiple of 1000 between 1000 and 50000, and the initial 10000
     * puts the slider at progress 9.
     */
    public int dist = 10000;
    /**
     * Service bit set; 0 means no service requested.
     */
    private long specification = 0;
    private final Context context;
    private final AnimatorProperty animation;
    private final TextView tv_dist;

    public RLFilter(Context context) {
        super(context);
        this.context = context;

        int top = Tool.px(52f);
        // The panel height is the screen height minus the bars above and below, and the ScrollView
        // gets the same height so the content scrolls inside it.
        int height = Tool.H - top - Tool.px(54f);
        setLayoutParams(new LayoutParams(Tool.W, height));
        setBackgroundColor(Color.WHITE);
        setClickable(true);
        // Moves the panel between x = -Tool.W, one screen width to the left, and x = 0, always at
        // y = top.
        animation = new AnimatorProperty(this, -Tool.W, 0, top, top, AnimatorProperty.START);

        ScrollView sv = new ScrollView(context);
        sv.setLayoutParams(new LayoutParams(Tool.W, height));
        Template.setCustomScroll(sv);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.setLayoutParams(new FrameLayout.LayoutParams(Tool.W, ViewGroup.LayoutParams.WRAP_CONTENT));
        int w = Tool.W(0.95f);

        tv_dist = new TextView(context);
        tv_dist.setLayoutParams(new LinearLayout.LayoutParams(w, Tool.px(40f)));
        tv_dist.setTextColor(Template.color_orange);
        tv_dist.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(12f));
        tv_dist.setTypeface(Template.font_regular, Typeface.BOLD);
        tv_dist.setGravity(Gravity.CENTER);
        // Must follow the creation of tv_dist, which setDistance writes to; the initial label
        // shows 10 km.
        setDistance();

        SeekBar sb_dist = new SeekBar(context);
        sb_dist.setLayoutParams(new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Max 49 gives 50 positions, where progress p stands for p + 1 km.
        sb_dist.setMax(49);
        // Derived from dist: 10000 / 1000 - 1 = 9. The listener is attached afterwards, so this
        // call does not change dist.
        sb_dist.setProgress(dist / 1000 - 1);
        sb_dist.setThumb(new BitmapDrawable(context.getResources(), Template.blue_point));
        sb_dist.getProgressDrawable().setColorFilter(Template.color_orange, PorterDuff.Mode.SRC_IN);
        sb_dist.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek_bar, int progress, boolean from_user) {
                // For example, progress 0 gives 1000 m and progress 49 gives 50000 m. The minimum
                // is 1 km, so the slider never reaches the metres branch of setDistance.
                dist = (progress + 1) * 1000;
                setDistance();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek_bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek_bar) {
            }
        });

        TextView tv_specification = new TextView(context);
        tv_specification.setLayoutParams(new LinearLayout.LayoutParams(w, Tool.H(0.10f)));
        tv_specification.setTextColor(Color.BLACK);
        tv_specification.setText(R.string.additional_services);
        tv_specification.setTypeface(Template.font_regular, Typeface.BOLD);
        tv_specification.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
        tv_specification.setGravity(Gravity.CENTER_VERTICAL);

        // The rows hold bits 0 and 2, then 3 and 1, so screen order differs from bit order; the
        // bit passed in, not the position, decides what is toggled.
        LinearLayout ll_row_1 = createRow(w);
        ll_row_1.addView(createCheckBox(0, R.string.additional_services_food));
        ll_row_1.addView(createCheckBox(2, R.string.additional_services_bank));
        LinearLayout ll_row_2 = createRow(w);
        ll_row_2.addView(createCheckBox(3, R.string.additional_services_toilet));
        ll_row_2.addView(createCheckBox(1, R.string.additional_services_wifi));

        ll.addView(tv_dist);
        ll.addView(sb_dist);
        ll.addView(tv_specification);
        ll.addView(ll_row_1);
        ll.addView(ll_row_2);
        sv.addView(ll);
        addView(sv);
    }

    private LinearLayout createRow(int w) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER);
        ll.setLayoutParams(new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
        return ll;
    }

    /**
     * Toggle row for one specification bit, drawn like the service checkboxes of RLStation.
     */
    private LinearLayout createCheckBox(final int bit, int text_res_id) {
        int padding_v = Tool.H(0.010f);
        final ImageView iv = new ImageView(context);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.45f), ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setPadding(0, padding_v, 0, padding_v);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current bit and writes its inverse, so taps alternate. The state lives
                // only in specification, and the image just mirrors it.
                boolean mark = !Tool.getBoolean(specification, bit);
                specification = Tool.setBoolean(specification, bit, mark);
                // Resource 0 clears the image and leaves the empty stroked box below.
                iv.setImageResource(mark ? R.drawable.check_mark : 0);
            }
        });

        TextView tv = new TextView(context);
        tv.setPadding(Tool.W(0.02f), 0, 0, 0);
        tv.setTextColor(Template.color_dark_gray);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.028f));
        tv.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tv.setText(text_res_id);
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Tool.H(0.07f)));

        iv.setPadding(Tool.W(0.008f), Tool.H(0.008f), Tool.W(0.008f), Tool.H(0.008f));
        iv.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.07f), Tool.H(0.07f)));
        // The stroked box is the image's background, so it stays visible whether or not the check
        // mark is drawn.
        Template.setBackgroundDrawable(iv, Template.customShapeStroke(Tool.W(0.010f), Tool.W(0.005f),
                Color.WHITE, Template.color_dark_gray));

        ll.addView(iv);
        ll.addView(tv);
        return ll;
    }

    /**
     * Same text as RLStationInfo.setDistance: "length N km", or metres below 1 km.
     */
    private void setDistance() {
        // Integer division shows whole kilometres, so 10500 would read as 10; values under 1000
        // are shown in metres.
        StringBuilder sb = new StringBuilder(context.getResources().getString(R.string.length)).append(" ");
        if (dist >= 1000)
            sb.append(dist / 1000).append("  ").append(context.getResources().getString(R.string.km));
        else
            sb.append(dist).append("  ").append(context.getResources().getString(R.string.m));
        tv_dist.setText(sb.toString());
    }

    public long getSpecification() {
        return specification;
    }

    /**
     * Stage-1 request, 28 bytes big-endian: latitude, longitude, specification, dist in metres.
     */
    public byte[] getData() {
        // 28 = 8 (latitude) + 8 (longitude) + 8 (specification) + 4 (dist). The order of the puts
        // is the byte layout, so reordering them or changing a type changes what the receiver
        // reads.
        ByteBuffer bb = ByteBuffer.allocate(28).order(ByteOrder.BIG_ENDIAN);
        bb.putDouble(latitude);
        bb.putDouble(longitude);
        bb.putLong(specification);
        bb.putInt(dist);
        // The backing array is exactly 28 bytes and completely filled, so it is returned without
        // trimming.
        return bb.array();
    }

    public void open(int start_delay, int duration) {
        // Runs the animator to its end state, x = 0, so the panel slides in after start_delay;
        // close runs it back to x = -Tool.W.
        animation.end(start_delay, duration);
    }

    public void close(int start_delay, int duration) {
        animation.start(start_delay, duration);
    }
}
