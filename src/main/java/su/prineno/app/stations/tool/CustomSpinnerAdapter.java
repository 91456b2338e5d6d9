/*
 * Supplies spinner views for an array of string resource ids, building new views on every call
 * rather than reusing convertView. The closed spinner shows the chosen item's text beside a tinted
 * image inside a thin outlined box. Each open row is text on white with a thin gray rule beneath
 * it. first_index offsets the ids given to the closed views.
 */
package su.prineno.app.stations.tool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import su.prineno.app.stations.R;
import su.prineno.app.stations.Template;

public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private final Context context;
    /**
     * Each entry is a string resource id, which is passed to TextView.setText(int).
     */
    private int[] list;
    private final int first_index;

    public CustomSpinnerAdapter(Context context, int[] items, int first_index) {
        this.list = items;
        this.context = context;
        this.first_index = first_index;
    }

    @Override
    public int getCount() {
        return list.length;
    }

    /**
     * Returns the resource id boxed as an Integer, not the text.
     */
    @Override
    public Object getItem(int i) {
        return list[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Builds a fresh row on each call: text of width w on white, padded only on the left, top and
     * bottom, followed by a divider of the same width.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(0,0,0,0);
        ll.setGravity(Gravity.CENTER);

        final int p_h = Tool.W(0.02f);
        final int p_v = Tool.H(0.02f);
        final int w = Tool.W(0.75f);

        TextView tv = new TextView(context);
        tv.setPadding(p_h,p_v,0,p_v);
        tv.setText(list[position]);
        tv.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
        tv.setTextColor(Template.color_white_gray);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setBackgroundColor(Color.WHITE);
        tv.setLayoutParams(new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT));

        ll.addView(tv);
        ll.addView(createLine(w, Tool.H(0.002f), Template.color_white_gray));

        return ll;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(0,0,0,0);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        Template.setBackgroundDrawable(ll, customDrawable());
        // Each closed view gets an id of first_index plus its position; for example, first_index
        // 100 and position 2 give 102.
        ll.setId(first_index + position);

        final int p_h = Tool.W(0.02f);
        final int p_v = Tool.H(0.02f);

        TextView tv = new TextView(context);
        tv.setPadding(p_h,p_v,p_h,p_v);
        tv.setText(list[position]);
        tv.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
        tv.setTextColor(Template.color_white_gray);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.67f), LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageView iv = new ImageView(context);
        iv.setPadding(0,0,0,0);
        iv.setImageResource(R.drawable.button_remove);
        iv.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.03f), LinearLayout.LayoutParams.WRAP_CONTENT));
        iv.setImageResource(R.drawable.button_triangle);
        // The image is tinted with the same gray as the text and the outline.
        iv.setColorFilter(Template.color_white_gray);

        ll.addView(tv);
        ll.addView(iv);
        return ll;
    }

    /**
     * Makes a plain coloured bar. Heights below 1 are raised to 1, so a size that rounds to 0
     * still shows a line.
     */
    private View createLine(int w, int h, int color){
        if ( h < 1 ) h = 1;
        View line = new View(context);
        line.setBackgroundColor(color);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(w, h);
        line.setLayoutParams(llp);
        return line;
    }

    /**
     * Outline only: a stroked rectangle in the text gray, set as the closed view's background.
     */
    private ShapeDrawable customDrawable(){

        RectShape rect = new RectShape();
        ShapeDrawable drawable = new ShapeDrawable(rect);
        Paint paint = drawable.getPaint();
        paint.setColor(Template.color_white_gray);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Tool.W(0.002f));
        paint.setAntiAlias(true);

        return drawable;

    }

}
