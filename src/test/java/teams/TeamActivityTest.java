/*
 * Exercises TeamActivity against the test backend, reached by tapping a team in MainActivity's
 * team strip on the news tab or built straight from a Team extra. Tabs are switched by clicking
 * children of the tab layout's first child. Tests cover paged team news and honors, players
 * grouped under position headers with a detail sheet, a squad the server answers with 404, records
 * without images, a failed page asked for again, and loads that must happen once across tab
 * switches and a stop and restart.
 */
package teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.MainActivity;
import com.jalneren.capitan.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Stream;

import Live.LiveFragmentTest;
import Predict.Team;
import news.VideoNewsActivity;
import teams.teamPlayers.TeamPlayersFragment;

public class TeamActivityTest extends BackendTest {

    /** Starts the app and opens Persepolis from the news tab's team strip. */
    private static TeamActivity openTeam() {
        return openTeam(Robolectric.buildActivity(MainActivity.class).setup().get(), "پرسپولیس");
    }

    private static TeamActivity openTeam(Activity main, String name) {
        RecyclerView strip = main.findViewById(R.id.news_country_recycler_view);
        // The strip fills from the server, so the test waits for its first items.
        waitFor(() -> strip.getChildCount() > 0);
        for (int i = 0; i < strip.getChildCount(); i++)
            if (texts(strip.getChildAt(i)).contains(name)) strip.getChildAt(i).performClick();
        TeamActivity team = Robolectric.buildActivity(TeamActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The header must show the tapped team, so a click on the wrong item fails here.
        assertEquals(name, ((TextView) team.findViewById(R.id.team_activity_name)).getText().toString());
        return team;
    }

    private static void openTab(Activity team, int tab) {
        ((ViewGroup) ((ViewGroup) team.findViewById(R.id.team_activity_tab_layout)).getChildAt(0)).getChildAt(tab).performClick();
    }

    private static String title(RecyclerView list, int row) {
        // row is a child index of what is laid out, not an adapter position.
        return ((TextView) list.getChildAt(row).findViewById(R.id.news_title)).getText().toString();
    }

    @Test
    public void teamNewsPagedAndOpened() {
        TeamActivity team = openTeam();
        RecyclerView list = team.findViewById(R.id.team_news_recycler_view);
        // Team news comes 5 to a page; after the layout and a scroll, a sixth item arrives from
        // page two and is then clicked.
        waitFor(() -> list.getChildCount() == 5);
        assertEquals("نقل و انتقالات تابستانی", title(list, 0));
        LiveFragmentTest.layout(team);
        list.scrollBy(0, 10000);
        waitFor(() -> list.getChildCount() == 6);
        assertEquals("پیروزی پرسپولیس در دربی", title(list, 5));

        list.getChildAt(5).performClick();
        VideoNewsActivity item = Robolectric.buildActivity(VideoNewsActivity.class, shadowOf(team).getNextStartedActivity()).setup().get();
        TextView itemTitle = item.findViewById(R.id.video_news_item_title);
        // The detail screen fills its title after loading, so the test waits for it.
        waitFor(() -> itemTitle.getText().toString().equals("پیروزی پرسپولیس در دربی"));
    }

    @Test
    public void playersByPositionWithDetail() {
        TeamActivity team = openTeam();
        openTab(team, 1);
        RecyclerView list = team.findViewById(R.id.team_players_fragment_recycler_view);
        waitFor(() -> list.getChildCount() > 0);
        // Rows alternate position headers and their people, coach first; each row gives one text,
        // so list indexes and row indexes match.
        assertEquals(List.of("سرمربی", "اوسمار ویرا", "دروازه‌بان", "علی بیرانوند", "مدافع", "مرتضی پورعلی گنجی",
                "هافبک", "میلاد سرلک", "مهاجم", "عیسی آل کثیر"), texts(list));

        LiveFragmentTest.layout(team);
        Dialog before = ShadowDialog.getLatestDialog();
        LiveFragmentTest.tap(list, 1);
        LiveFragmentTest.tap(list, 2);
        // Tapping row 1, the coach, and row 2, a position header, opens no sheet, so the latest
        // dialog is still the same object.
        assertSame(before, ShadowDialog.getLatestDialog());
        LiveFragmentTest.tap(list, 5);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // Row 5 is a defender; the sheet shows that player's name, position, number, weight,
        // height and age.
        assertEquals(List.of("مرتضی پورعلی گنجی", "مدافع", "4", "80", "184", "32"), Stream.of(R.id.player_detail_name,
                        R.id.player_detail_position, R.id.player_detail_number, R.id.player_detail_weight, R.id.player_detail_height,
                        R.id.player_detail_age).map(id -> ((TextView) sheet.findViewById(id)).getText().toString()).toList());
    }

    @Test
    public void honorsPaged() {
        TeamActivity team = openTeam();
        openTab(team, 2);
        RecyclerView list = team.findViewById(R.id.team_honors_recycler_view);
        waitFor(() -> list.getChildCount() == 5);
        LiveFragmentTest.layout(team);
        list.scrollBy(0, 10000);
        waitFor(() -> list.getChildCount() == 6);
        // Honors rows show their titles in the same news_title view.
        assertEquals("خلاصه بازی سپاهان و تراکتور", title(list, 3));
        assertEquals("پیروزی پرسپولیس در دربی", title(list, 5));
    }

    private static JSONObject player(String name, String number, String position, String weight) throws Exception {
        // Height and age are fixed; number, position and weight passed as "null" let the squad
        // test see how missing values are shown.
        return new JSONObject().put("name", name).put("number", number).put("position", position).put("weight", weight)
                .put("height", "180").put("age", "20").put("image_path", "null");
    }

    @Test
    public void squadGroupedByPositionAndTeamWithoutSquad() throws Exception {
        JSONObject data = LiveFragmentTest.sampleData();
        JSONObject persepolis = data.getJSONArray("teams").getJSONObject(0).getJSONObject("members").getJSONObject("10");
        // Six players out of position order, one with position null and one attacker with null
        // number and weight.
        persepolis.put("squad", new JSONArray().put(player("A1", "null", "Attacker", "null")).put(player("G1", "1", "Goalkeeper", "80"))
                .put(player("X1", "7", "null", "70")).put(player("D1", "3", "Defender", "75")).put(player("A2", "9", "Attacker", "72"))
                .put(player("G2", "12", "Goalkeeper", "82")));
        server.stop();
        server = LiveFragmentTest.serve(data);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TeamActivity team = openTeam(main, "پرسپولیس");
        openTab(team, 1);
        RecyclerView list = team.findViewById(R.id.team_players_fragment_recycler_view);
        waitFor(() -> list.getChildCount() > 0);
        // Players are grouped under their headers in squad order within each group (G1 before G2,
        // A1 before A2); the midfield header shows with no players under it, and X1, with position
        // null, is not listed.
        assertEquals(List.of("سرمربی", "اوسمار ویرا", "دروازه‌بان", "G1", "G2", "مدافع", "D1", "هافبک", "مهاجم", "A1", "A2"), texts(list));
        LiveFragmentTest.layout(team);
        // Row 9 is A1, whose null number and weight are shown as ?.
        LiveFragmentTest.tap(list, 9);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(List.of("A1", "مهاجم", "?", "?"), Stream.of(R.id.player_detail_name, R.id.player_detail_position,
                R.id.player_detail_number, R.id.player_detail_weight).map(id -> ((TextView) sheet.findViewById(id)).getText().toString()).toList());

        // Esteghlal has no squad for its season: the server answers 404
        TeamActivity esteghlal = openTeam(main, "استقلال");
        openTab(esteghlal, 1);
        // The failure shows the server-error toast; afterwards both the list and the spinner are
        // hidden.
        waitFor(() -> team.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, esteghlal.findViewById(R.id.team_players_fragment_recycler_view).getVisibility());
        assertEquals(View.GONE, esteghlal.findViewById(R.id.team_players_progress_bar).getVisibility());
    }

    @Test
    public void newsAndHonorsWithoutImagesAndAFailedPageAskedAgain() throws Exception {
        JSONObject data = LiveFragmentTest.sampleData();
        // Only news records lose their images here.
        for (int i = 0; i < data.getJSONArray("news").length(); i++) data.getJSONArray("news").getJSONObject(i).put("images", new JSONArray());
        server.stop();
        server = LiveFragmentTest.serve(data);
        // Built from a Team extra, so no MainActivity or strip is involved.
        TeamActivity team = persepolis().setup().get();
        for (int tab : new int[]{0, 2}) {
            openTab(team, tab);
            RecyclerView list = team.findViewById(tab == 0 ? R.id.team_news_recycler_view : R.id.team_honors_recycler_view);
            waitFor(() -> list.getChildCount() == 5);
            LiveFragmentTest.layout(team);
            // With the server stopped, the scroll's next-page request fails; half a second later
            // the list must still be visible.
            server.stop();
            list.scrollBy(0, 10000);
            long end = System.currentTimeMillis() + 500;
            waitFor(() -> System.currentTimeMillis() > end);
            assertEquals(View.VISIBLE, list.getVisibility());
            server = LiveFragmentTest.serve(data);
            // After the server is back, a small scroll up and down again asks for the page once
            // more, and the sixth item arrives.
            list.scrollBy(0, -100);
            list.scrollBy(0, 10000);
            waitFor(() -> list.getChildCount() == 6);
            assertEquals("پیروزی پرسپولیس در دربی", title(list, 5));
        }
    }

    @Test
    public void playersLoadOnceAsAFirstTabOrWhenShownTwice() {
        TeamActivity team = openTeam();
        openTab(team, 1);
        openTab(team, 0);
        openTab(team, 1);
        // Showing the players tab, leaving it and showing it again must not load the squad twice:
        // after a one-second wait there are exactly 10 rows.
        RecyclerView list = team.findViewById(R.id.team_players_fragment_recycler_view);
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(10, list.getChildCount());
        // TeamPlayersFragment shown as the first page must load by itself, without any tab click.
        RecyclerView first = LiveFragmentTest.firstPage(new TeamPlayersFragment()).get().findViewById(R.id.team_players_fragment_recycler_view);
        waitFor(() -> first.getChildCount() == 10);
    }

    private static ActivityController<TeamActivity> persepolis() {
        Team persepolis = new Team("1", "Persepolis", "پرسپولیس", "null");
        // Season 10 matches the members entry of the first team that the squad test edits.
        persepolis.setSeasonId("10");
        return Robolectric.buildActivity(TeamActivity.class, new Intent().putExtra("TEAM", persepolis));
    }

    @Test
    public void pagesOnTheirWayWhenTheScreenIsLeftShowOnReturn() {
        ActivityController<TeamActivity> controller = persepolis().setup();
        openTab(controller.get(), 1);
        // The news and players requests started before the stop are still in flight across stop
        // and restart; both lists must fill once the screen resumes.
        controller.pause().stop().restart().start().resume();
        RecyclerView news = controller.get().findViewById(R.id.team_news_recycler_view);
        RecyclerView players = controller.get().findViewById(R.id.team_players_fragment_recycler_view);
        waitFor(() -> news.getChildCount() == 5 && players.getChildCount() == 10);
    }
}
