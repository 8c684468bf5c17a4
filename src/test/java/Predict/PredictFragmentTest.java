/*
 * Drives MainActivity's predict tab against the local backend that BackendTest starts, and checks
 * both the rendered rows and the forecasts the server stores. Each test signs in or stays a guest,
 * then opens the tab with openPredictTab. That method lays the window out at 720x1280 so the
 * RecyclerView creates rows. Tests then pick weeks through the spinner and seasons by synthetic
 * touches, and waitForRow waits until text found only in the new list appears. Forecasts go in
 * through the dialog that the score divider opens, and are read back by serverForecast over HTTP
 * or from DatabaseController. UserSession keeps its state in static fields, so signOut resets it
 * before every test.
 */
package Predict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.MainActivity;
import com.jalneren.capitan.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import database.DatabaseController;
import profile.editProfile.EditProfileActivity;
import register.RegisterActivity;
import register.UserSession;
import server.BackendServer;

/** The predict tab (J38) and predicting a match (J39) through MainActivity, and the rules they rest on. */
public class PredictFragmentTest extends BackendTest {
    /**
     * The Robolectric application context, shared by the UserSession, SharedPreferences and
     * DatabaseController calls below.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by openPredictTab; layout, chooseWeek and chooseSeason look views up through it, so the
     * tab must be opened before they are used.
     */
    private Activity activity;
    /**
     * Bearer token of the signed-in user, set by signIn and sent by serverForecast; it stays null
     * in a guest test.
     */
    private String token;

    /**
     * JUnit runs BackendTest's startServer before this method, so each test meets a fresh server
     * and a cleared session.
     */
    @Before
    public void signOut() {
        UserSession.clearSession(app);
    }

    /** Signs in as the app does (one-time password, POST /sessions), stores the token and loads the user. */
    void signIn(String phone) throws Exception {
        // login asks the server for a one-time password, then posts that code to /sessions and
        // returns the access token.
        token = login(phone);
        UserSession.saveToken(app, token);
        // The user's reply arrives on the main looper, so the loop idles it until userId no longer
        // holds the literal string "null" that stands for no user.
        UserSession.fetchUser(app);
        waitFor(() -> !UserSession.userId.equals("null"));
    }

    /** The signed-in user's forecast of a fixture on the server (null: none). */
    JSONObject serverForecast(String fixtureId) throws Exception {
        // Reads only one page of 50 forecasts, so a forecast beyond the first 50 would be reported
        // as null; needs the token from signIn.
        JSONArray data = new JSONObject(http("GET", "/user/forecasts?per_page=50", null, token)).getJSONArray("data");
        for (int i = 0; i < data.length(); i++)
            if (data.getJSONObject(i).getString("fixture_id").equals(fixtureId)) return data.getJSONObject(i);
        // Null is what aTieWithoutAGroupNeedsAPenaltyWinner expects after a submission that the
        // dialog refused.
        return null;
    }

    /** Starts the app and opens the bottom tab "predict", laid out at phone size, until a match row shows. */
    RecyclerView openPredictTab() {
        // setup() takes the activity through create, start and resume, so the bottom navigation
        // exists before the click.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.bottom_navigation_view).findViewById(R.id.predict).performClick();
        RecyclerView matches = activity.findViewById(R.id.predict_matches_recycler_view);
        // layout() runs in the condition on every loop, because the list only creates children
        // after a measure and layout pass; without it the wait would time out with zero rows.
        waitFor(() -> layout() && matches.isShown() && matches.getChildCount() > 0);
        return matches;
    }

    /**
     * Measures and lays out the whole window at exactly 720x1280, which lets the RecyclerView bind
     * rows and gives views nonzero widths that the drawer check relies on. It always returns true,
     * so it can lead an && chain inside a waitFor condition.
     */
    boolean layout() {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        return true;
    }

    /** The match row whose home team is the given name. */
    View row(RecyclerView matches, String homeTeam) {
        // Only attached children are searched, that is, rows laid out within the 1280-pixel
        // screen. A row without the home-team view, such as a date header, gives null here and is
        // skipped.
        for (int i = 0; i < matches.getChildCount(); i++) {
            TextView name = matches.getChildAt(i).findViewById(R.id.predict_matches_team1_name_text_view);
            if (name != null && name.getText().toString().equals(homeTeam)) return matches.getChildAt(i);
        }
        // The message lists every visible text in the list, to show what was on screen instead.
        throw new AssertionError("no row for " + homeTeam + " in " + texts(matches));
    }

    /** Waits for the list to show the given text after choosing another week or season. */
    void waitForRow(RecyclerView matches, String text) {
        // Pass text found only in the new list, such as a kickoff time, a minute or a penalty
        // score, so the wait ends once the new data is bound and not on the old rows.
        waitFor(() -> layout() && matches.isShown() && texts(matches).contains(text));
    }

    /** Picks a week in the spinner (not by setSelection(int): Robolectric's shadow reports that one twice). */
    void chooseWeek(int position) {
        ((Spinner) activity.findViewById(R.id.predict_week_spinner)).setSelection(position, false);
    }

    /** Taps a season in the season strip, as a finger does. */
    void chooseSeason(int position) {
        RecyclerView seasons = activity.findViewById(R.id.predict_season_recycler_view);
        // position is a child index, so the chosen season must be laid out on screen; otherwise
        // getChildAt returns null and the next line throws.
        View season = seasons.getChildAt(position);
        // The center of the item, in the strip's own coordinates, which is what dispatchTouchEvent
        // on the strip expects.
        float x = season.getLeft() + season.getWidth() / 2f, y = season.getTop() + season.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN and then an UP 50 ms later at the same point reach the strip's touch handling as
        // a finger's tap would.
        seasons.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seasons.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    String text(View row, int id) {
        // Throws if id is missing from row or is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    int icon(View row, int id) {
        // The resource id the drawable was created from, so icons are compared by R.drawable value
        // rather than by pixels.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    boolean shown(View row, int id) {
        // Reads only the view's own flag, so unlike isShown a visible child of a hidden parent
        // still counts as shown.
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the predict dialog of a row, as a tap on the row's score divider does. */
    View openDialog(View row) {
        // The click opens the dialog synchronously, so the latest dialog is the one it just
        // opened.
        row.findViewById(R.id.final_score_divider).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's root view; later lookups of pickers, check boxes and the submit button all
        // go through it.
        return dialog.findViewById(R.id.submit_predict_button).getRootView();
    }

    /**
     * Sets both pickers and submits; the callers wait for the dialog to close before they read the
     * result.
     */
    void predict(View dialog, int local, int visitor) {
        ((NumberPicker) dialog.findViewById(R.id.local_team_number_picker)).setValue(local);
        ((NumberPicker) dialog.findViewById(R.id.visitor_team_number_picker)).setValue(visitor);
        dialog.findViewById(R.id.submit_predict_button).performClick();
    }

    @Test
    public void browsesWeeksAndSeasonsWithResultsForecastsAndLastFive() throws Exception {
        // This sample user has a forecast of a first-week match on the server, which the tab is
        // expected to sync.
        signIn("09120000001");
        RecyclerView matches = openPredictTab();
        // first season (league), first week: two finished matches, ali's forecast synced from the server
        assertEquals(Arrays.asList("لیگ برتر ۱۴۰۳", "2024"), texts(activity.findViewById(R.id.predict_season_recycler_view)));
        Spinner weeks = activity.findViewById(R.id.predict_week_spinner);
        // getSelectedView is the spinner's laid-out item, which holds the week label.
        assertEquals("هفته 1", text(weeks.getSelectedView(), R.id.league_week_text_view));
        View first = row(matches, "پرسپولیس");
        assertEquals("سپاهان", text(first, R.id.predict_matches_team2_name_text_view));
        assertEquals("2", text(first, R.id.predict_matches_team1_score));
        assertEquals("0", text(first, R.id.predict_matches_team2_score));
        // The scores come with the fixtures, but the predicted score comes from a later sync, so
        // the test waits for it.
        waitFor(() -> text(row(matches, "پرسپولیس"), R.id.predict_matches_team1_predicted_score).equals("2"));
        assertEquals("0", text(row(matches, "پرسپولیس"), R.id.predict_matches_team2_predicted_score));
        // "?" marks a match without any forecast.
        assertEquals("?", text(row(matches, "استقلال"), R.id.predict_matches_team1_predicted_score));
        // last five, newest first: Persepolis won its last three, Sepahan lost its last two
        first = row(matches, "پرسپولیس");
        // Icons are read left to right, newest first: game1 and game3 are wins and game4 is a draw
        // for the home team.
        assertEquals(R.drawable.win, icon(first, R.id.predict_matches_team1_game1));
        assertEquals(R.drawable.win, icon(first, R.id.predict_matches_team1_game3));
        assertEquals(R.drawable.equal2, icon(first, R.id.predict_matches_team1_game4));
        assertEquals(R.drawable.loss, icon(first, R.id.predict_matches_team2_game2));
        assertEquals(R.drawable.equal2, icon(first, R.id.predict_matches_team2_game3));
        // they are on a drawer the arrow slides in
        View drawer = first.findViewById(R.id.predict_last_5_matches_drawer);
        first.findViewById(R.id.predict_matches_drawer_button).performClick();
        // Advances the main looper by one second so the slide animation ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The drawer has moved by exactly its width. The width check keeps a zero-width drawer
        // from passing as 0 equals 0.
        assertTrue(drawer.getWidth() > 0 && drawer.getTranslationX() == drawer.getWidth());
        assertEquals(R.drawable.ic_keyboard_arrow_left_white_24dp, icon(first, R.id.predict_matches_drawer_button));
        // both matches were on one day: one date header above them
        assertEquals(3, matches.getChildCount());
        assertFalse(text(matches.getChildAt(0), R.id.predict_matches_date_text_view).isEmpty());

        chooseWeek(2);
        // A kickoff time shows only for a match not yet played, so "17:30" marks the second week's
        // list.
        waitForRow(matches, "17:30");
        View coming = row(matches, "استقلال");
        assertEquals("پرسپولیس", text(coming, R.id.predict_matches_team2_name_text_view));
        // A match not yet played hides its score.
        assertFalse(shown(coming, R.id.predict_matches_team1_score));

        chooseSeason(1);
        // "0 (4)" is a score followed by a penalty score in parentheses, which only the second
        // season's list contains.
        waitForRow(matches, "0 (4)");
        // Lays out again so the spinner, now filled with the second season's stages, has a
        // selected view to read.
        layout();
        assertEquals("نیمه نهایی", text(weeks.getSelectedView(), R.id.league_week_text_view));
        // The cup season offers three stages in the spinner.
        assertEquals(3, weeks.getCount());
        View shootout = row(matches, "استقلال");
        assertEquals("0 (3)", text(shootout, R.id.predict_matches_team2_score));
        assertEquals("3", text(row(matches, "پرسپولیس"), R.id.predict_matches_team1_score));
    }

    @Test
    public void predictsAMatchThenEditsTheForecast() throws Exception {
        signIn("09120000001");
        RecyclerView matches = openPredictTab();
        chooseWeek(2);
        waitForRow(matches, "17:30");
        // a league match (with a group): a draw needs no penalty winner
        View dialog = openDialog(row(matches, "استقلال"));
        assertFalse(shown(dialog, R.id.local_team_check_box));
        predict(dialog, 1, 1);
        // The dialog stays open until the server's reply arrives, so the row and the server are
        // read only after it closes.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        View match = row(matches, "استقلال");
        assertEquals("1", text(match, R.id.predict_matches_team1_predicted_score));
        // Fixture 5 is the match in that row; the server's record is looked up by this id.
        JSONObject posted = serverForecast("5");
        assertEquals(1, posted.getInt("localteam_score"));
        assertEquals(1, posted.getInt("visitorteam_score"));

        dialog = openDialog(match);
        // Reopening the dialog fills the pickers from the stored forecast, here 1-1.
        assertEquals(1, ((NumberPicker) dialog.findViewById(R.id.visitor_team_number_picker)).getValue());
        predict(dialog, 2, 1);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("2", text(row(matches, "استقلال"), R.id.predict_matches_team1_predicted_score));
        JSONObject edited = serverForecast("5");
        // The same id shows that the edit changed the existing forecast instead of adding a second
        // one.
        assertEquals(posted.getString("id"), edited.getString("id"));
        assertEquals(2, edited.getInt("localteam_score"));
        DatabaseController db = new DatabaseController(app);
        // getForecast returns an array whose index 1 holds the server id, 2 the home score and 3
        // the away score, as the asserts below read it.
        String[] stored = db.getForecast("5");
        db.close();
        assertEquals(edited.getString("id"), stored[1]);
        assertEquals("2", stored[2]);
        assertEquals("1", stored[3]);
    }

    @Test
    public void onlyOpenMatchesOfCompleteProfilesArePredicted() throws Exception {
        // No signIn: the tab runs as a guest. The first row's match is over, so a tap gives the
        // deadline toast and no dialog.
        RecyclerView matches = openPredictTab();
        row(matches, "پرسپولیس").findViewById(R.id.final_score_divider).performClick();
        assertEquals("مهلت پیش بینی پایان یافته است", ShadowToast.getTextOfLatestToast());

        chooseWeek(2);
        waitForRow(matches, "17:30");
        View match = row(matches, "استقلال");
        // a guest is sent to sign up
        match.findViewById(R.id.final_score_divider).performClick();
        // For a guest, the dialog's button leads to RegisterActivity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView button = dialog.findViewById(R.id.complete_information_button);
        assertEquals("ثبت نام/ورود", button.getText().toString());
        button.performClick();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // a user without an email is sent to complete the profile
        signIn("09120000002");
        // The same row view is tapped again. It now reads the session just signed in, and this
        // sample user has no email.
        match.findViewById(R.id.final_score_divider).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // The text starts with a greeting line, followed by the app's complete-information string.
        assertTrue(((TextView) dialog.findViewById(R.id.complete_information_text)).getText().toString()
                .startsWith("کاربر عزیز\n" + app.getString(R.string.complete_information_dialog_text)));
        dialog.findViewById(R.id.complete_information_button).performClick();
        assertEquals(EditProfileActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTieWithoutAGroupNeedsAPenaltyWinner() throws Exception {
        signIn("09120000001");
        RecyclerView matches = openPredictTab();
        // In the cup season the final is at spinner position 1, and "20:00" appears only in its
        // list.
        chooseSeason(1);
        waitForRow(matches, "0 (4)");
        chooseWeek(1);
        waitForRow(matches, "20:00");
        // Lays out again so the spinner's selected view shows the stage name.
        layout();
        // a stage without a title goes by its name
        assertEquals("Final", text(activity.findViewById(R.id.predict_week_spinner), R.id.league_week_text_view));
        View dialog = openDialog(row(matches, "پرسپولیس"));
        CheckBox local = dialog.findViewById(R.id.local_team_check_box);
        CheckBox visitor = dialog.findViewById(R.id.visitor_team_check_box);
        // A match without a group shows both check boxes and the penalty label.
        assertTrue(local.isShown() && visitor.isShown() && shown(dialog, R.id.penalty_winner));
        predict(dialog, 1, 1);
        // A 1-1 tie with no winner ticked is refused with a toast, and the dialog stays open.
        assertEquals(app.getString(R.string.penalty_winner), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Nothing reached the server for fixture 9, since the refused forecast was never sent.
        assertEquals(null, serverForecast("9"));

        // one winner at most
        visitor.performClick();
        // Ticking home after away clears away, so at most one winner is checked.
        local.performClick();
        assertFalse(visitor.isChecked());
        // Submits again with the same 1-1 pickers, now with the home side ticked.
        dialog.findViewById(R.id.submit_predict_button).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The server stores the chosen side as "localteam".
        assertEquals("localteam", serverForecast("9").getString("penalty_winner"));
    }

    @Test
    public void theWinnerIsHighlightedByMainThenFinalThenPenaltyScore() throws Exception {
        // a tie in extra time, decided by the final score
        Field store = BackendServer.class.getDeclaredField("db");
        // BackendServer keeps its data in a private JSONObject field named db; the fixture is
        // appended to its fixtures before the tab opens, so the app's first load includes it.
        store.setAccessible(true);
        ((JSONObject) store.get(server)).getJSONArray("fixtures").put(new JSONObject("{id:11,season_id:20,"
                + "stage_id:202,round_id:null,group:null,start:'2024-01-01 12:00:00',status:ET,minute:105,"
                + "localteam_id:3,visitorteam_id:1,scores:{localteam_score:1,visitorteam_score:1,"
                + "localteam_pen_score:null,visitorteam_pen_score:null,ht_score:null,ft_score:'1-2',et_score:null}}"));
        RecyclerView matches = openPredictTab();
        View won = row(matches, "پرسپولیس"), drawn = row(matches, "استقلال");
        // The arrow marks the side ahead on the main score, here the home team of a finished win.
        assertTrue(shown(won, R.id.predict_matches_team1_score_arrow));
        assertFalse(shown(won, R.id.predict_matches_team2_score_arrow));
        // A level main score shows neither arrow.
        assertFalse(shown(drawn, R.id.predict_matches_team1_score_arrow) || shown(drawn, R.id.predict_matches_team2_score_arrow));

        chooseWeek(1);
        // "67'" is the minute of a live match, shown only in this week's list.
        waitForRow(matches, "67'");
        View live = row(matches, "سپاهان");
        assertEquals("2", text(live, R.id.predict_matches_team2_score));
        // The live match's away side leads 2 on the main score, so its arrow shows.
        assertTrue(shown(live, R.id.predict_matches_team2_score_arrow));
        assertFalse(shown(live, R.id.predict_matches_team1_score_arrow));

        chooseSeason(1);
        waitForRow(matches, "0 (4)");
        View shootout = row(matches, "استقلال");
        // Both sides scored 0, so the penalties decide: the home side's 4 beats the away side's 3,
        // and only the home arrow shows.
        assertTrue(shown(shootout, R.id.predict_matches_team1_score_arrow));
        assertFalse(shown(shootout, R.id.predict_matches_team2_score_arrow));

        chooseWeek(2);
        // "105'" belongs only to the fixture added at the start of this test.
        waitForRow(matches, "105'");
        View extraTime = row(matches, "سپاهان");
        assertEquals("2", text(extraTime, R.id.predict_matches_team1_score));
        assertEquals("3", text(extraTime, R.id.predict_matches_team2_score));
        // The main score is level in extra time, so the final score decides and the away side's
        // arrow shows.
        assertTrue(shown(extraTime, R.id.predict_matches_team2_score_arrow));
        assertFalse(shown(extraTime, R.id.predict_matches_team1_score_arrow));
    }

    @Test
    public void storedForecastsAreMergedAndSyncedOnceADay() throws Exception {
        signIn("09120000001");
        // FORECASTS_LAST_SYNC holds a yyyyMMdd date. Setting it to today makes the tab treat the
        // daily sync as already done and skip the server.
        app.getSharedPreferences("SYNC_LOG", 0).edit().putString("FORECASTS_LAST_SYNC",
                new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date())).commit();
        DatabaseController db = new DatabaseController(app);
        // A forecast stored only on the device for fixture 2: server id 77, a 3-3 score and a last
        // field of the literal "null".
        db.insertForecast("2", "77", "3", "3", "null");
        db.close();
        RecyclerView matches = openPredictTab();
        // The stored forecast is merged into its row without any server sync.
        waitFor(() -> text(row(matches, "استقلال"), R.id.predict_matches_team1_predicted_score).equals("3"));
        assertEquals("3", text(row(matches, "استقلال"), R.id.predict_matches_team2_predicted_score));
        // synced today already: ali's forecast of the first match stays on the server only
        assertEquals("?", text(row(matches, "پرسپولیس"), R.id.predict_matches_team1_predicted_score));
    }
}
