/*
 * Runs the app's main screen: a five-page pager driven by a bottom navigation bar, and an end-side
 * drawer whose header shows the user and whose menu opens activities, dialogs and links. onCreate
 * wires everything and uses remote config to hide bottom tabs. The header icon either logs out
 * through the server, which on success wipes local user data and the session and relaunches the
 * app, or opens registration when no token is stored. A queue owned by this activity fetches
 * version notes for the latest-changes dialog, caches them in mUpdates, and is cancelled by tag in
 * onStop.
 */
package com.jalneren.capitan;

import Utils.CustomTypefaceSpan;
import Utils.CustomUtils;
import Utils.Fonts;
import Utils.NoneSwipableViewPager;
import Utils.Server;

import adapters.LatestChangesAdapter;
import adapters.MainPagerAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import contactUs.ContactUsActivity;

import database.DatabaseController;

import favorites.FavoritesActivity;

import forecastRules.ForecastRulesActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.RequestManager;

import predicts.PredictsActivity;

import profile.ProfileActivity;

import register.RegisterActivity;
import register.UserSession;

import search.SearchActivity;

import versioning.AppUpdateChecker;
import versioning.Version;

/**
 * Also serves as the drawer menu's listener, so drawer item taps arrive in
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private TextView mUserName;
    private ImageView mUserImage;

    /**
     * Holds the logout progress dialog built by showSendDataToServerDialog; both logout callbacks
     * check it for null and visibility before dismissing it.
     */
    private AlertDialog dialog;
    /**
     * Drawer-header icon that shows a power symbol when a token is stored and an enter symbol
     * otherwise; onLogoutClick branches on the same token check.
     */
    private ImageView enter_log_out;

    private NoneSwipableViewPager viewPager;

    /**
     * Once the avatar has been loaded, later drawer openings of this screen skip reloading it.
     */
    public boolean loaded = false;
    /**
     * Set to the application context in onCreate and used for fonts, inflation, preferences,
     * toasts, the database and request queues; dialog builders take the activity itself instead.
     */
    public Context context;

    private FirebaseAnalytics analytics;
    private BottomNavigationView bottomNavigationView;

    /**
     * Obtained when the activity is constructed; this class only reads values from it and never
     * fetches or activates them.
     */
    private FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = getApplicationContext();

        analytics = FirebaseAnalytics.getInstance(context);


        /*
         check for app update
         -----------------------------------------------------------------
         */
        AppUpdateChecker checker = new AppUpdateChecker(this);
        checker.checkForUpdate();


        /*
         navigation drawer functionalities
         -----------------------------------------------------------------
         */
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Drawer menu taps are routed to this activity's onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);

        // Only the first header view is used; a tap anywhere on it opens the profile screen.
        View headerView = navigationView.getHeaderView(0);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile();
            }
        });


        enter_log_out = (ImageView)headerView.findViewById(R.id.enter_log_out_icon);
        mUserImage = (ImageView)headerView.findViewById(R.id.nav_header_user_image);
        mUserName = (TextView)headerView.findViewById(R.id.nav_header_user_name);
        mUserName.setTypeface(Fonts.get_iran_sans_font(context));

        // The drawer starts as a guest; the real name is filled in only when the drawer is opened
        // through onNavMenuClick.
        mUserName.setText(R.string.guest_user);

        // With no stored token the layout's own icon stays until onStart, which runs next and sets
        // the icon for both cases.
        if (UserSession.hasStoredToken(context)){
            enter_log_out.setImageResource(R.drawable.ic_power_settings_new_white_24dp);
        }



        /*
         statusBar functionalities
         -----------------------------------------------------------------
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }


        /*
         viewPager functionalities
         -----------------------------------------------------------------
         */
        viewPager = (NoneSwipableViewPager) findViewById(R.id.viewPager);
        // The pager holds five pages. Any page is at most four positions from another, so an
        // off-screen limit of 5 keeps every page's fragment alive while tabs are switched.
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager(), 5);
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(5);


        /*
        consider news page as default page
         */
        viewPager.setCurrentItem(2);
        changeFont(navigationView.getMenu());


        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation_view);
        final Menu menu = bottomNavigationView.getMenu();
        // Disabled tabs are removed first, so the shift-mode change and the font change only touch
        // the items that remain.
        updateBottomNavigationViewMenu(menu);
        disableShiftMode(bottomNavigationView);
        changeFont(menu);
        // The listener is attached only after this call, so the initial selection neither logs an
        // analytics event nor moves the pager.
        bottomNavigationView.setSelectedItemId(R.id.news);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                int id = item.getItemId();

                logNavItem(id);

                int itemNo;

                // Maps tabs to pager pages: video 0, predict 1, live score 3, kiosk 4. News and
                // any other id fall to page 2.
                switch (id) {
                    case R.id.kiyosc:
                        itemNo = 4;
                        break;

                    case R.id.live_score:

                        itemNo = 3;
                        break;

                    case R.id.predict:

                        itemNo = 1;
                        break;

                    case R.id.video:

                        itemNo = 0;
                        break;

                    default:

                        itemNo = 2;
                        break;


                }

                // Passing false jumps straight to the page without a scroll animation.
                viewPager.setCurrentItem(itemNo, false);

                // Returning true lets the bar show the tapped tab as selected.
                return true;
            }
        });
    }


    /*
     open profile activity
     -----------------------------------------------------------------
     */
    private void openProfile(){
        Intent intent = new Intent(this, ProfileActivity.class);
        startActivity(intent);
    }


    @Override
    public void onBackPressed() {
        // The drawer is attached to the END edge, so that is the edge checked here and in every
        // other drawer call.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.END))
            drawer.closeDrawer(GravityCompat.END);
        else
            super.onBackPressed();
    }


    private void gotoVarzeshOnlineWebSite(){
        // Opens the fixed site address in whatever app handles ACTION_VIEW for that URI.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://newsportal.example"));
        startActivity(browserIntent);
    }

    private void gotoForecastRules(){
        Intent intent = new Intent(this, ForecastRulesActivity.class);
        startActivity(intent);
    }



    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        Intent intent;

        switch (id){
            case R.id.contact_us:

                intent = new Intent(context, ContactUsActivity.class);
                startActivity(intent);

                break;

            case R.id.forecast_rules:

                gotoForecastRules();

                break;

            case R.id.predicts:

                intent = new Intent(this, PredictsActivity.class);
                startActivity(intent);

                // Only the predicts entry also records a SELECT_CONTENT analytics event, with
                // "predicts" as the item category.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "predicts");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                break;

            case R.id.favorites:

                intent = new Intent(this, FavoritesActivity.class);
                startActivity(intent);

                break;

            case R.id.settings:

                showSettingsDialog();

                break;


            case R.id.telegram_channel:

                openTelegramChannel();
                break;

            case R.id.varzesh_online_site:

                gotoVarzeshOnlineWebSite();

                break;

            case R.id.latest_changes:
                getLatestChanges();
                break;

        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.END);

        return false;
    }

    private void showSettingsDialog() {
        // The builder gets the activity rather than the application context, because an
        // AlertDialog has to be attached to an activity window.
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        View dialog_layout = LayoutInflater.from(context).inflate(R.layout.settings_dialog_layout,  null);
        d.setView(dialog_layout);

        Typeface face = Fonts.get_iran_sans_font(context);

        TextView title = (TextView)dialog_layout.findViewById(R.id.setting_dialog_title);
        title.setTypeface(face);

        TextView enableImportantNews = (TextView) dialog_layout.findViewById(R.id.setting_dialog_receive_important_news_text);
        TextView enableUrgentNews = (TextView) dialog_layout.findViewById(R.id.setting_dialog_receive_urgent_news_text);
        Switch importantNewsSwitch = (Switch) dialog_layout.findViewById(R.id.setting_dialog_receive_important_news_switch);
        Switch urgentNewsSwitch = (Switch) dialog_layout.findViewById(R.id.setting_dialog_receive_urgent_news_switch);

        enableImportantNews.setTypeface(face);
        enableUrgentNews.setTypeface(face);

        // A new dialog is built and shown on each call; nothing keeps a reference to it.
        d.create().show();
    }

    private void restartApplication(){
        // Relaunches the app from its own launch intent; FLAG_ACTIVITY_CLEAR_TOP clears activities
        // above an existing instance of the launched activity.
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    private void logout() {
        // Logs out with an HTTP DELETE on the sessions endpoint; the request is authorised by the
        // headers supplied in getHeaders below.
        String url = Server.domain + Server.api + "/sessions";
        // The progress dialog is stored in the field "dialog" so the reply can dismiss it.
        showSendDataToServerDialog();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only the exact message "Successfully logged out" triggers cleanup; a missing
                    // or literal "null" message returns early.
                    String message = response.getString("message");
                    if(message == null)
                        return;
                    else if(message.equals("null"))    // this mean there is not any message
                        return;
                    else if (message.equals("Successfully logged out")){
                        // Cleanup runs in this order: dismiss the dialog, delete bookmarks and
                        // comment feedback, reset the forecast sync marker, delete forecasts,
                        // clear the session, show a toast, and restart the app.
                        if(dialog != null && dialog.isShowing())
                            dialog.dismiss();

                        DatabaseController controller = new DatabaseController(context);
                        controller.deleteAllBookmarkedNews();
                        controller.deleteAllBookmarkedHeadlines();
                        controller.deleteAllCommentFeedbacks();
                        controller.close();
                        clearForecastSyncData();
                        removeAllForecasts();
                        UserSession.clearSession(context);
                        Toast.makeText(context, "با موفقیت از حساب کاربری خارج شدید", Toast.LENGTH_SHORT).show();
                        restartApplication();
                        return;
                    }

                } catch (JSONException e) {
                    // A reply without a "message" key throws here and is only printed; no cleanup
                    // runs.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error the dialog is closed and the error is passed to the
                // shared server error handler, while local data and the session are left as they
                // were.
                if(dialog != null && dialog.isShowing())
                    dialog.dismiss();
                Server.errorHandler(context, error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                // Supplies the stored session's auth headers, so the server knows which session to
                // delete.
                return UserSession.getAuthHeaders(context);
            }
        };

        // This uses the app's queue instead of this screen's, so cancelAllRequests(TAG) in onStop
        // does not cancel logout.
        new RequestManager(context).addToRequestQueue(request, "LOGOUT_REQUEST_TAG");
    }

    private void clearForecastSyncData(){
        // Writes the "NoDate" value under FORECASTS_LAST_SYNC in the SYNC_LOG preferences; apply()
        // saves it in the background without blocking the UI thread.
        SharedPreferences sharedPreferences = context.getSharedPreferences("SYNC_LOG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("FORECASTS_LAST_SYNC", "NoDate");
        editor.apply();
    }

    private void removeAllForecasts(){
        // Opens its own database controller, separate from the one used for bookmarks in logout,
        // and closes it after deleting.
        DatabaseController controller = new DatabaseController(context);
        controller.deleteAllForecasts();
        controller.close();

    }

    /**
     * Builds the blocking "logging out" dialog and stores it in the dialog field, replacing any
     * earlier reference.
     */
    private void showSendDataToServerDialog() {
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        View dialog_layout = LayoutInflater.from(context).inflate(R.layout.send_data_to_server_dialog, null, false);
        d.setView(dialog_layout);

        TextView message = (TextView) dialog_layout.findViewById(R.id.message);
        message.setTypeface(Fonts.get_iran_sans_font(context));
        message.setText("در حال خروج از حساب کاربری ...");

        ProgressBar bar = (ProgressBar) dialog_layout.findViewById(R.id.send_data_to_server_progress_bar);

        // Recolours the spinner through a shared helper before the dialog is shown.
        CustomUtils.changeProgressBarColor(bar, context);

        dialog = d.create();
        // Touching outside the dialog does not close it, so the "logging out" message stays up
        // until the request succeeds or fails.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, so the icon follows token changes made on
        // other screens, such as after registering or logging in.
        if (UserSession.hasStoredToken(context)){
            enter_log_out.setImageResource(R.drawable.ic_power_settings_new_white_24dp);
        } else {
            enter_log_out.setImageResource(R.drawable.ic_enter_to_app_white_24dp);
        }

    }


    @Override
    protected void onStop() {
        super.onStop();
        // Cancels only requests tagged TAG on this activity's own queue. getRequestQueue creates
        // the queue if none exists yet, and a pending latest-changes fetch cancelled here never
        // shows its dialog.
        cancelAllRequests(TAG);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Public with a single View parameter, which is the signature Android requires for click
     * handlers declared in layout XML. Opens search with TYPE set to NEWS.
     */
    public void onSearchClick(View view) {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("TYPE", "NEWS");
        startActivity(intent);
    }


    private void setUserImage(){
        // The literal string "null" marks a user with no avatar; in that case the placeholder is
        // set again on every call.
        if (!UserSession.avatarPath.equals("null")) {
            if (loaded)
                return;



            // Loads the avatar with both disk and memory caching turned off, so each load fetches
            // the image again.
            Glide.with(this)
                    .load(UserSession.avatarPath)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .signature(new StringSignature(String.valueOf(System.currentTimeMillis() / 1000)))
                    .into(mUserImage);

            loaded = true;

        } else {
            mUserImage.setImageResource(R.drawable.profile_photo);
        }
    }


    private void setUserName(){
        // As with the avatar, the literal "null" in UserSession.userName means no name is known,
        // and the guest label is shown.
        if (UserSession.userName.equals("null")){
            mUserName.setText(R.string.guest_user);
        } else {
            mUserName.setText(UserSession.userName);
        }
    }


    /**
     * Toggles the drawer; the name and avatar are refreshed only when it opens. The check below
     * runs on both open and close.
     */
    public void onNavMenuClick(View view) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.END))
            drawer.closeDrawer(GravityCompat.END);
        else {
            drawer.openDrawer(GravityCompat.END);
            setUserName();
            setUserImage();
        }

        // A stored token whose user id is still the literal "null" triggers a user fetch.
        if (UserSession.hasStoredToken(context)){
            if (UserSession.userId.equals("null")) {
                UserSession.fetchUser(context);
            }
        }
    }


    private void gotoRegisterActivity(){
        Intent intent = new Intent(context, RegisterActivity.class);
        startActivity(intent);
    }


    public void onLogoutClick(View view) {
        if (UserSession.hasStoredToken(context)) {
            // Bookmarks, comment feedback and forecasts are deleted once the server has ended the
            // session, so a failed logout keeps them.
            logout();
        } else {
            // With no token the icon acts as sign-in: the drawer is closed and registration is
            // opened.
            closeDrawer();
            gotoRegisterActivity();
        }
    }


    private void closeDrawer(){
        // Unlike onNavMenuClick, this only closes the drawer and never opens it.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.END))
            drawer.closeDrawer(GravityCompat.END);
    }


    /**
     * Logs a "main_pages" analytics event whose "item" parameter names the tapped tab; an id that
     * matches no case is logged with an empty bundle.
     */
    private void logNavItem(int id) {
        Bundle bundle = new Bundle();
        switch (id) {
            case R.id.news:
                bundle.putString("item", "اخبار");
                break;

            case R.id.kiyosc:
                bundle.putString("item", "کیوسک");
                break;

            case R.id.live_score:
                bundle.putString("item", "نتایج زنده");
                break;

            case R.id.predict:
                bundle.putString("item", "پیش بینی");
                break;

            case R.id.video:
                bundle.putString("item", "ویدئو");
                break;
        }

        analytics.logEvent("main_pages", bundle);
    }

    // hide the bottom navigation tabs that are disabled in remote config
    public void updateBottomNavigationViewMenu(Menu menu) {
        // Each flag that reads false removes its tab from the menu only; the pager keeps all five
        // pages.
        if (remoteConfig.getBoolean("nav_news") == false) {
            menu.removeItem(R.id.news);
        }
        if (remoteConfig.getBoolean("nav_video") == false) {
            menu.removeItem(R.id.video);
        }
        if (remoteConfig.getBoolean("nav_forecast") == false) {
            menu.removeItem(R.id.predict);
        }
        if (remoteConfig.getBoolean("nav_live") == false) {
            menu.removeItem(R.id.live_score);
        }
        if (remoteConfig.getBoolean("nav_headline") == false) {
            menu.removeItem(R.id.kiyosc);
        }
    }

    // turns off the shifting mode of the bottom navigation by reflection on its private field
    @SuppressLint("RestrictedApi")
    public void disableShiftMode(BottomNavigationView view) {
        // The bar's first child is its menu view. Its private mShiftingMode field is cleared by
        // reflection, then made inaccessible again.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            // Each item's own shifting mode is turned off too, since clearing the menu-level flag
            // alone does not relayout existing item views.
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                item.setShiftingMode(false);
                // set once again checked value, so view will be updated
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            // If the field is missing or cannot be written, the error is logged and the bar keeps
            // its default shifting behaviour.
            Log.e("BNVHelper", "Unable to get shift mode field", e);
        } catch (IllegalAccessException e) {
            Log.e("BNVHelper", "Unable to change value of shift mode", e);
        }
    }

    // applies the app font to the title of a menu item
    private void applyFontToMenuItem(MenuItem mi) {
        Typeface font = Fonts.get_iran_sans_font(context);
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        // The span covers the whole title; with INCLUSIVE_INCLUSIVE, text inserted at either end
        // would pick up the font too.
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0 , mNewTitle
                .length(),  Spannable
                .SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    /**
     * Applies the font to every top-level item and to items one submenu level below; deeper
     * submenus are not visited.
     */
    private void changeFont(Menu m) {
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);
            //for applying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu!=null && subMenu.size() >0 ) {
                for (int j =0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem);
                }
            }

            //the method we have created in activity
            applyFontToMenuItem(mi);
        }
    }

    private void openTelegramChannel(){
        // The link comes from the "telegram_channel" remote config value, parsed as a URI and
        // opened through ACTION_VIEW.
        String channelName = remoteConfig.getString("telegram_channel");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(channelName));
        startActivity(intent);
    }

    private void showLatestChangesDialog(){
        AlertDialog.Builder d = new AlertDialog.Builder(this);

        View v = LayoutInflater.from(context).inflate(R.layout.latest_changes_dialog_layout, null);
        d.setView(v);

        TextView title = (TextView) v.findViewById(R.id.latest_changes_dialog_layout_title);
        title.setTypeface(Fonts.get_iran_sans_bold_font(context));

        RecyclerView updatesRecyclerView = (RecyclerView) v.findViewById(R.id.latest_changes_recycler_view);
        // mUpdates holds version headers and log lines interleaved. mVersionHeaders holds only the
        // header strings, so the adapter can tell them apart.
        LatestChangesAdapter adapter = new LatestChangesAdapter(context, mUpdates, mVersionHeaders);
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        updatesRecyclerView.setAdapter(adapter);
        updatesRecyclerView.setLayoutManager(manager);

        // A new adapter is built on each call, so it shows whatever the cached lists hold at that
        // moment.
        adapter.notifyDataSetChanged();

        d.create().show();
    }


    /**
     * Tags latest-changes requests on this activity's queue, so onStop can cancel them as a group.
     */
    private final String TAG = "VERSION_LOG_REQUEST_TAG";

    /**
     * Created lazily by getRequestQueue and reused for the life of the activity.
     */
    private RequestQueue mRequestQueue;

    /**
     * A non-empty mUpdates also serves as the cache flag: getLatestChanges then shows the dialog
     * without a request.
     */
    private ArrayList<String> mUpdates = new ArrayList<>();
    private ArrayList<String> mVersionHeaders = new ArrayList<>();

    /**
     * create or get currently created http request queue
     * @return Volley Http requests queue, create one if there is not already created
     */
    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context);
        }
        return mRequestQueue;
    }

    /**
     * Tag the new request and add it to the queue for getting processing and send it to the server
     * @param request New request which should represent the action that the app wants to do
     * @param tag Identifier tag for app new request
     */
    private void addToRequestQueue(Request request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    /**
     * Cancel any request with the specified tag
     * @param tag tag of the requests to cancel.
     */
    private void cancelAllRequests(String tag) {
        getRequestQueue().cancelAll(tag);
    }

    private void getLatestChanges(){
        // Cached notes are shown at once; only an empty cache triggers the network request.
        if(!mUpdates.isEmpty()) {
            showLatestChangesDialog();
            return;
        }

        // Requests the version summary endpoint with a GET and no body.
        final String url = Server.domain + Server.api + "/app/android/versions/" + "summary";

        JsonObjectRequest versionsRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // mVersionHeaders is not cleared here. It is only reached when mUpdates is
                    // empty, though, so this rarely matters.
                    mUpdates.clear();

                    // Versions are read from the "data" array in the order the server sends them,
                    // and the list order follows it.
                    JSONArray payload = response.getJSONArray("data");
                    addUpdates(payload);
                    showLatestChangesDialog();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A network or HTTP failure goes to the shared server error handler, and no dialog
                // is shown.
                Server.errorHandler(context, error);
            }
        });

        addToRequestQueue(versionsRequest, TAG);
    }

    /**
     * @param updates represent new versions logs which have just been got from the server
     * @throws JSONException in case of changes int the response structure of the server
     */
    private void addUpdates(JSONArray updates) throws JSONException {
        // Adds every version header followed by its log lines to mUpdates, and adds the header
        // alone to mVersionHeaders.
        int updatesCount = updates.length();

        for (int i = 0; i < updatesCount; i++) {
            // Example: versions "1.2.0" with 2 logs and "1.1.0" with 1 log give mUpdates = [1.2.0,
            // log, log, 1.1.0, log] and headers = [1.2.0, 1.1.0].
            JSONObject eachUpdate = updates.getJSONObject(i);
            Version version = getVersion(eachUpdate);

            // The header text is the version's raw "version" string, not one built from its number
            // fields.
            mUpdates.add(version.getVersion());
            mVersionHeaders.add(version.getVersion());

            mUpdates.addAll(version.getLogs());
        }
    }

    /**
     * @param object whole given version JSON object
     * @return Version object which hold it's given attributes
     * @throws JSONException in case of changes int the response structure of the server
     */

    private Version getVersion(JSONObject object) throws JSONException {
        // Every key must be present: getString, getInt and getJSONArray throw JSONException when
        // one is missing, and that aborts the whole addUpdates loop.
        String version = object.getString("version");
        int major = object.getInt("major_version");
        int minor = object.getInt("minor_version");
        int patch = object.getInt("patch_version");
        String postfix = object.getString("postfix");
        String releasedAt = object.getString("released_at");
        ArrayList<String> logs = getLogs(object.getJSONArray("logs"));

        Version v = new Version();
        v.setVersion(version);
        v.setMajor(major);
        v.setMinor(minor);
        v.setPatch(patch);
        v.setPostfix(postfix);
        v.setReleasedAt(releasedAt);
        v.setLogs(logs);

        return v;
    }

    /**
     * @param updateLogs each version logs which have just been got from the server
     * @return ArrayList of Logs which hold each logs for for it's specified version
     * @throws JSONException in case of changes int the response structure of the server
     */
    private ArrayList<String> getLogs(JSONArray updateLogs) throws JSONException {
        // Copies each log string in array order; an empty "logs" array gives an empty list, so the
        // version shows only its header.
        int logsCount = updateLogs.length();

        ArrayList<String> logs = new ArrayList<>();

        for (int i = 0; i < logsCount; i++) {
            logs.add(updateLogs.getString(i));
        }

        return logs;
    }


}
