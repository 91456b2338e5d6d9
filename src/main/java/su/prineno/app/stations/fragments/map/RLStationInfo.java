/*
 * Shows one station from the map as a square slide-in panel. It holds two tabs: an info page and
 * an ads page. The info page shows distance and whether the station is open now, plus logo, star
 * rating, name and address. It also has dial buttons, a weekly schedule, a price list and reviews.
 * The constructor builds every view once, and setStation (or setStationLoad while waiting) refills
 * the sections from the station's packed byte fields. Replies that arrive later through
 * setStationReview and updateAdBanner are checked against the current station before they touch
 * any view. Button clicks go through onClick by view id, a review dialog from createDialog checks
 * input and logs in through a social network before sending, and dispatchTouchEvent closes the
 * panel on a fast drag.
 */
package su.prineno.app.stations.fragments.map;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import su.prineno.app.stations.AppSettings;
import su.prineno.app.stations.InterfaceManager;
import su.prineno.app.stations.R;
import su.prineno.app.stations.Stages;
import su.prineno.app.stations.StationIconManager;
import su.prineno.app.stations.Template;
import su.prineno.app.stations.data.ObjStation;
import su.prineno.app.stations.fragments.partner.RLItems;
import su.prineno.app.stations.fragments.partner.RLPhones;
import su.prineno.app.stations.tool.AnimatorProperty;
import su.prineno.app.stations.tool.CustomDialogFragment;
import su.prineno.app.stations.tool.Logcat;
import su.prineno.app.stations.tool.Tool;

/**
 * Both sides of the panel equal the shorter screen side. The panel is itself the click listener
 * for every control whose id is one of the button_* constants below.
 */
@SuppressLint("ClickableViewAccessibility")
public class RLStationInfo extends RelativeLayout implements View.OnClickListener
{
    private static final String TAG = RLStationInfo.class.getSimpleName();

    /** кнопки  */
    private static final int button_favorites = 10;
    /**
     * These values, 10 to 16, are the only ids onClick reacts to. They do not overlap the ids 1 to
     * 8 that the review dialog's own listener switches on.
     */
    private static final int button_comment = 11;
    private static final int button_show_comment = 12;
	private static final int button_info = 13;
	private static final int button_ad = 14;
	private static final int button_route = 15;
	private static final int button_close = 16;

    /**
     * Millisecond units used by dateLast, which divides the age by each one from largest down.
     * Month is a flat 30 days, so an age of 35 days reads as 1 month rather than 5 weeks.
     */
    static final long year = 31536000000L;// 365 days
    static final long month = 2592000000L;// 30 days
    static final long week = 604800000L;// 7 days
    static final long day = 86400000L; // 24 hour
    static final long hour = 3600000; // 60 min
    static final long min = 60000; // 60 sec

	/**
	 * The station shown now, or null after setStation(null). The reply handlers and most click
	 * handlers check it before use. setName, setDistance and updateLogo read it, so it must be
	 * assigned before they run.
	 */
	public  ObjStation station;

	/**
	 * Top bar with the info tab, the ad tab and the close arrow. setStation and setStationLoad
	 * both re-add it as the first child, and the scroll view is laid out BELOW its id 101.
	 */
	final LinearLayout ll_button_bar;
	final TextView tv_info;
	/**
	 * Spinner page that setStationLoad shows in place of sv until setStation arrives.
	 */
	final LinearLayout ll_loading;
	final TextView tv_ad;
	/**
	 * Slides the whole panel. open() runs end() and close() runs start(). In portrait the
	 * constructor sets it to move between Tool.H and Tool.H - height; in landscape it moves
	 * between Tool.W and Tool.W - width, to match the arrow image chosen there.
	 */
	final AnimatorProperty animation;
	/**
	 * Holds exactly one of ll_info or ll_ad at a time. The tab clicks and setStation swap it with
	 * removeAllViews followed by addView.
	 */
	final ScrollView sv;
	final LinearLayout ll_info;
	final LinearLayout ll_ad;

	/** Отобразделие информации */
	final TextView tv_distance;
	/**
	 * Text showing whether the station is open today, filled by createSchedule from the current
	 * weekday.
	 */
	final TextView tv_working;

	/** Шапка */
	final ImageView iv_station_logo;

	/** Получает логотип компании, при его отсутствии ставит иконку по типу станции */
	StationIconManager.LoadListener logo_listener = new StationIconManager.LoadListener()
	{
		@Override
		public void result(Bitmap bmp)
		{
			// A real bitmap replaces the type icon that setStation set just before it called
			// updateLogo.
			if(bmp != null)
			{
				iv_station_logo.setImageBitmap(bmp);
			}
			else
			{
				Logcat.w(TAG, "Bitmap is NULL");

				// Runs on a null bitmap; unknown types, and no station at all, keep the previous
				// image, which setStation has already set to the type icon.
				switch(station == null ? 0 : station.type)
				{
					case 1:// Заправка
						iv_station_logo.setImageResource(R.drawable.no_icon_fuel);
						break;
					case 2:// Автосервис
						iv_station_logo.setImageResource(R.drawable.no_icon_repair);
						break;
					case 3:// Мойка
						iv_station_logo.setImageResource(R.drawable.no_icon_wash);
						break;
					case 4:// Шиномонтаж
						iv_station_logo.setImageResource(R.drawable.no_icon_tire);
						break;
				}
			}
		}
	};

	/**
	 * Header stars. setRating paints the first N with star2 and the rest with star1.
	 */
	final ImageView iv_star1;
	final ImageView iv_star2;
	final ImageView iv_star3;
	final ImageView iv_star4;
	final ImageView iv_star5;

	final TextView tv_station_name;
	final TextView tv_address;
	final TextView tv_to_favorites;
	final LinearLayout ll_phones;
	final LinearLayout ll_schedule;
	/**
	 * One line per weekday inside ll_schedule, Monday first. createSchedule rewrites all seven for
	 * each station.
	 */
	final TextView tv_weekday_monday;
	final TextView tv_weekday_tuesday;
	final TextView tv_weekday_wednesday;
	final TextView tv_weekday_thursday;
	final TextView tv_weekday_friday;
	final TextView tv_weekday_saturday;
	final TextView tv_weekday_sunday;

	/**
	 * Review rows, plus the leave-comment button after a load. onClick treats an empty list as
	 * reviews not yet fetched for this station.
	 */
	final LinearLayout ll_comments;

	final TextView		tv_route;
	/**
	 * Not placed in the constructor. setStationReview re-appends it at the end of ll_comments
	 * after each load, and setStation removes it along with the reviews.
	 */
	final TextView 		tv_add_comment;

	/**
	 * Price-list rows, rebuilt by createItemsList for each station.
	 */
	final LinearLayout  ll_service_list;
	final LinearLayout  ll_service_head;

	/**
	 * The 'settings' preferences. The constructor reads the 'name' key to pre-fill the review
	 * dialog, and the dialog writes it back once a name passes checkName.
	 */
	public final SharedPreferences sp;

	final Context context;

    /** Переменные для эффекта вылета окна */
    float pos;
    /**
     * dist_value and station_dist_id remember the last distance and the station it was for.
     * setStation can then show it again when the same station is reopened.
     */
    int dist_value;
    /**
     * pos is where the current drag started. last_dist and last_time keep the previous move
     * sample, which dispatchTouchEvent uses to estimate speed.
     */
    float last_dist;
    long last_time;
    boolean down = false;
    /**
     * Whether the shown station is in favorites. setStation sets it from sql, and the favorites
     * click sets it after adding, so a second tap does nothing.
     */
    boolean already_favorite = false;

	int station_dist_id = 0;
	
	InterfaceManager interface_manager;

	/**
	 * Tab backgrounds. The selected tab gets gray with orange text, and the other gets orange with
	 * dark-gray text.
	 */
	GradientDrawable gradient_gray;
	GradientDrawable gradient_orange;
	GradientDrawable gradient_green;

	/**
	 * Both width and height are set to the shorter screen side in the constructor, so the panel is
	 * square. For example, a 1080x1920 screen gives 1080x1080.
	 */
	int width;
    int height;
	/**
	 * Picks the close-arrow image, the slide axis of the animation, and which touch coordinate
	 * dispatchTouchEvent reads.
	 */
	int orientation;

    /** Стилизованный диалог */
    private final CustomDialogFragment dialog_comments;

    /**
     * Measures the view's wrapped height, then animates its height from 0 up to that value over
     * 1000 ms. On the final frame the height becomes WRAP_CONTENT, so content added later still
     * fits.
     */
    static private void expand(final View v)
    {
        v.measure(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();
        // The height is zeroed before the view becomes VISIBLE, so the first drawn frame does not
        // appear at full size.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                // Scales the target linearly. For example, a targetHeight of 200 at
                // interpolatedTime 0.5 gives 100 px.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };

        a.setDuration(1000);
        v.startAnimation(a);
    }

    /**
     * Shrinks the view from its current measured height to 0 over 1000 ms. On the last frame it
     * sets GONE instead of height 0, which takes the view out of the layout.
     */
    static private void collapse(final View v)
    {
        // Read once before the animation starts, so it depends on the view having been laid out
        // already.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                if(interpolatedTime == 1)
                    v.setVisibility(View.GONE);
                else
                {
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }
            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };

        a.setDuration(1000);
        v.startAnimation(a);
    }

	/*************************************************************************
	 * Конструктор
	 *
	 * @param context
	 */
	@SuppressWarnings("deprecation")
    public RLStationInfo(final Context context, final InterfaceManager interface_manager, final int orientation)
	{
		// Everything below builds the full view tree once. All view fields are final and set here,
		// and the other methods only change their content or swap them in and out.
		super(context);

        this.context = context;
		this.interface_manager = interface_manager;
		this.sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Must be read before createDialog runs at the end, because the dialog copies this value
		// into its name field. It is null until a name has passed the check once.
		name = sp.getString("name", null);
		this.orientation = orientation;

		gradient_gray = Template.customGradient(
				Template.color_gray_gradient_bottom, Template.color_gray_gradient_top);
		gradient_orange = Template.customGradient(
				Template.color_orange_gradient_bottom, Template.color_orange_gradient_top);
		gradient_green = Template.customGradient(
				Template.color_green_gradient_bottom, Template.color_green_gradient_top);

		// Takes the shorter side for both dimensions. For example, screen_w 1080 and screen_h 1920
		// give 1080 and 1080.
		if(Tool.screen_w < Tool.screen_h)
		{
			height = Tool.screen_w;
			width = Tool.screen_w;
		}
		else
		{
			height = Tool.screen_h;
			width = Tool.screen_h;
		}

		final int top_bar_h = Tool.px(40);

		final LayoutParams rlp = new LayoutParams(width, height);
		this.setLayoutParams(rlp);
		this.setGravity(Gravity.TOP);
		// The removeAllViews/addView swaps in setStation and setStationLoad are animated through
		// this transition.
		this.setLayoutTransition(new LayoutTransition());// анимация внутреннего содержимого
		// A clickable panel consumes taps inside its bounds, so they do not fall through to
		// whatever lies behind it.
		this.setClickable(true);
		this.setBackgroundColor(Color.WHITE);

		final LayoutParams rlp_button_bar = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
		rlp_button_bar.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		ll_button_bar = new LinearLayout(context);
		ll_button_bar.setOrientation(LinearLayout.HORIZONTAL);
		ll_button_bar.setLayoutParams(rlp_button_bar);
		ll_button_bar.setPadding(0, 0, 0, 0);
		// The id is needed so rlp_scroll can place the scroll view BELOW the bar.
		ll_button_bar.setId(101);

		// Each tab takes 45% of the width and the close arrow takes 10%, so the three fill the bar
		// exactly: 0.45 + 0.45 + 0.1 = 1.
		final int i_b = (int)(width * 0.45f);

		tv_info = new TextView(context);
		tv_info.setPadding(0, 0, 0, 0);
		tv_info.setTextColor(Template.color_orange);
		tv_info.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(10f));
		tv_info.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_info.setGravity(Gravity.CENTER);
		tv_info.setLayoutParams(new LinearLayout.LayoutParams(i_b, top_bar_h));
		tv_info.setClickable(true);
		tv_info.setOnClickListener(this);
		tv_info.setId(button_info);
		tv_info.setText(R.string.information);
		Template.setBackgroundDrawable(tv_info, gradient_gray);

		ll_loading = createLoading();

		tv_ad = new TextView(context);
		tv_ad.setPadding(0, 0, 0, 0);
		tv_ad.setTextColor(Template.color_dark_gray);
		tv_ad.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(10f));
		tv_ad.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_ad.setGravity(Gravity.CENTER);
		tv_ad.setLayoutParams(new LinearLayout.LayoutParams(i_b, top_bar_h));
		tv_ad.setClickable(true);
		tv_ad.setOnClickListener(this);
		tv_ad.setId(button_ad);
		tv_ad.setText(R.string.side_bar_discount);
		Template.setBackgroundDrawable(tv_ad, gradient_orange);

		final ImageView iv_close = new ImageView(context);
		iv_close.setLayoutParams(new LinearLayout.LayoutParams((int)(width * 0.1f), top_bar_h));
		iv_close.setColorFilter(Template.color_dark_gray);
		iv_close.setId(button_close);
		iv_close.setClickable(true);
		iv_close.setOnClickListener(this);
		Template.setBackgroundDrawable(iv_close, gradient_green);

		// Landscape uses a right-pointing arrow and portrait a downward one, which is the
		// direction the panel leaves in.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			final int p_w = Tool.px(12);
			iv_close.setImageResource(R.drawable.button_arrow_right);
			iv_close.setPadding(0, p_w, 0, p_w);
		}
		else/*Configuration.ORIENTATION_PORTRAIT*/
		{
			final int p_w = Tool.px(10);
			iv_close.setImageResource(R.drawable.button_arrow_bottom);
			iv_close.setPadding(0, p_w, 0, p_w);
		}

		ll_button_bar.addView(tv_info);
		ll_button_bar.addView(tv_ad);
		ll_button_bar.addView(iv_close);

		/*****
		 * Настраиваем анимацию
		 ***/
		if(orientation == Configuration.ORIENTATION_PORTRAIT)
			animation = new AnimatorProperty(this, 0, 0, Tool.H, Tool.H-height, AnimatorProperty.START);
		else/*Configuration.ORIENTATION_LANDSCAPE*/
			animation = new AnimatorProperty(this, Tool.W, Tool.W-width, 0, 0, AnimatorProperty.START);

		sv = new ScrollView(context);
		final LayoutParams rlp_scroll =  new LayoutParams(width, height);
		rlp_scroll.addRule(RelativeLayout.BELOW, ll_button_bar.getId());
		sv.setLayoutParams(rlp_scroll);
		sv.fullScroll(View.FOCUS_DOWN);
		sv.setBackgroundColor(Color.WHITE);
        Template.setCustomScroll(sv);

        final int info_padd = Tool.px(5);
		// The distance and open-now cells share the width minus one padding. For example, width
		// 720 and padding 10 give 355 each.
		final int info_size = (width - info_padd) / 2;

		ll_info = new LinearLayout(context);
		ll_info.setOrientation(LinearLayout.VERTICAL);
		ll_info.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
		ll_info.setPadding(info_padd, info_padd, info_padd, info_padd);

		ll_ad = new LinearLayout(context);
		ll_ad.setOrientation(LinearLayout.VERTICAL);
		ll_ad.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
		ll_ad.setPadding(0, 0, 0, 0);
		ll_ad.setGravity(Gravity.CENTER);


		// The info page is the starting content. The ad tab replaces it later via onClick.
		sv.addView(ll_info);

		final int dt_h = Tool.px(20);

		final LinearLayout ll_dist_time = new LinearLayout(context);
		ll_dist_time.setOrientation(LinearLayout.HORIZONTAL);
		ll_dist_time.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, dt_h));
		ll_dist_time.setPadding(0, 0, 0, 0);
		ll_dist_time.setGravity(Gravity.CENTER);

		tv_distance = new TextView(context);
		tv_distance.setPadding(0, 0, 0, 0);
		tv_distance.setTextColor(Template.color_orange);
		tv_distance.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(11f));
		tv_distance.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_distance.setGravity(Gravity.CENTER);
		tv_distance.setLayoutParams(new LinearLayout.LayoutParams(info_size, dt_h));

		tv_working = new TextView(context);
		tv_working.setPadding(0, 0, 0, 0);
		tv_working.setTextColor(Color.BLACK);
		tv_working.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(11f));
		tv_working.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_working.setGravity(Gravity.CENTER);
		tv_working.setLayoutParams(new LinearLayout.LayoutParams(info_size, dt_h));

		ll_dist_time.addView(tv_distance);
		ll_dist_time.addView(tv_working);

		/** Hазвание компании и рейтинг */
		final LinearLayout ll_head = new LinearLayout(context);
		ll_head.setOrientation(LinearLayout.HORIZONTAL);
		ll_head.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ll_head.setPadding(0, 0, 0, 0);

		final int left_panel_size = Tool.px(70);

		/** Создаём левую часть панели с логотипом */
		final LinearLayout ll_head_left = new LinearLayout(context);
		ll_head_left.setOrientation(LinearLayout.VERTICAL);
		ll_head_left.setLayoutParams(new LinearLayout.LayoutParams(left_panel_size, LayoutParams.WRAP_CONTENT));
		ll_head_left.setGravity(Gravity.TOP);

		iv_station_logo = new ImageView(context);
		iv_station_logo.setLayoutParams(new LinearLayout.LayoutParams(left_panel_size, left_panel_size));
		iv_station_logo.setPadding(Tool.px(5), 0, Tool.px(5), 0);

		ll_head_left.addView(iv_station_logo);

		final LinearLayout ll_head_left_stars = new LinearLayout(context);
		ll_head_left_stars.setOrientation(LinearLayout.HORIZONTAL);
		ll_head_left_stars.setGravity(Gravity.CENTER);
		ll_head_left_stars.setLayoutParams(new LinearLayout.LayoutParams(left_panel_size, LayoutParams.WRAP_CONTENT));
		ll_head_left_stars.setPadding(0, 0, 0, 0);

		final int star_s = Tool.px(14);

		iv_star1 = new ImageView(context);
		iv_star1.setLayoutParams(new LinearLayout.LayoutParams(star_s, star_s));
		iv_star1.setImageResource(R.drawable.star1);
		iv_star1.setPadding(0, 0, 0, 0);

		iv_star2 = new ImageView(context);
		iv_star2.setLayoutParams(new LinearLayout.LayoutParams(star_s, star_s));
		iv_star2.setImageResource(R.drawable.star1);
		iv_star2.setPadding(0, 0, 0, 0);

		iv_star3 = new ImageView(context);
		iv_star3.setLayoutParams(new LinearLayout.LayoutParams(star_s, star_s));
		iv_star3.setImageResource(R.drawable.star1);
		iv_star3.setPadding(0, 0, 0, 0);

		iv_star4 = new ImageView(context);
		iv_star4.setLayoutParams(new LinearLayout.LayoutParams(star_s, star_s));
		iv_star4.setImageResource(R.drawable.star1);
		iv_star4.setPadding(0, 0, 0, 0);

		iv_star5 = new ImageView(context);
		iv_star5.setLayoutParams(new LinearLayout.LayoutParams(star_s, star_s));
		iv_star5.setImageResource(R.drawable.star1);
		iv_star5.setPadding(0, 0, 0, 0);

		ll_head_left_stars.addView(iv_star1);
		ll_head_left_stars.addView(iv_star2);
		ll_head_left_stars.addView(iv_star3);
		ll_head_left_stars.addView(iv_star4);
		ll_head_left_stars.addView(iv_star5);

		ll_head_left.addView(ll_head_left_stars);

		/** Создаём правую часть панели с именем, адресом, телефонами и расписанием работы */
		final LinearLayout ll_head_right = new LinearLayout(context);
		ll_head_right.setOrientation(LinearLayout.VERTICAL);
		ll_head_right.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		ll_head.addView(ll_head_left);
		ll_head.addView(ll_head_right);

		final LinearLayout ll_right_info = new LinearLayout(context);
		ll_right_info.setOrientation(LinearLayout.VERTICAL);
		ll_right_info.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		final LinearLayout ll_name_address_favorite = new LinearLayout(context);
		ll_name_address_favorite.setOrientation(LinearLayout.HORIZONTAL);
		ll_name_address_favorite.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ll_name_address_favorite.setGravity(Gravity.CENTER_VERTICAL);
		ll_name_address_favorite.setPadding(0, 0, 0, Tool.px(2));

		// Width minus Tool.px(150), shared by the name/address column and the phone column, which
		// sit beside the fixed-width favorites button and schedule box.
		final int center_panel_size = width - Tool.px(150);

		final LinearLayout ll_name_address = new LinearLayout(context);
		ll_name_address.setOrientation(LinearLayout.VERTICAL);
		ll_name_address.setLayoutParams(new LinearLayout.LayoutParams(center_panel_size, LayoutParams.WRAP_CONTENT));

		final int padd_h_text = Tool.px(5f);

		tv_station_name = new TextView(context);
		tv_station_name.setPadding(padd_h_text, padd_h_text, padd_h_text, padd_h_text);
		tv_station_name.setTextColor(Color.BLACK);
		tv_station_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(13f));
		tv_station_name.setTypeface(Template.font_bold, Typeface.BOLD);
		tv_station_name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		tv_station_name.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ll_name_address.addView(tv_station_name);

		tv_address = new TextView(context);
		tv_address.setPadding(padd_h_text, padd_h_text, padd_h_text, padd_h_text);
		tv_address.setTextColor(Template.color_dark_gray);
		tv_address.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(11f));
		tv_address.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_address.setGravity(Gravity.CENTER_VERTICAL);
		tv_address.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ll_name_address.addView(tv_address);

		final int rignt_panel_size = Tool.px(70);

		final LinearLayout.LayoutParams llp_tv_head_button_favorites = new LinearLayout.LayoutParams(
				rignt_panel_size, Tool.px(20));

		tv_to_favorites = new TextView(context);
		tv_to_favorites.setPadding(Tool.px(5), 0, Tool.px(5), 0);
		tv_to_favorites.setText(context.getResources().getString(R.string.add_to_favorites));
		tv_to_favorites.setTextColor(Template.color_orange);
		tv_to_favorites.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(7f));
		tv_to_favorites.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_to_favorites.setGravity(Gravity.CENTER);
		tv_to_favorites.setLayoutParams(llp_tv_head_button_favorites);
		tv_to_favorites.setId(button_favorites);
		tv_to_favorites.setOnClickListener(this);
		tv_to_favorites.setOnTouchListener(Template.createPush());

		GradientDrawable gd_favorites = Template.customShapeGradient(
				Tool.px(10), Tool.px(10), Template.color_gray_gradient_top, Template.color_gray_gradient_bottom);
		Template.setBackgroundDrawable(tv_to_favorites, gd_favorites);

		ll_name_address_favorite.addView(ll_name_address);
		ll_name_address_favorite.addView(tv_to_favorites);

		final LinearLayout ll_phone_schedule = new LinearLayout(context);
		ll_phone_schedule.setOrientation(LinearLayout.HORIZONTAL);
		ll_phone_schedule.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		ll_phones = new LinearLayout(context);
		ll_phones.setOrientation(LinearLayout.VERTICAL);
		ll_phones.setLayoutParams(new LinearLayout.LayoutParams(center_panel_size, LayoutParams.WRAP_CONTENT));
		ll_phones.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		ll_phones.setPadding(Tool.px(5), 0, 0, 0);

		final int schedule_size = Tool.px(70);

		ll_schedule = new LinearLayout(context);
		ll_schedule.setOrientation(LinearLayout.VERTICAL);
		ll_schedule.setLayoutParams(new LinearLayout.LayoutParams(schedule_size, Tool.px(20)));
		ll_schedule.setPadding(0, 0, 0, 0);
		ll_schedule.setGravity(Gravity.TOP);
		ll_schedule.setClickable(true);
		// The click handler from AnimatorProperty.createAnim gets 300, Tool.px(70) and
		// Tool.px(20). The 20 matches the collapsed height that createSchedule restores for each
		// station.
		ll_schedule.setOnClickListener(AnimatorProperty.createAnim(ll_schedule, 300, Tool.px(70), Tool.px(20)));

		final LinearLayout ll_schedule_text = new LinearLayout(context);
		ll_schedule_text.setOrientation(LinearLayout.HORIZONTAL);
		ll_schedule_text.setGravity(Gravity.CENTER);
		ll_schedule_text.setLayoutParams(new LinearLayout.LayoutParams(schedule_size, Tool.px(20)));
		ll_schedule_text.setPadding(0, 0, 0, 0);

		final TextView tv_schedule_text = new TextView(context);
		tv_schedule_text.setPadding(0, 0, 0, 0);
		tv_schedule_text.setText(context.getResources().getString(R.string.schedule));
		tv_schedule_text.setTextColor(Color.BLACK);
		tv_schedule_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(8f));
		tv_schedule_text.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_schedule_text.setGravity(Gravity.CENTER);
		tv_schedule_text.setLayoutParams(new LinearLayout.LayoutParams(Tool.px(60), Tool.px(20)));

		final ImageView iv_schedule = new ImageView(context);
		iv_schedule.setLayoutParams(new LinearLayout.LayoutParams(Tool.px(10), Tool.px(10)));
		iv_schedule.setImageResource(R.drawable.button_triangle);
		iv_schedule.setColorFilter(Color.BLACK);
		iv_schedule.setPadding(0, 0, 0, 0);

		ll_schedule_text.addView(tv_schedule_text);
		ll_schedule_text.addView(iv_schedule);

		// The creation order here is also the display order below, Monday through Sunday.
		tv_weekday_monday = createWeekday();
		tv_weekday_tuesday = createWeekday();
		tv_weekday_wednesday = createWeekday();
		tv_weekday_thursday = createWeekday();
		tv_weekday_friday = createWeekday();
		tv_weekday_saturday = createWeekday();
		tv_weekday_sunday = createWeekday();

		ll_schedule.addView(ll_schedule_text);
		ll_schedule.addView(createLine(schedule_size, Tool.px(2)));
		ll_schedule.addView(tv_weekday_monday);
		ll_schedule.addView(tv_weekday_tuesday);
		ll_schedule.addView(tv_weekday_wednesday);
		ll_schedule.addView(tv_weekday_thursday);
		ll_schedule.addView(tv_weekday_friday);
		ll_schedule.addView(tv_weekday_saturday);
		ll_schedule.addView(tv_weekday_sunday);
		ll_phone_schedule.addView(ll_phones);
		ll_phone_schedule.addView(ll_schedule);

		ll_right_info.addView(ll_name_address_favorite);
		ll_right_info.addView(ll_phone_schedule);

		ll_head_right.addView(ll_right_info);

		/** Список коментариев */
		ll_comments = new LinearLayout(context);
		ll_comments.setOrientation(LinearLayout.VERTICAL);
		ll_comments.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ll_comments.setGravity(Gravity.CENTER_HORIZONTAL);

		/** Шапка со списком кнопок  */
		final LinearLayout ll_head_button = new LinearLayout(context);
		ll_head_button.setOrientation(LinearLayout.HORIZONTAL);
		ll_head_button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ll_head_button.setPadding(0, Tool.px(5), 0, Tool.px(10));
		ll_head_button.setGravity(Gravity.CENTER);

		// Two buttons per row, each (width - Tool.px(15)) / 2 wide, with margin_h on the sides
		// that face each other.
		final int butt_width = (width - Tool.px(15)) / 2 ;
        final int margin_h = Tool.px(2.5f);

		LinearLayout.LayoutParams llp_comments = new LinearLayout.LayoutParams(butt_width, Tool.px(30));
		llp_comments.setMargins(0, 0, margin_h, 0);

		final TextView tv_comments = new TextView(context);
		tv_comments.setPadding(0, 0, 0, 0);
		tv_comments.setText(context.getResources().getString(R.string.show_comment));
		tv_comments.setTextColor(Template.color_dark_gray);
		tv_comments.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(10f));
		tv_comments.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_comments.setGravity(Gravity.CENTER);
		tv_comments.setLayoutParams(llp_comments);
		tv_comments.setId(button_show_comment);
		tv_comments.setOnClickListener(this);
		tv_comments.setOnTouchListener(Template.createPush());

		GradientDrawable gd_show_comment = Template.customShapeGradient(
				Tool.px(30), Tool.px(0.1f),
				Template.color_orange_gradient_top, Template.color_orange_gradient_bottom);
		Template.setBackgroundDrawable(tv_comments, gd_show_comment);

        /** маршрут */
        LinearLayout.LayoutParams llp_route = new LinearLayout.LayoutParams(butt_width, Tool.px(30));
        llp_route.setMargins(margin_h, 0, 0, 0);
		tv_route = new TextView(context);
		tv_route.setPadding(0, 0, 0, 0);
		tv_route.setText(R.string.route);
		tv_route.setTextColor(Template.color_dark_gray);
		tv_route.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(10f));
		tv_route.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_route.setGravity(Gravity.CENTER);
		tv_route.setLayoutParams(llp_route);
		tv_route.setClickable(true);
		tv_route.setOnClickListener(this);
		tv_route.setId(button_route);
		tv_route.setOnTouchListener(Template.createPush());

		final GradientDrawable gd_route = Template.customShapeGradient(
				Tool.px(30), Tool.px(0.1f),
				Template.color_green_gradient_top, Template.color_green_gradient_bottom);
		Template.setBackgroundDrawable(tv_route, gd_route);

		/** кнопка отправки коментария */
		final LinearLayout.LayoutParams llp_tv_head_button_leave_comment = new LinearLayout.LayoutParams(butt_width, Tool.px(30));
		llp_tv_head_button_leave_comment.setMargins(0, Tool.px(2.5f), 0, 0);

		tv_add_comment = new TextView(context);
		tv_add_comment.setPadding(0, 0, 0, 0);
		tv_add_comment.setText(context.getResources().getString(R.string.leave_comment));
		tv_add_comment.setTextColor(Template.color_dark_gray);
		tv_add_comment.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(10f));
		tv_add_comment.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_add_comment.setGravity(Gravity.CENTER);
		tv_add_comment.setLayoutParams(llp_tv_head_button_leave_comment);
		tv_add_comment.setId(button_comment);
		tv_add_comment.setOnClickListener(this);
		tv_add_comment.setOnTouchListener(Template.createPush());

		GradientDrawable gd_comment = Template.customShapeGradient(
				Tool.px(30), Tool.px(0.1f),
				Template.color_orange_gradient_top, Template.color_orange_gradient_bottom);
		Template.setBackgroundDrawable(tv_add_comment, gd_comment);

		ll_head_button.addView(tv_comments);
        ll_head_button.addView(tv_route);

		/** Генерация списка услуг */
		ll_service_list = new LinearLayout(context);
		ll_service_list.setOrientation(LinearLayout.VERTICAL);
		ll_service_list.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ll_service_list.setGravity(Gravity.TOP);

		// Top to bottom: distance and open-now line, header, price list, buttons, separator,
		// reviews. Reviews come last, which is why onClick and setStationReview scroll to the
		// bottom to show them.
		ll_info.addView(ll_dist_time);
		ll_info.addView(ll_head);
		ll_info.addView(ll_service_list);
		ll_info.addView(ll_head_button);
		ll_info.addView(createLine(width - Tool.px(10), Tool.px(1)));
		ll_info.addView(ll_comments);

		ll_service_head = createItemHead();

        /** Создаём диалог авторизации в социальных сетях */
        dialog_comments = createDialog();
	}

	/**
	 * A weekday line that starts as 'day off'. createSchedule replaces its text for each station.
	 */
	private TextView createWeekday()
	{
		final TextView tv = new TextView(context);
		tv.setPadding(0, 0, 0, 0);
		tv.setText(R.string.day_off);
		tv.setTextColor(Template.color_dark_gray);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(7f));
		tv.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Tool.px(10)));

		return tv;
	}

	/**
	 * Создаём диалог
	 */
	private CustomDialogFragment createDialog()
	{
        /** Создаём основу диалога
         * RelativeLayout - основа,
         *          LinearLayout - все содержимое,
         *              TextView - заголовок,
         *              звёзды рейтинга,
         *                  EditText - ввод имени,
         *                  EditText - ввод комментария
         *              TextView - способ авторизации
         *              выбор соц. сети */

		/** создаём основу */
		final RelativeLayout rl = new RelativeLayout(context);
		// The dialog root, wrapped in a CustomDialogFragment at the end of this method.
		final LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rl.setLayoutParams(rlp);
		rl.setGravity(Gravity.CENTER);
		rl.setBackgroundColor(Color.WHITE);

		/** Фактура и закрогление */
		final GradientDrawable gd_rl = Template.customShapeGradient(Tool.W(0.05f), Tool.H(0.004f), Color.WHITE, Color.WHITE);
		Template.setBackgroundDrawable(rl, gd_rl);

		/** Подложка для заголовка, имени, рейтинга и комментария */
		final LinearLayout ll = new LinearLayout(context);
		LayoutParams llp = new LayoutParams(Tool.W(0.8f), LayoutParams.WRAP_CONTENT);
        llp.addRule(RelativeLayout.ALIGN_TOP);

		final int ll_padding_w = Tool.W(0.05f);
		final int ll_padding_h = Tool.H(0.05f);

		final int padding_h_half = Tool.H(0.025f);

		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(ll_padding_w, ll_padding_h, ll_padding_w, ll_padding_h);
		ll.setGravity(Gravity.LEFT);
		ll.setLayoutParams(llp);

		/** Заголовок */
		final TextView tv_title = new TextView(context);
		tv_title.setPadding(0, padding_h_half, 0, padding_h_half);
		tv_title.setText(context.getResources().getString(R.string.vote_carwash));
		tv_title.setTextColor(Color.BLACK);
		tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.030f));
		tv_title.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_title.setGravity(Gravity.CENTER);
		tv_title.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.70f), LayoutParams.WRAP_CONTENT));
		tv_title.setOnClickListener(this);

        /** Способ авторизации */
        final TextView tv_authorized = new TextView(context);
        tv_authorized.setPadding(0, padding_h_half, 0, padding_h_half);
        tv_authorized.setText(context.getResources().getString(R.string.authentication_method));
        tv_authorized.setTextColor(Color.BLACK);
        tv_authorized.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.030f));
        tv_authorized.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv_authorized.setGravity(Gravity.CENTER);
        tv_authorized.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.70f), LayoutParams.WRAP_CONTENT));
        tv_authorized.setOnClickListener(this);

		/** Рейтинг пользователя */
		final int star_w = Tool.H(0.14f);
		final int star_h = Tool.W(0.10f);
		final int padding = Tool.W(0.005f);

        final ImageView star_1 = new ImageView(context);
        final ImageView star_2 = new ImageView(context);
        final ImageView star_3 = new ImageView(context);
        final ImageView star_4 = new ImageView(context);
        final ImageView star_5 = new ImageView(context);

		/*****
		 * Настриваем поле для ввода имени
		 ***********************************************************************************/
		final EditText et_name = new EditText(context);
		LinearLayout.LayoutParams llp_name = new LinearLayout.LayoutParams(Tool.W(0.7f), Tool.H(0.05f));
		llp_name.setMargins(0, padding_h_half, 0, padding_h_half);
		et_name.setLayoutParams(llp_name);
		et_name.setPadding(Tool.W(0.01f), 0, 0, 0);
		et_name.setSingleLine(true);
		et_name.setTextColor(Color.BLACK);
		et_name.setHint(R.string.set_name);
		et_name.setHintTextColor(Color.GRAY);
		et_name.setTypeface(Template.font_regular, Typeface.BOLD);
		et_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.025f));
		et_name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		et_name.setCursorVisible(true);
		et_name.setText(name);

		Template.setCutomCursor(et_name, Tool.W(0.007f), 1, Template.color_white_green);

		final GradientDrawable gd_et_name = Template.customShapeGradient(Tool.W(0.03f), Tool.H(0.001f), Template.color_ww_gray, Template.color_ww_gray);
		Template.setBackgroundDrawable(et_name, gd_et_name);

		/*****
		 * Настриваем поле для ввода комментария
		 ***********************************************************************************/
		final EditText et_review_text = new EditText(context);
		final LinearLayout.LayoutParams llp_review_text = new LinearLayout.LayoutParams(Tool.W(0.7f), Tool.H(0.27f));
		llp_review_text.setMargins(0, padding_h_half, 0, padding_h_half);
		et_review_text.setLayoutParams(llp_review_text);
		et_review_text.setPadding(Tool.W(0.01f), padding_h_half, 0, padding_h_half);
		et_review_text.setSingleLine(false);
		et_review_text.setTextColor(Color.BLACK);
		et_review_text.setHint(R.string.set_review);
		et_review_text.setHintTextColor(Color.GRAY);
		et_review_text.setTypeface(Template.font_regular, Typeface.BOLD);
		et_review_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.025f));
		et_review_text.setGravity(Gravity.LEFT);
		et_review_text.setCursorVisible(true);

		Template.setCutomCursor(et_review_text, Tool.W(0.007f), 1, Template.color_white_green);

		final GradientDrawable gd_et_review_text = Template.customShapeGradient(Tool.W(0.03f), Tool.H(0.001f), Template.color_ww_gray, Template.color_ww_gray);
		Template.setBackgroundDrawable(et_review_text, gd_et_review_text);

		// The chosen star count as a string for the payload, where "0" means no star chosen and
		// blocks sending. It is only reset here at build time, so the stars and rating stay as the
		// user left them between openings.
		rating = "0";

		// One listener for all eight dialog controls. It switches on the ids set further down: 1
		// to 5 for the stars and 6 to 8 for the social-network buttons.
		final View.OnClickListener ocl = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch(v.getId())
				{
					// Star n lights stars 1 to n with star2, dims the rest with star1, and stores
					// n as the rating. Each case repeats this for its own n.
					case 1:// star1
						star_1.setImageResource(R.drawable.star2);
						star_2.setImageResource(R.drawable.star1);
						star_3.setImageResource(R.drawable.star1);
						star_4.setImageResource(R.drawable.star1);
						star_5.setImageResource(R.drawable.star1);

						rating = "1";
						break;
					case 2:// star2
						star_1.setImageResource(R.drawable.star2);
						star_2.setImageResource(R.drawable.star2);
						star_3.setImageResource(R.drawable.star1);
						star_4.setImageResource(R.drawable.star1);
						star_5.setImageResource(R.drawable.star1);

						rating = "2";
						break;
					case 3:// star3
						star_1.setImageResource(R.drawable.star2);
						star_2.setImageResource(R.drawable.star2);
						star_3.setImageResource(R.drawable.star2);
						star_4.setImageResource(R.drawable.star1);
						star_5.setImageResource(R.drawable.star1);

						rating = "3";
						break;
					case 4:// star4
						star_1.setImageResource(R.drawable.star2);
						star_2.setImageResource(R.drawable.star2);
						star_3.setImageResource(R.drawable.star2);
						star_4.setImageResource(R.drawable.star2);
						star_5.setImageResource(R.drawable.star1);

						rating = "4";
						break;
					case 5:// star5
						star_1.setImageResource(R.drawable.star2);
						star_2.setImageResource(R.drawable.star2);
						star_3.setImageResource(R.drawable.star2);
						star_4.setImageResource(R.drawable.star2);
						star_5.setImageResource(R.drawable.star2);
						rating = "5";
						break;
                    // The send path checks, in order, that a station is shown, a rating is picked,
                    // the name is valid and the review text is valid. The name is saved to
                    // preferences as soon as it passes, even if the text then fails.
                    case 6:// Facebook
                    case 7:// VkontAkte
                    case 8:// Google Plus

						if(station == null)
							return;

						if(rating == null || rating.equals("0"))
						{
                            interface_manager.showWarning(R.string.error_incorrect_rating);
							return;
						}

						// This local shadows the name field. Only the preferences copy is updated
						// here, and the field keeps its value from construction.
						final String name = et_name.getText().toString();

						if(!checkName(name))
							return;

						final SharedPreferences.Editor editor = sp.edit();
						editor.putString("name", name);
						editor.apply();

						final String text = et_review_text.getText().toString();

						if(!checkReview(text))
							return;

						// Each branch starts its own login, and the payload is built only in the
						// callback. name and text are captured now, while rating and station are
						// read when the callback runs.
						if(v.getId() == 6)
						/*****
						 * FACEBOOK
						 ***********************************************************************************/
						{
							interface_manager.activity_main.social_network.loginFB(new SocialNetworkLoginListener()
							{
								@Override
								public void result(boolean success, String token, String account_id)
								{
									if(success)
									{
										// Seven strings packed by Tool.stringAToByteA in this
										// order: name, text, rating, station id, provider code,
										// account id, token. They are sent with
										// Stages.insert_review.
										byte[] data = Tool.stringAToByteA(name, text,
												rating,
												Integer.toString(station.id),
												"2",// Facebook
												account_id, token);
										interface_manager.incoming_handler.sendData(data, true, Stages.insert_review);
									}
									else
									{
										interface_manager.showWarning(R.string.error_social_network_enter);
									}
								}
							});
						}
						else if(v.getId() == 7)
						/*****
						 * VKONTAKTE
						 ***********************************************************************************/
						{
							interface_manager.activity_main.social_network.loginVK(new SocialNetworkLoginListener()
							{
								@Override
								public void result(boolean success, String token, String account_id)
								{
									if(success)
									{
										byte[] data = Tool.stringAToByteA(name, text,
												rating,
												Integer.toString(station.id),
												"1",// vk
												account_id, token);
										interface_manager.incoming_handler.sendData(data, true, Stages.insert_review);
									}
									else
									{
										interface_manager.showWarning(R.string.error_social_network_enter);
									}
								}
							});
						}
						else if(v.getId() == 8)
						/*****
						 * Google Plus
						 ***********************************************************************************/
						{
							interface_manager.activity_main.social_network.loginGP(new SocialNetworkLoginListener()
							{
								@Override
								public void result(boolean success, String token, String account_id)
								{
									if(success)
									{
										byte[] data = Tool.stringAToByteA(name, text,
												rating,
												Integer.toString(station.id),
												"3",// Google
												account_id, token);
										interface_manager.incoming_handler.sendData(data, true, Stages.insert_review);
									}
									else
									{
										interface_manager.showWarning(R.string.error_social_network_enter);
									}
								}
							});
						}

						// Runs right after the login starts, without waiting for its result. A
						// failed login shows up only as the warning inside the callback.
						dialog_comments.dismiss();

						break;
				}
			}
		};

        // The ids 1 to 5 set on these stars are what ocl's switch matches, so they must stay in
        // step with its cases.
        star_1.setLayoutParams(new LinearLayout.LayoutParams(star_w, star_h));
        star_1.setImageResource(R.drawable.star1);
        star_1.setPadding(padding, 0, padding, 0);
        star_1.setOnClickListener(ocl);
        star_1.setId(1);

        star_2.setLayoutParams(new LinearLayout.LayoutParams(star_w, star_h));
        star_2.setImageResource(R.drawable.star1);
        star_2.setPadding(padding, 0, padding, 0);
        star_2.setOnClickListener(ocl);
        star_2.setId(2);

        star_3.setLayoutParams(new LinearLayout.LayoutParams(star_w, star_h));
        star_3.setImageResource(R.drawable.star1);
        star_3.setPadding(padding, 0, padding, 0);
        star_3.setOnClickListener(ocl);
        star_3.setId(3);

        star_4.setLayoutParams(new LinearLayout.LayoutParams(star_w, star_h));
        star_4.setImageResource(R.drawable.star1);
        star_4.setPadding(padding, 0, padding, 0);
        star_4.setOnClickListener(ocl);
        star_4.setId(4);

        star_5.setLayoutParams(new LinearLayout.LayoutParams(star_w, star_h));
        star_5.setImageResource(R.drawable.star1);
        star_5.setPadding(padding, 0, padding, 0);
        star_5.setOnClickListener(ocl);
        star_5.setId(5);

		final LinearLayout ll_stars = new LinearLayout(context);
		ll_stars.setOrientation(LinearLayout.HORIZONTAL);
		ll_stars.setGravity(Gravity.CENTER);
		ll_stars.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.7f), LayoutParams.WRAP_CONTENT));
		ll_stars.setPadding(0, padding_h_half, 0, padding_h_half);
		ll_stars.addView(star_1);
		ll_stars.addView(star_2);
		ll_stars.addView(star_3);
		ll_stars.addView(star_4);
		ll_stars.addView(star_5);

		/** создаём кнопки соц. сетей */
		final LinearLayout ll_social_network = new LinearLayout(context);
		ll_social_network.setOrientation(LinearLayout.HORIZONTAL);
		ll_social_network.setGravity(Gravity.CENTER);
		ll_social_network.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.7f), LayoutParams.WRAP_CONTENT));
		ll_social_network.setPadding(0, 0, 0, 0);

		// Three buttons of W(0.233333) each fill the W(0.7) row: 3 × 0.233333 ≈ 0.7.
		final int social_network_w = Tool.W(0.233333f);
		final int social_network_h = Tool.H(0.120f);

        final ImageView iv_facebook = new ImageView(context);
		iv_facebook.setLayoutParams(new LinearLayout.LayoutParams(social_network_w, social_network_h));
		iv_facebook.setImageResource(R.drawable.button_fb);
		iv_facebook.setPadding(0, 0, 0, 0);
		iv_facebook.setOnClickListener(ocl);
		// The ids 6, 7 and 8 select the login branch inside ocl.
		iv_facebook.setId(6);

        final ImageView iv_vkontakte = new ImageView(context);
		iv_vkontakte.setLayoutParams(new LinearLayout.LayoutParams(social_network_w, social_network_h));
		iv_vkontakte.setImageResource(R.drawable.button_vk);
		iv_vkontakte.setPadding(0, 0, 0, 0);
		iv_vkontakte.setOnClickListener(ocl);
		iv_vkontakte.setId(7);

        final ImageView iv_googlplus = new ImageView(context);
		iv_googlplus.setLayoutParams(new LinearLayout.LayoutParams(social_network_w, social_network_h));
		iv_googlplus.setImageResource(R.drawable.button_gp);
		iv_googlplus.setPadding(0, 0, 0, 0);
		iv_googlplus.setOnClickListener(ocl);
		iv_googlplus.setId(8);

		ll_social_network.addView(iv_facebook);
		ll_social_network.addView(iv_vkontakte);
		ll_social_network.addView(iv_googlplus);

		/***** Строим конечную компоновку */
		ll.addView(tv_title);
		ll.addView(ll_stars);
		ll.addView(et_name);
		ll.addView(et_review_text);
		ll.addView(tv_authorized);
		ll.addView(ll_social_network);

		rl.addView(ll);

		return new CustomDialogFragment(interface_manager, rl);
	}

	/**
	 * Returns true only for 3 to 45 characters made of spaces and Latin or Cyrillic letters. Any
	 * failure shows its own warning and returns false. For example, "Al" is too short and "Ann2"
	 * fails the pattern.
	 */
	private boolean checkName(String name)
    {
        boolean valid = false;

        if(name == null)
            interface_manager.showWarning(R.string.error_name_to_short);
        else if(name.length() < 3)
            interface_manager.showWarning(R.string.error_name_to_short);
        else if(name.length() > 45)
            interface_manager.showWarning(R.string.error_name_to_long);
        else if(!name.matches("^[ A-Za-zА-Яа-я]*"))
            interface_manager.showWarning(R.string.error_incorrect_symbols);
        else
            valid = true;

        return valid;
    }

    /**
     * Same checks as checkName, for 3 to 200 characters, also allowing commas, periods, !, :,
     * parentheses and newlines. For example, "Good place!" passes, while "5 stars" fails on the
     * digit.
     */
    private boolean checkReview(String text)
    {
        boolean valid = false;

        if(text == null)
            interface_manager.showWarning(R.string.error_review_to_short);
        else if(text.length() < 3)
            interface_manager.showWarning(R.string.error_review_to_short);
        else if(text.length() > 200)
            interface_manager.showWarning(R.string.error_review_to_long);
        else if(!text.matches("^[ A-Za-zА-Яа-я,.!:()\n]*"))
            interface_manager.showWarning(R.string.error_incorrect_symbols);
        else
            valid = true;

        return valid;
    }

	/***********************************************************************
	 * Переводит миллисекунды с начала суток в строку "ч:мм"
	 */
	private static String timeToString(int time)
	{
		// Input is milliseconds since midnight. For example, 34200000 gives hour 9 and minute 30,
		// shown as "9:30", and 28800000 gives "8:00". Minutes are zero-padded to two digits; hours
		// are not.
		final int hour = time / 3600000;
		final int min = (time - hour * 3600000) / 60000;

		final String str_min;

		if(min == 0)
			str_min = "00";
		else if(min < 10)
			str_min = "0" + Integer.toString(min);
		else
			str_min = Integer.toString(min);

		return hour + ":" + str_min;
	}

	/**
	 * Appends one review row to ll_comments: the name followed by five stars, then the text, a
	 * spacer and a separator line. A null review adds nothing.
	 */
	private void addReview(ObjStation.Review review)
	{
		if(review == null)
			return;

		final int p_v = Tool.px(10);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ll.setPadding(0, p_v, 0, p_v);

		LinearLayout ll_review_stars = new LinearLayout(context);
		ll_review_stars.setOrientation(LinearLayout.HORIZONTAL);
		ll_review_stars.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ll_review_stars.setPadding(0, 0, 0, 0);
		ll_review_stars.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		final TextView tv_name = new TextView(context);
		tv_name.setPadding(Tool.px(5), 0, Tool.px(5), 0);
		tv_name.setText(review.name);
		tv_name.setTextColor(Color.BLACK);
		tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(13f));
		tv_name.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		tv_name.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Tool.px(20)));

		final int star_size = Tool.px(18);

        final ImageView iv_review_star_1 = new ImageView(context);
        iv_review_star_1.setLayoutParams(new LinearLayout.LayoutParams(star_size, star_size));
        final ImageView iv_review_star_2 = new ImageView(context);
        iv_review_star_2.setLayoutParams(new LinearLayout.LayoutParams(star_size, star_size));
        final ImageView iv_review_star_3 = new ImageView(context);
        iv_review_star_3.setLayoutParams(new LinearLayout.LayoutParams(star_size, star_size));
        final ImageView iv_review_star_4 = new ImageView(context);
        iv_review_star_4.setLayoutParams(new LinearLayout.LayoutParams(star_size, star_size));
        final ImageView iv_review_star_5 = new ImageView(context);
        iv_review_star_5.setLayoutParams(new LinearLayout.LayoutParams(star_size, star_size));

		iv_review_star_1.setImageResource(R.drawable.star1);
		iv_review_star_2.setImageResource(R.drawable.star1);
		iv_review_star_3.setImageResource(R.drawable.star1);
		iv_review_star_4.setImageResource(R.drawable.star1);
		iv_review_star_5.setImageResource(R.drawable.star1);

		// Falls through from the matching case down to case 1. For example, rating 3 lights stars
		// 3, 2 and 1. A rating of 0, below 0 or above 5 leaves all five dim.
		switch(review.rating)
		{
			case 5:
				iv_review_star_5.setImageResource(R.drawable.star2);
			case 4:
				iv_review_star_4.setImageResource(R.drawable.star2);
			case 3:
				iv_review_star_3.setImageResource(R.drawable.star2);
			case 2:
				iv_review_star_2.setImageResource(R.drawable.star2);
			case 1:
				iv_review_star_1.setImageResource(R.drawable.star2);
			default:
				break;
		}

		ll_review_stars.addView(tv_name);

		ll_review_stars.addView(iv_review_star_1);
		ll_review_stars.addView(iv_review_star_2);
		ll_review_stars.addView(iv_review_star_3);
		ll_review_stars.addView(iv_review_star_4);
		ll_review_stars.addView(iv_review_star_5);

		final int padding_v = Tool.px(5);

		final TextView tv_text = new TextView(context);
		tv_text.setPadding(padding_v, padding_v, padding_v, padding_v);
		tv_text.setText(review.text);
		tv_text.setTextColor(Color.BLACK);
		tv_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(12f));
		tv_text.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		tv_text.setLineSpacing(Tool.px(2), 1);
		tv_text.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		final View line = new View(context);
		line.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Tool.px(1)));
		line.setBackgroundColor(Template.color_white_gray);
		
		final View space = new View(context);
		space.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, p_v));
		space.setBackgroundColor(Color.TRANSPARENT);
		
		ll.addView(ll_review_stars);
		ll.addView(tv_text);
		ll.addView(space);
		ll.addView(line);

		ll_comments.addView(ll);
	}

	private void setSpecification(long specification) {
	}

	/*************************************************************************
	 * Устанавливает рейтинг станции
	 */
	private void setRating(final byte rating)
	{
		// All five stars are reset first because the views are reused across stations. The switch
		// then falls through, so rating 4 lights stars 4, 3, 2 and 1.
		iv_star1.setImageResource(R.drawable.star1);
		iv_star2.setImageResource(R.drawable.star1);
		iv_star3.setImageResource(R.drawable.star1);
		iv_star4.setImageResource(R.drawable.star1);
		iv_star5.setImageResource(R.drawable.star1);

		switch(rating)
		{
			case 5:
				iv_star5.setImageResource(R.drawable.star2);
			case 4:
				iv_star4.setImageResource(R.drawable.star2);
			case 3:
				iv_star3.setImageResource(R.drawable.star2);
			case 2:
				iv_star2.setImageResource(R.drawable.star2);
			case 1:
				iv_star1.setImageResource(R.drawable.star2);
		}
	}

	/**
	 * Watches every touch on its way to the children without consuming it, so scrolling and
	 * buttons keep working. A fast drag of more than 200 px down (portrait) or right (landscape)
	 * closes the panel.
	 */
	@Override
	public boolean dispatchTouchEvent(final MotionEvent event)
	{
		final int action = event.getActionMasked();

		float move;

		final float speed;

		float delta_time;
		float delta_dist;

		switch(action)
		{
			// Lifting the finger resets the gesture, so the next move sample starts a new one.
			case MotionEvent.ACTION_UP:
				down = false;
				pos = 0;
				last_dist = 0;
				last_time = 0;
				break;

			case MotionEvent.ACTION_MOVE:
				/*****
				 * Копируем необходимые для расчёта данные
				 ***/
				if(orientation == Configuration.ORIENTATION_PORTRAIT)
					move = event.getY();
				else
					move = event.getX();

				// ACTION_DOWN is not handled, so a gesture's starting point is its first move
				// sample.
				if(!down)
				{
					pos = move;
					down = true;
					last_dist = 0;
					last_time = 0;
				}
				else// Move
				{
					// On the first step after the start, last_time is 0, so delta_time is huge and
					// speed is near 0. Usable speeds only come from the second step onward.
					delta_time = (System.currentTimeMillis() - last_time) / 1000f;
					last_time = System.currentTimeMillis();

					delta_dist = Math.abs(last_dist - move);
					last_dist = move;

					// Pixels per second between the last two samples. For example, 30 px in 10 ms
					// gives 3000.
					speed = Math.abs(delta_dist / delta_time);

					float dist = pos - move;

					// Needs both speed above 2000 px/s and the finger more than 200 px past the
					// start in the closing direction (move greater than pos + 200). Setting down
					// to false makes the next move start a fresh gesture.
					if(speed > 2000 &&
							dist < -200)
					{
						interface_manager.fragment_map.closeInfo();
						down = false;
					}
				}
				break;
		}

		// Always passed on to the normal dispatch, whether or not the panel was closed.
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Reacts only to the button_* ids. Other views that share this listener, such as the dialog's
	 * title and login-method label, have no matching id and do nothing.
	 */
	@Override
	public void onClick(final View v)
	{
		switch(v.getId())
		{
			case button_comment:
				dialog_comments.show();
				break;
			case button_show_comment:

				// A non-empty list means reviews were already loaded for this station, so it only
				// scrolls to them. Otherwise it sends the station id with Stages.get_reviews, and
				// setStationReview fills the list when the reply comes.
				if(ll_comments.getChildCount() > 0)
				{
					sv.fullScroll(View.FOCUS_DOWN);
				}
				else// запрашиваем коментарии у сервера
				{
					if(station != null)
						interface_manager.incoming_handler.sendData(
								Tool.int2ByteArray(station.id),
								false, Stages.get_reviews);
				}
				break;
			case button_favorites:

				// Adds the station only once. already_favorite blocks repeats until setStation
				// reads the database again, and the favorites fragment is refreshed so it shows
				// the new entry.
				if(station != null &&
						!already_favorite)
				{
					interface_manager.sql.addFavorite(station);
					tv_to_favorites.setText(R.string.already_in_favorites);
					already_favorite = true;
                    interface_manager.fragment_favorites.update();
				}
				break;
			case button_close:

				interface_manager.fragment_map.closeInfo();
				break;

			// The info tab becomes the selected one, and sv's content switches back to ll_info.
			case button_info:

                /*****
                 * Перерисовываем кнопки нажатия
                 ***/
				Template.setBackgroundDrawable(tv_info, gradient_gray);
				tv_info.setTextColor(Template.color_orange);
				Template.setBackgroundDrawable(tv_ad, gradient_orange);
				tv_ad.setTextColor(Template.color_dark_gray);
				sv.removeAllViews();
				sv.addView(ll_info);

				break;
			case button_route:

				if(station != null)
				{
	                // p1 is the station and p2 is the position held by the map fragment's filter
	                // panel. Both go to the direction task together with the map fragment.
	                LatLng p1 = new LatLng(station.latitude, station.longitude);
	                LatLng p2 = new LatLng(interface_manager.fragment_map.rl_filter.latitude,
	                        interface_manager.fragment_map.rl_filter.longitude);

	                new GMapV2DirectionAsyncTask(interface_manager.fragment_map, p1, p2).execute();
				}
				break;

			// Mirror of button_info: the ad tab becomes the selected one, and sv shows ll_ad.
			case button_ad:

                /*****
                 * Перерисовываем кнопки нажатия
                 ***/
				Template.setBackgroundDrawable(tv_info, gradient_orange);
				tv_info.setTextColor(Template.color_dark_gray);
				Template.setBackgroundDrawable(tv_ad, gradient_gray);
				tv_ad.setTextColor(Template.color_orange);
				sv.removeAllViews();
				sv.addView(ll_ad);

				break;
		}
	}

	/*************************************************************************
	 * Отобразделие информации
	 *
	 * @param value - Значение дистанции в метрах
	 */
	public void setDistance(int value)
	{
		// Without a station the value is dropped. Otherwise it is stored with the station id so
		// setStation can restore it. 0 clears the text. Values above 1000 show whole kilometres by
		// integer division, so 2500 shows 2 km, while exactly 1000 still shows as 1000 m.
		if(station == null) return;

		station_dist_id = station.id;
		dist_value = value;

		if(value == 0)
		{
			tv_distance.setText(null);
		}
		else
		{
			final StringBuilder sb = new StringBuilder();

			if(value > 1000)
				sb	.append(context.getResources().getString(R.string.length))
					.append(" ").append(value / 1000).append("  ")
					.append(context.getResources().getString(R.string.km));
			else
				sb	.append(context.getResources().getString(R.string.length))
					.append(" ").append(value).append("  ")
					.append(context.getResources().getString(R.string.m));

			tv_distance.setText(sb.toString());
		}
	}

	/**
	 * Prefixes the name with a label for station types 1 to 4 followed by a space. Other types get
	 * no prefix, and a null name leaves only the prefix.
	 */
	public void setName()
	{
        if(station == null) return;

        final StringBuilder sb = new StringBuilder();

        switch(station.type)
        {
            case 1:// Заправка

                sb	.append(context.getResources().getString(R.string.name_station_refueling))
                    .append(" ");
                break;

            case 2:// Автосервис

                sb	.append(context.getResources().getString(R.string.name_station_repair))
                    .append(" ");
                break;

            case 3:// Мойка

                sb	.append(context.getResources().getString(R.string.name_station_wash))
                    .append(" ");
                break;

            case 4:// Шиномонтаж

                sb	.append(context.getResources().getString(R.string.name_station_tire))
                    .append(" ");
                break;
        }

        if(station.name != null)
            sb.append(station.name);

        tv_station_name.setText(sb.toString());
	}

	/**
	 * Adds one phone row to ll_phones: a dial button showing the number, a description label, and
	 * a small spacer view after the row. Tapping the button opens the dialer with the number
	 * filled in via ACTION_DIAL.
	 */
	public void createPhone(final ObjStation.Phone phone)
	{
		if(phone == null) return;

		final LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		GradientDrawable gd = Template.customShape(Tool.px(10), Color.parseColor("#ececec"));
		Template.setBackgroundDrawable(ll, gd);

		/** создаём кнопку телефона */
		final int h = Tool.px(22);
		final int w = Tool.px(90);
		final int p = Tool.px(5);

		final LinearLayout ll_button = new LinearLayout(context);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(w, h);
		llp.setMargins(0, 0, 0, 0);

		ll_button.setOrientation(LinearLayout.HORIZONTAL);
		ll_button.setLayoutParams(llp);
		ll_button.setPadding(p, 0, p, 0);
		ll_button.setGravity(Gravity.CENTER);
		ll_button.setOnTouchListener(Template.createPush());
		ll_button.setClickable(true);

		final GradientDrawable gd_button = Template.customShapeGradient(
				Tool.px(11), Tool.px(1),
				Template.color_orange_gradient_top, Template.color_orange_gradient_bottom);
		Template.setBackgroundDrawable(ll_button, gd_button);
		ll_button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + phone.number));
				interface_manager.activity_main.startActivity(intent);
			}
		});

		final ImageView iv = new ImageView(context);
		iv.setLayoutParams(new LinearLayout.LayoutParams(Tool.px(10), h));
		iv.setImageResource(R.drawable.phone);
		iv.setPadding(Tool.px(1), 0, Tool.px(1), 0);
		iv.setColorFilter(Template.color_dark_gray);

		final TextView tv = new TextView(context);
		tv.setPadding(0, 0, 0, 0);
		tv.setText(phone.number);
		tv.setTextColor(Template.color_dark_gray);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(8f));
		tv.setTypeface(Template.font_regular, Typeface.BOLD);
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h));

		ll_button.addView(iv);
		ll_button.addView(tv);

		final int p_lr = Tool.px(5);

		final TextView tv_info = new TextView(context);
		tv_info.setPadding(p_lr, 0, p_lr, 0);
		tv_info.setTextColor(Template.color_dark_gray);
		tv_info.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(8f));
		tv_info.setTypeface(Template.font_regular, Typeface.BOLD);
		tv_info.setGravity(Gravity.CENTER_VERTICAL);
		tv_info.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, h));

		// description holds either a number that indexes the phone type list, or free text. For
		// example, "0" shows nothing, "2" shows the string phoneType(2) returns, and "office"
		// fails parseInt and is shown as-is.
		if(phone.description != null)
		{
			try
			{
				final int index = Integer.parseInt(phone.description);

				if(index == 0)
					tv_info.setText("");
				else
					tv_info.setText(phoneType(index));
			}
			catch(NumberFormatException e)
			{
				tv_info.setText(phone.description);
			}
		}
		else tv_info.setText("");

		ll.addView(ll_button);
		ll.addView(tv_info);

		final View space = new View(context);
		space.setLayoutParams(new LinearLayout.LayoutParams(
				Tool.px(5),
				Tool.px(10)));

		ll_phones.addView(ll);
		ll_phones.addView(space);
	}

    /*************************************************************************
     * Описание телефона
     *****/
    private int phoneType(int index)
    {
        // Returns a string resource id from RLPhones.phone_list. Indexes past the end fall back to
        // entry 0, so with 5 entries an index of 7 gives entry 0.
        return index > RLPhones.phone_list.length - 1 ?
                RLPhones.phone_list[0] : RLPhones.phone_list[index];
    }

	/**
	 * Shows the address after a leading space, or an empty line for a null or empty address.
	 */
	private void setAddress(String address)
	{
		final StringBuilder sb = new StringBuilder();

		if(address != null && address.length() > 0)
			sb.append(" ").append(address);

		tv_address.setText(sb.toString());
	}

	public void open(int start_delay, int duration)
	{
		animation.end(start_delay, duration);
	}

	public void close(int start_delay, int duration)
	{
		animation.start(start_delay, duration);
	}

    /*************************************************************************
     * Заполняет список отзывов: первые 4 байта - идентификатор станции, далее отзывы
     */
	public void setStationReview(final byte[] data)
	{
		// Bytes 0 to 3 hold the big-endian station id. Everything after them is handed whole to
		// ObjStation.getReviews.
		final ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
		final int station_id = bb.getInt(0);
		// For example, a 104-byte reply leaves 100 bytes of reviews. A reply of exactly 4 bytes
		// has no reviews, but the add-comment button still appears.
		final int capacity = bb.capacity() - 4;

		// Replies for a station that is no longer shown are ignored.
		if(station == null || station.id != station_id)
			return;

		// Cleared after the id check, so a stale reply leaves the list on screen as it is.
		ll_comments.removeAllViews();

		if(capacity > 0)
		{
			bb.position(4);

			final byte[] review_data = new byte[capacity];
			bb.get(review_data, 0, capacity);

			final ObjStation.Review[] reviews = ObjStation.getReviews(review_data);

			if(reviews != null &&
					reviews.length > 0)
			{
				for(ObjStation.Review r : reviews)
					addReview(r);
			}
		}

		// The add-comment button goes last, under the reviews, after every accepted reply.
		ll_comments.addView(tv_add_comment);

		// Posted so the scroll runs after the new rows are laid out. Called directly, it would use
		// the old content height.
		sv.post(new Runnable()
		{
			@Override
			public void run()
			{
				sv.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Centered 'please wait' text above a large indeterminate spinner, both tinted
	 * color_white_gray.
	 */
	private LinearLayout createLoading()
	{
		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundColor(Color.TRANSPARENT);
		ll.setGravity(Gravity.CENTER);

		final TextView tv_wait = new TextView(context);
		tv_wait.setLayoutParams(new LinearLayout.LayoutParams(Tool.px(300), Tool.px(50)));
		tv_wait.setPadding(0, 0, 0, 0);
		tv_wait.setText(R.string.please_wait);
		tv_wait.setTextColor(Template.color_white_gray);
		tv_wait.setGravity(Gravity.CENTER);
		tv_wait.setBackgroundColor(Color.TRANSPARENT);
		tv_wait.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_wait.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(15f));

		final LinearLayout.LayoutParams rlp_bar =  new LinearLayout.LayoutParams(Tool.px(100), Tool.px(100));
		ProgressBar progress_bar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		progress_bar.setIndeterminate(true);
		progress_bar.setVisibility(View.VISIBLE);
		progress_bar.setLayoutParams(rlp_bar);
		progress_bar.getIndeterminateDrawable().setColorFilter(Template.color_white_gray, PorterDuff.Mode.MULTIPLY);

		ll.addView(tv_wait);
		ll.addView(progress_bar);

		return ll;
	}

    /*************************************************************************
     * Показываем индикатор загрузки
     */
	public void setStationLoad()
	{
		// Keeps the button bar, so the close arrow still works while loading. setStation swaps sv
		// back in.
		this.removeAllViews();
		this.addView(ll_button_bar);
        this.addView(ll_loading);
	}

    /*************************************************************************
     * Функция устанавливает отображаемую станцию
     *
     * @param station - объект
     */
	public void setStation(ObjStation station)
	{
		// The children are always reset first, so even setStation(null) puts sv back under the bar
		// with whatever content it last held.
		this.removeAllViews();
		this.addView(ll_button_bar);
		this.addView(sv);

		if(station == null)
		{
			this.station = null;
			return;
		}
		else
		{
			this.station = station;
		}

		// The type icon goes in first as a placeholder. updateLogo then asks for the partner logo,
		// which replaces it when it arrives.
		switch(station.type)
		{
			case 1:// Заправка
				iv_station_logo.setImageResource(R.drawable.no_icon_fuel);
				break;
			case 2:// Автосервис
				iv_station_logo.setImageResource(R.drawable.no_icon_repair);
				break;
			case 3:// Мойка
				iv_station_logo.setImageResource(R.drawable.no_icon_wash);
				break;
			case 4:// Шиномонтаж
				iv_station_logo.setImageResource(R.drawable.no_icon_tire);
				break;
		}

		updateLogo();
		setName();
        setRating(station.rating);
		setAddress(station.address);
		// Cleared here because createPhone only appends.
		ll_phones.removeAllViews();

		if(station.phones != null &&
				station.phones.length > 0)
		{
			final ObjStation.Phone[] phones = ObjStation.getPhones(station.phones);

			for(ObjStation.Phone p : phones)
				createPhone(p);
		}

		// A newly shown station always starts on the info tab, scrolled to the top.
		Template.setBackgroundDrawable(tv_info, gradient_gray);
		tv_info.setTextColor(Template.color_orange);
		Template.setBackgroundDrawable(tv_ad, gradient_orange);
		tv_ad.setTextColor(Template.color_dark_gray);
		sv.removeAllViews();
		sv.addView(ll_info);
		sv.fullScroll(View.FOCUS_UP);

		// Each ad box gets its db_id as view id, which updateAdBanner uses to find it later. With
		// no ad data, a single placeholder is shown instead.
		ll_ad.removeAllViews();

		if(station.advertisement != null &&
				station.advertisement.length > 0)
		{
			final ObjStation.Ad[] ads = ObjStation.getAd(station.advertisement);

			for(ObjStation.Ad ad : ads)
				ll_ad.addView(createAd(station.partner_id, ad.db_id, ad.text, ad.end_time, ad.banner_data_size));
		}
		else
		{
			ll_ad.addView(createAdEmpty());
		}

		// Both rebuild their sections from the station's packed bytes, and both clear the previous
		// station's content first.
		createSchedule(station.schedule);
		createItemsList(station.items);

		// Reads the favorites table so the button text and already_favorite match this station.
		if(interface_manager.sql.isAddedFavorites(station.id))
		{
			tv_to_favorites.setText(R.string.already_in_favorites);
			already_favorite = true;
		}
		else
		{
			tv_to_favorites.setText(R.string.add_to_favorites);
			already_favorite = false;
		}

        /*****
         * Подчищаем коментарии от предыдущего запроса
         ***/
		ll_comments.removeAllViews();

		// The stored distance is shown only if it was set for this same station. Otherwise the
		// field stays empty until setDistance is called.
		if(station_dist_id == station.id)
			setDistance(dist_value);
		else
			tv_distance.setText(null);

	}

	private LinearLayout createAdEmpty()
	{
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		ll.setPadding(0, 0, 0, 0);
		int size;
		// Height is the shorter of Tool.W and Tool.H, minus Tool.px(40).
		if(Tool.W < Tool.H)
			size = Tool.W - Tool.px(40);
		else
			size = Tool.H - Tool.px(40);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, size));

		TextView tv = new TextView(context);
		tv.setPadding(0, 0, 0, 0);
		tv.setText(R.string.ad_not_found);
		tv.setTextColor(Template.color_white_gray);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(15f));
		tv.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		ll.addView(tv);

		return ll;
	}

    /*************************************************************************
     * Записываем скаченный плакат с сервера в кэш
     *
     * @param bitmap_data - данные изображения
     * @param ad_id - идентификатор плаката
     */
	public void updateAdBanner(final byte[] bitmap_data,
							   final int partner_id,
							   final int ad_id)
	{
		// Writes the bytes to this ad's partner cache file whatever station is shown.
		// loadBannerAsync accepts that file only if its length equals the ad's banner_data_size.
		final String jpg_file_path = AppSettings.getPartnerCacheFile(partner_id, Integer.toString(ad_id));
		final String jpg_file_dir = AppSettings.getPartnerCacheDir(partner_id);

		try
		{
			//Создаём папки кэша
			new File(jpg_file_dir).mkdirs();

			// The finally block closes the stream even when the write fails. Failures are only
			// logged, and the view update below still runs.
			FileOutputStream out = new FileOutputStream(new File(jpg_file_path));
			try
			{
				out.write(bitmap_data);
				out.flush();
			}
			finally
			{
				out.close();
			}
		}
		catch (FileNotFoundException e)
		{
			Logcat.e(TAG, "Cant save image to cache:[ " + e.getMessage() + " ] FileNotFoundException");
		}
		catch (IOException e)
		{
			Logcat.e(TAG, "Cant save image to cache:[ " + e.getMessage() + " ] IOException");
		}

		// Views are updated only when the shown station belongs to the same partner.
		if(station == null || station.partner_id != partner_id)
			return;

		for(int i = 0; i < ll_ad.getChildCount(); i++)
		{
			View view = ll_ad.getChildAt(i);

			if(view == null) continue;

			// The ad box is found by its id. createAd stores the banner ImageView as the box's
			// tag, so boxes built without a banner have no tag and are skipped.
			if(view.getId() == ad_id)// идентифицируем
			{
				Object obj = view.getTag();

				if(obj != null		 &&
						obj instanceof ImageView)
				{
					ImageView iv = (ImageView) obj;
					iv.setImageBitmap(BitmapFactory.decodeByteArray(bitmap_data, 0, bitmap_data.length));
				}
			}
		}
	}

	/**
	 * Builds one ad box: an optional banner, optional text, an 'actual to' line with the end time,
	 * and a gradient spacer. The box's id is ad_id and, when there is a banner, its tag is the
	 * image view; updateAdBanner relies on both.
	 */
	private LinearLayout createAd(final int partner_id,
								  final int ad_id,
								  final String text,
								  final long end_datetime,
								  final int banner_data_size)
	{
		final int text_padding = Tool.px(5);

		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER);
		box.setPadding(0, text_padding, 0, 0);
		box.setId(ad_id);

		// The banner is as wide as the shorter screen side, which is also the panel width.
		final int banner_w = Tool.screen_w < Tool.screen_h ? Tool.screen_w : Tool.screen_h;

		// A banner_data_size of 0 means the ad has no banner, so no image view is made and nothing
		// is loaded.
		if(banner_data_size != 0)
		{
			ImageView iv = new ImageView(context);
			iv.setLayoutParams(new LinearLayout.LayoutParams(banner_w, Tool.px(230)));
			iv.setPadding(text_padding, 0, text_padding, 0);
			iv.setClickable(false);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			box.addView(iv);

			loadBannerAsync(iv, partner_id, ad_id, banner_data_size);

			box.setTag(iv);
		}

		if(text != null)
		{
			TextView tv_name = new TextView(context);
			tv_name.setPadding(text_padding, text_padding, 0, text_padding);
			tv_name.setText(text);
			tv_name.setTypeface(Template.font_regular, Typeface.NORMAL);
			tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(13f));
			tv_name.setTextColor(Color.GRAY);
			tv_name.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			tv_name.setGravity(Gravity.CENTER_VERTICAL);

			box.addView(tv_name);
		}

		final StringBuilder sb = new StringBuilder();
		sb.append(context.getResources().getString(R.string.ad_actual_to)).append(" ");
		// end_datetime is epoch milliseconds, formatted with AppSettings.ddmmyyhhmm.
		sb.append(AppSettings.ddmmyyhhmm.format(new Date(end_datetime)));

		TextView tv_time = new TextView(context);
		tv_time.setPadding(text_padding, text_padding, 0, text_padding);
		tv_time.setText(sb.toString());
		tv_time.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_time.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(14f));
		tv_time.setTextColor(Color.GRAY);
		tv_time.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tv_time.setGravity(Gravity.CENTER_VERTICAL);

		View view = new View(context);
		view.setLayoutParams(new LinearLayout.LayoutParams(width, Tool.px(50)));
		Template.setBackgroundDrawable(view, new BitmapDrawable(context.getResources(), Template.grad_space));

		/*****
		 * компануем коробку плаката
		 */
		box.addView(tv_time);
		box.addView(view);

		return box;
	}

    /*************************************************************************
     * Загружает плакат из кэша, если его там нет - запрашивает у сервера
     */
	private void loadBannerAsync(final ImageView iv, final int partner_id, final int ad_id, final int data_size)
	{
        // The cache check, the decode and the request run in doInBackground. The image view is
        // only touched in onPostExecute, which runs on the UI thread.
        new AsyncTask<Void, Void, Bitmap>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            @Override
            protected Bitmap doInBackground(Void... params)
            {
                final Bitmap bitmap;

                // This runs on a background thread, so the partner id is the one the ad was
                // created with, not that of the station current when it runs.
                final String jpg_file_path = AppSettings.getPartnerCacheFile(partner_id, Integer.toString(ad_id));

                final File jpg_file = new File(jpg_file_path);

                // A cached file whose length differs from data_size counts as missing. Decoding
                // uses RGB_565, which needs two bytes per pixel instead of four.
                if(jpg_file.exists() &&
                        jpg_file.length() == data_size)
                {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeFile(jpg_file_path, options);
                }
                else
                {
					// The request is 9 bytes: one settings byte from Tool.setValue, then
					// partner_id and ad_id as big-endian ints (1 + 4 + 4).
					byte settings = (byte) Tool.setValue(0, 0, 5, 6);
					final ByteBuffer bb = ByteBuffer.allocate(9).order(ByteOrder.BIG_ENDIAN);
					bb.put(settings);
					bb.putInt(partner_id);
					bb.putInt(ad_id);

					interface_manager.incoming_handler.sendData(
							bb.array(),
							false, Stages.get_image_data);
                    // null tells onPostExecute to show the placeholder photo for now.
                    bitmap = null;
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result)
            {
                // A loaded banner fills the view with no padding. The placeholder keeps a small
                // side padding instead.
                if(result != null)
                {
                    iv.setImageBitmap(result);
                    iv.setPadding(0, 0, 0, 0);
                    super.onPostExecute(result);
                }
                else// плаката ещё нет, показываем заглушку
                {
                    final int img_p = Tool.px(5);

                    iv.setPadding(img_p, 0, img_p, 0);
                    iv.setImageResource(R.drawable.photo);
                }
            }
        }.execute();
	}

    /*************************************************************************
     * Загружает логотип компании
     */
	public void updateLogo()
	{
		// Does nothing without a station. The result arrives later through logo_listener.
		if(station != null)
			interface_manager.icon_manager.getBitmapAsync(station.partner_id, logo_listener);
	}

	/**
	 * A rectangle with a 1-pixel border of light gray and no fill color set.
	 */
	public static GradientDrawable customShapeStroke()
	{
		GradientDrawable gradient_drawable = new GradientDrawable();
		gradient_drawable.setShape(GradientDrawable.RECTANGLE);
		gradient_drawable.setStroke(1, Color.parseColor("#e2e2e2"));

		return gradient_drawable;
	}

	/**
	 * name seeds the dialog's name field when the dialog is built. rating holds the dialog's
	 * chosen stars as "0" to "5".
	 */
	String name;
	String rating;

	/*************************************************************************
	 * Генерируем рандомные данные для проверки системы
	 */
	public void genData()
	{
		// Fills the header with random test values: the current station's name, a rating of 1 to 5
		// from nextInt(5) + 1, a sample address, and no phones.
		final Random rand = new Random();

		setName();

        final byte rating = (byte)(rand.nextInt(5) + 1);

		setRating(rating);

		setAddress("пр Примерный 1");

		ll_phones.removeAllViews();
	}

	/**
	 * Rebuilds the price list. It shows nothing when the station has no items; otherwise a
	 * separator and the column header, then a separator and a row for each item decoded by
	 * ObjStation.getItems.
	 */
	private void createItemsList(final byte[] services_list)
	{
		ll_service_list.removeAllViews();

		if(station.items == null ||
                station.items.length == 0)
            return;

		int lw = Tool.W(0.94f);
		int line_height = Tool.H(0.0025f);

		ll_service_list.addView(createLine(lw, line_height));
		ll_service_list.addView(createItemHead());

		final ObjStation.Item[] items = ObjStation.getItems(services_list);

		for(ObjStation.Item i : items)
		{
			ll_service_list.addView(createLine(lw, line_height));
			ll_service_list.addView(createItem(i.type, i.price, i.creation_datetime));
		}
	}

	/*************************************************************************
	 * Функция формирует строку
	 *
	 * @param id - Идентификатор услуги
	 * @param price - Цена услуги
	 * @param update_datetime - Добавлена
	 *
	 * @return - Строка с услугой организации
	 */
	private LinearLayout createItem(final int id,
									final float price,
									final long update_datetime)
	{
		// The row layout matches createItemHead: thin vertical lines around three columns of
		// widths W(0.43), W(0.2) and W(0.3), so the columns line up under the headers.
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.95f), LayoutParams.WRAP_CONTENT));
		ll.setPadding(0, 0, 0, 0);

        final int height = Tool.H(0.075f);
        final int line_width = Tool.W(0.0025f);
        final int padding_left = Tool.W(0.05f);

		TextView tv_name = new TextView(context);
		tv_name.setPadding(padding_left, 0, 0, 0);
		tv_name.setText(RLItems.itemIdToString(context, id));
		tv_name.setTextColor(Color.BLACK);
		tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.022f));
		tv_name.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		tv_name.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.43f),  height));

		final StringBuilder sb = new StringBuilder();

        // price % 1 > 0 detects a fractional part. For example, 12.5 prints as "12.5", while 12.0
        // prints as "12" rather than "12.0".
        if(price % 1 > 0)
            sb.append(price);
        else
            sb.append((int)price);

		sb.append(" ").append(context.getResources().getString(R.string.hryvnia));

		TextView tv_price = new TextView(context);
		tv_price.setPadding(padding_left, 0, 0, 0);
		tv_price.setText(sb.toString());
		tv_price.setTextColor(Template.color_orange);
		tv_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.022f));
		tv_price.setTypeface(Template.font_bold, Typeface.BOLD);
		tv_price.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		tv_price.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.2f), height));

		TextView tv_update = new TextView(context);
		tv_update.setPadding(padding_left, 0, 0, 0);
		// Shows how long ago the item was updated, as built by dateLast.
		tv_update.setText(dateLast(update_datetime));
		tv_update.setTextColor(Color.BLACK);
		tv_update.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.022f));
		tv_update.setTypeface(Template.font_regular, Typeface.NORMAL);
		tv_update.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		tv_update.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.3f), height));

		/**
		 * Собираем услугу
		 * */
		ll.addView(createLine(line_width, height));
		ll.addView(tv_name);
		ll.addView(createLine(line_width, height));
		ll.addView(tv_price);
		ll.addView(createLine(line_width, height));
		ll.addView(tv_update);
		ll.addView(createLine(line_width, height));

		return ll;
	}

	/*************************************************************************
	 * Функция формирует "шапку" списка
	 *
	 * @return - Строка с заголовками услуг организации
	 */
	private LinearLayout createItemHead()
	{
		// Same widths and divider positions as createItem, so the header lines up with the rows.
		int width = Tool.W(0.95f);
		int height = Tool.H(0.05f);
		int line_width = Tool.W(0.0025f);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
		ll.setPadding(0, 0, 0, 0);

		TextView tv_name = new TextView(context);
		tv_name.setPadding(0, 0, 0, 0);
		tv_name.setText(R.string.service_name);
		tv_name.setTextColor(Color.BLACK);
		tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.023f));
		tv_name.setTypeface(Template.font_bold, Typeface.BOLD);
		tv_name.setGravity(Gravity.CENTER);
		tv_name.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.43f), height));

		TextView tv_price = new TextView(context);
		tv_price.setPadding(0, 0, 0, 0);
		tv_price.setText(R.string.service_price);
		tv_price.setTextColor(Color.BLACK);
		tv_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.023f));
		tv_price.setTypeface(Template.font_bold, Typeface.BOLD);
		tv_price.setGravity(Gravity.CENTER);
		tv_price.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.2f), height));

		TextView tv_update = new TextView(context);
		tv_update.setPadding(0, 0, 0, 0);
		tv_update.setText(R.string.service_update);
		tv_update.setTextColor(Color.BLACK);
		tv_update.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.023f));
		tv_update.setTypeface(Template.font_bold, Typeface.BOLD);
		tv_update.setGravity(Gravity.CENTER);
		tv_update.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.3f), height));

		/**
		 * Собираем услугу
		 * */
		ll.addView(createLine(line_width, height));
		ll.addView(tv_name);
		ll.addView(createLine(line_width, height));
		ll.addView(tv_price);
		ll.addView(createLine(line_width, height));
		ll.addView(tv_update);
		ll.addView(createLine(line_width, height));

		return ll;
	}

	/*************************************************************************
	 * Функция формирует сепаратор
	 *
	 * @param width - Ширина сепаратора
	 * @param height - Высота сепаратора
	 *
	 * @return - Объект сепаратор
	 */
	private View createLine(int width, int height)
	{
		// A solid color_white_gray block. It serves as a horizontal separator, and with a tiny
		// width as a column divider.
		View v_line = new View(context);
		v_line.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		v_line.setBackgroundColor(Template.color_white_gray);

		return v_line;
	}

	/*************************************************************************
	 * Создаёт строку даты
	 *
	 * @param update_datetime
	 *
	 * @return Строка со сколько времени назад произошли изменения
	 */
	private String dateLast(final long update_datetime)
	{
		// Picks the largest unit the age reaches: year, 30-day month, week, day, hour, then
		// minute, else 'less than a minute'. For example, 3 days 5 hours gives 0 by month and by
		// week but 3 by day, so "3" plus the day form from getTimeResID. An update time at or
		// after now gives the fixed fallback text.
		final Resources res = context.getResources();
		final StringBuilder sb = new StringBuilder();
		final long delta_time = System.currentTimeMillis() - update_datetime;

		long c;

		final String result;

		if(delta_time > 0)
		{
			// Each test stores its quotient in c, so the branch it selects can print that count.
			if(delta_time / year > 0)
				result = res.getString(R.string.more_year);
			else if((c = delta_time / month) > 0)
				result = sb.append(c).append(" ").append(res.getString(getTimeResID(c, R.string.month1, R.string.month2, R.string.month5))).toString();
			else if((c = delta_time / week) > 0)
				result = sb.append(c).append(" ").append(res.getString(getTimeResID(c, R.string.week1, R.string.week2, R.string.week5))).toString();
			else if((c = delta_time / day) > 0)
				result = sb.append(c).append(" ").append(res.getString(getTimeResID(c, R.string.day1, R.string.day2, R.string.day5))).toString();
			else if((c = delta_time / hour) > 0)
				result = sb.append(c).append(" ").append(res.getString(getTimeResID(c, R.string.hour1, R.string.hour2, R.string.hour5))).toString();
			else if((c = delta_time / min) > 0)
				result = sb.append(c).append(" ").append(res.getString(getTimeResID(c, R.string.min1, R.string.min2, R.string.min5))).toString();
			else
				result = res.getString(R.string.min_less);
		}
		else result = "не известно";

		return result;
	}

	/*************************************************************************
	 * Функция рассчитывает падежи
	 *
	 * @param value - Значение
	 * @param res_1 - идентификатор строки 1
	 * @param res_2 - идентификатор строки 2-4
	 * @param res_5 - идентификатор строки 5
	 */
	private int getTimeResID(long value, int res_1, int res_2, int res_5)
	{
		// Chooses among three word forms: 1 gives res_1, 2 to 4 give res_2, 5 to 20 give res_5.
		// From 21 up the last digit decides, so 21 gives res_1, 23 gives res_2 and 25 gives res_5.
		// A value of 0 falls to the last-digit rule and gets res_5.
		int res = res_1;

		if(value == 1)// 1
			res = res_1;
		else if(value > 1 && value < 5)// 2-4
			res = res_2;
		else if(value > 4 && value < 21)// 5-20
			res = res_5;
		else
		{
			// The last digit, found by subtraction. For example, 34 - 30 = 4.
			final long round_value = value - (int)(value / 10) * 10;

			if(round_value == 1)// оканчивается на 1
				res = res_1;
			else if(round_value > 1 && round_value < 5)// оканчивается на 2-4
				res = res_2;
			else// остальные
				res = res_5;
		}

		return res;
	}

	/*************************************************************************
	 * Функция создаёт расписание работы станции
	 *
	 * @param schedule_data - данные расписания
	 */
	private void createSchedule(final byte[] schedule_data)
	{
		/** Обнуляем расписание */

		final String day_off = context.getResources().getString(R.string.day_off);
		final Resources res = context.getResources();

		// All seven lines are reset to 'day off' first, so nothing from the previous station
		// remains if the schedule cannot be decoded.
		tv_weekday_monday.setText(	new StringBuilder(res.getString(R.string.monday)).append(" ").append(day_off).toString());
		tv_weekday_tuesday.setText(	new StringBuilder(res.getString(R.string.tuesday)).append(" ").append(day_off).toString());
		tv_weekday_wednesday.setText(new StringBuilder(res.getString(R.string.wednesday)).append(" ").append(day_off).toString());
		tv_weekday_thursday.setText(new StringBuilder(res.getString(R.string.thursday)).append(" ").append(day_off).toString());
		tv_weekday_friday.setText(	new StringBuilder(res.getString(R.string.friday)).append(" ").append(day_off).toString());
		tv_weekday_saturday.setText(new StringBuilder(res.getString(R.string.saturday)).append(" ").append(day_off).toString());
		tv_weekday_sunday.setText(	new StringBuilder(res.getString(R.string.sunday)).append(" ").append(day_off).toString());

		// Collapses the schedule box back to Tool.px(20) for the new station. The createAnim click
		// handler expands it.
		final LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) ll_schedule.getLayoutParams();
		llp.height = Tool.px(20);
		ll_schedule.setLayoutParams(llp);

		/** Заносим данные расписания */
		final ObjStation.Schedule schedule = ObjStation.getSchedule(schedule_data);

		// When no schedule can be decoded, the box is hidden and disabled, and the open-now cell
		// shows 'around the clock'.
		if(schedule != null)
		{
			ll_schedule.setEnabled(true);
			ll_schedule.setVisibility(View.VISIBLE);

			tv_weekday_monday.setText(createText(R.string.monday, schedule.monday_s, schedule.monday_e));
			tv_weekday_tuesday.setText(createText(R.string.tuesday, schedule.tuesday_s, schedule.tuesday_e));
			tv_weekday_wednesday.setText(createText(R.string.wednesday, schedule.wednesday_s, schedule.wednesday_e));
			tv_weekday_thursday.setText(createText(R.string.thursday, schedule.thursday_s, schedule.thursday_e));
			tv_weekday_friday.setText(createText(R.string.friday, schedule.friday_s, schedule.friday_e));
			tv_weekday_saturday.setText(createText(R.string.saturday, schedule.saturday_s, schedule.saturday_e));
			tv_weekday_sunday.setText(createText(R.string.sunday, schedule.sunday_s, schedule.sunday_e));

			// Calendar numbers weekdays from Sunday = 1 to Saturday = 7, so each constant is
			// matched to its schedule fields explicitly.
			final int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

			switch(day)
			{
				case Calendar.SUNDAY:
					tv_working.setText(createTextWrking(schedule.sunday_s, schedule.sunday_e));
					break;
				case Calendar.MONDAY:
					tv_working.setText(createTextWrking(schedule.monday_s, schedule.monday_e));
					break;
				case Calendar.TUESDAY:
					tv_working.setText(createTextWrking(schedule.tuesday_s, schedule.tuesday_e));
					break;
				case Calendar.WEDNESDAY:
					tv_working.setText(createTextWrking(schedule.wednesday_s, schedule.wednesday_e));
					break;
				case Calendar.THURSDAY:
					tv_working.setText(createTextWrking(schedule.thursday_s, schedule.thursday_e));
					break;
				case Calendar.FRIDAY:
					tv_working.setText(createTextWrking(schedule.friday_s, schedule.friday_e));
					break;
				case Calendar.SATURDAY:
					tv_working.setText(createTextWrking(schedule.saturday_s, schedule.saturday_e));
					break;
			}
		}
		else
		{
			ll_schedule.setEnabled(false);
			ll_schedule.setVisibility(View.INVISIBLE);
			tv_working.setText(R.string.working_around_the_clock);
		}
	}

	/** Oткрыта или нет станция сейчас
	 * @param start - время начала работы (миллисекунды с начала суток)
	 * @param end - время окончания работы (миллисекунды с начала суток)
	 */
	private String createTextWrking(int start, final int end)
	{
		// 0/0 means a day off. A start of 0 with an end of at least 23:59 (86340000 ms) means open
		// all day. Otherwise the current local time of day, in ms, is compared with the range. For
		// example, for 9:00 to 18:00: at 8:30 it shows 'not yet' with 9:00, at 12:00 'open until
		// 18:00', and at 19:00 'closed'.
		final String result;

		if(start == 0 && end == 0)
		{
			result = context.getResources().getString(R.string.working_day_off);
		}
		else if(start == 0 && end >= 24 * 3600000 - 60000)// работает круглосуточно с 0 до 23:59
		{
			result = context.getResources().getString(R.string.working_yes);
		}
		else
		{
			final Calendar calendar = Calendar.getInstance();
			// Seconds are included, so the comparison is made to the second.
			final int hour = calendar.get(Calendar.HOUR_OF_DAY) * 3600000;
			final int min = calendar.get(Calendar.MINUTE) * 60000;
			final int sec = calendar.get(Calendar.SECOND) * 1000;
			final int time = hour + min + sec;

			if(time < start)// ещё не открылась
			{
				final StringBuilder sb = new StringBuilder();
				sb.append(context.getResources().getString(R.string.working_not_to)).append(" ").append(timeToString(start));
				result = sb.toString();
			}
			else if(time > start && time < end)
			{
				final StringBuilder sb = new StringBuilder();

				sb.append(context.getResources().getString(R.string.working_yes)).append(" ")
						.append(context.getResources().getString(R.string.to)).append(" ");

				sb.append(timeToString(end));

				result = sb.toString();
			}
			else
			{
				result = context.getResources().getString(R.string.working_not);
			}
		}

		return result;
	}

	/*************************************************************************
	 * Генерация строки с описанием работы
	 *
	 * @param res - ресурс с названием дня недели
	 * @param start - В какое время начинает работу
	 * @param end - В какое время заканчивает
	 */
	private String createText(final int res, final int start, final int end)
	{
		// Builds the schedule line for one weekday. 0/0 gives 'day off', a start of 0 with an end
		// of exactly 86400000 gives the R.string.day label, and anything else gives 'from h:mm to
		// h:mm'. An end of 23:59 is therefore shown as a range here, while createTextWrking treats
		// it as open all day.
		final StringBuilder sb = new StringBuilder();

		final String result;

		if(start == 0 && end == 0)
		{
			sb.append(context.getResources().getString(res)).append(" ")
					.append(context.getResources().getString(R.string.day_off));
			result = sb.toString();
		}
		else if(start == 0 && end == 24 * 60 * 60 * 1000)
		{
			sb.append(context.getResources().getString(res)).append(" ")
					.append(context.getResources().getString(R.string.day));
			result = sb.toString();
		}
		else
		{
			sb.append(context.getResources().getString(res)).append(" ");

			sb.append(context.getResources().getString(R.string.from)).append(" ");
			sb.append(timeToString(start)).append(" ");
			sb.append(context.getResources().getString(R.string.to)).append(" ");
			sb.append(timeToString(end));

			result = sb.toString();
		}

		return result;
	}

    /**
     * Result of a social-network login. createDialog reads the second argument as the token and
     * the third as the account id, then puts them in the payload as account id first, then token.
     */
    public interface SocialNetworkLoginListener
    {
        void result(boolean response, String oauth_token, String profile_id);
    }
}
