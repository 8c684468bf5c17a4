/*
 * Robolectric tests for the live-scores tab, run against the local backend set up by BackendTest.
 * The helpers start the app and open the live tab, lay the window out at a fixed size so that
 * lists create their rows, send real touch events to rows, pick a season chip, and restart the
 * backend with edited sample data. The tests check fixture rows: status, penalty scores, event
 * minutes and icons, and that only one match is open at a time. They also check switching days and
 * seasons, that the tab's request threads end when its activity is destroyed, and that fixtures
 * requested before the app was left still appear on return.
 */
package Live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.MainActivity;
import com.jalneren.capitan.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import Utils.Server;
import favorites.FavoritesPagerAdapter;
import server.BackendServer;

public class LiveFragmentTest extends BackendTest {

    /** Opens the live tab of a freshly started app and waits for the first season's fixtures. */
    public static Activity openLiveTab() {
        // setup() drives the activity through create, start and resume, so it is fully shown
        // before the click.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.live_score).performClick();
        ExpandableListView list = activity.findViewById(R.id.live_matches_expandable_list_view);
        // Loading is asynchronous, so the helper waits until the list is visible and holds at
        // least one fixture group.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getExpandableListAdapter().getGroupCount() > 0);
        return activity;
    }

    /** Lays the screen out at a phone's size (360 x 640 dp), so lists create their rows and scroll. */
    public static void layout(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // Without measure and layout, the lists create no child views and getChildAt returns null.
        screen.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 360, 640);
    }

    /** A finger's tap on a list row (rows with item-touch listeners take no clicks). */
    public static void tap(RecyclerView list, int row) {
        View child = list.getChildAt(row);
        // The row's bounds are relative to the list, so its centre is already in the coordinates
        // dispatchTouchEvent expects; a row from 0 to 48 gives y = 24.
        float x = (child.getLeft() + child.getRight()) / 2f, y = (child.getTop() + child.getBottom()) / 2f;
        // A DOWN at time 0 and an UP 10 ms later at the same point make a tap for the row's touch
        // listener.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the season chip with this text. */
    public static void chooseSeason(Activity activity, String name) {
        RecyclerView seasons = activity.findViewById(R.id.live_category_recycler_view);
        // The chips exist only after layout.
        layout(activity);
        // Taps each visible chip whose texts include the name.
        for (int i = 0; i < seasons.getChildCount(); i++)
            if (texts(seasons.getChildAt(i)).contains(name)) tap(seasons, i);
    }

    public static JSONObject sampleData() throws Exception {
        // Path relative to the test's working directory.
        return new JSONObject(Files.readString(Path.of("stubs/server/sample-data.json")));
    }

    /** A backend stand-in serving this data instead of the sample (the caller stops the old one). */
    public static BackendServer serve(JSONObject data) throws Exception {
        File file = File.createTempFile("data", ".json");
        // The temporary file is removed when the JVM exits.
        file.deleteOnExit();
        Files.writeString(file.toPath(), data.toString(), StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which port() then reports.
        BackendServer server = BackendServer.start(0, file.getPath());
        // Server.domain is static, so every app request from now on goes to this server.
        Server.domain = "http://127.0.0.1:" + server.port();
        return server;
    }

    /**
     * Scores fill the keys in order, for example 1, 1, 4, 3 gives both scores as 1 and penalties
     * of 4 and 3. Keys with no value get JSON null. The season id is always 10 and the minute
     * always 90.
     */
    private static JSONObject fixture(int id, String start, String status, int local, int visitor, Object... scores) throws Exception {
        JSONObject s = new JSONObject();
        String[] keys = {"localteam_score", "visitorteam_score", "localteam_pen_score", "visitorteam_pen_score", "ht_score", "ft_score", "et_score"};
        for (int i = 0; i < keys.length; i++) s.put(keys[i], i < scores.length ? scores[i] : JSONObject.NULL);
        return new JSONObject().put("id", id).put("season_id", 10).put("start", start).put("status", status).put("minute", 90)
                .put("extra_minute", JSONObject.NULL).put("localteam_id", local).put("visitorteam_id", visitor).put("scores", s)
                .put("goals", new JSONArray()).put("cards", new JSONArray());
    }

    private static JSONObject event(int id, int team, String type, String player, int minute, Object extra) throws Exception {
        return new JSONObject().put("id", id).put("team_id", team).put("type", type).put("player_name", player)
                .put("minute", minute).put("extra_minute", extra);
    }

    @Test
    public void fixtureStatusScoresEventsAndOneOpenMatch() throws Exception {
        JSONObject data = sampleData();
        JSONArray fixtures = data.getJSONArray("fixtures");
        // The fourth sample fixture gets an extra minute of 4, which is shown as "90+4'" in the
        // expected rows.
        fixtures.getJSONObject(3).put("minute", 90).put("extra_minute", 4);
        // A full-time-on-penalties match at 1-1 with penalties of 4-3 is expected to show "1 (4) -
        // 1 (3)".
        JSONObject shootout = fixture(50, "{day+0} 00:00:00", "FT_PEN", 1, 2, 1, 1, 4, 3);
        shootout.getJSONArray("goals").put(event(51, 1, "goal", "P7", 90, 3)).put(event(52, 2, "penalty", "E9", 30, JSONObject.NULL));
        shootout.getJSONArray("cards").put(event(53, 2, "yellowcard", "E4", 60, JSONObject.NULL)).put(event(54, 1, "yellowred", "P5", 75, JSONObject.NULL));
        // A not-started match with null scores is expected to show "? - ?" and today's date at
        // 23:59:00 in place of a status.
        fixtures.put(shootout).put(fixture(55, "{day+0} 23:59:00", "NS", 2, 3, JSONObject.NULL, JSONObject.NULL));
        // serve() leaves the old backend running, so the test stops it first and keeps the new one
        // in the shared field.
        server.stop();
        server = serve(data);

        Activity activity = openLiveTab();
        ExpandableListView list = activity.findViewById(R.id.live_matches_expandable_list_view);
        // Expands the first group, which holds the shootout match.
        list.performItemClick(list.getChildAt(0), 0, 0);
        layout(activity);
        // Events are expected in minute order. Local-team rows list player then minute, and
        // visitor rows list minute then player.
        assertEquals(List.of("پرسپولیس", "1 (4) - 1 (3)", "FT_PEN", "استقلال", "30'", "E9", "60'", "E4", "P5", "75'", "P7", "90+3'",
                "سپاهان", "1 - 2", "90+4'", "Tractor", "استقلال", "? - ?", LocalDate.now() + " 23:59:00", "سپاهان"), texts(list));
        // A penalty shows the goal icon and a yellowred shows the red card, on child rows 1 to 4
        // in minute order.
        int[] icons = {R.drawable.goal, R.drawable.yellow_card, R.drawable.red_card, R.drawable.goal};
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = list.getChildAt(1 + i).findViewById(R.id.live_event_icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // one match open at a time
        list.performItemClick(list.getChildAt(5), 5, 5);
        assertTrue(list.isGroupExpanded(1) && !list.isGroupExpanded(0));
    }

    @Test
    public void liveSeasonsAndDays() {
        Activity activity = openLiveTab();
        ExpandableListView list = activity.findViewById(R.id.live_matches_expandable_list_view);
        TextView selected = activity.findViewById(R.id.selected_live_category_text_view);
        assertTrue(texts(activity.findViewById(R.id.live_category_recycler_view)).containsAll(List.of("لیگ برتر", "جام حذفی")));
        assertEquals("لیگ برتر", selected.getText().toString());

        layout(activity);
        // A collapsed live match shows its current minute, here "67'".
        assertEquals(List.of("سپاهان", "1 - 2", "67'", "Tractor"), texts(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        layout(activity);
        assertEquals(List.of("سپاهان", "1 - 2", "67'", "Tractor", "Sepahan 7", "12'", "33'", "Tractor 9",
                "Sepahan 5", "50'", "60'", "Tractor 11"), texts(list));

        // Switching day reloads the list, so the test waits for it to show again before laying it
        // out.
        activity.findViewById(R.id.live_fragment_yesterday).performClick();
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        layout(activity);
        assertEquals(List.of("پرسپولیس", "1 - 0", "FT", "استقلال"), texts(list));

        // The other season is expected to show the response message instead of the list, with the
        // selected label following the chip.
        chooseSeason(activity, "جام حذفی");
        TextView message = activity.findViewById(R.id.live_fragment_response_message);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("جام حذفی", selected.getText().toString());
        assertEquals(View.GONE, list.getVisibility());
    }

    /** Shows the fragment as the only page of a pager, which marks it visible before adding it, as for a screen's first tab. */
    public static ActivityController<AppCompatActivity> firstPage(Fragment page) {
        // A bare activity, so that only this fragment runs.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        ViewPager pager = new ViewPager(controller.get());
        // The adapter adds its pages into the pager by the pager's view id, so the pager needs
        // one.
        pager.setId(R.id.viewPager);
        FavoritesPagerAdapter adapter = new FavoritesPagerAdapter(controller.get().getSupportFragmentManager());
        adapter.addFragment(page, "");
        pager.setAdapter(adapter);
        controller.get().setContentView(pager);
        // Layout makes the pager create its page.
        layout(controller.get());
        return controller;
    }

    @Test
    public void firstTabLoadsOnceItsViewExistsAndItsQueueEndsWithIt() {
        ActivityController<AppCompatActivity> controller = firstPage(new LiveFragment());
        ExpandableListView list = controller.get().findViewById(R.id.live_matches_expandable_list_view);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getExpandableListAdapter().getGroupCount() > 0);
        // Each Volley queue runs a cache thread and four network threads by default. Destroying
        // the activity must end that queue, so the thread count has to drop by at least four.
        long before = volleyThreads();
        controller.pause().stop().destroy();
        waitFor(() -> volleyThreads() <= before - 4);
    }

    @Test
    public void fixturesOnTheirWayWhenTheAppIsLeftShowOnReturn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.live_score).performClick();
        // The app is left and entered again before the fixtures arrive. The list fills only if the
        // requests were not cancelled at stop.
        controller.pause().stop().restart().start().resume();
        ExpandableListView list = controller.get().findViewById(R.id.live_matches_expandable_list_view);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getExpandableListAdapter().getGroupCount() > 0);
    }
}
