/*
 * Builds, entirely in code, a screen that lists the user's saved favorite stations in four
 * categories, switched by a row of tabs under a title bar. update loads every favorite from
 * interface_manager.sql and sorts them by type code into four lists. Each list is the backing list
 * of its own ArrayAdapter, and a single ListView shows one adapter at a time. onClick swaps the
 * adapter, repaints the tabs and shows the empty panel when the chosen category has no entries.
 * Rows open the map on a station, or delete it after confirmation, which reloads through update.
 * onCreate must build the shadows and lists before the views that use them, and onCreateView only
 * returns the finished layout.
 */
package su.prineno.app.stations.fragments.favorites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import su.prineno.app.stations.InterfaceManager;
import su.prineno.app.stations.R;
import su.prineno.app.stations.StationIconManager;
import su.prineno.app.stations.Template;
import su.prineno.app.stations.tool.AnimatorProperty;
import su.prineno.app.stations.tool.InfoDialog;
import su.prineno.app.stations.tool.Logcat;
import su.prineno.app.stations.tool.Tool;

/**
 * Handles its own tab clicks. Each of the four bar items registers this fragment as its listener,
 * and onClick tells them apart by the view id that createBarItem sets.
 */
public class FragmentFavorites extends Fragment implements View.OnClickListener {
    /**
     * Ids given to the four bar items through setId and matched in onClick. They are a separate
     * numbering from favorite type codes: in update type 3 is wash and type 4 is tire, while
     * button 3 is tire and button 4 is wash.
     */
    private final static int button_fuel = 1;
    private final static int button_repair = 2;
    private final static int button_tire = 3;
    private final static int button_wash = 4;

    public final static String fragment_tag = "favorites";

    final static String TAG = FragmentFavorites.class.getSimpleName();

    final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy | HH:mm:ss");
    /**
     * The rest of the app is reached through this object: the database (sql), the icon loader, the
     * confirmation dialog, the side menu and the map fragment. Every method that loads, deletes or
     * navigates needs it to be non-null.
     */
    final InterfaceManager interface_manager;
    /**
     * One adapter per category, created in createStationsListView over the matching list_* object.
     * update and onClick swap which one lv_stations shows.
     */
    private ArrayAdapter<StationFavorite> adapter_fuel;
    private ArrayAdapter<StationFavorite> adapter_repair;
    private ArrayAdapter<StationFavorite> adapter_tire;
    private ArrayAdapter<StationFavorite> adapter_wash;
    /**
     * Each animator is built alongside the view it moves, in createEmpty, createStationsListView
     * and createTopBar. PageSelector starts them and onHiddenChanged ends them.
     */
    private AnimatorProperty anim_empty;
    private AnimatorProperty anim_list_view;
    private AnimatorProperty anim_top_bar;
    private Context context;
    /**
     * Tab backgrounds built in onCreate: gray_shadow marks the selected tab and orange_shadow the
     * others. They must exist before createTopBar runs, because createBarItem reads them.
     */
    private BitmapDrawable gray_shadow;
    /**
     * Backing lists of the four adapters. update clears and refills these same objects rather than
     * replacing them, so the adapters keep seeing current data.
     */
    List<StationFavorite> list_fuel;
    List<StationFavorite> list_repair;
    List<StationFavorite> list_tire;
    List<StationFavorite> list_wash;
    /**
     * Tab views made by createBarItem, with the icon as child 0 and the label as child 1. update
     * and onClick cast by those positions, so the child order in createBarItem must not change.
     */
    private LinearLayout ll_bottom_station_fuel;
    private LinearLayout ll_bottom_station_repair;
    private LinearLayout ll_bottom_station_tire;
    private LinearLayout ll_bottom_station_wash;
    private ListView lv_stations;
    private BitmapDrawable orange_shadow;
    /**
     * Shown in place of lv_stations when the selected category has no favorites.
     */
    private RelativeLayout rl_empty;
    private RelativeLayout rl_main;
    private RelativeLayout rl_top_bar;

    /**
     * With this constructor interface_manager stays null.
     */
    public FragmentFavorites() {
        this.interface_manager = null;
    }

    public FragmentFavorites(InterfaceManager interface_manager) {
        this.interface_manager = interface_manager;
    }

    /**
     * Redraws all four categories from the current list contents without reading the database.
     * Call it only after onCreate has created the adapters, and after changing a list_* object in
     * place.
     */
    public void updateAdapters() {
        this.adapter_fuel.notifyDataSetChanged();
        this.adapter_repair.notifyDataSetChanged();
        this.adapter_wash.notifyDataSetChanged();
        this.adapter_tire.notifyDataSetChanged();
    }

    /**
     * Starts the top bar, list and empty panel animators with the same arguments, so the three
     * move together. The page argument is not read.
     */
    public void PageSelector(InterfaceManager.PageSelector page) {
        this.anim_top_bar.start(0, 400);
        this.anim_list_view.start(0, 400);
        this.anim_empty.start(0, 400);
    }

    /**
     * Reloads all favorites, redistributes them by type and resets the screen to the fuel tab,
     * whatever tab was showing before. Example: favorites of types 1, 3, 3 and 7 give one fuel
     * entry and two wash entries. Type 7 matches no case and is dropped.
     */
    public void update() {
        List<StationFavorite> list = this.interface_manager.sql.loadFavorites();
        // The lists are cleared before the null check. A null result from loadFavorites therefore
        // leaves every category empty.
        this.list_tire.clear();
        this.list_wash.clear();
        this.list_fuel.clear();
        this.list_repair.clear();
        if (list != null) {
            for (StationFavorite favorite : list) {
                switch (favorite.type) {
                    // Type codes are 1 fuel, 2 repair, 3 wash and 4 tire. The icon and label
                    // switches in getView use the same mapping.
                    case 1:
                        this.list_fuel.add(favorite);
                        break;
                    case 2:
                        this.list_repair.add(favorite);
                        break;
                    case 3:
                        this.list_wash.add(favorite);
                        break;
                    case 4:
                        this.list_tire.add(favorite);
                        break;
                    default:
                        break;
                }
            }
            // Notifying once after the loop redraws the list once per reload instead of once per
            // added favorite.
            this.adapter_fuel.notifyDataSetChanged();
            this.adapter_repair.notifyDataSetChanged();
            this.adapter_wash.notifyDataSetChanged();
            this.adapter_tire.notifyDataSetChanged();
        }
        // The tab painting below repeats the button_fuel branch of onClick. Fuel gets gray_shadow
        // and an orange tint, and the other three get orange_shadow and dark gray.
        this.lv_stations.setAdapter(this.adapter_fuel);
        Template.setBackgroundDrawable(this.ll_bottom_station_fuel, this.gray_shadow);
        ((ImageView) this.ll_bottom_station_fuel.getChildAt(0)).setColorFilter(Template.color_orange);
        ((TextView) this.ll_bottom_station_fuel.getChildAt(1)).setTextColor(Template.color_orange);
        Template.setBackgroundDrawable(this.ll_bottom_station_repair, this.orange_shadow);
        ((ImageView) this.ll_bottom_station_repair.getChildAt(0)).setColorFilter(Template.color_dark_gray);
        ((TextView) this.ll_bottom_station_repair.getChildAt(1)).setTextColor(Template.color_dark_gray);
        Template.setBackgroundDrawable(this.ll_bottom_station_tire, this.orange_shadow);
        ((ImageView) this.ll_bottom_station_tire.getChildAt(0)).setColorFilter(Template.color_dark_gray);
        ((TextView) this.ll_bottom_station_tire.getChildAt(1)).setTextColor(Template.color_dark_gray);
        Template.setBackgroundDrawable(this.ll_bottom_station_wash, this.orange_shadow);
        ((ImageView) this.ll_bottom_station_wash.getChildAt(0)).setColorFilter(Template.color_dark_gray);
        ((TextView) this.ll_bottom_station_wash.getChildAt(1)).setTextColor(Template.color_dark_gray);
        // Only the fuel list decides visibility here, because the fuel adapter was just attached.
        if (this.list_fuel.size() > 0) {
            // The empty panel and the list are always set to opposite states.
            this.rl_empty.setVisibility(View.INVISIBLE);
            this.lv_stations.setVisibility(View.VISIBLE);
            return;
        }
        // Reached only when the fuel list is empty.
        this.rl_empty.setVisibility(View.VISIBLE);
        this.lv_stations.setVisibility(View.INVISIBLE);
    }

    /**
     * Each branch takes the same three steps for its category. It puts that adapter on the
     * ListView, paints the chosen tab selected and the other three unselected, then shows the list
     * or the empty panel according to that category's list size. Example: tapping the view with id
     * 2 attaches adapter_repair, and if list_repair is empty, rl_empty becomes visible and the
     * list invisible.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case button_fuel:
                this.lv_stations.setAdapter(this.adapter_fuel);
                Template.setBackgroundDrawable(this.ll_bottom_station_fuel, this.gray_shadow);
                ((ImageView) this.ll_bottom_station_fuel.getChildAt(0)).setColorFilter(Template.color_orange);
                ((TextView) this.ll_bottom_station_fuel.getChildAt(1)).setTextColor(Template.color_orange);
                Template.setBackgroundDrawable(this.ll_bottom_station_repair, this.orange_shadow);
                ((ImageView) this.ll_bottom_station_repair.getChildAt(0)).setColorFilter(Template.color_dark_gray);
                ((TextView) this.ll_bottom_station_repair.getChildAt(1)).setTextColor(Template.color_dark_gray);
                Template.setBackgroundDrawable(this.ll_bottom_station_tire, this.orange_shadow);
                ((ImageView) this.ll_bottom_station_tire.getChildAt(0)).setColorFilter(Template.color_dark_gray);
                ((TextView) this.ll_bottom_station_tire.getChildAt(1)).setTextColor(Template.color_dark_gray);
                Template.setBackgroundDrawable(this.ll_bottom_station_wash, this.orange_shadow);
                ((ImageView) this.ll_bottom_station_wash.getChildAt(0)).setColorFilter(Template.color_dark_gray);
                ((TextView) this.ll_bottom_station_wash.getChildAt(1)).setTextColor(Template.color_dark_gray);
                if (this.list_fuel.size() > 0) {
                    this.rl_empty.setVisibility(View.INVISIBLE);
                    this.lv_stations.setVisibility(View.VISIBLE);
                    return;
                }
                this.rl_empty.setVisibility(View.VISIBLE);
                this.lv_stations.setVisibility(View.INVISIBLE);
                return;
            // Same steps with the repair adapter, tab and list.
            case button_repair:
                this.lv_stations.setAdapter(this.adapter_repair);
                Template.setBackgroundDrawable(this.ll_bottom_station_fuel, this.orange_shadow);
                ((ImageView) this.ll_bottom_station_fuel.getChildAt(0)).setColorFilter(Template.color_dark_gray);
                ((TextView) this.ll_bottom_station_fuel.getChildAt(1)).setTextColor(Template.color_dark_gray);
                Template.setBackgroundDrawable(this.ll_bottom_station_repair, this.gray_shadow);
                ((ImageView) this.ll_bottom_station_repair.getChildAt(0)).setColorFilter(Template.color_orange);
                ((TextView) this.ll_bottom_station_repair.getChildAt(1)).setTextColor(Template.color_orange);
                Template.setBackgroundDrawable(this.ll_bottom_station_tire, this.orange_shadow);
                ((ImageView) this.ll_bottom_station_tire.getChildAt(0)).setColorFilter(Template.color_dark_gray);
                ((TextView) this.ll_bottom_station_tire.getChildAt(1)).setTextColor(Template.color_dark_gray);
                Template.setBackgroundDrawable(this.ll_bottom_station_wash, this.orange_shadow);
                ((ImageView) this.ll_bottom_station_wash.getChildAt(0)).setColorFilter(Template.color_dark_gray);
                ((TextView) this.ll_bottom_station_wash.getChildAt(1)).setTextColor(Template.color_dark_gray);
                if (this.list_repair.size() > 0) {
                    this.rl_empty.setVisibility(View.INVISIBLE);
                    this.lv_stations.setVisibility(View.VISIBLE);
                    return;
                }
                this.rl_empty.setVisibility(View.VISIBLE);
                this.lv_stations.setVisibility(View.INVISIBLE);
                return;
            // Same steps with the tire adapter, tab and list.
            case button_tire:
                this.lv_stations.setAdapter(this.adapter_tire);
                Template.setBackgroundDrawable(this.ll_bottom_station_fuel, this.orange_shadow);
                ((ImageView) this.ll_bottom_station_fuel.getChildAt(0)).setColorFilter(Template.color_dark_gray);
                ((TextView) this.ll_bottom_station_fuel.getChildAt(1)).setTextColor(Template.color_dark_gray);
                Template.setBackgroundDrawable(this.ll_bottom_station_repair, this.orange_shadow);
                ((ImageView) this.ll_bottom_station_repair.getChildAt(0)).setColorFilter(Template.color_dark_gray);
                ((TextView) this.ll_bottom_station_repair.getChildAt(1)).setTextColor(Template.color_dark_gray);
                Template.setBackgroundDrawable(this.ll_bottom_station_tire, this.gray_shadow);
                ((ImageView) this.ll_bottom_station_tire.getChildAt(0)).setColorFilter(Template.color_orange);
                ((TextView) this.ll_bottom_station_tire.getChildAt(1)).setTextColor(Template.color_orange);
                Template.setBackgroundDrawable(this.ll_bottom_station_wash, this.orange_shadow);
                ((ImageView) this.ll_bottom_station_wash.getChildAt(0)).setColorFilter(Template.color_dark_gray);
                ((TextView) this.ll_bottom_station_wash.getChildAt(1)).setTextColor(Template.color_dark_gray);
                if (this.list_tire.size() > 0) {
                    this.rl_empty.setVisibility(View.INVISIBLE);
                    this.lv_stations.setVisibility(View.VISIBLE);
                    return;
                }
                this.rl_empty.setVisibility(View.VISIBLE);
                this.lv_stations.setVisibility(View.INVISIBLE);
                return;
            // Same steps with the wash adapter, tab and list.
            case button_wash:
                this.lv_stations.setAdapter(this.adapter_wash);
                Template.setBackgroundDrawable(this.ll_bottom_station_fuel, this.orange_shadow);
                ((ImageView) this.ll_bottom_station_fuel.getChildAt(0)).setColorFilter(Template.color_dark_gray);
                ((TextView) this.ll_bottom_station_fuel.getChildAt(1)).setTextColor(Template.color_dark_gray);
                Template.setBackgroundDrawable(this.ll_bottom_station_repair, this.orange_shadow);
                ((ImageView) this.ll_bottom_station_repair.getChildAt(0)).setColorFilter(Template.color_dark_gray);
                ((TextView) this.ll_bottom_station_repair.getChildAt(1)).setTextColor(Template.color_dark_gray);
                Template.setBackgroundDrawable(this.ll_bottom_station_tire, this.orange_shadow);
                ((ImageView) this.ll_bottom_station_tire.getChildAt(0)).setColorFilter(Template.color_dark_gray);
                ((TextView) this.ll_bottom_station_tire.getChildAt(1)).setTextColor(Template.color_dark_gray);
                Template.setBackgroundDrawable(this.ll_bottom_station_wash, this.gray_shadow);
                ((ImageView) this.ll_bottom_station_wash.getChildAt(0)).setColorFilter(Template.color_orange);
                ((TextView) this.ll_bottom_station_wash.getChildAt(1)).setTextColor(Template.color_orange);
                if (this.list_wash.size() > 0) {
                    this.rl_empty.setVisibility(View.INVISIBLE);
                    this.lv_stations.setVisibility(View.VISIBLE);
                    return;
                }
                this.rl_empty.setVisibility(View.VISIBLE);
                this.lv_stations.setVisibility(View.INVISIBLE);
                return;
            // Views with any other id change nothing.
            default:
                return;
        }
    }

    /**
     * Builds the panel shown for an empty category: an image centred horizontally with a label
     * beneath it, pushed down by the height of the top bar.
     */
    private RelativeLayout createEmpty() {
        // The same Tool.px(152) as the top bar panel in createTopBar, so the panel starts just
        // below that bar.
        int h = Tool.px(152.0f);
        RelativeLayout rl = new RelativeLayout(this.context);
        rl.setGravity(Gravity.CENTER);
        rl.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams rlp_nf = new RelativeLayout.LayoutParams(Tool.W, Tool.H - Tool.H(0.35f));
        rl.setLayoutParams(rlp_nf);
        // This is set after setLayoutParams. The view holds this same params object and has not
        // been laid out yet, so the margin still applies.
        rlp_nf.topMargin = h;
        RelativeLayout.LayoutParams iv_p_not_found = new RelativeLayout.LayoutParams(Tool.W(0.4f), Tool.H(0.4f));
        iv_p_not_found.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ImageView iv_not_found = new ImageView(this.context);
        iv_not_found.setPadding(0, 0, 0, 0);
        iv_not_found.setLayoutParams(iv_p_not_found);
        iv_not_found.setImageResource(R.drawable.liked);
        // Id 100 lets the label be placed below the image. The id is only unique within this panel.
        iv_not_found.setId(100);
        RelativeLayout.LayoutParams tv_p_not_found = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv_p_not_found.addRule(RelativeLayout.BELOW, 100);
        tv_p_not_found.addRule(RelativeLayout.CENTER_HORIZONTAL);
        TextView tv_not_found = new TextView(this.context);
        tv_not_found.setLayoutParams(tv_p_not_found);
        tv_not_found.setPadding(0, Tool.H(0.2f), 0, 0);
        tv_not_found.setText(R.string.no_favorites);
        tv_not_found.setTextColor(Template.color_white_gray);
        tv_not_found.setGravity(Gravity.CENTER);
        tv_not_found.setBackgroundColor(Color.TRANSPARENT);
        tv_not_found.setTypeface(Template.font_regular, Typeface.NORMAL);
        tv_not_found.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.05f));
        rl.addView(iv_not_found);
        rl.addView(tv_not_found);
        // Given the same arguments as anim_list_view, so the empty panel and the list animate
        // alike.
        this.anim_empty = new AnimatorProperty(rl, 0, 0, h, Tool.H, AnimatorProperty.END);
        return rl;
    }

    /**
     * Creates the single ListView and all four adapters together, so onCreate must create the
     * list_* objects first. No adapter is attached here; update or onClick attaches one later.
     */
    private ListView createStationsListView() {
        int h = Tool.px(152.0f);
        // The screen height minus the 152-unit header, so the list fills the space below it.
        int height = Tool.H - h;
        ListView lv = new ListView(this.context);
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(Tool.W, height);
        lv.setLayoutParams(llp);
        this.adapter_fuel = createArrayAdapter(this.list_fuel);
        this.adapter_repair = createArrayAdapter(this.list_repair);
        this.adapter_wash = createArrayAdapter(this.list_wash);
        this.adapter_tire = createArrayAdapter(this.list_tire);
        Template.setCustomScroll(lv);
        this.anim_list_view = new AnimatorProperty(lv, 0, 0, h, Tool.H, AnimatorProperty.END);
        return lv;
    }

    /**
     * Builds an adapter whose rows are assembled by hand. getView ignores convertView and makes a
     * fresh row on every call, so the Android layout id passed to the super constructor does not
     * shape the rows. ArrayAdapter keeps the list object it is given, so clear and add calls on it
     * show up after notifyDataSetChanged.
     */
    private ArrayAdapter<StationFavorite> createArrayAdapter(List<StationFavorite> list) {
        return new ArrayAdapter<StationFavorite>(this.context, android.R.layout.simple_list_item_multiple_choice, list) {
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reads the row from the captured list, which is the same object the adapter
                // holds.
                StationFavorite station = list.get(position);
                // Shared by the icon and the text block. It switches to the map page, then asks
                // the map fragment to select this station by id, partner id, type and coordinates.
                View.OnClickListener ocl = new View.OnClickListener() {
                    public void onClick(View arg0) {
                        FragmentFavorites.this.interface_manager.stackPageSelector(InterfaceManager.PageSelector.map_google);
                        FragmentFavorites.this.interface_manager.fragment_map.selectStation(station.id, station.partner_id, station.type, station.point.latitude, station.point.longitude);
                    }
                };
                LinearLayout ll = new LinearLayout(FragmentFavorites.this.context);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setGravity(Gravity.CENTER);
                ll.setPadding(0, 0, 0, 0);
                // The same vertical padding goes above and below, so each row's height is its
                // content plus twice this value.
                int padding_v = Tool.H(0.025f);
                LinearLayout box = new LinearLayout(FragmentFavorites.this.context);
                box.setOrientation(LinearLayout.HORIZONTAL);
                box.setGravity(Gravity.CENTER);
                box.setPadding(0, padding_v, 0, padding_v);
                ImageView iv = new ImageView(FragmentFavorites.this.context);
                iv.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.15f), Tool.H(0.15f)));
                // A placeholder for the type shows until the partner icon arrives. A type outside
                // 1 to 4 leaves the image empty unless a bitmap loads.
                switch (station.type) {
                    case 1:
                        iv.setImageResource(R.drawable.no_icon_fuel);
                        break;
                    case 2:
                        iv.setImageResource(R.drawable.no_icon_repair);
                        break;
                    case 3:
                        iv.setImageResource(R.drawable.no_icon_wash);
                        break;
                    case 4:
                        iv.setImageResource(R.drawable.no_icon_tire);
                        break;
                }
                iv.setPadding(0, 0, 0, 0);
                iv.setOnClickListener(ocl);
                // Requests the icon by partner_id, not by station id. A null bitmap keeps the
                // placeholder.
                FragmentFavorites.this.interface_manager.icon_manager.getBitmapAsync(station.partner_id, new StationIconManager.LoadListener() {
                    public void result(Bitmap bmp) {
                        if (bmp != null) {
                            iv.setImageBitmap(bmp);
                        }
                    }
                });
                // The name and address lines share this width, so both wrap at the same edge.
                int info_w = Tool.W(0.5f);
                LinearLayout ll_info = new LinearLayout(FragmentFavorites.this.context);
                ll_info.setOrientation(LinearLayout.VERTICAL);
                ll_info.setGravity(Gravity.CENTER_HORIZONTAL);
                ll_info.setLayoutParams(new LinearLayout.LayoutParams(info_w, ViewGroup.LayoutParams.WRAP_CONTENT));
                ll_info.setOnClickListener(ocl);
                int text_padding_v = Tool.H(0.005f);
                int text_padding_l = Tool.W(0.03f);
                TextView tv_name = new TextView(FragmentFavorites.this.context);
                StringBuilder sb = new StringBuilder();
                // The name line is the type label, a space, then the station name if there is one.
                // Example: type 2 with name "North" gives the repair label followed by " North".
                // With a null name, only the label and the trailing space remain.
                switch (station.type) {
                    case 1:
                        sb.append(FragmentFavorites.this.context.getResources().getString(R.string.name_station_refueling)).append(" ");
                        break;
                    case 2:
                        sb.append(FragmentFavorites.this.context.getResources().getString(R.string.name_station_repair)).append(" ");
                        break;
                    case 3:
                        sb.append(FragmentFavorites.this.context.getResources().getString(R.string.name_station_wash)).append(" ");
                        break;
                    case 4:
                        sb.append(FragmentFavorites.this.context.getResources().getString(R.string.name_station_tire)).append(" ");
                        break;
                }
                if (station.name != null) {
                    sb.append(station.name);
                }
                tv_name.setPadding(text_padding_l, text_padding_v, 0, text_padding_v);
                tv_name.setText(sb.toString());
                tv_name.setTypeface(Template.font_bold, Typeface.NORMAL);
                tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.03f));
                tv_name.setTextColor(Color.BLACK);
                tv_name.setLayoutParams(new LinearLayout.LayoutParams(info_w, ViewGroup.LayoutParams.WRAP_CONTENT));
                tv_name.setGravity(Gravity.CENTER_VERTICAL);
                TextView tv_address = new TextView(FragmentFavorites.this.context);
                tv_address.setPadding(text_padding_l, text_padding_v, 0, text_padding_v);
                tv_address.setText(station.address);
                tv_address.setTypeface(Template.font_regular, Typeface.NORMAL);
                tv_address.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.023f));
                tv_address.setTextColor(Color.BLACK);
                tv_address.setLayoutParams(new LinearLayout.LayoutParams(info_w, ViewGroup.LayoutParams.WRAP_CONTENT));
                tv_address.setGravity(Gravity.CENTER_VERTICAL);
                ll_info.addView(tv_name);
                ll_info.addView(tv_address);
                // Delete button. It asks for confirmation through the shared info dialog. Only OK
                // deletes the favorite by its id and then calls update, which also returns the
                // screen to the fuel tab. Cancel gets an empty listener, so it only closes the
                // dialog.
                ImageView iv_delete = new ImageView(FragmentFavorites.this.context);
                LinearLayout.LayoutParams llp_iv_delete = new LinearLayout.LayoutParams(Tool.W(0.1f), Tool.H(0.1f));
                llp_iv_delete.setMargins(Tool.W(0.1f), 0, 0, 0);
                iv_delete.setLayoutParams(llp_iv_delete);
                iv_delete.setPadding(0, 0, 0, 0);
                iv_delete.setImageResource(R.drawable.button_delete);
                iv_delete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        FragmentFavorites.this.interface_manager.info_dialog.setText(FragmentFavorites.this.context.getResources().getString(R.string.confirm_delete_favorites));
                        FragmentFavorites.this.interface_manager.info_dialog.setOkListener(new InfoDialog.OkClickListener() {
                            public void click() {
                                FragmentFavorites.this.interface_manager.sql.deleteFavorites(station.id);
                                FragmentFavorites.this.update();
                            }
                        });
                        FragmentFavorites.this.interface_manager.info_dialog.setCancelListener(new InfoDialog.CancelClickListener() {
                            public void click() {
                            }
                        });
                        FragmentFavorites.this.interface_manager.info_dialog.show();
                    }
                });
                box.addView(iv);
                box.addView(ll_info);
                box.addView(iv_delete);
                ll.addView(box);
                // A thin full-width separator closes each row; createLine keeps it at least one
                // pixel tall.
                ll.addView(FragmentFavorites.this.createLine(Tool.W, Tool.H(0.002f), Template.color_white_gray));
                return ll;
            }
        };
    }

    /**
     * Builds a tappable pill that shows a phone number and opens the dialer prefilled with it.
     * ACTION_DIAL does not place the call by itself. A null number returns null, so callers must
     * check the result before adding it to a layout.
     */
    public LinearLayout createPhone(final String number) {
        if (number == null) {
            return null;
        }
        final int margins_w = Tool.W(0.005f);
        int margins_h = Tool.H(0.005f);
        LinearLayout ll = new LinearLayout(this.context);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(Tool.W(0.25f), Tool.H(0.05f));
        llp.setMargins(margins_w, margins_h, margins_w, margins_h);
        ll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + number));
                FragmentFavorites.this.startActivity(intent);
            }
        });
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(llp);
        ll.setPadding(0, 0, 0, 0);
        ll.setGravity(Gravity.CENTER);
        Template.setBackgroundDrawable(ll, Template.customShapeGradient(Tool.W(0.1f), Tool.H(0.004f), Template.color_orange_gradient_top, Template.color_orange_gradient_bottom));
        ImageView iv = new ImageView(this.context);
        iv.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.03f), Tool.H(0.03f)));
        iv.setImageResource(R.drawable.phone);
        iv.setPadding(0, 0, 0, 0);
        TextView tv = new TextView(this.context);
        tv.setPadding(0, 0, 0, 0);
        tv.setText(number);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.H(0.02f));
        tv.setTypeface(Template.font_regular, Typeface.BOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setLayoutParams(new LinearLayout.LayoutParams(Tool.W(0.2f), Tool.H(0.05f)));
        ll.addView(iv);
        ll.addView(tv);
        return ll;
    }

    /**
     * Builds the header: a 52-unit bar holding the menu button and title, above a 100-unit orange
     * strip of category tabs. That makes 152 units in total, the same height the list and empty
     * panel are placed under.
     */
    private RelativeLayout createTopBar() {
        int panel_h = Tool.px(152.0f);
        RelativeLayout rl = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Tool.W, panel_h);
        rlp.addRule(RelativeLayout.ALIGN_TOP);
        rl.setLayoutParams(rlp);
        LinearLayout ll = new LinearLayout(this.context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(0, 0, 0, 0);
        ll.setGravity(Gravity.CENTER);
        ll.setLayoutParams(new LinearLayout.LayoutParams(Tool.W, panel_h));
        int bar_h = Tool.px(52.0f);
        LinearLayout ll_top_bar = new LinearLayout(this.context);
        ll_top_bar.setOrientation(LinearLayout.HORIZONTAL);
        ll_top_bar.setPadding(0, 0, 0, 0);
        ll_top_bar.setGravity(Gravity.CENTER_VERTICAL);
        ll_top_bar.setLayoutParams(new LinearLayout.LayoutParams(Tool.W, bar_h));
        Template.setBackgroundDrawable(ll_top_bar, Template.customGradient(Template.color_gray_gradient_bottom, Template.color_gray_gradient_top));
        int pxi_padd = Tool.px(15.0f);
        LinearLayout.LayoutParams llp_iv_menu = new LinearLayout.LayoutParams(bar_h, bar_h);
        llp_iv_menu.gravity = Gravity.CENTER;
        ImageView iv_menu = new ImageView(this.context);
        iv_menu.setLayoutParams(llp_iv_menu);
        iv_menu.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv_menu.setImageResource(R.drawable.button_menu);
        iv_menu.setPadding(pxi_padd, 0, pxi_padd, 0);
        iv_menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentFavorites.this.interface_manager.side_menu.move();
            }
        });
        LinearLayout.LayoutParams llp_tv_title = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bar_h);
        TextView tv_title = new TextView(this.context);
        // The title takes the rest of the row after the menu icon, and this right padding shifts
        // its centred text to the left.
        tv_title.setPadding(0, 0, Tool.px(70.0f), 0);
        tv_title.setText(R.string.side_bar_favorites);
        tv_title.setTextColor(Template.color_orange);
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(15.0f));
        tv_title.setTypeface(Template.font_bold, Typeface.BOLD);
        tv_title.setGravity(Gravity.CENTER);
        tv_title.setLayoutParams(llp_tv_title);
        ll_top_bar.addView(iv_menu);
        ll_top_bar.addView(tv_title);
        LinearLayout ll_bottom_bar = new LinearLayout(this.context);
        ll_bottom_bar.setOrientation(LinearLayout.HORIZONTAL);
        ll_bottom_bar.setPadding(0, 0, 0, 0);
        ll_bottom_bar.setGravity(Gravity.CENTER);
        ll_bottom_bar.setLayoutParams(new LinearLayout.LayoutParams(Tool.W, Tool.px(100.0f)));
        ll_bottom_bar.setBackgroundColor(Template.color_orange);
        // Fuel is created selected, matching the state update sets. The ids passed here are the
        // values onClick switches on.
        this.ll_bottom_station_fuel = createBarItem(R.drawable.fuel1, R.string.name_station_refueling, button_fuel, true);
        this.ll_bottom_station_repair = createBarItem(R.drawable.repair1, R.string.name_station_repair, button_repair, false);
        this.ll_bottom_station_tire = createBarItem(R.drawable.tire1, R.string.name_station_tire, button_tire, false);
        this.ll_bottom_station_wash = createBarItem(R.drawable.carwash1, R.string.name_station_wash, button_wash, false);
        // The tabs are laid out as fuel, tire, repair, wash, which is not the order of their ids.
        ll_bottom_bar.addView(this.ll_bottom_station_fuel);
        ll_bottom_bar.addView(this.ll_bottom_station_tire);
        ll_bottom_bar.addView(this.ll_bottom_station_repair);
        ll_bottom_bar.addView(this.ll_bottom_station_wash);
        ll.addView(ll_top_bar);
        ll.addView(ll_bottom_bar);
        rl.addView(ll);
        // Unlike the list and empty panel animators, this one pairs 0 with -panel_h, the header's
        // own height negated.
        this.anim_top_bar = new AnimatorProperty(rl, 0, 0, 0, -panel_h, AnimatorProperty.END);
        return rl;
    }

    /**
     * Returns a plain coloured view of size w by h. A height below 1, such as a small fraction
     * rounding to 0, is raised to 1, so the separator always takes at least one pixel.
     */
    private View createLine(int w, int h, int color) {
        if (h < 1) {
            h = 1;
        }
        View line = new View(this.context);
        line.setBackgroundColor(color);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(w, h);
        line.setLayoutParams(llp);
        return line;
    }

    /**
     * Builds one tab: an icon over a label, carrying the id onClick matches and this fragment as
     * its click listener. When select is true it gets gray_shadow and an orange tint, otherwise
     * orange_shadow and dark gray. These are the same pairs that update and onClick apply later.
     */
    private LinearLayout createBarItem(int res_image, int res_text, int id, boolean select) {
        LinearLayout ll = new LinearLayout(this.context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(0, 0, 0, 0);
        ll.setGravity(Gravity.CENTER);
        ll.setLayoutParams(new LinearLayout.LayoutParams(Tool.pxW(0.25f), Tool.px(100.0f)));
        ll.setId(id);
        ll.setClickable(true);
        if (select) {
            Template.setBackgroundDrawable(ll, this.gray_shadow);
        } else {
            Template.setBackgroundDrawable(ll, this.orange_shadow);
        }
        ll.setOnClickListener(this);
        int padding_h = Tool.px(5.0f);
        ImageView iv = new ImageView(this.context);
        iv.setPadding(padding_h, 0, padding_h, 0);
        iv.setLayoutParams(new LinearLayout.LayoutParams(Tool.px(70.0f), Tool.px(70.0f)));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageResource(res_image);
        if (select) {
            iv.setColorFilter(Template.color_orange);
        } else {
            iv.setColorFilter(Template.color_dark_gray);
        }
        TextView tv = new TextView(this.context);
        tv.setPadding(0, 0, 0, 0);
        tv.setText(res_text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(11.0f));
        tv.setTypeface(Template.font_regular, Typeface.BOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setLayoutParams(new LinearLayout.LayoutParams(Tool.pxW(0.25f), Tool.px(15.0f)));
        if (select) {
            tv.setTextColor(Template.color_orange);
        } else {
            tv.setTextColor(Template.color_dark_gray);
        }
        ll.addView(iv);
        ll.addView(tv);
        return ll;
    }

    /**
     * Returns the layout built in onCreate instead of inflating one. The inflater and container
     * are not used, and every call returns the same view object.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return this.rl_main;
    }

    /**
     * Only hiding does anything: each animator that exists is ended with the same arguments. The
     * null checks cover a hide that comes before onCreate has built the animators.
     */
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            if (this.anim_top_bar != null) {
                this.anim_top_bar.end(100, 1);
            }
            if (this.anim_list_view != null) {
                this.anim_list_view.end(100, 1);
            }
            if (this.anim_empty != null) {
                this.anim_empty.end(100, 1);
            }
        }
    }

    /**
     * onAttach and the lifecycle callbacks after onCreate only call super and log their name. All
     * setup happens in onCreate.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logcat.d(TAG, "onAttach");
    }

    /**
     * Builds everything once, in an order that matters: shadows before the tabs that read them,
     * lists before the adapters that wrap them, and views before update paints them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logcat.d(TAG, "onCreate");
        this.context = getContext();
        int lw = Tool.px(2.0f);
        int lh = Tool.px(90.0f);
        // Both tab drawables use the same size and gradient stops. They differ only in the second
        // gradient colour, orange or dark gray.
        float[] grad_pos = new float[]{0.0f, 0.05f};
        this.orange_shadow = new BitmapDrawable(this.context.getResources(), Template.createTab(lw, lh, Tool.pxW(0.25f), Tool.px(100.0f), new int[]{Color.BLACK, Template.color_orange}, grad_pos, Template.color_dark_gray));
        this.gray_shadow = new BitmapDrawable(this.context.getResources(), Template.createTab(lw, lh, Tool.pxW(0.25f), Tool.px(100.0f), new int[]{Color.BLACK, Template.color_dark_gray}, grad_pos, Template.color_dark_gray));
        this.list_tire = new ArrayList<>();
        this.list_wash = new ArrayList<>();
        this.list_fuel = new ArrayList<>();
        this.list_repair = new ArrayList<>();
        // rl_main fills Tool.W by Tool.H and is the view onCreateView returns.
        this.rl_main = new RelativeLayout(this.context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Tool.W, Tool.H);
        rlp.addRule(RelativeLayout.ALIGN_TOP);
        this.rl_main.setLayoutParams(rlp);
        this.rl_main.setBackgroundColor(Color.WHITE);
        this.lv_stations = createStationsListView();
        this.rl_top_bar = createTopBar();
        this.rl_empty = createEmpty();
        // Children are added as top bar, list, empty panel. A RelativeLayout draws later children
        // on top, so the empty panel covers the list wherever they overlap.
        this.rl_main.removeAllViews();
        this.rl_main.addView(this.rl_top_bar);
        this.rl_main.addView(this.lv_stations);
        this.rl_main.addView(this.rl_empty);
        // update() needs interface_manager. A fragment the system restores through the
        // no-argument constructor has none, and stays empty behind the one InterfaceManager adds.
        if (this.interface_manager != null) {
            update();
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logcat.d(TAG, "onActivityCreated");
    }

    public void onStart() {
        super.onStart();
        Logcat.d(TAG, "onStart");
    }

    public void onResume() {
        super.onResume();
        Logcat.d(TAG, "onResume");
    }

    public void onPause() {
        super.onPause();
        Logcat.d(TAG, "onPause");
    }

    public void onStop() {
        super.onStop();
        Logcat.d(TAG, "onStop");
    }

    public void onDestroyView() {
        super.onDestroyView();
        Logcat.d(TAG, "onDestroyView");
    }

    public void onDestroy() {
        super.onDestroy();
        Logcat.d(TAG, "onDestroy");
    }

    public void onDetach() {
        super.onDetach();
        Logcat.d(TAG, "onDetach");
    }

    // Newest favorites first
    class CustomComparator implements Comparator<StationFavorite> {
        /**
         * Returns -1 when the first favorite has the larger datetime and 1 otherwise, so sorting
         * puts larger values first. Example: (200, 100) gives -1 and (100, 200) gives 1.
         */
        public int compare(StationFavorite favorite_1, StationFavorite favorite_2) {
            return favorite_1.datetime > favorite_2.datetime ? -1 : 1;
        }
    }
}
