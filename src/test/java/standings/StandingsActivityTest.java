/*
 * Checks the playoff bracket of StandingsActivity, whose team names and scores sit in numbered
 * slots looked up by resource name. Tests open it from the live tab's cup season or from a Season
 * extra, feed edited playoff node trees and fixtures to a restarted test server, and check which
 * score reaches which slot. Cases include child links that cross the list order, a two-legged tie
 * added up per team, brackets without their later rounds, and a bracket drawn again after a score
 * changes.
 */
package standings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import Live.LiveFragmentTest;
import Live.Season;

public class StandingsActivityTest extends BackendTest {

    private static StandingsActivity open(Intent intent) {
        // Slot 27 is the default slot to wait for; brackets that leave it empty pass a slot they
        // fill.
        return open(intent, 27);
    }

    /** Starts the standings and waits for the bracket's slot to show a team. */
    private static StandingsActivity open(Intent intent, int slot) {
        StandingsActivity activity = Robolectric.buildActivity(StandingsActivity.class, intent).setup().get();
        // The slot's view id is resolved from the name play_off_fragment_teamN_name; getIdentifier
        // gives 0 when no such id exists.
        int id = activity.getResources().getIdentifier("play_off_fragment_team" + slot + "_name", "id", activity.getPackageName());
        // The bracket's views are filled after the server replies, so the wait needs both the view
        // and some text in it.
        waitFor(() -> activity.findViewById(id) != null && ((TextView) activity.findViewById(id)).getText().length() > 0);
        return activity;
    }

    @Test
    public void cupBracketFromLiveTab() {
        Activity main = LiveFragmentTest.openLiveTab();
        LiveFragmentTest.chooseSeason(main, "جام حذفی");
        View message = main.findViewById(R.id.live_fragment_response_message);
        // The live tab's response message has to be shown before the league image is clicked to
        // start the standings.
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.league_image).performClick();

        // The intent the live tab started is used as it is, so the standings get whatever season
        // the live tab put in it.
        StandingsActivity activity = open(shadowOf(main).getNextStartedActivity());
        assertEquals("جام حذفی", ((TextView) activity.findViewById(R.id.standings_title)).getText().toString());
        // semi-final left, final, semi-final right, then the third-place match
        assertEquals(List.of("پرسپولیس", "3", "Tractor", "1", "پرسپولیس", "?", "استقلال", "?", "استقلال", "0", "سپاهان", "0",
                        activity.getString(R.string.third_place), "Tractor", "?", "سپاهان", "?"),
                texts(activity.findViewById(R.id.standings_viewpager)));
    }

    /**
     * Builds a finished fixture (status FT) of season 20 with the given teams and full-time
     * scores; penalty and period scores are JSON null.
     */
    private static JSONObject fixture(int id, int local, int visitor, int localScore, int visitorScore) throws Exception {
        JSONObject scores = new JSONObject().put("localteam_score", localScore).put("visitorteam_score", visitorScore);
        for (String key : new String[]{"localteam_pen_score", "visitorteam_pen_score", "ht_score", "ft_score", "et_score"})
            scores.put(key, JSONObject.NULL);
        return new JSONObject().put("id", id).put("season_id", 20).put("start", "{day-3} 18:00:00").put("status", "FT")
                .put("minute", 90).put("extra_minute", JSONObject.NULL).put("localteam_id", local)
                .put("visitorteam_id", visitor).put("scores", scores);
    }

    private static Map<Integer, String> scores(Activity activity, Set<Integer> slots) {
        // A TreeMap keeps the slots sorted, so a failing assertion lists them in order.
        Map<Integer, String> shown = new TreeMap<>();
        for (int slot : slots) {
            int id = activity.getResources().getIdentifier("play_off_fragment_team" + slot + "_score", "id", activity.getPackageName());
            shown.put(slot, ((TextView) activity.findViewById(id)).getText().toString());
        }
        return shown;
    }

    @Test
    public void bracketPlacedByChildLinksWithTwoLegAggregate() throws Exception {
        // nodes 1..15 (final to round of 16) listed in order, with child links that cross that order;
        // node n's first leg is won n-0, and node 8 has a second leg, sides swapped, won 2-1 by the visitor
        int[][] children = {{}, {3, 2}, {4, 5}, {7, 6}, {8, 9}, {10, 11}, {12, 13}, {14, 15}};
        JSONObject data = LiveFragmentTest.sampleData();
        JSONArray nodes = new JSONArray(), fixtures = data.getJSONArray("fixtures");
        for (int n = 1; n <= 15; n++) {
            // Teams cycle through 1 to 4: node n plays team 1 + n % 4 at home against 1 + (n + 1)
            // % 4 and wins n-0; node 5, for example, is team 2 against team 3, 5-0.
            fixtures.put(fixture(100 + n, 1 + n % 4, 1 + (n + 1) % 4, n, 0));
            JSONArray child = new JSONArray();
            // Nodes 8 to 15 are leaves with both child links "0"; the rest take their links from
            // children, so node 1's children are 3 then 2.
            for (int c : n < 8 ? children[n] : new int[]{0, 0}) child.put(String.valueOf(c));
            // round is the highest power of two not above n: 1 for the final, 2 for nodes 2-3, 4
            // for 4-7, 8 for 8-15; the parent is n / 2, and the final's parent is the string null.
            nodes.put(new JSONObject().put("node_id", String.valueOf(n)).put("round", String.valueOf(Integer.highestOneBit(n)))
                    .put("fixture", 100 + n).put("child", child).put("parent", n == 1 ? "null" : String.valueOf(n / 2)));
        }
        // Node 8's second leg swaps sides: team 1 + 9 % 4 = 2 at home, team 1 + 8 % 4 = 1 away,
        // and the visitor wins 2-1.
        fixtures.put(fixture(116, 1 + 9 % 4, 1 + 8 % 4, 1, 2));
        // Index 7 is node 8, which gets the second leg under the key fixture'.
        nodes.getJSONObject(7).put("fixture'", 116);
        JSONArray seasons = data.getJSONArray("seasons");
        seasons.getJSONObject(1).put("playoffs", nodes);
        // a bracket still at the quarter-finals: they take the slots in list order, the round of 16 follows the links
        JSONArray quarters = new JSONArray();
        for (int n = 4; n <= 15; n++) quarters.put(nodes.get(n - 1));
        // The copy made through toString leaves the first season's tree as it is; the copy gets id
        // 21 and only the nodes from 4 on.
        seasons.put(new JSONObject(seasons.getJSONObject(1).toString()).put("id", 21).put("playoffs", quarters));
        server.stop();
        server = LiveFragmentTest.serve(data);

        Activity cup = open(new Intent().putExtra("SEASON", new Season("Hazfi Cup", "2024", "20", "جام حذفی", "null")));
        // Following the links, slots 1-7 hold the left round of 16 (nodes 14, 15, 12, 13), 9-15
        // the quarters (7, 6, 4, 5), 17-23 the right round of 16 (8 to 11), 25 and 29 the semis
        // (3, 2) and 27 the final.
        Map<Integer, String> expected = new TreeMap<>(Map.of(1, "14", 3, "15", 5, "12", 7, "13", 9, "7", 11, "6",
                25, "3", 27, "1", 29, "2", 13, "4"));
        // Node 8's two legs are added per team: team 1 has 8 at home plus 2 away, 10, and team 2
        // has 0 plus 1, 1, shown in slots 17 and 18.
        expected.putAll(Map.of(15, "5", 17, "10", 18, "1", 19, "9", 21, "10", 23, "11", 24, "0"));
        assertEquals(expected, scores(cup, expected.keySet()));

        // Season 21 has no final or semis, so the wait is on quarter slot 9 instead of 27.
        Activity early = open(new Intent().putExtra("SEASON", new Season("Hazfi Cup", "2025", "21", "جام حذفی", "null")), 9);
        // Quarters take slots 9-15 in list order (nodes 4 to 7) rather than by links; the round of
        // 16 follows their children, nodes 8-11 in slots 1-7 and 12-15 in 17-23, with node 8 again
        // showing its 10-1 total; slots 25 and 27 stay empty.
        expected = new TreeMap<>(Map.of(9, "4", 11, "5", 13, "6", 15, "7", 1, "10", 2, "1", 3, "9", 5, "10", 7, "11", 17, "12"));
        expected.putAll(Map.of(19, "13", 21, "14", 23, "15", 25, "", 27, ""));
        assertEquals(expected, scores(early, expected.keySet()));
    }

    @Test
    public void shortRoundOf16AndABracketShownAgainAfterItsScoresChange() throws Exception {
        JSONObject data = LiveFragmentTest.sampleData();
        JSONArray nodes = new JSONArray(), seasons = data.getJSONArray("seasons");
        // Only three round-of-16 nodes, 8 to 10, each won n-0 by team 1 over team 2 and with leaf
        // children.
        for (int n = 8; n <= 10; n++) {
            data.getJSONArray("fixtures").put(fixture(100 + n, 1, 2, n, 0));
            nodes.put(new JSONObject().put("node_id", String.valueOf(n)).put("round", "8").put("fixture", 100 + n)
                    .put("child", new JSONArray().put("0").put("0")).put("parent", String.valueOf(n / 2)));
        }
        seasons.put(new JSONObject(seasons.getJSONObject(1).toString()).put("id", 22).put("playoffs", nodes));
        server.stop();
        server = LiveFragmentTest.serve(data);
        Activity early = open(new Intent().putExtra("SEASON", new Season("Hazfi Cup", "2026", "22", "جام حذفی", "null")), 1);
        // The three nodes fill slots 1, 3 and 5 in order, node 8's 8-0 in slots 1 and 2; slot 7,
        // where a fourth node would go, stays empty.
        assertEquals(Map.of(1, "8", 2, "0", 3, "9", 5, "10", 7, ""), scores(early, Set.of(1, 2, 3, 5, 7)));

        Activity cup = open(new Intent().putExtra("SEASON", new Season("Hazfi Cup", "2024", "20", "جام حذفی", "null")));
        JSONArray fixtures = data.getJSONArray("fixtures");
        // The fixture with id 9 becomes a 2-1 result, and the server is restarted so it serves the
        // change.
        for (int i = 0; i < fixtures.length(); i++) if (fixtures.getJSONObject(i).getInt("id") == 9) fixtures.put(i, fixture(9, 1, 2, 2, 1));
        server.stop();
        server = LiveFragmentTest.serve(data);
        FragmentManager fragments = cup.getFragmentManager();
        Fragment bracket = fragments.getFragments().get(0);
        // Detaching and attaching the bracket fragment rebuilds its view; slots 27 and 28 can only
        // show 2 and 1 if that rebuild asks the server again instead of keeping the first reply.
        fragments.beginTransaction().detach(bracket).commitNow();
        fragments.beginTransaction().attach(bracket).commitNow();
        waitFor(() -> scores(cup, Set.of(27, 28)).equals(Map.of(27, "2", 28, "1")));
    }
}
