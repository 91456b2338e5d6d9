/*
 * Builds the app's left navigation drawer in code and installs it as the activity's content view.
 * The given main frame is the DrawerLayout's first child and one menu panel is its second. Two
 * panels, client and partner, are built up front. setType swaps which panel sits at child index 1,
 * and rebuild recreates both and puts back the client panel. Each menu item carries a BUTTON_
 * constant as its view id, so onClick can route taps to InterfaceManager page changes, while move,
 * lock and unlock drive the drawer itself.
 */
package su.prineno.app.stations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import su.prineno.app.stations.tool.Tool;

public class SideMenu implements View.OnClickListener {

    static final String TAG = SideMenu.class.getSimpleName();

    /**
     * View ids that createMenuItem gives to menu rows and that onClick matches; any other id falls
     * to the default case and does nothing.
     */
    static final int
            BUTTON_CARWASH = 30,
            BUTTON_FAVORITE = 31,
            BUTTON_DISCOUNT = 32,
            BUTTON_PARTNER_LOGIN = 33,
            BUTTON_PARTNER_ACCOUNT = 34,
            BUTTON_PARTNER_STATIONS = 35,
            BUTTON_PARTNER_LOGOUT = 36
    ;

    private final InterfaceManager interface_manager;
    private Context context;

    String link;

    /**
     * Root view of the activity; the constructor and rebuild add main_frame_layout first and a
     * menu panel second, and setType relies on the menu staying at index 1.
     */
    private final DrawerLayout drawer_layout;
    final FrameLayout main_frame_layout;

    /**
     * Both panels are kept so setType can switch by re-adding an existing view; only one of them
     * is attached at a time.
     */
    RelativeLayout
            rl_client_menu,
            rl_partner_menu
    ;

    /**
     * Create menu and add them to MainActivity
     */
    public SideMenu(final InterfaceManager interface_manager, FrameLayout main_frame_layout) {

        this.interface_manager = interface_manager;
        this.context = interface_manager.activity_main.getApplicationContext();
        this.main_frame_layout = main_frame_layout;

        DrawerLayout.LayoutParams
                drawer_params = new DrawerLayout.LayoutParams(Tool.px(200), Tool.H)
        ;
        drawer_params.gravity = Gravity.LEFT;

        drawer_layout = new DrawerLayout(context);
        drawer_layout.setPadding(0,0,0,0);
        drawer_layout.setLayoutParams(drawer_params);
        drawer_layout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {}

            @Override
            public void onDrawerOpened(View drawerView) {
                // Closes the soft keyboard each time the drawer finishes opening, so it does not
                // stay over the menu.
                interface_manager.hideSoftInput();
            }

            @Override
            public void onDrawerClosed(View drawerView) {}

            @Override
            public void onDrawerStateChanged(int newState) {}
        });

        // Both panels are created now, but only the client panel is attached below; the partner
        // panel waits for setType(1).
        rl_client_menu = createClientMenu();
        rl_partner_menu = createPartnerMenu();

        // Content goes first and the drawer second, the order setType's removeViewAt(1) depends
        // on; addView throws if main_frame_layout already has a parent.
        drawer_layout.addView(main_frame_layout);
        drawer_layout.addView(rl_client_menu);
        interface_manager.activity_main.setContentView(drawer_layout);
    }

    /**
     * Builds the partner panel: a white view Tool.px(170) wide and full height, whose START
     * gravity is what makes DrawerLayout treat it as a drawer, holding an orange column of three
     * items split by separators.
     */
    private RelativeLayout createPartnerMenu() {

        DrawerLayout.LayoutParams
                drp= new DrawerLayout.LayoutParams(Tool.px(170), Tool.H)
        ;
        drp.gravity = Gravity.START;

        RelativeLayout relative_layout = new RelativeLayout(context);
        relative_layout.setLayoutParams(drp);
        relative_layout.setBackgroundColor(Color.WHITE);

        LinearLayout linear_layout = new LinearLayout(context);
        linear_layout.setOrientation(LinearLayout.VERTICAL);
        linear_layout.setPadding(0,0,0,0);
        linear_layout.setGravity(Gravity.CENTER);
        linear_layout.setBackgroundColor(Template.color_orange);
        linear_layout.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        Tool.H)
        );

        // Item height shares the screen height after three separator heights, with integer
        // division dropping the remainder; for example Tool.H = 1200 and line_h = 2 give (1200 -
        // 6) / 3 = 398.
        int
            line_h = Tool.pxH(0.001f),
            size = (Tool.H - (line_h * 3)) / 3
        ;

        Resources res = context.getResources();

        linear_layout.addView(
                createMenuItem(res.getString(R.string.side_bar_partner_account), BUTTON_PARTNER_ACCOUNT, R.drawable.button_user, size));
        linear_layout.addView(createLine(line_h));
        linear_layout.addView(
                createMenuItem(res.getString(R.string.side_bar_partner_stations), BUTTON_PARTNER_STATIONS, R.drawable.button_list, size));
        linear_layout.addView(createLine(line_h));
        linear_layout.addView(
                createMenuItem(res.getString(R.string.side_bar_partner_logout), BUTTON_PARTNER_LOGOUT, R.drawable.button_exit, size));

        relative_layout.addView(linear_layout);

        return relative_layout;
    }

    /**
     * Same frame and column as the partner panel, but with four items for map, favorites,
     * discounts and partner login, each Tool.pxH(0.25f) tall.
     */
    private RelativeLayout createClientMenu() {

        DrawerLayout.LayoutParams
                drp= new DrawerLayout.LayoutParams(Tool.px(170), Tool.H)
        ;
        drp.gravity = Gravity.START;

        RelativeLayout relative_layout = new RelativeLayout(context);
        relative_layout.setLayoutParams(drp);
        relative_layout.setBackgroundColor(Color.WHITE);

        LinearLayout linear_layout = new LinearLayout(context);
        linear_layout.setOrientation(LinearLayout.VERTICAL);
        linear_layout.setPadding(0,0,0,0);
        linear_layout.setGravity(Gravity.CENTER);
        linear_layout.setBackgroundColor(Template.color_orange);
        linear_layout.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        Tool.H)
        );

        int
            line_h = Tool.pxH(0.001f),
            size
        ;
        // Forces separators to be at least one pixel high, so they stay visible when Tool.pxH
        // gives 0 for such a small fraction.
        if(line_h < 1) line_h =  1;
        size = Tool.pxH(0.25f);

        Resources res = context.getResources();

        linear_layout.addView(
                createMenuItem(res.getString(R.string.side_bar_map), BUTTON_CARWASH, R.drawable.button_map1, size));
        linear_layout.addView(createLine(line_h));
        linear_layout.addView(
                createMenuItem(res.getString(R.string.side_bar_favorites), BUTTON_FAVORITE, R.drawable.button_liked, size));
        linear_layout.addView(createLine(line_h));
        linear_layout.addView(
                createMenuItem(res.getString(R.string.side_bar_discount), BUTTON_DISCOUNT, R.drawable.button_discounts, size));
        linear_layout.addView(createLine(line_h));
        linear_layout.addView(
                createMenuItem(res.getString(R.string.side_bar_partner), BUTTON_PARTNER_LOGIN, R.drawable.button_partners, size));

        relative_layout.addView(linear_layout);

        return relative_layout;
    }

    /**
     * Recreates both panels and resets the drawer's children; afterwards the client panel is
     * always the one showing, whatever setType chose before, and the old panel views are dropped.
     */
    public void rebuild(){
        rl_client_menu = createClientMenu();
        rl_partner_menu = createPartnerMenu();
        // Clearing all children and re-adding them in the constructor's order keeps
        // main_frame_layout at index 0 and the menu at index 1.
        drawer_layout.removeAllViews();
        drawer_layout.addView(main_frame_layout);
        drawer_layout.addView(rl_client_menu);
    }

    /**
     * Separator row: an ImageView filled with dark gray, Tool.px(150) wide and h pixels high,
     * where h comes from the menu builders.
     */
    private ImageView createLine(int h) {

        ImageView iv = new ImageView(context);
        iv.setPadding(0, 0, 0, 0);
        iv.setBackgroundColor(Template.color_dark_gray);
        iv.setLayoutParams(new LinearLayout.LayoutParams(Tool.px(150), h));

        return iv;
    }

    /**
     * Builds one tappable row, an icon above a label in a vertical layout h_size tall. Its id is
     * the BUTTON_ constant that onClick switches on, and this object is its click listener. Icon
     * tint and text start dark gray on the orange column, the resting state the touch listener
     * restores.
     */
    private LinearLayout createMenuItem(String menu_name, int id, int res_id, final int h_size) {

        final LinearLayout ll = new LinearLayout(context);
        LinearLayout.LayoutParams
                llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                h_size);

        final ImageView iv = new ImageView(context);
        iv.setPadding(0, 0, 0, 0);
        iv.setImageResource(res_id);
        iv.setLayoutParams(
                new LinearLayout.LayoutParams(
                        Tool.px(80),
                        Tool.pxH(0.15f)
                )
        );

        iv.setColorFilter(Template.color_dark_gray);

        final TextView tv = new TextView(context);
        tv.setTextColor(Template.color_dark_gray);
        tv.setGravity(Gravity.CENTER);
        tv.setText(menu_name);
        tv.setPadding(0, Tool.px(5), 0, 0);
        // The size is in raw pixels, so Tool.px is the only scaling applied and the system font
        // scale is ignored.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tool.px(13));
        tv.setTypeface(Template.font_regular, Typeface.BOLD);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        Tool.px(20)
                )
        );

        ll.setLayoutParams(llp);
        ll.setGravity(Gravity.CENTER);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(0, 0, 0, 0);
        ll.setId(id);
        ll.setOnClickListener(this);
        // Touch feedback swaps the orange and dark-gray roles of background, icon tint and text on
        // press and swaps them back on release; ACTION_MOVE is not handled, so the pressed look
        // holds while the finger moves.
        ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:     // 0
                        ll.setBackgroundColor(Template.color_dark_gray); // touched color
                        iv.setColorFilter(Template.color_orange);
                        tv.setTextColor(Template.color_orange);
                        break;
                    case MotionEvent.ACTION_UP:       // 1
                        ll.setBackgroundColor(Template.color_orange); // previous background color
                        iv.setColorFilter(Template.color_dark_gray);
                        tv.setTextColor(Template.color_dark_gray);
                        break;
                    // Restores the resting colors when the gesture is taken from this view, so the
                    // row does not stay highlighted when no ACTION_UP arrives.
                    case MotionEvent.ACTION_CANCEL:   // 3
                        ll.setBackgroundColor(Template.color_orange);
                        iv.setColorFilter(Template.color_dark_gray);
                        tv.setTextColor(Template.color_dark_gray);
                        break;
                }
                // not consumed, so the click listener still fires
                return false;
            }
        });

        ll.addView(iv);
        ll.addView(tv);

        return ll;
    }

    /**
     * Routes by view id. Each navigation button pushes a page through stackPageSelector and then
     * calls move, which closes the drawer because a tap on a row means it is open.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case BUTTON_CARWASH:
                interface_manager.stackPageSelector(InterfaceManager.PageSelector.map_google);
                move();
                break;

            case BUTTON_FAVORITE:
                    interface_manager.stackPageSelector(InterfaceManager.PageSelector.favorites);
                    move();
                break;

            case BUTTON_DISCOUNT:
                interface_manager.stackPageSelector(InterfaceManager.PageSelector.advertisement);
                move();
                break;

            case BUTTON_PARTNER_LOGIN:
                    interface_manager.stackPageSelector(InterfaceManager.PageSelector.partners);
                    move();
                break;

            case BUTTON_PARTNER_ACCOUNT:
                    interface_manager.stackPageSelector(InterfaceManager.PageSelector.account);
                    move();
                break;
            case BUTTON_PARTNER_STATIONS:
                    interface_manager.stackPageSelector(InterfaceManager.PageSelector.stations);
                    move();
                break;
            // Logout clears the partner fragment, the page stack, the login data and the partner
            // object, and marks the client mode. It then closes the drawer and swaps in the client
            // panel. Last, it sends an empty payload under Stages.partner_logout and shows the map
            // with pageSelector instead of stackPageSelector, since the stack was just cleared.
            case BUTTON_PARTNER_LOGOUT:
                interface_manager.fragment_partners.clear();
                interface_manager.page_selector.clear();
                interface_manager.selector_client = true;
                interface_manager.fragment_partners.login_data[0] = null;
                interface_manager.fragment_partners.login_data[1] = null;
                interface_manager.fragment_partners.login_data[2] = null;
                interface_manager.fragment_partners.obj_partner = null;
                move();
                setType(0);
                interface_manager.incoming_handler.sendData(new byte[0], false, Stages.partner_logout);
                interface_manager.pageSelector(InterfaceManager.PageSelector.map_google);
                break;

            default:
                break;
        }
    }

    /**
     * 0 - Client button bar
     * 1 - partners button bar
     *
     * @param type client - 0; partners - 1;
     */
    public void setType(int type) {
        // Removes whatever view sits at index 1 and appends the chosen panel, so it relies on the
        // drawer holding just the main frame and one menu; any type other than 0 selects the
        // partner panel.
        if (type == 0) {
            drawer_layout.removeViewAt(1);
            drawer_layout.addView(rl_client_menu);
        } else {
            drawer_layout.removeViewAt(1);
            drawer_layout.addView(rl_partner_menu);
        }
    }

    public void lock() {
        // Keeps the user from swiping the drawer open until unlock is called, and closes it if it
        // is already open.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (drawer_layout.isDrawerOpen(Gravity.LEFT))
            drawer_layout.closeDrawer(Gravity.LEFT);
    }

    public void unlock() {
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Toggles the drawer: it closes it when open and opens it otherwise, so callers that want it
     * closed must call this only while it is open.
     */
    public void move() {
        if (drawer_layout.isDrawerOpen(Gravity.LEFT))
            drawer_layout.closeDrawer(Gravity.LEFT);
        else
            drawer_layout.openDrawer(Gravity.LEFT);
    }
}
