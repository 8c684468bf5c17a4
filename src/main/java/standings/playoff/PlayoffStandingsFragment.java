/*
 * Fetches the playoff standing for the selected league's season and draws it as a fixed bracket of
 * fifteen slots plus a third-place card. Once the view exists, one tagged GET request is queued.
 * Its response is parsed into one match list per round, keyed by round size. A tree of slots is
 * then rebuilt and filled from the deepest round that has data, following each match's child node
 * ids downward and falling back to list order under missing parents. Each filled slot is bound to
 * a fixed pair of team views. The context and typeface captured in onCreateView must exist before
 * the response arrives, because binding and the lazily built queue both use them.
 */
package standings.playoff;

import Predict.Team;
import Predict.Fixture;

import Utils.Fonts;
import Utils.Server;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.jalneren.capitan.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standings.StandingsActivity;

/**
 * Shows a knockout bracket of up to four rounds (round of 16 to final) plus a third-place match,
 * built from a single server response. The match lists are created once here; each parse empties
 * and refills them.
 */
public class PlayoffStandingsFragment extends Fragment {
    /**
     * Built on first use by getRequestQueue and stopped in onDestroy. It stays null until the
     * first request or cancel goes through that getter.
     */
    @Nullable private RequestQueue requestQueue;
    /**
     * Every request from this fragment carries this tag, so cancelRequests in onDestroyView
     * reaches exactly those requests and no others in the queue.
     */
    private final String requestTag = "PLAY_OFF_STANDING_REQUEST_TAG";
    /**
     * Taken from the inflated view in onCreateView. The request queue, the Glide calls in
     * bindMatch and the error handler all rely on it, so none of them may run before that
     * callback.
     */
    private Context context;
    /**
     * Loaded once per view in onCreateView and reused by bindMatch for every team name and score
     * it sets.
     */
    private Typeface typeface;

    /**
     * Root of the slot tree. Once resetBracketSlots has built the levels, the root holds the final
     * and its two children hold the semi-finals. The next level holds four quarter-finals and the
     * eight leaves hold round-of-16 matches, left to right.
     */
    private BracketNode bracket;
    private ArrayList<Match> pendingMatches;
    private ArrayList<Match> finalMatches;
    /**
     * Round lists are filled by parseBracketJson in the order each round's JSON keys are iterated.
     * The fallback placements read them by position, so that order decides where matches that
     * cannot be linked by id end up.
     */
    private ArrayList<Match> semiFinalMatches;
    private ArrayList<Match> thirdPlaceMatches;
    private ArrayList<Match> quarterFinalMatches;
    private ArrayList<Match> roundOf16Matches;

    /**
     * The framework needs a public no-argument constructor to recreate a fragment, so all state is
     * created here without arguments. The lists and the root node live as long as the instance.
     */
    public PlayoffStandingsFragment() {
        bracket = new BracketNode();
        pendingMatches = new ArrayList<>();
        finalMatches = new ArrayList<>();
        semiFinalMatches = new ArrayList<>();
        thirdPlaceMatches = new ArrayList<>();
        quarterFinalMatches = new ArrayList<>();
        roundOf16Matches = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, since the framework
        // attaches the returned root itself.
        View view = inflater.inflate(R.layout.play_off_fragment_layout, container, false);
        context = view.getContext();

        typeface = Fonts.get_iran_sans_font(context);

        // The view is only hidden when the league has no playoff. onViewCreated still runs for it,
        // so the request is still sent and its result is bound into the hidden views.
        if(!StandingsActivity.selectedLeague.hasPlayOff()) view.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading starts only once the view exists, because the response handler writes straight
        // into views found under this view.
        loadBracket(view);
    }

    private void loadBracket(final View view) {
        // The season id is read when the request is built, so the bracket reflects whichever
        // league StandingsActivity has selected at the moment this view is created.
        String url = Server.domain + Server.api + "/seasons/" + StandingsActivity.selectedLeague.getSeasonId() + "/standing/playoffs";
        // The cast to JSONObject picks the constructor that takes a request body. Passing null
        // sends the GET with no body.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Volley delivers the response on the main thread, which lets populateBracket
                    // touch views directly. Parsing must finish first, because populateBracket
                    // only reads the lists it fills.
                    parseBracketJson(response);
                    populateBracket(view);
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request goes to the shared handler only. Neither the lists nor the
                // slots are touched, so the layout keeps whatever its views show by default.
                Server.errorHandler(context, error);
            }
        });

        // Tagging happens inside enqueueRequest, before the request joins the queue, so it is
        // already cancellable when added.
        enqueueRequest(jsonObjectRequest, requestTag);
    }

    /**
     * Each round sits under its own key, and the key handed to each parser fixes which list it
     * fills: "1" the final, "2" the semi-finals, "4" the quarter-finals, "8" the round of 16, and
     * "0" the third-place list.
     */
    private void parseBracketJson(JSONObject playoffsJson) {
        // A view made again on this instance loads again, so the lists are emptied first.
        finalMatches.clear();
        semiFinalMatches.clear();
        quarterFinalMatches.clear();
        roundOf16Matches.clear();
        thirdPlaceMatches.clear();

        // Each round has its own try block, so a missing or malformed round leaves only that list
        // short. For example, a response holding only "4" and "8" still fills the quarter-final
        // and round-of-16 lists. Within a round, an exception stops at the failing match and keeps
        // the matches already added before it.
        try {
            parseFinalMatches(playoffsJson.getJSONObject("1"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            parseSemiFinalMatches(playoffsJson.getJSONObject("2"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            parseQuarterFinalMatches(playoffsJson.getJSONObject("4"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            parseRoundOf16Matches(playoffsJson.getJSONObject("8"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            parseThirdPlaceMatches(playoffsJson.getJSONObject("0"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A round object maps arbitrary keys to match objects, and only the values are used. A round
     * given as an empty object leaves its list empty, which populateBracket reads as that round
     * being absent.
     */
    private void parseFinalMatches(JSONObject finalJson) throws JSONException {
        Iterator<String> iterator = finalJson.keys();

        while(iterator.hasNext()) {
            JSONObject finalMatchJson = finalJson.getJSONObject(iterator.next());

            Match finalMatch = parseMatch(finalMatchJson);

            finalMatches.add(finalMatch);
        }
    }

    /**
     * When there is no final to link them, assignWithFallback puts the first semi-final in this
     * list on the left and the second on the right. The key order of this object therefore decides
     * the sides.
     */
    private void parseSemiFinalMatches(JSONObject semiFinalJson) throws JSONException {
        Iterator<String> iterator = semiFinalJson.keys();

        while(iterator.hasNext()) {
            JSONObject semiFinalMatchJson = semiFinalJson.getJSONObject(iterator.next());

            Match semiFinalMatch = parseMatch(semiFinalMatchJson);

            semiFinalMatches.add(semiFinalMatch);
        }
    }

    /**
     * Quarter-finals are found by id when their parent semi-final is placed. Otherwise their
     * position in this list picks their slot, as in assignQuarterFallback and the leftover fill of
     * assignWithFallback.
     */
    private void parseQuarterFinalMatches(JSONObject quarterFinalJson) throws JSONException {
        Iterator<String> iterator = quarterFinalJson.keys();

        while(iterator.hasNext()) {
            JSONObject quarterFinalMatchJson = quarterFinalJson.getJSONObject(iterator.next());

            Match quarterFinalMatch = parseMatch(quarterFinalMatchJson);

            quarterFinalMatches.add(quarterFinalMatch);
        }
    }

    /**
     * With no quarter-final data at all, assignRoundOf16Fallback places these matches purely in
     * list order, first to eighth, across the leaf slots.
     */
    private void parseRoundOf16Matches(JSONObject roundOf16Json) throws JSONException {
        Iterator<String> iterator = roundOf16Json.keys();

        while(iterator.hasNext()) {
            JSONObject roundOf16MatchJson = roundOf16Json.getJSONObject(iterator.next());

            Match roundOf16Match = parseMatch(roundOf16MatchJson);

            roundOf16Matches.add(roundOf16Match);
        }
    }

    /**
     * Only the first entry of this list is ever shown, by bindThirdPlaceMatch. Any further entries
     * are parsed but never drawn.
     */
    private void parseThirdPlaceMatches(JSONObject thirdPlaceJson) throws JSONException {
        Iterator<String> iterator = thirdPlaceJson.keys();

        while(iterator.hasNext()) {
            JSONObject thirdPlaceMatchJson = thirdPlaceJson.getJSONObject(iterator.next());

            Match thirdPlaceMatch = parseMatch(thirdPlaceMatchJson);

            thirdPlaceMatches.add(thirdPlaceMatch);
        }
    }

    /**
     * A match needs node_id, fixture, child and parent; any one missing throws and the match is
     * dropped from its round. The second leg under "fixture'" is optional. A JSONException there,
     * whether the key is absent or its content fails parseFixture, leaves it null, and bindMatch
     * then shows the first leg alone.
     */
    private Match parseMatch(JSONObject matchJson) throws JSONException {
        Match match = new Match();

        String nodeId = matchJson.getString("node_id");
        Fixture firstLegFixture = parseFixture(matchJson.getJSONObject("fixture"));

        Fixture secondLegFixture = null;
        try {
            secondLegFixture = parseFixture(matchJson.getJSONObject("fixture'"));
        } catch (JSONException ignored) { }

        // The child ids link this match to the matches of the previous round that feed it. The
        // assign methods read entry 0 as the left feeder and entry 1 as the right one.
        ArrayList<String> children = jsonArrayToList(matchJson.getJSONArray("child"));
        String parent = matchJson.getString("parent");

        match.setNodeId(nodeId);
        match.setFirstLeg(firstLegFixture);
        match.setSecondLeg(secondLegFixture);
        match.setChildren(children);
        match.setParent(parent);

        return match;
    }

    /**
     * The scores object, the fixture fields and both team objects are all required, so any one
     * missing fails the whole match. The goal counts go through getInt, which throws for a value
     * that is neither a number nor a numeric string. The penalty and half, full and extra time
     * scores are kept as text exactly as received.
     */
    private Fixture parseFixture(JSONObject fixtureJson) throws JSONException {
        Fixture fixture = new Fixture();

        JSONObject scoresJson = fixtureJson.getJSONObject("scores");
        int localGoals = scoresJson.getInt("localteam_score");
        int visitorGoals = scoresJson.getInt("visitorteam_score");
        String localPenaltyGoals = scoresJson.getString("localteam_pen_score");
        String visitorPenaltyGoals = scoresJson.getString("visitorteam_pen_score");
        String htScore = scoresJson.getString("ht_score");
        String ftScore = scoresJson.getString("ft_score");
        String eTScore = scoresJson.getString("et_score");

        String minute = fixtureJson.getString("minute");
        String status = fixtureJson.getString("status");
        String start = fixtureJson.getString("start");
        String id = fixtureJson.getString("id");
        String localTeamId = fixtureJson.getString("localteam_id");
        String visitorTeamId = fixtureJson.getString("visitorteam_id");

        // Each side becomes its own Team object. The goals read above are attached to it just
        // below, because bindMatch reads goals from the teams rather than from the fixture.
        Team localTeam = parseTeam(fixtureJson.getJSONObject("local_team"));
        Team visitorTeam = parseTeam(fixtureJson.getJSONObject("visitor_team"));

        // A team's score lives on its Team object, so the same club appearing in a second leg gets
        // a separate Team with its own score. bindMatch depends on that when it adds the two legs
        // together.
        localTeam.setScore(localGoals);
        localTeam.setPenaltyScore(localPenaltyGoals);

        visitorTeam.setScore(visitorGoals);
        visitorTeam.setPenaltyScore(visitorPenaltyGoals);

        fixture.setId(id);
        fixture.setHtScore(htScore);
        fixture.setFtScore(ftScore);
        fixture.setEtScore(eTScore);
        fixture.setMinute(minute);
        fixture.setStatus(status);
        fixture.setStart(start);
        fixture.setLocalTeamId(localTeamId);
        fixture.setVisitorTeamId(visitorTeamId);
        fixture.setLocalTeam(localTeam);
        fixture.setVisitorTeam(visitorTeam);

        return fixture;
    }

    /**
     * All four fields are required and read as text. A missing logo_path or persian_name key
     * throws and drops the fixture, and with it the whole match.
     */
    private Team parseTeam(JSONObject teamJson) throws JSONException {
        Team team = new Team();

        String teamId = teamJson.getString("id");
        String teamName = teamJson.getString("name");
        String teamPersianName = teamJson.getString("persian_name");
        String teamLogoUrl = teamJson.getString("logo_path");

        team.setId(teamId);
        team.setName(teamName);
        team.setPersianName(teamPersianName);
        team.setLogoPath(teamLogoUrl);

        return team;
    }

    /**
     * Linear scan that returns the first match whose node id equals the given one, or null when
     * none does. Callers store that null in a slot, which bindBracketViews then skips; passing it
     * to remove leaves the list unchanged.
     */
    private Match findMatchByNodeId(String nodeId, ArrayList<Match> matches) {
        for(Match match : matches) {
            if(match.getNodeId().equals(nodeId))
                return match;
        }

        return null;
    }

    /**
     * The branch is chosen by the deepest round that has data. A final means full id linking down
     * from the root. Otherwise the highest non-empty round is placed by position and the rounds
     * below it are linked by id. With no round at all every slot stays empty, and only the
     * third-place card may be bound.
     */
    private void populateBracket(View view) {
        // Must run before any assign method, because they write through getLeft and getRight
        // chains that need all fifteen nodes to exist.
        resetBracketSlots();

        if(!finalMatches.isEmpty()) assignAllRounds();
        else if(!semiFinalMatches.isEmpty()) assignWithFallback();
        else if(!quarterFinalMatches.isEmpty()) assignQuarterFallback();
        else if(!roundOf16Matches.isEmpty()) assignRoundOf16Fallback();

        // The third-place card is bound apart from the tree, so it can show even when every round
        // list is empty.
        bindThirdPlaceMatch(view);
        bindBracketViews(view);
    }

    private void resetBracketSlots() {
        // Builds fresh empty nodes on each populate, so slots from an earlier bind cannot leak
        // into this one. The root match is cleared too.
        bracket.setMatch(null);
        bracket.setLeft(new BracketNode());

        bracket.setRight(new BracketNode());
        bracket.getLeft().setLeft(new BracketNode());
        bracket.getLeft().setRight(new BracketNode());

        bracket.getRight().setLeft(new BracketNode());
        bracket.getRight().setRight(new BracketNode());

        bracket.getLeft().getLeft().setLeft(new BracketNode());
        bracket.getLeft().getLeft().setRight(new BracketNode());

        bracket.getLeft().getRight().setLeft(new BracketNode());
        bracket.getLeft().getRight().setRight(new BracketNode());

        bracket.getRight().getLeft().setLeft(new BracketNode());
        bracket.getRight().getLeft().setRight(new BracketNode());

        bracket.getRight().getRight().setLeft(new BracketNode());
        bracket.getRight().getRight().setRight(new BracketNode());
    }

    /**
     * Walks down from the final by child ids. Semi-finals are placed whenever that list is
     * non-empty. Quarter-finals are placed only when both semi-final slots hold a match, and
     * round-of-16 matches only when all four quarter slots do. A failed lookup at one level
     * therefore leaves every level below it empty. Example: a final with children ["a","b"] puts
     * "a" on the left and "b" on the right, and the children of "a" then fill the two left quarter
     * slots.
     */
    private void assignAllRounds() {
        // Final
        Match finalMatch = finalMatches.get(0);
        bracket.setMatch(finalMatch);

        if(!semiFinalMatches.isEmpty()) {
            if(finalMatch !=  null) {
                // Each parent must list at least two child ids. With fewer, get(1) throws
                // IndexOutOfBoundsException, and nothing on this path catches it.
                String firstSemiFinalId = finalMatch.getChildren().get(0);
                String secondSemiFinalId = finalMatch.getChildren().get(1);

                Match firstSemiFinal = findMatchByNodeId(firstSemiFinalId, semiFinalMatches);
                Match secondSemiFinal = findMatchByNodeId(secondSemiFinalId, semiFinalMatches);

                bracket.getLeft().setMatch(firstSemiFinal);
                bracket.getRight().setMatch(secondSemiFinal);

                semiFinalMatches.remove(firstSemiFinal);
                semiFinalMatches.remove(secondSemiFinal);
            } else {
                Match firstSemiFinal = semiFinalMatches.get(0);
                Match secondSemiFinal = semiFinalMatches.get(1);
                bracket.getLeft().setMatch(firstSemiFinal);
                bracket.getRight().setMatch(secondSemiFinal);

                semiFinalMatches.remove(firstSemiFinal);
                semiFinalMatches.remove(secondSemiFinal);
            }
        }

        // The slots are read back instead of reusing the locals above, so the checks see exactly
        // what was stored, including a null left by a failed lookup.
        Match firstSemiFinal = bracket.getLeft().getMatch();
        Match secondSemiFinal = bracket.getRight().getMatch();
        if(firstSemiFinal != null && secondSemiFinal!= null) {
            if(!quarterFinalMatches.isEmpty()) {
                String firstQuarterFinalId = firstSemiFinal.getChildren().get(0);
                String secondQuarterFinalId = firstSemiFinal.getChildren().get(1);

                bracket.getLeft().getLeft().setMatch(findMatchByNodeId(firstQuarterFinalId, quarterFinalMatches));
                bracket.getLeft().getRight().setMatch(findMatchByNodeId(secondQuarterFinalId, quarterFinalMatches));

                firstQuarterFinalId = secondSemiFinal.getChildren().get(0);
                secondQuarterFinalId = secondSemiFinal.getChildren().get(1);

                bracket.getRight().getLeft().setMatch(findMatchByNodeId(firstQuarterFinalId, quarterFinalMatches));
                bracket.getRight().getRight().setMatch(findMatchByNodeId(secondQuarterFinalId, quarterFinalMatches));
            }
        }

        Match firstQuarterFinal = bracket.getLeft().getLeft().getMatch();
        Match secondQuarterFinal = bracket.getLeft().getRight().getMatch();
        Match thirdQuarterFinal = bracket.getRight().getLeft().getMatch();
        Match fourthQuarterFinal = bracket.getRight().getRight().getMatch();
        if(firstQuarterFinal != null && secondQuarterFinal!= null && thirdQuarterFinal != null && fourthQuarterFinal != null) {
            if(!roundOf16Matches.isEmpty()) {
                // Lookups here go by id only. Nothing is removed from the quarter-final or
                // round-of-16 lists, since no positional fill follows in this method.
                String firstRoundOf16Id = firstQuarterFinal.getChildren().get(0);
                String secondRoundOf16Id = firstQuarterFinal.getChildren().get(1);

                bracket.getLeft().getLeft().getLeft().setMatch(findMatchByNodeId(firstRoundOf16Id, roundOf16Matches));
                bracket.getLeft().getLeft().getRight().setMatch(findMatchByNodeId(secondRoundOf16Id, roundOf16Matches));

                firstRoundOf16Id = secondQuarterFinal.getChildren().get(0);
                secondRoundOf16Id = secondQuarterFinal.getChildren().get(1);

                bracket.getLeft().getRight().getLeft().setMatch(findMatchByNodeId(firstRoundOf16Id, roundOf16Matches));
                bracket.getLeft().getRight().getRight().setMatch(findMatchByNodeId(secondRoundOf16Id, roundOf16Matches));

                firstRoundOf16Id = thirdQuarterFinal.getChildren().get(0);
                secondRoundOf16Id = thirdQuarterFinal.getChildren().get(1);

                bracket.getRight().getLeft().getLeft().setMatch(findMatchByNodeId(firstRoundOf16Id, roundOf16Matches));
                bracket.getRight().getLeft().getRight().setMatch(findMatchByNodeId(secondRoundOf16Id, roundOf16Matches));

                firstRoundOf16Id = fourthQuarterFinal.getChildren().get(0);
                secondRoundOf16Id = fourthQuarterFinal.getChildren().get(1);

                bracket.getRight().getRight().getLeft().setMatch(findMatchByNodeId(firstRoundOf16Id, roundOf16Matches));
                bracket.getRight().getRight().getRight().setMatch(findMatchByNodeId(secondRoundOf16Id, roundOf16Matches));
            }
        }
    }

    /**
     * Used when there is no final, so the root slot stays empty. Semi-finals go left and right in
     * list order. Lower rounds are linked by id under each placed parent, and leftover matches
     * fill the slots under missing parents by position.
     */
    private void assignWithFallback() {
        Match firstSemiFinal = semiFinalMatches.get(0);
        Match secondSemiFinal = null;

        try {
            // With only one semi-final, get(1) throws and the right side has no parent. Its
            // quarter slots are then filled from leftovers further down.
            secondSemiFinal = semiFinalMatches.get(1);
        } catch (IndexOutOfBoundsException ignored) { }

        if(firstSemiFinal != null) bracket.getLeft().setMatch(firstSemiFinal);
        if(secondSemiFinal != null) bracket.getRight().setMatch(secondSemiFinal);

        if(!quarterFinalMatches.isEmpty()) {
            if(firstSemiFinal != null) {
                String firstQuarterFinalId = firstSemiFinal.getChildren().get(0);
                String secondQuarterFinalId = firstSemiFinal.getChildren().get(1);

                Match firstQuarterFinal = findMatchByNodeId(firstQuarterFinalId, quarterFinalMatches);
                Match secondQuarterFinal = findMatchByNodeId(secondQuarterFinalId, quarterFinalMatches);

                bracket.getLeft().getLeft().setMatch(firstQuarterFinal);
                bracket.getLeft().getRight().setMatch(secondQuarterFinal);

                // Linked quarter-finals are removed so that the positional fill below only sees
                // matches not yet placed. Example: one semi-final with children q1 and q2 and a
                // quarter list [q1, q2, q3, q4] leaves [q3, q4], which then fill the right side.
                quarterFinalMatches.remove(firstQuarterFinal);
                quarterFinalMatches.remove(secondQuarterFinal);
            }

            if(secondSemiFinal != null) {
                String firstQuarterFinalId = secondSemiFinal.getChildren().get(0);
                String secondQuarterFinalId = secondSemiFinal.getChildren().get(1);

                Match firstQuarterFinal = findMatchByNodeId(firstQuarterFinalId, quarterFinalMatches);
                Match secondQuarterFinal = findMatchByNodeId(secondQuarterFinalId, quarterFinalMatches);

                bracket.getRight().getLeft().setMatch(firstQuarterFinal);
                bracket.getRight().getRight().setMatch(secondQuarterFinal);

                quarterFinalMatches.remove(firstQuarterFinal);
                quarterFinalMatches.remove(secondQuarterFinal);
            }

            // Both fill blocks share one try block. When fewer than two quarter-finals remain,
            // get(1) throws before any setMatch on that side, so the side stays empty rather than
            // half filled, and any later block in the try is skipped.
            try {
                if (firstSemiFinal == null) {
                    Match firstQuarterFinal = quarterFinalMatches.get(0);
                    Match secondQuarterFinal = quarterFinalMatches.get(1);

                    bracket.getLeft().getLeft().setMatch(firstQuarterFinal);
                    bracket.getLeft().getRight().setMatch(secondQuarterFinal);

                    quarterFinalMatches.remove(firstQuarterFinal);
                    quarterFinalMatches.remove(secondQuarterFinal);
                }

                if (secondSemiFinal == null) {
                    Match firstQuarterFinal = quarterFinalMatches.get(0);
                    Match secondQuarterFinal = quarterFinalMatches.get(1);

                    bracket.getRight().getLeft().setMatch(firstQuarterFinal);
                    bracket.getRight().getRight().setMatch(secondQuarterFinal);

                    quarterFinalMatches.remove(firstQuarterFinal);
                    quarterFinalMatches.remove(secondQuarterFinal);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        // Read after every quarter placement, so quarter-finals placed by position also drive the
        // id lookup of their round-of-16 feeders.
        Match firstQuarterFinal = bracket.getLeft().getLeft().getMatch();
        Match secondQuarterFinal = bracket.getLeft().getRight().getMatch();
        Match thirdQuarterFinal = bracket.getRight().getLeft().getMatch();
        Match fourthQuarterFinal = bracket.getRight().getRight().getMatch();

        if(!roundOf16Matches.isEmpty()) {
            // Same pattern one level down. Each filled quarter slot pulls its two feeders by id
            // and removes them from the list; empty quarter slots then take the next two leftovers
            // in list order.
            if(firstQuarterFinal != null) {
                String firstRoundOf16Id = firstQuarterFinal.getChildren().get(0);
                String secondRoundOf16Id = firstQuarterFinal.getChildren().get(1);

                Match firstRoundOf16 = findMatchByNodeId(firstRoundOf16Id, roundOf16Matches);
                Match secondRoundOf16 = findMatchByNodeId(secondRoundOf16Id, roundOf16Matches);

                bracket.getLeft().getLeft().getLeft().setMatch(firstRoundOf16);
                bracket.getLeft().getLeft().getRight().setMatch(secondRoundOf16);

                roundOf16Matches.remove(firstRoundOf16);
                roundOf16Matches.remove(secondRoundOf16);
            }

            if(secondQuarterFinal !=  null) {
                String firstRoundOf16Id = secondQuarterFinal.getChildren().get(0);
                String secondRoundOf16Id = secondQuarterFinal.getChildren().get(1);

                Match firstRoundOf16 = findMatchByNodeId(firstRoundOf16Id, roundOf16Matches);
                Match secondRoundOf16 = findMatchByNodeId(secondRoundOf16Id, roundOf16Matches);

                bracket.getLeft().getRight().getLeft().setMatch(firstRoundOf16);
                bracket.getLeft().getRight().getRight().setMatch(secondRoundOf16);

                roundOf16Matches.remove(firstRoundOf16);
                roundOf16Matches.remove(secondRoundOf16);
            }

            if(thirdQuarterFinal !=  null) {
                String firstRoundOf16Id = thirdQuarterFinal.getChildren().get(0);
                String secondRoundOf16Id = thirdQuarterFinal.getChildren().get(1);

                Match firstRoundOf16 = findMatchByNodeId(firstRoundOf16Id, roundOf16Matches);
                Match secondRoundOf16 = findMatchByNodeId(secondRoundOf16Id, roundOf16Matches);

                bracket.getRight().getLeft().getLeft().setMatch(firstRoundOf16);
                bracket.getRight().getLeft().getRight().setMatch(secondRoundOf16);

                roundOf16Matches.remove(firstRoundOf16);
                roundOf16Matches.remove(secondRoundOf16);
            }

            if(fourthQuarterFinal !=  null) {
                String firstRoundOf16Id = fourthQuarterFinal.getChildren().get(0);
                String secondRoundOf16Id = fourthQuarterFinal.getChildren().get(1);

                Match firstRoundOf16 = findMatchByNodeId(firstRoundOf16Id, roundOf16Matches);
                Match secondRoundOf16 = findMatchByNodeId(secondRoundOf16Id, roundOf16Matches);

                bracket.getRight().getRight().getLeft().setMatch(firstRoundOf16);
                bracket.getRight().getRight().getRight().setMatch(secondRoundOf16);

                roundOf16Matches.remove(firstRoundOf16);
                roundOf16Matches.remove(secondRoundOf16);
            }

            // Example: quarter slots one to three are filled and slot four is empty. A round-of-16
            // list of eight has six of its matches linked and removed, which leaves two; those go
            // under the fourth quarter slot. The blocks run in slot order, so earlier empty slots
            // take leftovers first.
            try {
                if (firstQuarterFinal == null) {
                    Match firstRoundOf16 = roundOf16Matches.get(0);
                    Match secondRoundOf16 = roundOf16Matches.get(1);

                    bracket.getLeft().getLeft().getLeft().setMatch(firstRoundOf16);
                    bracket.getLeft().getLeft().getRight().setMatch(secondRoundOf16);

                    roundOf16Matches.remove(firstRoundOf16);
                    roundOf16Matches.remove(secondRoundOf16);
                }

                if (secondQuarterFinal == null) {
                    Match firstRoundOf16 = roundOf16Matches.get(0);
                    Match secondRoundOf16 = roundOf16Matches.get(1);

                    bracket.getLeft().getRight().getLeft().setMatch(firstRoundOf16);
                    bracket.getLeft().getRight().getRight().setMatch(secondRoundOf16);

                    roundOf16Matches.remove(firstRoundOf16);
                    roundOf16Matches.remove(secondRoundOf16);
                }

                if (thirdQuarterFinal == null) {
                    Match firstRoundOf16 = roundOf16Matches.get(0);
                    Match secondRoundOf16 = roundOf16Matches.get(1);

                    bracket.getRight().getLeft().getLeft().setMatch(firstRoundOf16);
                    bracket.getRight().getLeft().getRight().setMatch(secondRoundOf16);

                    roundOf16Matches.remove(firstRoundOf16);
                    roundOf16Matches.remove(secondRoundOf16);
                }

                if (fourthQuarterFinal == null) {
                    Match firstRoundOf16 = roundOf16Matches.get(0);
                    Match secondRoundOf16 = roundOf16Matches.get(1);

                    bracket.getRight().getRight().getLeft().setMatch(firstRoundOf16);
                    bracket.getRight().getRight().getRight().setMatch(secondRoundOf16);

                    roundOf16Matches.remove(firstRoundOf16);
                    roundOf16Matches.remove(secondRoundOf16);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used when the quarter-finals are the deepest round with data. Up to four are placed left to
     * right in list order. Round-of-16 matches then follow the same id-then-position placement as
     * in assignWithFallback.
     */
    private void assignQuarterFallback() {
        Match firstQuarterFinal = quarterFinalMatches.get(0);
        Match secondQuarterFinal = null;
        Match thirdQuarterFinal = null;
        Match fourthQuarterFinal = null;

        // Each index has its own try block, so a list of two fills the first two quarter slots and
        // leaves the right half empty.
        try {
            secondQuarterFinal = quarterFinalMatches.get(1);
        } catch (IndexOutOfBoundsException ignored) { }

        try {
            thirdQuarterFinal = quarterFinalMatches.get(2);
        } catch (IndexOutOfBoundsException ignored) { }

        try {
            fourthQuarterFinal = quarterFinalMatches.get(3);
        } catch (IndexOutOfBoundsException ignored) { }

        if(firstQuarterFinal != null) bracket.getLeft().getLeft().setMatch(firstQuarterFinal);
        if(secondQuarterFinal != null) bracket.getLeft().getRight().setMatch(secondQuarterFinal);
        if(thirdQuarterFinal != null) bracket.getRight().getLeft().setMatch(thirdQuarterFinal);
        if(fourthQuarterFinal != null) bracket.getRight().getRight().setMatch(fourthQuarterFinal);

        // Despite their names, these four variables hold the quarter-final slots just filled. They
        // are the parents whose child ids locate the round-of-16 matches below.
        Match firstRoundOf16 = bracket.getLeft().getLeft().getMatch();
        Match secondRoundOf16 = bracket.getLeft().getRight().getMatch();
        Match thirdRoundOf16 = bracket.getRight().getLeft().getMatch();
        Match fourthRoundOf16 = bracket.getRight().getRight().getMatch();

        if(!roundOf16Matches.isEmpty()) {
            if(firstRoundOf16 != null) {
                String firstRoundOf16Id = firstRoundOf16.getChildren().get(0);
                String secondRoundOf16Id = firstRoundOf16.getChildren().get(1);

                Match firstRoundOf16Match = findMatchByNodeId(firstRoundOf16Id, roundOf16Matches);
                Match secondRoundOf16Match = findMatchByNodeId(secondRoundOf16Id, roundOf16Matches);

                bracket.getLeft().getLeft().getLeft().setMatch(firstRoundOf16Match);
                bracket.getLeft().getLeft().getRight().setMatch(secondRoundOf16Match);

                roundOf16Matches.remove(firstRoundOf16Match);
                roundOf16Matches.remove(secondRoundOf16Match);
            }

            if(secondRoundOf16 !=  null) {
                String firstRoundOf16Id = secondRoundOf16.getChildren().get(0);
                String secondRoundOf16Id = secondRoundOf16.getChildren().get(1);

                Match firstRoundOf16Match = findMatchByNodeId(firstRoundOf16Id, roundOf16Matches);
                Match secondRoundOf16Match = findMatchByNodeId(secondRoundOf16Id, roundOf16Matches);

                bracket.getLeft().getRight().getLeft().setMatch(firstRoundOf16Match);
                bracket.getLeft().getRight().getRight().setMatch(secondRoundOf16Match);

                roundOf16Matches.remove(firstRoundOf16Match);
                roundOf16Matches.remove(secondRoundOf16Match);
            }

            if(thirdRoundOf16 !=  null) {
                String firstRoundOf16Id = thirdRoundOf16.getChildren().get(0);
                String secondRoundOf16Id = thirdRoundOf16.getChildren().get(1);

                Match firstRoundOf16Match = findMatchByNodeId(firstRoundOf16Id, roundOf16Matches);
                Match secondRoundOf16Match = findMatchByNodeId(secondRoundOf16Id, roundOf16Matches);

                bracket.getRight().getLeft().getLeft().setMatch(firstRoundOf16Match);
                bracket.getRight().getLeft().getRight().setMatch(secondRoundOf16Match);

                roundOf16Matches.remove(firstRoundOf16Match);
                roundOf16Matches.remove(secondRoundOf16Match);
            }

            if(fourthRoundOf16 !=  null) {
                String firstRoundOf16Id = fourthRoundOf16.getChildren().get(0);
                String secondRoundOf16Id = fourthRoundOf16.getChildren().get(1);

                Match firstRoundOf16Match = findMatchByNodeId(firstRoundOf16Id, roundOf16Matches);
                Match secondRoundOf16Match = findMatchByNodeId(secondRoundOf16Id, roundOf16Matches);

                bracket.getRight().getRight().getLeft().setMatch(firstRoundOf16Match);
                bracket.getRight().getRight().getRight().setMatch(secondRoundOf16Match);

                roundOf16Matches.remove(firstRoundOf16Match);
                roundOf16Matches.remove(secondRoundOf16Match);
            }

            try {
                if (firstRoundOf16 == null) {
                    Match firstRoundOf16Match = roundOf16Matches.get(0);
                    Match secondRoundOf16Match = roundOf16Matches.get(1);

                    bracket.getLeft().getLeft().getLeft().setMatch(firstRoundOf16Match);
                    bracket.getLeft().getLeft().getRight().setMatch(secondRoundOf16Match);

                    roundOf16Matches.remove(firstRoundOf16Match);
                    roundOf16Matches.remove(secondRoundOf16Match);
                }

                if (secondRoundOf16 == null) {
                    Match firstRoundOf16Match = roundOf16Matches.get(0);
                    Match secondRoundOf16Match = roundOf16Matches.get(1);

                    bracket.getLeft().getRight().getLeft().setMatch(firstRoundOf16Match);
                    bracket.getLeft().getRight().getRight().setMatch(secondRoundOf16Match);

                    roundOf16Matches.remove(firstRoundOf16Match);
                    roundOf16Matches.remove(secondRoundOf16Match);
                }

                if (thirdRoundOf16 == null) {
                    Match firstRoundOf16Match = roundOf16Matches.get(0);
                    Match secondRoundOf16Match = roundOf16Matches.get(1);

                    bracket.getRight().getLeft().getLeft().setMatch(firstRoundOf16Match);
                    bracket.getRight().getLeft().getRight().setMatch(secondRoundOf16Match);

                    roundOf16Matches.remove(firstRoundOf16Match);
                    roundOf16Matches.remove(secondRoundOf16Match);
                }

                if (fourthRoundOf16 == null) {
                    Match firstRoundOf16Match = roundOf16Matches.get(0);
                    Match secondRoundOf16Match = roundOf16Matches.get(1);

                    bracket.getRight().getRight().getLeft().setMatch(firstRoundOf16Match);
                    bracket.getRight().getRight().getRight().setMatch(secondRoundOf16Match);

                    roundOf16Matches.remove(firstRoundOf16Match);
                    roundOf16Matches.remove(secondRoundOf16Match);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used when only round-of-16 matches exist. The list is laid across the eight leaf slots left
     * to right, starting with the leftmost slot of the left half.
     */
    private void assignRoundOf16Fallback() {
        Match firstRoundOf16 = roundOf16Matches.get(0);
        Match secondRoundOf16 = null;
        Match thirdRoundOf16 = null;
        Match fourthRoundOf16 = null;
        Match fifthRoundOf16 = null;
        Match sixthRoundOf16 = null;
        Match seventhRoundOf16 = null;
        Match eighthRoundOf16 = null;

        // The gets stop at the first missing index. With five matches, for example, slots one to
        // five are filled and six to eight receive null.
        try {
            secondRoundOf16 = roundOf16Matches.get(1);
            thirdRoundOf16 = roundOf16Matches.get(2);
            fourthRoundOf16 = roundOf16Matches.get(3);
            fifthRoundOf16 = roundOf16Matches.get(4);
            sixthRoundOf16 = roundOf16Matches.get(5);
            seventhRoundOf16 = roundOf16Matches.get(6);
            eighthRoundOf16 = roundOf16Matches.get(7);
        } catch (IndexOutOfBoundsException ignored) {
            // An incomplete round fills the slots up to its last match and leaves the rest empty
        }

        // Slots after the last available match are set to null explicitly, which bindBracketViews
        // treats the same as an empty slot.
        if(firstRoundOf16 != null) {
            bracket.getLeft().getLeft().getLeft().setMatch(firstRoundOf16);
            bracket.getLeft().getLeft().getRight().setMatch(secondRoundOf16);
            bracket.getLeft().getRight().getLeft().setMatch(thirdRoundOf16);
            bracket.getLeft().getRight().getRight().setMatch(fourthRoundOf16);
            bracket.getRight().getLeft().getLeft().setMatch(fifthRoundOf16);
            bracket.getRight().getLeft().getRight().setMatch(sixthRoundOf16);
            bracket.getRight().getRight().getLeft().setMatch(seventhRoundOf16);
            bracket.getRight().getRight().getRight().setMatch(eighthRoundOf16);
        }
    }

    /**
     * Each filled slot is bound to a fixed pair of team views. The final uses team27 and team28,
     * and the left and right semi-finals use team25/26 and team29/30. Quarter-finals in slot order
     * use team9 through team16. The left-half leaves use team1 through team8 and the right-half
     * leaves team17 through team24. Empty slots are not touched, so their views keep the layout's
     * defaults.
     */
    private void bindBracketViews(View view) {
        //Final
        if(bracket.getMatch() != null) {
            // The first trio of views gets the first leg's local team and the second trio its
            // visitor, as bindMatch lays them out.
            ImageView teamLogo1 = view.findViewById(R.id.play_off_fragment_team27_logo);
            TextView teamName1 = view.findViewById(R.id.play_off_fragment_team27_name);
            TextView teamScore1 = view.findViewById(R.id.play_off_fragment_team27_score);

            ImageView teamLogo2 = view.findViewById(R.id.play_off_fragment_team28_logo);
            TextView teamName2 = view.findViewById(R.id.play_off_fragment_team28_name);
            TextView teamScore2 = view.findViewById(R.id.play_off_fragment_team28_score);

            bindMatch(
                    bracket.getMatch(),
                    teamLogo1,
                    teamName1,
                    teamScore1,
                    teamLogo2,
                    teamName2,
                    teamScore2
            );
        }

        //Semi-Final 1 & 2
        if(bracket.getLeft().getMatch() != null) {
            ImageView teamLogo1 = view.findViewById(R.id.play_off_fragment_team25_logo);
            TextView teamName1 = view.findViewById(R.id.play_off_fragment_team25_name);
            TextView teamScore1 = view.findViewById(R.id.play_off_fragment_team25_score);

            ImageView teamLogo2 = view.findViewById(R.id.play_off_fragment_team26_logo);
            TextView teamName2 = view.findViewById(R.id.play_off_fragment_team26_name);
            TextView teamScore2 = view.findViewById(R.id.play_off_fragment_team26_score);

            bindMatch(
                    bracket.getLeft().getMatch(),
                    teamLogo1,
                    teamName1,
                    teamScore1,
                    teamLogo2,
                    teamName2,
                    teamScore2
            );
        }

        if(bracket.getRight().getMatch() != null) {
            ImageView teamLogo1 = view.findViewById(R.id.play_off_fragment_team29_logo);
            TextView teamName1 = view.findViewById(R.id.play_off_fragment_team29_name);
            TextView teamScore1 = view.findViewById(R.id.play_off_fragment_team29_score);

            ImageView teamLogo2 = view.findViewById(R.id.play_off_fragment_team30_logo);
            TextView teamName2 = view.findViewById(R.id.play_off_fragment_team30_name);
            TextView teamScore2 = view.findViewById(R.id.play_off_fragment_team30_score);

            bindMatch(
                    bracket.getRight().getMatch(),
                    teamLogo1,
                    teamName1,
                    teamScore1,
                    teamLogo2,
                    teamName2,
                    teamScore2
            );
        }

        //Quarter-Final 1 to 4
        if(bracket.getLeft().getLeft().getMatch() != null) {
            ImageView teamLogo1 = view.findViewById(R.id.play_off_fragment_team9_logo);
            TextView teamName1 = view.findViewById(R.id.play_off_fragment_team9_name);
            TextView teamScore1 = view.findViewById(R.id.play_off_fragment_team9_score);

            ImageView teamLogo2 = view.findViewById(R.id.play_off_fragment_team10_logo);
            TextView teamName2 = view.findViewById(R.id.play_off_fragment_team10_name);
            TextView teamScore2 = view.findViewById(R.id.play_off_fragment_team10_score);

            bindMatch(
                    bracket.getLeft().getLeft().getMatch(),
                    teamLogo1,
                    teamName1,
                    teamScore1,
                    teamLogo2,
                    teamName2,
                    teamScore2
            );
        }

        if(bracket.getLeft().getRight().getMatch() != null) {
            ImageView teamLogo1 = view.findViewById(R.id.play_off_fragment_team11_logo);
            TextView teamName1 = view.findViewById(R.id.play_off_fragment_team11_name);
            TextView teamScore1 = view.findViewById(R.id.play_off_fragment_team11_score);

            ImageView teamLogo2 = view.findViewById(R.id.play_off_fragment_team12_logo);
            TextView teamName2 = view.findViewById(R.id.play_off_fragment_team12_name);
            TextView teamScore2 = view.findViewById(R.id.play_off_fragment_team12_score);

            bindMatch(
                    bracket.getLeft().getRight().getMatch(),
                    teamLogo1,
                    teamName1,
                    teamScore1,
                    teamLogo2,
                    teamName2,
                    teamScore2
            );
        }

        if(bracket.getRight().getLeft().getMatch() != null) {
            ImageView teamLogo1 = view.findViewById(R.id.play_off_fragment_team13_logo);
            TextView teamName1 = view.findViewById(R.id.play_off_fragment_team13_name);
            TextView teamScore1 = view.findViewById(R.id.play_off_fragment_team13_score);

            ImageView teamLogo2 = view.findViewById(R.id.play_off_fragment_team14_logo);
            TextView teamName2 = view.findViewById(R.id.play_off_fragment_team14_name);
            TextView teamScore2 = view.findViewById(R.id.play_off_fragment_team14_score);

            bindMatch(
                    bracket.getRight().getLeft().getMatch(),
                    teamLogo1,
                    teamName1,
                    teamScore1,
                    teamLogo2,
                    teamName2,
                    teamScore2
            );
        }

        if(bracket.getRight().getRight().getMatch() != null) {
            ImageView teamLogo1 = view.findViewById(R.id.play_off_fragment_team15_logo);
            TextView teamName1 = view.findViewById(R.id.play_off_fragment_team15_name);
            TextView teamScore1 = view.findViewById(R.id.play_off_fragment_team15_score);

            ImageView teamLogo2 = view.findViewById(R.id.play_off_fragment_team16_logo);
            TextView teamName2 = view.findViewById(R.id.play_off_fragment_team16_name);
            TextView teamScore2 = view.findViewById(R.id.play_off_fragment_team16_score);

            bindMatch(
                    bracket.getRight().getRight().getMatch(),
                    teamLogo1,
                    teamName1,
                    teamScore1,
                    teamLogo2,
                    teamName2,
                    teamScore2
            );
        }

        //Round Of 16 1 to 8
        if(bracket.getLeft().getLeft().getLeft().getMatch() != null) {
            ImageView teamLogo1 = view.findViewById(R.id.play_off_fragment_team1_logo);
            TextView teamName1 = view.findViewById(R.id.play_off_fragment_team1_name);
            TextView teamScore1 = view.findViewById(R.id.play_off_fragment_team1_score);

            ImageView teamLogo2 = view.findViewById(R.id.play_off_fragment_team2_logo);
            TextView teamName2 = view.findViewById(R.id.play_off_fragment_team2_name);
            TextView teamScore2 = view.findViewById(R.id.play_off_fragment_team2_score);

            bindMatch(
                    bracket.getLeft().getLeft().getLeft().getMatch(),
                    teamLogo1,
                    teamName1,
                    teamScore1,
                    teamLogo2,
                    teamName2,
                    teamScore2
            );
        }

        if(bracket.getLeft().getLeft().getRight().getMatch() != null) {
            ImageView teamLogo1 = view.findViewById(R.id.play_off_fragment_team3_logo);
            TextView teamName1 = view.findViewById(R.id.play_off_fragment_team3_name);
            TextView teamScore1 = view.findViewById(R.id.play_off_fragment_team3_score);

            ImageView teamLogo2 = view.findViewById(R.id.play_off_fragment_team4_logo);
            TextView teamName2 = view.findViewById(R.id.play_off_fragment_team4_name);
            TextView teamScore2 = view.findViewById(R.id.play_off_fragment_team4_score);

            bindMatch(
                    bracket.getLeft().getLeft().getRight().getMatch(),
                    teamLogo1,
                    teamName1,
                    teamScore1,
                    teamLogo2,
                    teamName2,
                    teamScore2
            );
        }

        if(bracket.getLeft().getRight().getLeft().getMatch() != null) {
            ImageView teamLogo1 = view.findViewById(R.id.play_off_fragment_team5_logo);
            TextView teamName1 = view.findViewById(R.id.play_off_fragment_team5_name);
            TextView teamScore1 = view.findViewById(R.id.play_off_fragment_team5_score);

            ImageView teamLogo2 = view.findViewById(R.id.play_off_fragment_team6_logo);
            TextView teamName2 = view.findViewById(R.id.play_off_fragment_team6_name);
            TextView teamScore2 = view.findViewById(R.id.play_off_fragment_team6_score);

            bindMatch(
                    bracket.getLeft().getRight().getLeft().getMatch(),
                    teamLogo1,
                    teamName1,
                    teamScore1,
                    teamLogo2,
                    teamName2,
                    teamScore2
            );
        }

        if(bracket.getLeft().getRight().getRight().getMatch() != null) {
            ImageView teamLogo1 = view.findViewById(R.id.play_off_fragment_team7_logo);
            TextView teamName1 = view.findViewById(R.id.play_off_fragment_team7_name);
            TextView teamScore1 = view.findViewById(R.id.play_off_fragment_team7_score);

            ImageView teamLogo2 = view.findViewById(R.id.play_off_fragment_team8_logo);
            TextView teamName2 = view.findViewById(R.id.play_off_fragment_team8_name);
            TextView teamScore2 = view.findViewById(R.id.play_off_fragment_team8_score);

            bindMatch(
                    bracket.getLeft().getRight().getRight().getMatch(),
                    teamLogo1,
                    teamName1,
                    teamScore1,
                    teamLogo2,
                    teamName2,
                    teamScore2
            );
        }

        if(bracket.getRight().getLeft().getLeft().getMatch() != null) {
            ImageView teamLogo1 = view.findViewById(R.id.play_off_fragment_team17_logo);
            TextView teamName1 = view.findViewById(R.id.play_off_fragment_team17_name);
            TextView teamScore1 = view.findViewById(R.id.play_off_fragment_team17_score);

            ImageView teamLogo2 = view.findViewById(R.id.play_off_fragment_team18_logo);
            TextView teamName2 = view.findViewById(R.id.play_off_fragment_team18_name);
            TextView teamScore2 = view.findViewById(R.id.play_off_fragment_team18_score);

            bindMatch(
                    bracket.getRight().getLeft().getLeft().getMatch(),
                    teamLogo1,
                    teamName1,
                    teamScore1,
                    teamLogo2,
                    teamName2,
                    teamScore2
            );
        }

        if(bracket.getRight().getLeft().getRight().getMatch() != null) {
            ImageView teamLogo1 = view.findViewById(R.id.play_off_fragment_team19_logo);
            TextView teamName1 = view.findViewById(R.id.play_off_fragment_team19_name);
            TextView teamScore1 = view.findViewById(R.id.play_off_fragment_team19_score);

            ImageView teamLogo2 = view.findViewById(R.id.play_off_fragment_team20_logo);
            TextView teamName2 = view.findViewById(R.id.play_off_fragment_team20_name);
            TextView teamScore2 = view.findViewById(R.id.play_off_fragment_team20_score);

            bindMatch(
                    bracket.getRight().getLeft().getRight().getMatch(),
                    teamLogo1,
                    teamName1,
                    teamScore1,
                    teamLogo2,
                    teamName2,
                    teamScore2
            );
        }

        if(bracket.getRight().getRight().getLeft().getMatch() != null) {
            ImageView teamLogo1 = view.findViewById(R.id.play_off_fragment_team21_logo);
            TextView teamName1 = view.findViewById(R.id.play_off_fragment_team21_name);
            TextView teamScore1 = view.findViewById(R.id.play_off_fragment_team21_score);

            ImageView teamLogo2 = view.findViewById(R.id.play_off_fragment_team22_logo);
            TextView teamName2 = view.findViewById(R.id.play_off_fragment_team22_name);
            TextView teamScore2 = view.findViewById(R.id.play_off_fragment_team22_score);

            bindMatch(
                    bracket.getRight().getRight().getLeft().getMatch(),
                    teamLogo1,
                    teamName1,
                    teamScore1,
                    teamLogo2,
                    teamName2,
                    teamScore2
            );
        }

        if(bracket.getRight().getRight().getRight().getMatch() != null) {
            ImageView teamLogo1 = view.findViewById(R.id.play_off_fragment_team23_logo);
            TextView teamName1 = view.findViewById(R.id.play_off_fragment_team23_name);
            TextView teamScore1 = view.findViewById(R.id.play_off_fragment_team23_score);

            ImageView teamLogo2 = view.findViewById(R.id.play_off_fragment_team24_logo);
            TextView teamName2 = view.findViewById(R.id.play_off_fragment_team24_name);
            TextView teamScore2 = view.findViewById(R.id.play_off_fragment_team24_score);

            bindMatch(
                    bracket.getRight().getRight().getRight().getMatch(),
                    teamLogo1,
                    teamName1,
                    teamScore1,
                    teamLogo2,
                    teamName2,
                    teamScore2
            );
        }
    }

    /**
     * When the league has no playoff ranking, the third-place card and its four separators are
     * hidden and no match is bound, even if one was parsed.
     */
    private void bindThirdPlaceMatch(View view) {
        if(!StandingsActivity.selectedLeague.hasPlayOffRanking()) {
            View separator1 = view.findViewById(R.id.play_off_ranking_separator_1);
            View separator2 = view.findViewById(R.id.play_off_ranking_separator_2);
            View separator3 = view.findViewById(R.id.play_off_ranking_separator_3);
            View separator4 = view.findViewById(R.id.play_off_ranking_separator_4);
            View rankingCardView = view.findViewById(R.id.play_off_ranking_card_view);

            separator1.setVisibility(View.GONE);
            separator2.setVisibility(View.GONE);
            separator3.setVisibility(View.GONE);
            separator4.setVisibility(View.GONE);
            rankingCardView.setVisibility(View.GONE);

            return;
        }

        if(!thirdPlaceMatches.isEmpty()) {
            // Only the first parsed third-place match is shown, on the team31 and team32 views.
            Match match = thirdPlaceMatches.get(0);

            ImageView team31Logo = view.findViewById(R.id.play_off_fragment_team31_logo);
            TextView team31Name = view.findViewById(R.id.play_off_fragment_team31_name);
            TextView team31Score = view.findViewById(R.id.play_off_fragment_team31_score);

            ImageView team32Logo = view.findViewById(R.id.play_off_fragment_team32_logo);
            TextView team32Name = view.findViewById(R.id.play_off_fragment_team32_name);
            TextView team32Score = view.findViewById(R.id.play_off_fragment_team32_score);

            bindMatch(match, team31Logo, team31Name, team31Score, team32Logo, team32Name, team32Score);
        }
    }

    /**
     * Logos and names come from the first leg only, so the first trio always shows that leg's
     * local team and the second trio its visitor, whatever the second leg holds.
     */
    private void bindMatch(Match match, ImageView teamLogo1, TextView teamName1, TextView teamScore1,
            ImageView teamLogo2, TextView teamName2, TextView teamScore2) {

        // Glide loads each logo asynchronously into its view using the stored context, so context
        // must already be set by onCreateView.
        Glide.with(context)
                .load(match.getFirstLeg().getLocalTeam().getLogoPath())
                .into(teamLogo1);

        Glide.with(context)
                .load(match.getFirstLeg().getVisitorTeam().getLogoPath())
                .into(teamLogo2);

        // Each name goes through teamDisplayName, which prefers the Persian name and falls back to
        // the plain name.
        teamName1.setText(teamDisplayName(match.getFirstLeg().getLocalTeam()));
        teamName2.setText(teamDisplayName(match.getFirstLeg().getVisitorTeam()));

        String team1Score;
        String team2Score;

        // Worked example: team A beats B 2-1 at home in the first leg, and B wins 1-0 at home in
        // the second. That gives A 2 + 0 = 2 and B 1 + 1 = 2. Penalty scores are not part of this
        // sum and are not shown.
        if(match.getSecondLeg() != null) {
            // Aggregate over both legs; the teams swap sides in the second leg
            team1Score = String.valueOf(match.getFirstLeg().getLocalTeam().getScore() + match.getSecondLeg().getVisitorTeam().getScore());
            team2Score = String.valueOf(match.getFirstLeg().getVisitorTeam().getScore() + match.getSecondLeg().getLocalTeam().getScore());
        } else {
            // For a single-leg match with status "NS", both sides show "?" instead of the stored
            // goal counts. Any other status shows the first-leg goals as they are.
            if(match.getFirstLeg().getStatus().equals("NS")) {
                team1Score = "?";
                team2Score = "?";
            } else {
                team1Score = String.valueOf(match.getFirstLeg().getLocalTeam().getScore());
                team2Score = String.valueOf(match.getFirstLeg().getVisitorTeam().getScore());
            }
        }

        teamScore1.setText(team1Score);
        teamScore2.setText(team2Score);

        // The typeface is applied on every bind because these views come straight from the layout
        // and carry its default font.
        teamName1.setTypeface(typeface);
        teamName2.setTypeface(typeface);
        teamScore1.setTypeface(typeface);
        teamScore2.setTypeface(typeface);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels only requests carrying this fragment's tag, so a response cannot arrive after
        // teardown. A screen that only stops keeps them, so the bracket still fills on return.
        cancelRequests(requestTag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each instance makes its own queue, so its threads are stopped with it.
        if (requestQueue != null) requestQueue.stop();
    }

    /**
     * Each element is read with getString, so numeric child ids arrive as their text. That is what
     * lets them be compared with node ids as strings in findMatchByNodeId.
     */
    private ArrayList<String> jsonArrayToList(JSONArray jsonArray) throws JSONException {
        int length = jsonArray.length();
        ArrayList<String> stringList = new ArrayList<>();

        for (int i=0; i<length; i++) {
            stringList.add(jsonArray.getString(i));
        }

        return stringList;
    }

    /**
     * A Persian name equal to the text "null" is treated as absent, and the plain name is shown
     * instead.
     */
    private String teamDisplayName(Team team) {
        if(team.getPersianName().equals("null"))
            return team.getName();

        return team.getPersianName();
    }

    private void enqueueRequest(Request request, String tag) {
        // The tag must be set before the request is added so that cancelAll with the same tag in
        // onDestroyView finds it.
        request.setTag(tag);

        getRequestQueue().add(request);
    }

    private void cancelRequests(String tag) {
        // Uses the same lazily built queue as enqueueRequest, so it reaches every request that
        // method added under this tag.
        getRequestQueue().cancelAll(tag);
    }

    private RequestQueue getRequestQueue() {
        // Created on first use from the stored context, so the first call must come after
        // onCreateView. Each fragment instance gets its own queue, which onDestroy stops.
        if(requestQueue == null) requestQueue = Volley.newRequestQueue(context);

        return requestQueue;
    }
}
