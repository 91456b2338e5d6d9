/*
 * Shows a scrollable list of ads for the stations handed in by addAd, sorted by distance from the
 * map filter's position. update() clears the list and calls getAd, which sends up to ten station
 * ids per request through the InterfaceManager's incoming_handler; the reply comes back through
 * updateAds, and scrolling to the last row asks for the next page of ten. Banner images are read
 * from a per-partner cache file or requested from the server, and the reply comes back through
 * updateImage. The getting_ad flag allows only one ads request at a time, and image_cache keeps
 * the same banner from being requested twice while a reply is pending.
 */
package su.prineno.app.stations.fragments.advertisement;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import su.prineno.app.stations.AppSettings;
import su.prineno.app.stations.InterfaceManager;
import su.prineno.app.stations.InterfaceManager.PageSelector;
import su.prineno.app.stations.R;
import su.prineno.app.stations.Stages;
import su.prineno.app.stations.StationMarker;
import su.prineno.app.stations.Template;
import su.prineno.app.stations.data.ObjStation;
import su.prineno.app.stations.data.ObjStation.Ad;
import su.prineno.app.stations.tool.AnimatorProperty;
import su.prineno.app.stations.tool.Logcat;
import su.prineno.app.stations.tool.Tool;

import static android.graphics.Color.TRANSPARENT;
import static su.prineno.app.stations.AppSettings.ddmmyyhhmm;
import static su.prineno.app.stations.AppSettings.getPartnerCacheDir;
import static su.prineno.app.stations.AppSettings.getPartnerCacheFile;
import static su.prineno.app.stations.tool.Tool.calculationDistance;

public class FragmentAdvertisement extends Fragment {
    public static final String fragment_tag = "discount";
    final static String TAG = FragmentAdvertisement.class.getSimpleName ();

    /**
     * Final, and set only by the constructors; the requests, warnings, map navigation and the side
     * menu all go through it.
     */
    private final InterfaceManager interface_manager;

    /**
     * Leaves interface_manager null, so any method that reaches the InterfaceManager needs the
     * other constructor.
     */
    public FragmentAdvertisement () {
        interface_manager = null;
    }

    public FragmentAdvertisement (InterfaceManager interface_manager_) {
        interface_manager = interface_manager_;
    }

    /**
     * Runs the three entry animations and then reloads the ads from the first page.
     */
    public void PageSelector (PageSelector page) {
        anim_top_bar.start (0, 400);
        anim_list_view.start (0, 400);
        anim_empty.start (0, 400);
        update ();
    }



    /**
     * A station id already present is ignored, so duplicates never enter stations_list. Insertion
     * order in stations_list sets which stations fall into which page of ten.
     */
    public void addAd (StationMarker sm) {
        if (stations.get (sm.id, null) == null) {
            StationInfo sa = new StationInfo ();
            sa.station_id = sm.id;
            sa.partner_id = sm.partner_id;
            sa.latitude = sm.point.latitude;
            sa.longitude = sm.point.longitude;
            sa.type = sm.type;
            stations.put (sm.id, sa);
            stations_list.add (sa);
        }
    }


    /**
     * Code 0 means success and data holds the ads; any other code is passed to showWarning and no
     * ads are added.
     */
    public void updateAds (short code, byte data []) {
        if (code == 0) {
            ObjStation.Ad ads [] = ObjStation.getAd (data);
            for (Ad ad : ads) {
                adapter_list_ads.add (ad);
            }
            // The adapter was built over adapter_list_ads, so this sorts the new ads together with
            // the pages already shown, by distance from coords.
            adapter_ads.sort (comparator);
            adapter_ads.notifyDataSetChanged ();
        }
        else {
            interface_manager.showWarning (code);
        }
        // Cleared on success and on error, so the next scroll to the end may request a page again.
        getting_ad = false;
    }


    /**
     * Must run before any ads arrive, because the comparator reads coords and getAd does nothing
     * while getting_ad is still true from initialisation.
     */
    public void update () {
        coords = new LatLng (
                interface_manager.fragment_map.rl_filter.latitude,
                interface_manager.fragment_map.rl_filter.longitude);
        adapter_list_ads.clear ();
        adapter_ads.clear ();
        adapter_ads.notifyDataSetChanged ();
        getting_ad = false;
        // Starts again from the first page; the initial value of 1 is replaced here.
        page_index = 0;
        getAd ();
    }


    /**
     * Does nothing while a request is pending. With no stations it shows the empty view instead of
     * the list.
     */
    private void getAd () {
        if (getting_ad == false) {
            if (stations_list.size () > 0) {
                lv_ad.setVisibility (View.VISIBLE);
                rl_empty.setVisibility (View.INVISIBLE);
                // Ten or fewer stations go out in one request and page_index is not consulted.
                if (stations_list.size () <= 10) {
                    // Each station id takes four bytes in big-endian order, so 7 stations make a
                    // 28-byte body.
                    ByteBuffer bb = ByteBuffer.allocate (stations_list.size () * 4).order (ByteOrder.BIG_ENDIAN);
                    for (int i = 0; i < stations_list.size (); i ++)
                        bb.putInt (stations_list.get (i).station_id);
                    // request the ads of the listed stations
                    interface_manager.incoming_handler.sendData (bb.array (), false, Stages.select_stations_ads);
                    getting_ad = true;
                }
                else {
                    // ads are requested in pages of 10 stations
                    if (page_index >= 0 && (page_index * 10 + 1) <= stations_list.size ()) {
                        // Ids left from this page's start, capped at ten. With 23 stations, page 2
                        // gives 23 - 20 = 3 ids, taken from positions 20 to 22.
                        int size = stations_list.size () - (page_index * 10);
                        if (size > 10) size = 10;
                        ByteBuffer bb = ByteBuffer.allocate (size * 4).order (ByteOrder.BIG_ENDIAN);
                        for (int i = 0; i < size; i ++)
                            bb.putInt (stations_list.get ((page_index * 10) + i).station_id);
                        interface_manager.incoming_handler.sendData (bb.array (), false, Stages.select_stations_ads);
                        getting_ad = true;
                    }
                }
            }
            else {
                // Reached only when no station was added through addAd.
                lv_ad.setVisibility (View.INVISIBLE);
                rl_empty.setVisibility (View.VISIBLE);
            }
        }
    }



    /**
     * Also creates adapter_ads and anim_list_view, so it must run after adapter_list_ads exists.
     */
    private ListView createListView () {
        ListView lv = new ListView (context);
        // Full width, and the screen height minus 13% of it.
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams (Tool.W (1.0f), Tool.H - Tool.H (0.13f));
        lv.setLayoutParams (llp);
        adapter_ads = createArrayAdapter ();
        lv.setAdapter (adapter_ads);
        lv.setOnScrollListener (new AbsListView.OnScrollListener () {
            @Override
            public void onScrollStateChanged (AbsListView abs_lv, int scrollState) {}
            @Override
            public void onScroll (AbsListView abs_lv, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (getting_ad == false) {
                    // True when the last row is on screen. The checks run only while no request is
                    // pending.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        // Highest page index for the station count. 23 stations give 2, 20
                        // stations give 1 and 10 stations give 0, as getAd sends those ten at once.
                        int max_pages_index = (stations_list.size () - 1) / 10;
                        // Keeps page_index in range if stations were removed or the count shrank.
                        if (page_index > max_pages_index) {
                            page_index = max_pages_index;
                        }
                        if (page_index < max_pages_index) {
                            page_index ++;
                            getAd ();
                        }
                    }
                }
            }
        });
        Template.setCustomScroll (lv);
        int h = Tool.H (0.13f);
        anim_list_view = new AnimatorProperty (lv, 0, 0, h, Tool.H, AnimatorProperty.END);
        return lv;
    }


    /**
     * Each row is a vertical box: an optional banner, the optional ad text, the validity line and
     * a gradient spacer.
     */
    private ArrayAdapter<ObjStation.Ad> createArrayAdapter () {
        return new ArrayAdapter<ObjStation.Ad> (context, android.R.layout.select_dialog_item, adapter_list_ads) {
            @Override
            public View getView (int position, View convertView, ViewGroup parent) {
                // Reads from the same list the adapter was built over, so rows follow the sorted
                // order.
                final ObjStation.Ad ad = adapter_list_ads.get (position);
                // Null when the ad's station was never passed to addAd. Such a row gets no banner,
                // and tapping it does nothing.
                final StationInfo station_info = stations.get (ad.station_id, null);

                final OnClickListener ocl = new OnClickListener () { @Override
                    public void onClick (View arg0)
                    {
                        if (station_info != null) {
                            interface_manager.stackPageSelector (PageSelector.map_google);
                            // Opens the map page and selects the ad's station with the data saved
                            // in addAd.
                            interface_manager.fragment_map.selectStation (ad.station_id, station_info.partner_id, station_info.type, station_info.latitude, station_info.longitude);
                        }
                    }
                };

                int padding_v = Tool.H (0.03f);

                // A new row is built on every call and convertView is not reused.
                LinearLayout box = new LinearLayout (context);
                box.setOrientation (LinearLayout.VERTICAL);
                box.setGravity (Gravity.CENTER);
                box.setPadding (0, padding_v, 0, 0);
                box.setOnClickListener (ocl);
                box.setClickable (true);
                // updateImage finds a visible row by comparing this id with the ad id of the
                // arrived banner.
                box.setId (ad.db_id);

                // Banners are shown only when the station is known, because the cache path needs
                // its partner_id, and when the ad has banner data.
                if (station_info != null && ad.banner_data_size != 0) {
                    ImageView iv = new ImageView (context);
                    iv.setLayoutParams (new LinearLayout.LayoutParams (Tool.W (0.95f), Tool.H (0.5f)));
                    iv.setPadding (0, 0, 0, 0);
                    // The tag lets updateImage reach the ImageView from the row.
                    box.setTag (iv);
                    box.addView (iv);
                    loadBannerAsync (iv, station_info.partner_id, ad.db_id, ad.banner_data_size);
                }

                int text_padding_v = Tool.H (0.01f);
                int text_padding_l = Tool.W (0.03f);

                if (ad.text != null) {
                    TextView tv_name = new TextView (context);
                    tv_name.setPadding (text_padding_l, text_padding_v, 0, text_padding_v);
                    tv_name.setText (ad.text);
                    tv_name.setTypeface (Template.font_regular, Typeface.NORMAL);
                    tv_name.setTextSize (TypedValue.COMPLEX_UNIT_PX, Tool.H (0.03f));
                    tv_name.setTextColor (Color.GRAY);
                    tv_name.setLayoutParams (new LinearLayout.LayoutParams (Tool.W (0.95f), ViewGroup.LayoutParams.WRAP_CONTENT));
                    tv_name.setGravity (Gravity.CENTER_VERTICAL);
                    box.addView (tv_name);
                }

                TextView tv_time = new TextView (context);
                tv_time.setPadding (text_padding_l, text_padding_v, 0, padding_v);
                // end_time is passed to Date as milliseconds since the epoch; 0 shows the error
                // text instead.
                if (ad.end_time != 0) {
                    StringBuilder sb = new StringBuilder ();
                    sb.append (context.getResources ().getString (R.string.ad_actual_to)).append (" ");
                    sb.append (ddmmyyhhmm.format (new Date (ad.end_time)));
                    tv_time.setText (sb.toString ());
                } else tv_time.setText (R.string.error_ad_end_is_null);
                tv_time.setTypeface (Template.font_regular, Typeface.NORMAL);
                tv_time.setTextSize (TypedValue.COMPLEX_UNIT_PX, Tool.H (0.03f));
                tv_time.setTextColor (Color.GRAY);
                tv_time.setLayoutParams (new LinearLayout.LayoutParams (Tool.W (0.95f), ViewGroup.LayoutParams.WRAP_CONTENT));
                tv_time.setGravity (Gravity.CENTER_VERTICAL);

                // A bottom spacer 7% of the screen tall, drawn with the shared gradient bitmap.
                View view = new View (context);
                view.setLayoutParams (new LinearLayout.LayoutParams (Tool.W, Tool.H (0.07f)));
                Template.setBackgroundDrawable (view, new BitmapDrawable (context.getResources (), Template.grad_space));
                box.addView (tv_time);
                box.addView (view);

                return box;
            }
        };
    }


    /**
     * Handles a banner reply: saves the bytes to the partner's cache file named by ad_id, then
     * shows them in any visible row for that ad.
     */
    public void updateImage (byte data [], int partner_id, int ad_id) {
        String jpg_file_path = getPartnerCacheFile (partner_id, Integer.toString (ad_id));
        String jpg_file_dir = getPartnerCacheDir (partner_id);
        try {
            // Creates the partner directory first, so opening the stream does not fail for a
            // missing folder.
            new File (jpg_file_dir).mkdirs();
            FileOutputStream out = new FileOutputStream (new File (jpg_file_path));
            try {
                out.write (data);
                out.flush ();
            } finally {
                // Closed in finally so the file handle is released even if write or flush throws.
                out.close ();
            }
        } catch (FileNotFoundException e) {
            Logcat.e (TAG, "Cant save image to cache:[ " + e.getMessage () + " ] FileNotFoundException");
        } catch (IOException e) {
            Logcat.e (TAG, "Cant save image to cache:[ " + e.getMessage () + " ] IOException");
        }
        // The bitmap is decoded from the received bytes, so the banner is still shown if saving it
        // failed.
        BitmapFactory.Options options = new BitmapFactory.Options ();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bmp = BitmapFactory.decodeByteArray (data, 0, data.length, options);
        // Marks the banner as received only for ads this fragment requested. Later loads then read
        // the file, or request again if its size does not match.
        if (image_cache.containsKey (ad_id)) {
            image_cache.put (ad_id, true);
        }
        // Only rows currently on screen are updated; rows built later load the banner from the
        // cache file.
        for (int p = 0; p <= lv_ad.getChildCount (); p ++) {
            View view = lv_ad.getChildAt (p);
            if (view != null && view.getId () == ad_id) {
                Object obj = view.getTag ();
                if (obj != null && obj instanceof ImageView) {
                    ImageView iv = (ImageView) obj;
                    iv.setImageBitmap (bmp);
                }
            }
        }
    }


    /**
     * Fills iv from the cache file when that file's length equals data_size. Otherwise it requests
     * the banner, and the image arrives later through updateImage.
     */
    private void loadBannerAsync (final ImageView iv, final int partner_id, final int ad_id, final int data_size) {
        // Skipped while a request for this ad is pending (value false); proceeds for ads never
        // requested or already received.
        if (!image_cache.containsKey (ad_id) || image_cache.get (ad_id) == true) {
            new AsyncTask<Void, Void, Bitmap> () {
                @Override
                protected void onPreExecute () {
                    super.onPreExecute ();
                }
                @Override
                protected Bitmap doInBackground (Void... params) {
                    Bitmap bitmap = null;
                    String jpg_file_path = getPartnerCacheFile (partner_id, Integer.toString (ad_id));
                    File jpg_file = new File (jpg_file_path);
                    // A file whose length differs from data_size is not decoded, and the banner is
                    // requested again.
                    if (jpg_file.exists () && jpg_file.length () == data_size) {
                        // RGB_565 uses two bytes per pixel and has no alpha, halving memory
                        // against the default ARGB_8888.
                        BitmapFactory.Options options = new BitmapFactory.Options ();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        bitmap = BitmapFactory.decodeFile (jpg_file_path, options);
                    } else if (!Boolean.FALSE.equals (image_cache.put (ad_id, false))) {
                        // not cached yet: request the banner from the server. Marked pending
                        // first, so rows rebuilt while scrolling do not send the same request
                        // again.
                        byte settings = (byte) Tool.setValue (0, 0, 6, 6);
                        // One settings byte, then partner_id and ad_id as four bytes each: 9 bytes
                        // in all.
                        ByteBuffer bb = ByteBuffer.allocate (9).order (ByteOrder.BIG_ENDIAN);
                        bb.put (settings);
                        bb.putInt (partner_id);
                        bb.putInt (ad_id);
                        interface_manager.incoming_handler.sendData (bb.array (), false, Stages.get_image_data);
                    }
                    return bitmap;
                }
                @Override
                protected void onPostExecute (Bitmap result) {
                    // A null result means a request was sent or is pending, so the view stays
                    // empty until updateImage sets the image.
                    if (result != null) {
                        iv.setImageBitmap (result);
                        iv.setPadding (0, 0, 0, 0);
                        super.onPostExecute (result);
                    }
                }
            }.execute ();
        }
    }


    /**
     * Builds a 52-unit bar with a menu button on the left and the title, and creates anim_top_bar
     * for it.
     */
    private RelativeLayout createTopBar () {
        int bar_h = Tool.px (52);

        RelativeLayout rl = new RelativeLayout (context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams (Tool.W, bar_h);
        rlp.addRule (RelativeLayout.ALIGN_TOP);
        rl.setLayoutParams (rlp);
        Template.setBackgroundDrawable (rl, Template.customGradient (Template.color_gray_gradient_bottom, Template.color_gray_gradient_top));

        LinearLayout ll = new LinearLayout (context);
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams (Tool.W, bar_h);
        llp.addRule (RelativeLayout.ALIGN_TOP);
        ll.setOrientation (LinearLayout.HORIZONTAL);
        ll.setPadding (0, 0, 0, 0);
        ll.setGravity (Gravity.CENTER_VERTICAL);
        ll.setLayoutParams (llp);

        int pxi_padd = Tool.px (15);
        ImageView iv_menu = new ImageView (context);
        LinearLayout.LayoutParams llp_iv_menu = new LinearLayout.LayoutParams (bar_h, bar_h);
        llp_iv_menu.gravity = Gravity.CENTER;
        iv_menu.setLayoutParams (llp_iv_menu);
        iv_menu.setScaleType (ImageView.ScaleType.FIT_CENTER);
        iv_menu.setImageResource (R.drawable.button_menu);
        iv_menu.setPadding (pxi_padd, 0, pxi_padd, 0);
        iv_menu.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                interface_manager.side_menu.move ();
            }
        });

        TextView tv_title = new TextView (context);
        LinearLayout.LayoutParams llp_tv_title = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, bar_h);
        // The title starts after the bar_h-wide icon, and the same right padding makes its text
        // area span bar_h to W - bar_h, so the title is centred on the screen.
        tv_title.setPadding (0, 0, bar_h, 0);
        tv_title.setText (R.string.side_bar_discount);
        tv_title.setTextColor (Template.color_orange);
        tv_title.setTextSize (TypedValue.COMPLEX_UNIT_PX, Tool.px (15));
        tv_title.setTypeface (Template.font_bold, Typeface.BOLD);
        tv_title.setGravity (Gravity.CENTER);
        tv_title.setLayoutParams (llp_tv_title);

        ll.addView (iv_menu);
        ll.addView (tv_title);
        rl.addView (ll);


        anim_top_bar = new AnimatorProperty (rl, 0, 0, 0, -bar_h, AnimatorProperty.END);
        return rl;
    }


    /**
     * Builds the "no ads" view, a picture with text below it, and creates anim_empty for it.
     */
    private RelativeLayout createEmpty () {
        int h = Tool.px (52);

        RelativeLayout rl = new RelativeLayout (context);
        rl.setGravity (Gravity.CENTER);
        rl.setPadding (0, 0, 0, 0);
        RelativeLayout.LayoutParams rlp_nf = new RelativeLayout.LayoutParams (Tool.W, Tool.H - Tool.H (0.35f));
        rl.setLayoutParams (rlp_nf);
        // Set on the params object already given to rl, so the view still sits below the 52-unit
        // top bar.
        rlp_nf.topMargin = h;

        RelativeLayout.LayoutParams iv_p_not_found = new RelativeLayout.LayoutParams (Tool.W (0.4f), Tool.H (0.4f));
        iv_p_not_found.addRule (RelativeLayout.CENTER_HORIZONTAL);
        ImageView iv_not_found = new ImageView (context);
        iv_not_found.setPadding (0, 0, 0, 0);
        iv_not_found.setLayoutParams (iv_p_not_found);
        iv_not_found.setImageResource (R.drawable.sad);
        // This id is what the text's BELOW rule refers to.
        iv_not_found.setId (100);

        RelativeLayout.LayoutParams tv_p_not_found = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv_p_not_found.addRule (RelativeLayout.BELOW, 100);
        tv_p_not_found.addRule (RelativeLayout.CENTER_HORIZONTAL);
        TextView tv_not_found = new TextView (context);
        tv_not_found.setLayoutParams (tv_p_not_found);
        tv_not_found.setPadding (0, Tool.H (0.2f), 0, 0);
        tv_not_found.setText (R.string.no_ad);
        tv_not_found.setTextColor (Template.color_white_gray);
        tv_not_found.setGravity (Gravity.CENTER);
        tv_not_found.setBackgroundColor (TRANSPARENT);
        tv_not_found.setTypeface (Template.font_regular, Typeface.NORMAL);
        tv_not_found.setTextSize (TypedValue.COMPLEX_UNIT_PX, Tool.H (0.05f));

        rl.addView (iv_not_found);
        rl.addView (tv_not_found);


        anim_empty = new AnimatorProperty (rl, 0, 0, h, Tool.H, AnimatorProperty.END);
        return rl;
    }


    /**
     * Returns the same layout built once in onCreate, so the views and their state outlive a view
     * recreation.
     */
    @Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rl_main;
    }

    @Override
    public void onHiddenChanged (boolean hidden) {
        // Stops the three animations when the fragment is hidden; PageSelector starts them again.
        if (hidden) {
            if (anim_top_bar != null) anim_top_bar.end (100, 1);
            if (anim_list_view != null) anim_list_view.end (100, 1);
            if (anim_empty != null) anim_empty.end (100, 1);
        }
    }

    @Override public void onAttach (Activity activity) {
        super.onAttach (activity);
        Logcat.d (TAG, "onAttach");
    }

    /**
     * Builds all views once. The collections are created first because createListView and the
     * adapter use them.
     */
    @Override public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        Logcat.d (TAG, "onCreate");
        context = getContext ();
        image_cache = new ConcurrentHashMap<Integer, Boolean> ();
        stations_list = new ArrayList<StationInfo> ();
        adapter_list_ads = new ArrayList<Ad> ();
        stations = new SparseArray<StationInfo> ();
        rl_main = new RelativeLayout (context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rlp.addRule (RelativeLayout.ALIGN_TOP);
        rl_main.setLayoutParams (rlp);
        rl_main.setBackgroundColor (Color.WHITE);
        lv_ad = createListView ();
        rl_top_bar = createTopBar ();
        rl_empty = createEmpty ();
        // Added in this order, so rl_empty is drawn above the list and the list above the top bar.
        rl_main.removeAllViews ();
        rl_main.addView (rl_top_bar);
        rl_main.addView (lv_ad);
        rl_main.addView (rl_empty);
        // Created last; it is used only when ads arrive.
        comparator = new CustomComparator();
    }

    @Override public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated (savedInstanceState);
        Logcat.d (TAG, "onActivityCreated");
    }

    @Override public void onStart () {
        super.onStart ();
        Logcat.d (TAG, "onStart");
    }

    @Override public void onResume () {
        super.onResume ();
        Logcat.d (TAG, "onResume");
    }

    @Override public void onPause () {
        super.onPause ();
        Logcat.d (TAG, "onPause");
    }

    @Override public void onStop () {
        super.onStop ();
        Logcat.d (TAG, "onStop");
    }

    @Override public void onDestroyView () {
        super.onDestroyView ();
        Logcat.d (TAG, "onDestroyView");
    }

    @Override public void onDestroy () {
        super.onDestroy ();
        Logcat.d (TAG, "onDestroy");
    }

    @Override public void onDetach () {
        super.onDetach ();
        Logcat.d (TAG, "onDetach");
    }


    /**
     * The marker data kept per station: ids for the map and the cache path, and coordinates for
     * sorting.
     */
    private class StationInfo {
        public int station_id, partner_id;
        public byte type;
        public double latitude, longitude;
    }

    private CustomComparator comparator;

    /**
     * Orders ads by distance from coords to their station, nearest first.
     */
    class CustomComparator implements Comparator<ObjStation.Ad> {
        @Override
        public int compare (ObjStation.Ad ad1, ObjStation.Ad ad2) {
            StationInfo station_ad_1 = stations.get (ad1.station_id, null);
            StationInfo station_ad_2 = stations.get (ad2.station_id, null);
            double dist_p1 = 0, dist_p2 = 0;
            // An ad whose station is unknown counts as distance 0 and sorts to the front.
            if (station_ad_1 != null) dist_p1 = calculationDistance (coords.latitude, coords.longitude, station_ad_1.latitude, station_ad_1.longitude);
            if (station_ad_2 != null) dist_p2 = calculationDistance (coords.latitude, coords.longitude, station_ad_2.latitude, station_ad_2.longitude);
            return Double.compare (dist_p1, dist_p2);
        }
    }


    private AnimatorProperty
            anim_top_bar,
            anim_list_view,
            anim_empty;

    private Context
            context;

    /**
     * True while an ads request is pending. It starts true so that neither scrolling nor getAd
     * sends anything before update().
     */
    private boolean
            getting_ad = true;

    /**
     * Per ad id: absent means never requested, false means a request is pending, true means the
     * banner bytes arrived.
     */
    private Map<Integer, Boolean>
            image_cache;

    private
    ListView
            lv_ad;

    /**
     * Zero-based page of ten stations; update() resets it to 0.
     */
    private int
            page_index = 1;

    private RelativeLayout
            rl_main,
            rl_top_bar,
            rl_empty;

    private ArrayAdapter<ObjStation.Ad>
            adapter_ads;

    /**
     * The adapter's backing list; getView and the comparator sort work directly on it.
     */
    private List<Ad>
            adapter_list_ads;

    /**
     * Stations in the order they were added; getAd cuts it into pages of ten.
     */
    private List<StationInfo>
            stations_list;

    /**
     * Stations by station id, for the duplicate check, row building and distance sorting.
     */
    private SparseArray<StationInfo>
            stations;

    /**
     * The reference point for sorting, copied from the map filter in update().
     */
    private LatLng
            coords;
}
