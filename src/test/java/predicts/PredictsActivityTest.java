/*
 * Robolectric tests for the predictions screen's three tabs (my forecasts, my scores, lottery
 * winners), run against the backend that BackendTest provides. Each test optionally signs in and
 * seeds forecasts over HTTP, builds PredictsActivity, taps tabs, and then polls with waitFor until
 * the lists have the expected number of child views. The activity field is shared by the helpers:
 * layout() and tab() both read it, so each test must set it first. Offline cases point
 * Server.domain at an unreachable local port and then put the saved value back, so later requests
 * reach the backend again.
 */
package predicts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.MainActivity;
import com.jalneren.capitan.MainActivityTest;
import com.jalneren.capitan.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.ArrayList;

import Utils.Server;
import favorites.FavoritesPagerAdapter;
import predicts.MyForecasts.ForecastsFragment;
import predicts.Winners.Lottery;
import predicts.Winners.LotteryAdapter;
import predicts.Winners.Winner;
import predicts.Winners.WinnersFragment;
import register.UserSession;

/** My forecasts (J40), my scores (J41) and the lottery winners (J42) in PredictsActivity. */
public class PredictsActivityTest extends BackendTest {
    /**
     * Application context. It holds the stored session and resolves the string resources used in
     * the assertions.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by every test before layout(), tab() or a waitFor condition that calls them; otherwise
     * those helpers hit a null activity.
     */
    private Activity activity;
    /**
     * Token of the signed-in user, filled by signIn and sent with the seeding POSTs.
     */
    private String token;

    /**
     * Runs before every test, so tests that never call signIn see a guest; aGuestIsAskedToLogIn
     * and the winners tests depend on this.
     */
    @Before
    public void signOut() {
        UserSession.clearSession(app);
    }

    /** Signs in as the app does (one-time password, POST /sessions) and stores the token. */
    void signIn(String phone) throws Exception {
        // login comes from BackendTest; saving the token in UserSession is what lets the
        // activity's requests run as this user.
        token = login(phone);
        UserSession.saveToken(app, token);
    }

    /** Opens the screen as the app does: the drawer item "predicts" of MainActivity. */
    void openPredicts() {
        // setup() drives the activity through create, start and resume, so the drawer is inflated
        // before it is searched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup drawer = main.findViewById(R.id.nav_view);
        ArrayList<View> rows = new ArrayList<>();
        // Collects the drawer rows whose text equals the predicts label; if none match,
        // rows.get(0) below throws.
        drawer.findViewsWithText(rows, app.getString(R.string.nav_predicts), View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        // Builds PredictsActivity from the intent the drawer click started, so the screen gets
        // exactly the extras the app would pass.
        activity = Robolectric.buildActivity(PredictsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Lays the screen out at a small phone's size. */
    boolean layout() {
        // Measuring and laying out the decor view is what lets the RecyclerViews attach row views,
        // so their child counts can be checked.
        View screen = activity.getWindow().getDecorView();
        // Exact 480x640 px. How many rows fit depends on this height, so the expected counts of 5
        // and 7 in the tests rest on it.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 640);
        // Always true, so it can lead a waitFor condition such as layout() && list.getChildCount()
        // == 5 and re-lay out on every poll.
        return true;
    }

    /** Taps the tab at the given position. */
    void tab(int position) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.predicts_tab_layout)).getChildAt(0)).getChildAt(position).performClick();
    }

    /**
     * Throws a ClassCastException if the view with that id is not a TextView.
     */
    String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the main looper a little longer, for replies that should not come. */
    void settle() {
        // The condition turns true only after 500 ms of wall time, so late replies still get
        // delivered, and any extra rows they add would show in the next assertion.
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    @Test
    public void listsMyForecastsPageByPage() throws Exception {
        signIn("09120000001");
        // Four forecasts of 1 - 0 for fixtures 5, 6, 9 and 10. Together with the user's earlier
        // forecasts they fill more than the first page.
        for (int fixture : new int[]{5, 6, 9, 10})
            http("POST", "/forecasts", "{\"fixture_id\":" + fixture + ",\"localteam_score\":1,\"visitorteam_score\":0}", token);
        openPredicts();
        tab(0);
        RecyclerView list = activity.findViewById(R.id.my_forecasts_recycler_view);
        // Five row views is what the first page shows at this window size; the wait re-lays out on
        // each poll until they appear.
        waitFor(() -> layout() && list.getChildCount() == 5);
        // newest first: the four just made, before kick-off
        assertEquals(Arrays.asList("Tractor", "-", "سپاهان", "پیش‌بینی شما: 1 - 0"),
                texts(list.getChildAt(0)).subList(1, 5));
        // Scrolling far past the end reaches the bottom of the list, which asks for the next page.
        list.scrollBy(0, 10000);
        // Two more rows once the second page has arrived.
        waitFor(() -> layout() && list.getChildCount() == 7);
        // the oldest: a finished match with its result and how all users voted
        assertEquals(Arrays.asList("پرسپولیس", "2 - 0", "سپاهان", "پیش‌بینی شما: 2 - 0", "میزبان 1 | مساوی 0 | میهمان 1"),
                texts(list.getChildAt(6)).subList(1, 6));
    }

    @Test
    public void showsMyScoreInEachLeague() throws Exception {
        signIn("09120000001");
        // No tab is tapped; the scores list is expected to exist and fill right after setup.
        activity = Robolectric.buildActivity(PredictsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.my_scores_recycler_view);
        waitFor(() -> list.getChildCount() == 2);
        // Each row reads rank, league name and points; rows come in rank order.
        assertEquals(Arrays.asList("1", "لیگ برتر", "4 امتیاز"), texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("2", "جام حذفی", "2 امتیاز"), texts(list.getChildAt(1)));
    }

    @Test
    public void showsLotteryWinnersOrTheStartDate() {
        // Run as a guest: the winners tab loads without a token.
        activity = Robolectric.buildActivity(PredictsActivity.class).setup().get();
        tab(2);
        RecyclerView list = activity.findViewById(R.id.winners_fragment_recycler_view);
        // Two lottery cards from the backend's sample data.
        waitFor(() -> layout() && list.getChildCount() == 2);
        // The first card holds its own nested list of winners.
        RecyclerView winners = list.getChildAt(0).findViewById(R.id.lottery_item_recycler_view);
        assertEquals("قرعه کشی هفته اول", text(list.getChildAt(0), R.id.lottery_item_title));
        assertEquals(Arrays.asList("ali", "12 امتیاز ", "sara", "9 امتیاز "), texts(winners));
        // The second lottery has no winners, so its card shows the start date instead of a winners
        // list.
        assertEquals(Arrays.asList("قرعه کشی هفته دوم", " تاریخ شروع : ۸ اردیبهشت ۱۴۰۳"), texts(list.getChildAt(1)));
        // a card that showed winners, shown again for a lottery without them
        ArrayList<Lottery> lotteries = new ArrayList<>();
        // Two hand-made lotteries that differ only in title; only the first gets a winner, below.
        for (String title : new String[]{"first", "second"}) {
            lotteries.add(new Lottery());
            lotteries.get(lotteries.size() - 1).setTitle(title);
            lotteries.get(lotteries.size() - 1).setImagePath("null");
            lotteries.get(lotteries.size() - 1).setStartAt("today");
        }
        lotteries.get(0).setWinners(new ArrayList<>(Arrays.asList(new Winner())));
        // The adapter is driven directly, without the screen's list, to rebind one holder from a
        // card with winners to a card without.
        LotteryAdapter adapter = new LotteryAdapter(activity, lotteries);
        // View type 0, with the screen's list as parent.
        LotteryAdapter.LotteryViewHolder card = adapter.createLotteryHolder(list, 0);
        adapter.bindLottery(card, 0);
        // Rebinding the same holder must remove whatever the previous binding showed.
        adapter.bindLottery(card, 1);
        // Only the title and start date remain: no winner rows carry over from the first binding.
        assertEquals(Arrays.asList("second", " تاریخ شروع : today"), texts(card.itemView));
    }

    @Test
    public void myForecastsLoadOnceAndAFailedPageIsAskedForAgain() throws Exception {
        signIn("09120000001");
        for (int fixture : new int[]{5, 6, 9, 10})
            http("POST", "/forecasts", "{\"fixture_id\":" + fixture + ",\"localteam_score\":1,\"visitorteam_score\":0}", token);
        activity = Robolectric.buildActivity(PredictsActivity.class).setup().get();
        // away to the scores and back before the first page arrives
        tab(0);
        tab(1);
        tab(0);
        RecyclerView list = activity.findViewById(R.id.my_forecasts_recycler_view);
        // Exactly five rows, not ten, which shows the first page was added once.
        waitFor(() -> layout() && list.getChildCount() == 5);
        // the next page finds no connection; the next scroll asks for it again
        String domain = Server.domain;
        // Port 1 on loopback refuses connections, so the page request fails at once.
        Server.domain = "http://127.0.0.1:1";
        list.scrollBy(0, 10000);
        // Put back right away so the retries triggered by later scrolls reach the backend.
        Server.domain = domain;
        waitFor(() -> {
            // Scrolling up and down again on each poll reaches the end of the list afresh, which
            // is what asks for the failed page again.
            list.scrollBy(0, -10000);
            list.scrollBy(0, 10000);
            return layout() && list.getChildCount() == 7;
        });
        settle();
        layout();
        // Still seven after settling, so the retried page was added only once.
        assertEquals(7, list.getChildCount());
    }

    @Test
    public void theForecastsBeforeAMalformedOneAreShown() throws Exception {
        JSONObject data = MainActivityTest.sampleData();
        // A string where a score number belongs makes that forecast fail to parse; serve restarts
        // the backend with the changed data.
        data.getJSONArray("forecasts").getJSONObject(0).put("localteam_score", "x");
        server = MainActivityTest.serve(server, data);
        signIn("09120000001");
        activity = Robolectric.buildActivity(PredictsActivity.class).setup().get();
        tab(0);
        RecyclerView list = activity.findViewById(R.id.my_forecasts_recycler_view);
        // Two rows: the forecasts that come before the malformed one are still listed.
        waitFor(() -> layout() && list.getChildCount() == 2);
        // The spinner hides and the list shows even though parsing stopped partway.
        assertEquals(View.GONE, activity.findViewById(R.id.my_forecasts_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void aPagersFirstTabLoadsOnceItsViewIsMade() {
        // A bare activity with no tabs: each fragment sits alone in its own pager, so nothing but
        // creating its view can start its load.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LinearLayout pages = new LinearLayout(host);
        pages.setOrientation(LinearLayout.VERTICAL);
        for (Fragment page : new Fragment[]{new ForecastsFragment(), new WinnersFragment()}) {
            ViewPager pager = new ViewPager(host);
            // The fragment manager places pages into the pager by its view id, so each pager needs
            // a distinct one.
            pager.setId(View.generateViewId());
            FavoritesPagerAdapter adapter = new FavoritesPagerAdapter(host.getSupportFragmentManager());
            adapter.addFragment((android.support.v4.app.Fragment) page, "");
            pager.setAdapter(adapter);
            // 480x320 each, stacked so both fit in the 640 px that layout() gives.
            pages.addView(pager, 480, 320);
        }
        host.setContentView(pages);
        activity = host;
        // As a guest, the forecasts page shows its login prompt while the winners page lists its
        // two cards.
        waitFor(() -> layout() && host.findViewById(R.id.my_forecasts_response_message).isShown()
                && ((ViewGroup) host.findViewById(R.id.winners_fragment_recycler_view)).getChildCount() == 2);
        assertEquals(app.getString(R.string.login_for_forecasts), text(pages, R.id.my_forecasts_response_message));
    }

    @Test
    public void aRemadeScoresViewListsEachLeagueOnce() throws Exception {
        signIn("09120000001");
        activity = Robolectric.buildActivity(PredictsActivity.class).setup().get();
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.my_scores_recycler_view)).getChildCount() == 2);
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>"; position 1
        // is the scores page.
        Fragment scores = activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.predicts_view_pager + ":1");
        // Detaching and attaching again destroys the fragment's view and creates a new one with
        // the fragment kept, so its view code runs a second time.
        activity.getFragmentManager().beginTransaction().detach(scores).commitNow();
        activity.getFragmentManager().beginTransaction().attach(scores).commitNow();
        // The card turns visible once the remade view has its data.
        waitFor(() -> scores.getView().findViewById(R.id.my_scores_card).getVisibility() == View.VISIBLE);
        layout();
        // Two rows, not four: the remade view does not append the leagues to rows it still holds.
        assertEquals(2, ((ViewGroup) scores.getView().findViewById(R.id.my_scores_recycler_view)).getChildCount());
    }

    @Test
    public void winnersAreListedOnceWhenTheTabIsLeftAndShownAgainMeanwhile() {
        activity = Robolectric.buildActivity(PredictsActivity.class).setup().get();
        tab(2);
        // Leaving the winners tab and coming back while the first request is still in flight.
        tab(1);
        tab(2);
        RecyclerView list = activity.findViewById(R.id.winners_fragment_recycler_view);
        waitFor(() -> layout() && list.getChildCount() == 2);
        settle();
        layout();
        // Still two after settling, so the winners request's reply is listed once.
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void winnersSayWhenTheyFailAndLoadAgainAfterTheScreenStops() {
        String domain = Server.domain;
        // Set before setup, so the winners request made when the tab opens fails.
        Server.domain = "http://127.0.0.1:1";
        ActivityController<PredictsActivity> screen = Robolectric.buildActivity(PredictsActivity.class).setup();
        activity = screen.get();
        tab(2);
        View spinner = activity.findViewById(R.id.winners_fragment_progress_bar);
        // The spinner is hidden when the request fails, and a no-connection toast is shown.
        waitFor(() -> spinner.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
        Server.domain = domain;
        tab(1);
        // Tab away and back with the backend reachable again; the screen then stops and restarts
        // before the reply is handled.
        tab(2);
        // the screen stops before the answer and comes back
        screen.pause().stop().restart().resume();
        RecyclerView list = activity.findViewById(R.id.winners_fragment_recycler_view);
        // The cards still appear after the restart.
        waitFor(() -> layout() && list.getChildCount() == 2);
    }

    @Test
    public void closingTheScreenEndsItsRequestThreads() {
        // Baseline count of request threads, from BackendTest, taken before the screen exists.
        long before = volleyThreads();
        ActivityController<PredictsActivity> screen = Robolectric.buildActivity(PredictsActivity.class).setup();
        activity = screen.get();
        // Visiting the forecasts and winners tabs makes both send requests, so more request queues
        // are in use.
        tab(0);
        tab(2);
        RecyclerView list = activity.findViewById(R.id.winners_fragment_recycler_view);
        waitFor(() -> layout() && list.getChildCount() == 2);
        screen.pause().stop().destroy();
        // After destroy, the thread count must drop back to the baseline or below.
        waitFor(() -> volleyThreads() <= before);
    }

    @Test
    public void aGuestIsAskedToLogIn() {
        activity = Robolectric.buildActivity(PredictsActivity.class).setup().get();
        TextView scores = activity.findViewById(R.id.my_scores_no_score_text);
        // A guest sees a login prompt in place of scores, and after switching to tab 0 a second
        // prompt for forecasts.
        waitFor(() -> scores.isShown());
        assertEquals(app.getString(R.string.login_for_scores), scores.getText().toString());
        tab(0);
        TextView forecasts = activity.findViewById(R.id.my_forecasts_response_message);
        waitFor(() -> forecasts.isShown());
        assertEquals(app.getString(R.string.login_for_forecasts), forecasts.getText().toString());
    }
}
