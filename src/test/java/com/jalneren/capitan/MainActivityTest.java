/*
 * Starts MainActivity against the local backend and checks its bottom tabs, a Remote Config tab
 * flag, the update and latest-changes dialogs, the drawer header and items, and logout. start
 * waits for all five pager pages. currentPage finds the page on show by the tag the framework
 * gives pager fragments, and started checks the next intent the activity launched. serve restarts
 * the backend with changed sample data and repoints Server.domain. remoteConfig edits the live
 * Remote Config values in place, so its callers restore the old value.
 */
package com.jalneren.capitan;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import Live.LiveFragment;
import Predict.PredictFragment;
import Utils.NoneSwipableViewPager;
import Utils.Server;
import contactUs.ContactUsActivity;
import database.DatabaseController;
import favorites.FavoritesActivity;
import forecastRules.ForecastRulesActivity;
import headline.HeadlinesFragment;
import news.NewsFragment;
import predicts.PredictsActivity;
import profile.ProfileActivity;
import register.RegisterActivity;
import register.UserSession;
import search.SearchActivity;
import server.BackendServer;
import videos.VideosFragment;

public class MainActivityTest extends BackendTest {
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void guest() {
        // Clears any session left by an earlier test, so each test starts as a guest.
        UserSession.clearSession(app());
    }

    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper until the view pager holds five child views; every test here
        // starts from that state.
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.viewPager)).getChildCount() == 5);
        return activity;
    }

    /** The next dialog shown after {@code previous}, once it is showing. */
    public static Dialog nextDialog(Dialog previous) {
        // The comparison is by identity, so it waits for a new dialog rather than the one already
        // seen. Pass null to wait for the first dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Restarts the backend stand-in with other data (the sample data changed by the caller). */
    public static BackendServer serve(BackendServer old, JSONObject data) throws Exception {
        // The old server is stopped first; the new one then takes any free port, since port 0 is
        // passed.
        old.stop();
        // BackendServer.start takes a file path, so the changed data goes through a temporary
        // file.
        Path file = Files.createTempFile("data", ".json");
        Files.writeString(file, data.toString(), UTF_8);
        BackendServer server = BackendServer.start(0, file.toString());
        // Repointing Server.domain sends both the app's requests and BackendTest.http to the new
        // port.
        Server.domain = "http://127.0.0.1:" + server.port();
        return server;
    }

    public static JSONObject sampleData() throws Exception {
        // A fresh copy on every call, which a test may change and hand to serve.
        return new JSONObject(Files.readString(Path.of("stubs/server/sample-data.json"), UTF_8));
    }

    /** Sets a value the Remote Config service sends; returns the previous one. */
    public static Object remoteConfig(String key, Object value) throws Exception {
        // Reaches the private values object of the Remote Config instance by reflection. The
        // change lasts for the whole process, so callers put the old value back.
        Field field = FirebaseRemoteConfig.class.getDeclaredField("values");
        field.setAccessible(true);
        JSONObject values = (JSONObject) field.get(FirebaseRemoteConfig.getInstance());
        // opt returns null for an absent key, and putting null back with JSONObject.put removes
        // the key, which restores that state.
        Object old = values.opt(key);
        values.put(key, value);
        return old;
    }

    static Fragment currentPage(MainActivity activity) {
        NoneSwipableViewPager pager = activity.findViewById(R.id.viewPager);
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so the tag
        // for the current position names the page on show.
        return activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + pager.getCurrentItem());
    }

    static void clickTab(MainActivity activity, int id) {
        activity.findViewById(R.id.bottom_navigation_view).findViewById(id).performClick();
        // A condition that is already true idles the main looper once, which lets the page switch
        // run.
        waitFor(() -> true);
    }

    /** The toolbar's icons: 0 search, 2 drawer menu. */
    static View toolbarIcon(MainActivity activity, int index) {
        // The drawer layout's first child holds the toolbar as its own first child; index counts
        // the toolbar's children.
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.drawer_layout)).getChildAt(0);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    static void clickDrawerItem(MainActivity activity, int title) {
        // The NavigationView's first child holds the menu rows; a row matches when its text equals
        // the title string.
        ViewGroup rows = (ViewGroup) ((NavigationView) activity.findViewById(R.id.nav_view)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().equals(activity.getString(title))) {
                row.performClick();
                return;
            }
        }
        // fail throws, so reaching it means no row had that title.
        fail("no drawer item " + activity.getString(title));
    }

    /** The intent the activity started next, checked to open the given screen (or a view of the given link). */
    public static Intent started(Activity activity, Object screenOrLink) {
        // getNextStartedActivity consumes the intent, so repeated calls check the started screens
        // in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (screenOrLink instanceof Class) {
            assertEquals(((Class<?>) screenOrLink).getName(), intent.getComponent().getClassName());
        } else {
            // Anything that is not a Class is taken as a link that must open with ACTION_VIEW.
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(screenOrLink, intent.getDataString());
        }
        return intent;
    }

    @Test
    public void bottomTabsSwitchThePages() {
        MainActivity activity = start();
        assertTrue(currentPage(activity) instanceof NewsFragment);
        // Tabs and pages pair by index; news comes last, so the loop ends back on the first page.
        int[] tabs = {R.id.video, R.id.predict, R.id.live_score, R.id.kiyosc, R.id.news};
        Class<?>[] pages = {VideosFragment.class, PredictFragment.class, LiveFragment.class, HeadlinesFragment.class, NewsFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            clickTab(activity, tabs[i]);
            assertTrue(pages[i].isInstance(currentPage(activity)));
            assertEquals(View.VISIBLE, currentPage(activity).getView().getVisibility());
        }
    }

    @Test
    public void aTabWhoseFlagIsOffIsRemoved() throws Exception {
        // The flag is off before start, so the live tab is never added; the finally block restores
        // it for later tests.
        Object old = remoteConfig("nav_live", false);
        try {
            MainActivity activity = start();
            BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation_view);
            Menu menu = tabs.getMenu();
            assertEquals(4, menu.size());
            assertNull(menu.findItem(R.id.live_score));
            assertNull(tabs.findViewById(R.id.live_score));
            // A tab after the removed one still opens its own page.
            clickTab(activity, R.id.kiyosc);
            assertTrue(currentPage(activity) instanceof HeadlinesFragment);
        } finally {
            remoteConfig("nav_live", old);
        }
    }

    @Test
    public void newerVersionShowsUpdateDialog() {
        MainActivity activity = start();
        // The first dialog at start is the update dialog, expected because the server reports a
        // newer version.
        Dialog dialog = nextDialog(null);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.new_update_text)));
        dialog.findViewById(R.id.new_update_dialog_update).performClick();
        // The update button opens Server.google_play_link.
        started(activity, Server.google_play_link);
        dialog.findViewById(R.id.new_update_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel closes only the dialog; the activity keeps running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void drawerHeaderShowsUserAndOpensProfileOrRegistration() throws Exception {
        JSONObject data = sampleData();
        data.getJSONArray("users").getJSONObject(0).put("avatar_path", "{base}/images/ali.png");
        // The server restarts with an avatar path for the first sample user.
        server = serve(server, data);
        MainActivity activity = start();
        TextView name = activity.findViewById(R.id.nav_header_user_name);
        ImageView avatar = activity.findViewById(R.id.nav_header_user_image);
        // Toolbar icon 2 opens the drawer; a guest sees the guest name and the default photo.
        toolbarIcon(activity, 2).performClick();
        assertEquals(activity.getString(R.string.guest_user), name.getText().toString());
        assertEquals(R.drawable.profile_photo, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        // For a guest, the header opens ProfileActivity and the log-in icon opens
        // RegisterActivity.
        started(activity, ProfileActivity.class);
        activity.findViewById(R.id.enter_log_out_icon).performClick();
        started(activity, RegisterActivity.class);

        // Only the token is saved here; after the drawer click the test waits for the user name to
        // arrive.
        UserSession.saveToken(app(), login("09120000001"));
        toolbarIcon(activity, 2).performClick();
        waitFor(() -> UserSession.userName.equals("ali"));
        toolbarIcon(activity, 2).performClick();
        toolbarIcon(activity, 2).performClick();
        assertEquals("ali", name.getText().toString());
        waitFor(() -> avatar.getDrawable() != null && shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.profile_photo);
        // a main screen opened later in the same process loads the avatar again
        MainActivity again = start();
        ImageView againAvatar = again.findViewById(R.id.nav_header_user_image);
        toolbarIcon(again, 2).performClick();
        waitFor(() -> againAvatar.getDrawable() != null && shadowOf(againAvatar.getDrawable()).getCreatedFromResId() != R.drawable.profile_photo);
    }

    @Test
    public void logoutFromDrawerEndsSessionAndRestartsAsGuest() throws Exception {
        String token = login("09120000001");
        UserSession.saveToken(app(), token);
        DatabaseController db = new DatabaseController(app());
        // A stored comment feedback row, which a successful logout is expected to erase.
        db.insertCommentFeedback("1", 1);
        MainActivity activity = start();
        // offline: the logout fails, its dialog closes, and the session and the stored data stay
        Server.domain = "http://127.0.0.1:1";
        // Server.domain points at port 1, so the logout request fails to connect.
        activity.findViewById(R.id.enter_log_out_icon).performClick();
        Dialog offline = ShadowDialog.getLatestDialog();
        waitFor(() -> !offline.isShowing());
        // A failed logout keeps both the feedback row and the stored token.
        assertTrue(db.hasCommentFeedback("1") && UserSession.hasStoredToken(app()));
        db.close();
        // Pointing back at the running server lets the second logout succeed.
        Server.domain = "http://127.0.0.1:" + server.port();
        activity.findViewById(R.id.enter_log_out_icon).performClick();
        waitFor(() -> !UserSession.hasStoredToken(app()));
        // The old token now yields an id of "null" from the server, so the session also ended
        // there.
        assertEquals("null", new JSONObject(http("GET", "/user", null, token)).getString("id"));
        db = new DatabaseController(app());
        assertFalse(db.hasCommentFeedback("1"));
        Intent restart = started(activity, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP makes the restarted main screen replace the activities above it.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void latestChangesDialogListsVersionsAndTheirChanges() {
        MainActivity activity = start();
        // The update dialog opens first at start; nextDialog(update) then waits for the dialog
        // after it.
        Dialog update = nextDialog(null);
        clickDrawerItem(activity, R.string.nav_latest_changes);
        Dialog dialog = nextDialog(update);
        // The flattened texts list each version, then a bullet and a change for each of its items.
        assertEquals(Arrays.asList("1.2.0", "•", "پیش بینی جام حذفی", "•", "بهبود سرعت", "1.1.41", "•", "رفع اشکالات"),
                texts(dialog.findViewById(R.id.latest_changes_recycler_view)));
    }

    @Test
    public void drawerItemsOpenTheirScreensSettingsAndLinks() {
        MainActivity activity = start();
        Dialog update = nextDialog(null);
        // Each drawer title is paired with the screen class or the link it must open.
        Object[][] items = {{R.string.nav_favorites, FavoritesActivity.class}, {R.string.nav_predicts, PredictsActivity.class},
                {R.string.nav_telegram_channel, "https://t.me/capitan"}, {R.string.nav_varzesh_online_site, "http://newsportal.example"}};
        for (Object[] item : items) {
            clickDrawerItem(activity, (Integer) item[0]);
            started(activity, item[1]);
        }
        toolbarIcon(activity, 0).performClick();
        // Search from the main screen opens with a TYPE extra of "NEWS".
        assertEquals("NEWS", started(activity, SearchActivity.class).getStringExtra("TYPE"));
        clickDrawerItem(activity, R.string.nav_settings);
        Dialog settings = nextDialog(update);
        assertTrue(texts(settings.getWindow().getDecorView()).containsAll(Arrays.asList(
                activity.getString(R.string.receive_important_news), activity.getString(R.string.receive_urgent_news))));
    }

    @Test
    public void contactUsAndForecastRulesShowTheirText() {
        MainActivity activity = start();
        int[] items = {R.string.nav_contact_us, R.string.nav_forecast_rules};
        Class<?>[] screens = {ContactUsActivity.class, ForecastRulesActivity.class};
        int[] text = {R.string.contact_us_text, R.string.forecast_rules_text};
        for (int i = 0; i < items.length; i++) {
            clickDrawerItem(activity, items[i]);
            Intent intent = started(activity, screens[i]);
            // Each screen is built from the intent it was started with, to check that it shows its
            // title and its text.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
            assertTrue(texts(screen.getWindow().getDecorView()).containsAll(Arrays.asList(
                    activity.getString(items[i]), activity.getString(text[i]))));
        }
    }
}
