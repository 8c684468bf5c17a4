/*
 * Drives the predict tab. It loads the seasons open for forecasts together with their stages and
 * rounds, selects the first one, builds the week spinner from it, and loads the chosen week's
 * fixtures. Those fixtures are flattened into items as day-header strings, each followed by that
 * day's Fixture rows. Every fixture load copies in the forecasts stored in SQLite, and once a day
 * syncForecasts refreshes that store and merges again. All requests share one Volley queue tagged
 * REQUEST_TAG. The adapters hold the seasons and items lists by reference, and selectSeason must
 * run before loadFixtures because loadFixtures reads weekAdapter.
 */
package Predict;

import Utils.CustomUtils;
import Utils.Fonts;
import Utils.RecyclerItemClickListener;
import Utils.Server;

import adapters.PredictMatchesAdapter;
import adapters.SeasonAdapter;
import adapters.SeasonWeekAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.jalneren.capitan.R;

import database.DatabaseController;
import database.DatabaseLoadTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import register.UserSession;

/**
 * The predict tab: the seasons open for prediction, a week spinner (stages or rounds) and the
 * fixtures of the chosen week under date headers, with the user's forecasts merged in.
 */
public class PredictFragment extends Fragment {

    /**
     * addRequest stamps this tag on every request, so onDestroy can cancel all pending requests in
     * one call.
     */
    private static final String REQUEST_TAG = "PREDICT_REQUEST_TAG";
    private Context context;
    private RequestQueue requestQueue;

    private ProgressBar progressBar;
    private TextView responseMessage;
    private Spinner weekSpinner;
    private RecyclerView matchesRecycler;
    private SeasonAdapter seasonAdapter;
    private SeasonWeekAdapter weekAdapter;
    private PredictMatchesAdapter matchesAdapter;

    /**
     * These lists are the same instances handed to SeasonAdapter and PredictMatchesAdapter. They
     * are changed in place and then notified, so swapping in new lists would leave the adapters
     * showing the old ones.
     */
    private ArrayList<Season> seasons = new ArrayList<>();
    // Date headers (String) followed by that day's fixtures
    private ArrayList<Object> items = new ArrayList<>();
    /**
     * selectedSeason indexes seasons. selectedWeek indexes the current season's stages when it is
     * active and its rounds otherwise.
     */
    private int selectedSeason;
    private int selectedWeek;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.predict_fragment_layout, container, false);
        context = view.getContext();

        progressBar = (ProgressBar) view.findViewById(R.id.predict_progress_bar);
        CustomUtils.changeProgressBarColor(progressBar, context);
        responseMessage = (TextView) view.findViewById(R.id.predict_response_message);
        responseMessage.setTypeface(Fonts.get_iran_sans_bold_font(context));

        RecyclerView seasonRecycler = (RecyclerView) view.findViewById(R.id.predict_season_recycler_view);
        // The third argument turns on reverse layout, so the first season is drawn at the
        // right-hand end of the strip.
        seasonRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true));
        seasonAdapter = new SeasonAdapter(context, seasons);
        seasonRecycler.setAdapter(seasonAdapter);
        seasonRecycler.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping the season that is already selected still rebuilds the spinner and
                // reloads its first week.
                selectSeason(position);
            }
        }));

        weekSpinner = (Spinner) view.findViewById(R.id.predict_week_spinner);
        weekSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner reports its first selection by itself; that week is loading already.
                if (!weekAdapter.isSelected()) {
                    // The flag lives on the adapter, and selectSeason replaces the adapter each
                    // time. The first callback is dropped only when it reports selectedWeek, which
                    // selectSeason has already requested. For example, after a season change the
                    // first callback at position 0 is skipped.
                    weekAdapter.setSelected(true);
                    if (position == selectedWeek) return;
                }
                // Any later selection, or a first one at a different position, stores the index
                // and reloads.
                selectedWeek = position;
                loadFixtures();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        matchesRecycler = (RecyclerView) view.findViewById(R.id.predict_matches_recycler_view);
        matchesRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        matchesAdapter = new PredictMatchesAdapter(context, items);
        matchesRecycler.setAdapter(matchesAdapter);

        // Both calls start requests that run in parallel. Whichever finishes last does the final
        // merge, so the forecasts appear whichever response comes back first.
        loadSeasons();
        syncForecasts();
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancelling by tag keeps pending responses from reaching listeners that would touch the
        // views of a destroyed fragment.
        if (requestQueue != null) requestQueue.cancelAll(REQUEST_TAG);
        super.onDestroy();
    }

    private RequestQueue getRequestQueue() {
        // The queue is created on the first request and then reused for the fragment's lifetime.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        return requestQueue;
    }

    private void addRequest(Request request) {
        request.setTag(REQUEST_TAG);
        getRequestQueue().add(request);
    }

    /**
     * There are three outcomes. (true, false) shows only the bar, (false, true) shows only the
     * message, and (false, false) shows only the list. The list uses INVISIBLE rather than GONE,
     * so it keeps its place in the layout.
     */
    private void showState(boolean loading, boolean empty) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        matchesRecycler.setVisibility(loading || empty ? View.INVISIBLE : View.VISIBLE);
        responseMessage.setVisibility(!loading && empty ? View.VISIBLE : View.GONE);
    }

    private Response.ErrorListener errorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the progress bar is hidden here; the list and message keep whatever
                // visibility showState last gave them.
                Server.errorHandler(context, error);
                progressBar.setVisibility(View.GONE);
            }
        };
    }

    private void loadSeasons() {
        showState(true, false);
        // include=stages,rounds makes the server embed both arrays that parseSeason reads.
        String url = Server.domain + Server.api + "/seasons?filters=status:forecast&include=stages,rounds";
        addRequest(new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A JSONException stops at the first broken season. Seasons added before it
                    // are kept and shown.
                    JSONArray data = response.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        seasons.add(parseSeason(data.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                seasonAdapter.notifyDataSetChanged();
                if (seasons.isEmpty()) {
                    showState(false, true);
                } else {
                    // Selecting the first season also loads its first week.
                    selectSeason(0);
                }
            }
        }, errorListener()));
    }

    /**
     * getString, getBoolean and getJSONArray throw when a key is missing, so one incomplete season
     * ends the loop in loadSeasons.
     */
    private Season parseSeason(JSONObject seasonJson) throws JSONException {
        Season season = new Season();
        season.setId(seasonJson.getString("id"));
        season.setName(seasonJson.getString("name"));
        season.setDescription(seasonJson.getString("description"));
        season.setSlug(seasonJson.getString("slug"));
        // This flag decides whether loadFixtures filters by stage or by round.
        season.setActive(seasonJson.getBoolean("active"));

        JSONArray stages = seasonJson.getJSONArray("stages");
        for (int i = 0; i < stages.length(); i++) {
            Stage stage = new Stage();
            stage.setId(stages.getJSONObject(i).getString("id"));
            stage.setName(stages.getJSONObject(i).getString("name"));
            stage.setTitle(stages.getJSONObject(i).getString("title"));
            season.getStages().add(stage);
        }

        JSONArray rounds = seasonJson.getJSONArray("rounds");
        for (int i = 0; i < rounds.length(); i++) {
            Round round = new Round();
            round.setId(rounds.getJSONObject(i).getString("id"));
            round.setNumber(rounds.getJSONObject(i).getString("number"));
            season.getRounds().add(round);
        }
        return season;
    }

    private void selectSeason(int position) {
        selectedSeason = position;
        // The week resets to 0 because the new season's stages or rounds may be fewer than the old
        // ones.
        selectedWeek = 0;
        weekAdapter = new SeasonWeekAdapter(seasons.get(position), context);
        // setAdapter makes the spinner report its own first selection, which onItemSelected
        // filters out.
        weekSpinner.setAdapter(weekAdapter);
        loadFixtures();
    }

    private void loadFixtures() {
        Season season = seasons.get(selectedSeason);
        // A season with no weeks empties the list and shows the message without sending a request.
        // It also never reaches get(selectedWeek) on an empty list.
        if (weekAdapter.getCount() <= 0) {
            items.clear();
            matchesAdapter.notifyDataSetChanged();
            showState(false, true);
            return;
        }
        showState(true, false);

        // Active seasons are picked by stage, the others by round (see SeasonWeekAdapter).
        String filter = season.isActive() ?
                "stage_id:" + season.getStages().get(selectedWeek).getId() :
                "round_id:" + season.getRounds().get(selectedWeek).getId();
        // For example, an active season with id 12 whose first stage has id 34 requests
        // "/seasons/12/fixtures?filters=stage_id:34&include=teams,last_results". The spinner's
        // positions must line up with the stages or rounds list.
        String url = Server.domain + Server.api + "/seasons/" + season.getId()
                + "/fixtures?filters=" + filter + "&include=teams,last_results";

        addRequest(new JsonArrayRequest(Request.Method.GET, url, (JSONArray) null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // items is cleared only when the new response arrives. If parsing fails partway,
                // the fixtures parsed before the bad one are still shown.
                items.clear();
                try {
                    parseFixtures(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The merge runs before notifying, so the first draw already carries the user's
                // predictions.
                mergeForecasts();
                matchesAdapter.notifyDataSetChanged();
                showState(false, items.isEmpty());
            }
        }, errorListener()));
    }

    private void parseFixtures(JSONArray fixtures) throws JSONException {
        // lastDate starts as "", so the first fixture always gets a header. For example, starts on
        // days D1, D1, D2 give items [header D1, f1, f2, header D2, f3].
        String lastDate = "";
        for (int i = 0; i < fixtures.length(); i++) {
            Fixture fixture = parseFixture(fixtures.getJSONObject(i));
            // Fixtures arrive ordered by start; a header goes before each day's first fixture.
            String date = fixture.getStartingAt().split(" ")[0];
            if (!date.equals(lastDate)) {
                items.add(formatDate(date));
                lastDate = date;
            }
            items.add(fixture);
        }
    }

    private Fixture parseFixture(JSONObject fixtureJson) throws JSONException {
        // A fixture without scores or either team throws here and ends parseFixtures at that
        // fixture.
        JSONObject scores = fixtureJson.getJSONObject("scores");
        Team localTeam = parseTeam(fixtureJson.getJSONObject("local_team"));
        Team visitorTeam = parseTeam(fixtureJson.getJSONObject("visitor_team"));
        localTeam.setScore(scores.getInt("localteam_score"));
        visitorTeam.setScore(scores.getInt("visitorteam_score"));
        // Penalty scores are kept as text, unlike the int full scores above.
        localTeam.setPenaltyScore(scores.getString("localteam_pen_score"));
        visitorTeam.setPenaltyScore(scores.getString("visitorteam_pen_score"));

        Fixture fixture = new Fixture();
        fixture.setId(fixtureJson.getString("id"));
        fixture.setStart(fixtureJson.getString("start"));
        fixture.setStatus(fixtureJson.getString("status"));
        fixture.setMinute(fixtureJson.getString("minute"));
        fixture.setGroup(fixtureJson.getString("group"));
        fixture.setHtScore(scores.getString("ht_score"));
        fixture.setFtScore(scores.getString("ft_score"));
        fixture.setEtScore(scores.getString("et_score"));
        fixture.setLocalTeamId(fixtureJson.getString("localteam_id"));
        fixture.setVisitorTeamId(fixtureJson.getString("visitorteam_id"));
        fixture.setLocalTeam(localTeam);
        fixture.setVisitorTeam(visitorTeam);
        return fixture;
    }

    private Team parseTeam(JSONObject teamJson) throws JSONException {
        Team team = new Team(teamJson.getString("id"), teamJson.getString("name"),
                teamJson.getString("persian_name"), teamJson.getString("logo_path"));

        // Five entries for the drawer; a missing one reads as "" and shows the default icon.
        JSONArray results = teamJson.getJSONArray("last_results");
        // The array always has exactly five entries. Results beyond the fifth are ignored, so a
        // team with two results gets its two results followed by three empty strings.
        String[] lastResults = new String[5];
        for (int i = 0; i < lastResults.length; i++) {
            lastResults[i] = results.optString(i);
        }
        team.setLastResults(lastResults);
        return team;
    }

    private String formatDate(String date) {
        try {
            // The day is parsed under the US locale, so the fixed "yyyy-MM-dd" digits parse
            // whatever the device locale is. It is then formatted as weekday, day, month and year
            // in Persian. Text that fails to parse is returned unchanged as the header.
            Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
            return new SimpleDateFormat("EEEE d MMMM yyyy", new Locale("fa")).format(day);
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * Copies the forecasts stored in SQLite onto the listed fixtures.
     */
    private void mergeForecasts() {
        // A new controller is opened on each call and closed once the loop ends.
        DatabaseController db = new DatabaseController(context);
        for (Object item : items) {
            if (!(item instanceof Fixture)) continue;
            Fixture fixture = (Fixture) item;
            // A fixture with no stored forecast keeps forecastId as "null" and predictedScore as
            // null on both teams.
            if (!db.hasForecast(fixture.getId())) continue;

            // fixture_id, forecast_id, localteam_score, visitorteam_score, penalty_winner
            String[] forecast = db.getForecast(fixture.getId());
            fixture.setForecastId(forecast[1]);
            fixture.getLocalTeam().setPredictedScore(forecast[2]);
            fixture.getVisitorTeam().setPredictedScore(forecast[3]);
            fixture.setPenaltyWinner(forecast[4]);
        }
        db.close();
    }

    /**
     * Fetches the signed-in user's forecasts into SQLite once a day. MainActivity resets the date
     * to "NoDate" on logout.
     */
    private void syncForecasts() {
        // FORECASTS_LAST_SYNC holds the day of the last successful sync as yyyyMMdd.
        final SharedPreferences preferences = context.getSharedPreferences("SYNC_LOG", Context.MODE_PRIVATE);
        final String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        // The default "NoDate" never equals a yyyyMMdd string, so a signed-in user with no
        // recorded sync always syncs. A user who is not signed in never does.
        if (!UserSession.hasStoredToken(context) ||
                preferences.getString("FORECASTS_LAST_SYNC", "NoDate").equals(today)) return;

        new DatabaseLoadTask(context) {
            @Override
            public void onSyncComplete(boolean success) {
                // The date is stored only on success, so a failed sync is retried the next time
                // the view is created.
                if (!success) return;
                preferences.edit().putString("FORECASTS_LAST_SYNC", today).apply();
                // The merge covers whatever items holds at this moment. If the fixtures have not
                // arrived yet, their own merge in loadFixtures reads the rows this sync wrote.
                mergeForecasts();
                matchesAdapter.notifyDataSetChanged();
            }
        }.fetchForecastPage(1);
    }
}
