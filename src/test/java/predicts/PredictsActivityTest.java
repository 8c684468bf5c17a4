package predicts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.MainActivity;
import com.jalneren.capitan.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.ArrayList;

import register.UserSession;

/** My forecasts (J40), my scores (J41) and the lottery winners (J42) in PredictsActivity. */
public class PredictsActivityTest extends BackendTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private String token;

    @Before
    public void signOut() {
        UserSession.clearSession(app);
    }

    /** Signs in as the app does (one-time password, POST /sessions) and stores the token. */
    void signIn(String phone) throws Exception {
        token = login(phone);
        UserSession.saveToken(app, token);
    }

    /** Opens the screen as the app does: the drawer item "predicts" of MainActivity. */
    void openPredicts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup drawer = main.findViewById(R.id.nav_view);
        ArrayList<View> rows = new ArrayList<>();
        drawer.findViewsWithText(rows, app.getString(R.string.nav_predicts), View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        activity = Robolectric.buildActivity(PredictsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Lays the screen out at a small phone's size. */
    boolean layout() {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 640);
        return true;
    }

    /** Taps the tab at the given position. */
    void tab(int position) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.predicts_tab_layout)).getChildAt(0)).getChildAt(position).performClick();
    }

    String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsMyForecastsPageByPage() throws Exception {
        signIn("09120000001");
        for (int fixture : new int[]{5, 6, 9, 10})
            http("POST", "/forecasts", "{\"fixture_id\":" + fixture + ",\"localteam_score\":1,\"visitorteam_score\":0}", token);
        openPredicts();
        tab(0);
        RecyclerView list = activity.findViewById(R.id.my_forecasts_recycler_view);
        waitFor(() -> layout() && list.getChildCount() == 5);
        // newest first: the four just made, before kick-off
        assertEquals(Arrays.asList("Tractor", "-", "سپاهان", "پیش‌بینی شما: 1 - 0"),
                texts(list.getChildAt(0)).subList(1, 5));
        list.scrollBy(0, 10000);
        waitFor(() -> layout() && list.getChildCount() == 7);
        // the oldest: a finished match with its result and how all users voted
        assertEquals(Arrays.asList("پرسپولیس", "2 - 0", "سپاهان", "پیش‌بینی شما: 2 - 0", "میزبان 1 | مساوی 0 | میهمان 1"),
                texts(list.getChildAt(6)).subList(1, 6));
    }

    @Test
    public void showsMyScoreInEachLeague() throws Exception {
        signIn("09120000001");
        activity = Robolectric.buildActivity(PredictsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.my_scores_recycler_view);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("1", "لیگ برتر", "4 امتیاز"), texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("2", "جام حذفی", "2 امتیاز"), texts(list.getChildAt(1)));
    }

    @Test
    public void showsLotteryWinnersOrTheStartDate() {
        activity = Robolectric.buildActivity(PredictsActivity.class).setup().get();
        tab(2);
        RecyclerView list = activity.findViewById(R.id.winners_fragment_recycler_view);
        waitFor(() -> layout() && list.getChildCount() == 2);
        RecyclerView winners = list.getChildAt(0).findViewById(R.id.lottery_item_recycler_view);
        assertEquals("قرعه کشی هفته اول", text(list.getChildAt(0), R.id.lottery_item_title));
        assertEquals(Arrays.asList("ali", "12 امتیاز ", "sara", "9 امتیاز "), texts(winners));
        assertEquals(Arrays.asList("قرعه کشی هفته دوم", " تاریخ شروع : ۸ اردیبهشت ۱۴۰۳"), texts(list.getChildAt(1)));
    }

    @Test
    public void aGuestIsAskedToLogIn() {
        activity = Robolectric.buildActivity(PredictsActivity.class).setup().get();
        TextView scores = activity.findViewById(R.id.my_scores_no_score_text);
        waitFor(() -> scores.isShown());
        assertEquals(app.getString(R.string.login_for_scores), scores.getText().toString());
        tab(0);
        TextView forecasts = activity.findViewById(R.id.my_forecasts_response_message);
        waitFor(() -> forecasts.isShown());
        assertEquals(app.getString(R.string.login_for_forecasts), forecasts.getText().toString());
    }
}
