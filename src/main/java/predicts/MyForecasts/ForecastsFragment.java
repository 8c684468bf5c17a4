/*
 * Shows the signed-in user's forecasts as a paged list that grows as the user scrolls, fetched as
 * JSON through Volley. The first page is requested once the fragment is visible and has a view,
 * from setUserVisibleHint or onViewCreated, whichever comes last. A scroll listener then asks for
 * the next page when the last item comes on screen. Each response is parsed into Forecast objects,
 * each with its fixture, teams and vote statistic, and appended to the forecasts list that the
 * adapter also holds. The loading flag, page and nextPageUrl are shared by the listeners and the
 * scroll check, and go with the list into saved state so a re-created view restores it instead of
 * reloading.
 */
package predicts.MyForecasts;

import Predict.Team;

import Utils.CustomUtils;
import Utils.Fonts;
import Utils.Server;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.jalneren.capitan.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import register.UserSession;

public class ForecastsFragment extends Fragment {
    /**
     * Taken from the inflated view in onCreateView; the adapter, fonts, request queue and auth
     * headers all need it, so nothing may load before the view exists.
     */
    private Context context;
    /**
     * Created lazily by getQueue on the first request or cancel.
     */
    private RequestQueue requestQueue;

    private ProgressBar progressBar;
    private TextView responseMessage;
    private RecyclerView recyclerView;
    private ForecastsAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * HTTP status the error listener checks to show a login prompt instead of the generic error
     * handling.
     */
    private final int unauthorizedCode = 401;
    /**
     * Set on every request by addRequestWithTag, so cancelRequests drops all pending ones at once.
     */
    private final String requestTag = "MY_FORECASTS_FRAGMENT_REQUEST_TAG";
    /**
     * The adapter holds this same list object, so appending here and then notifying keeps them in
     * step; restoreState swaps in a new list and a new adapter.
     */
    private ArrayList<Forecast> forecasts = new ArrayList<>();

    /**
     * True while a page request is in flight; it blocks the scroll listener and the visible hint
     * from firing a second request for the same page.
     */
    private boolean loading = false;
    /**
     * Number of the last page loaded, starting at 1; the scroll listener requests the one after
     * it.
     */
    private int page = 1;
    /**
     * Holds next_page_url from the latest response; org.json's getString turns a JSON null into
     * the text "null", which here means no further page.
     */
    private String nextPageUrl = "null";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_forecasts_fragment_layout, container, false);
        context = view.getContext();

        progressBar = (ProgressBar) view.findViewById(R.id.my_forecasts_progress_bar);
        // The recycler view stays invisible, keeping its space, until a response makes it visible.
        CustomUtils.changeProgressBarColor(progressBar, context);

        responseMessage = (TextView) view.findViewById(R.id.my_forecasts_response_message);
        responseMessage.setTypeface(Fonts.get_iran_sans_bold_font(context));

        recyclerView = (RecyclerView) view.findViewById(R.id.my_forecasts_recycler_view);
        // The adapter gets the list itself, not a copy of its items.
        adapter = new ForecastsAdapter(context, forecasts);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onDestroy() {
        // cancelRequests goes through getQueue, which creates the queue if none was made, so
        // requestQueue is set by the time stop is called.
        cancelRequests(requestTag);
        // Its threads would otherwise keep running, holding the context.
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a non-empty list is saved; with an empty bundle onViewCreated loads again instead
        // of restoring.
        if (forecasts.size() > 0) {
            outState.putParcelableArrayList("FORECASTS", forecasts);
            outState.putInt("PAGE", page);
            // First visible row, scrolled back to in restoreState.
            outState.putInt("POSITION", layoutManager.findFirstVisibleItemPosition());
            outState.putString("NEXT_PAGE_URL", nextPageUrl);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The FORECASTS key is present exactly when the list was non-empty at save time.
        if (savedInstanceState != null && savedInstanceState.containsKey("FORECASTS")) {
            restoreState(savedInstanceState);
        } else if (getUserVisibleHint() && forecasts.size() <= 0 && !loading) {
            // Shown before its view was made, as a pager's first tab is: the load waited for it.
            loadInitialPage();
        }
    }

    /**
     * Loads on first visibility instead of in onCreateView, so an unseen pager tab makes no
     * request. A non-empty list, restored or already loaded, or a first page still on its way,
     * stops a reload each time the tab is reshown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // getView() is checked because loading touches views built in onCreateView, and the hint
        // can be set before they exist.
        if (isVisibleToUser && forecasts.size() <= 0 && !loading && getView() != null) {
            loadInitialPage();
        }
    }

    /**
     * Reads one fixture record; all scores come from its nested "scores" object.
     * forecasting_statistics is read as a string and parsed again, so it arrives as JSON text
     * inside the record. Any missing key throws JSONException, which stops the parse of the whole
     * page.
     */
    private Fixture parseFixture(JSONObject record) throws JSONException {
        Fixture fixture = new Fixture();

        String id = record.getString("id");
        String startDate = record.getString("start");
        String homeTeamScore = record.getJSONObject("scores").getString("localteam_score");
        String awayTeamScore = record.getJSONObject("scores").getString("visitorteam_score");
        String homePenaltyScore = record.getJSONObject("scores").getString("localteam_pen_score");
        String awayPenaltyScore = record.getJSONObject("scores").getString("visitorteam_pen_score");
        String halfTimeScore = record.getJSONObject("scores").getString("ht_score");
        String fullTimeScore = record.getJSONObject("scores").getString("ft_score");
        String extraTimeScore = record.getJSONObject("scores").getString("et_score");
        String elapsedMinute = record.getString("minute");
        String extraMinute = record.getString("extra_minute");
        String injuryMinute = record.getString("injury_minute");
        String status = record.getString("status");
        String statisticJsonString = record.getString("forecasting_statistics");
        ForecastStatistic statistic = parseStatistic(new JSONObject(statisticJsonString));

        fixture.setMatchId(id);
        fixture.setDateTime(startDate);
        fixture.setHomeScore(homeTeamScore);
        fixture.setAwayScore(awayTeamScore);
        fixture.setHomePenaltyScore(homePenaltyScore);
        fixture.setAwayPenaltyScore(awayPenaltyScore);
        fixture.setHtScore(halfTimeScore);
        fixture.setFtScore(fullTimeScore);
        fixture.setEtScore(extraTimeScore);
        fixture.setElapsedMinutes(elapsedMinute);
        fixture.setExtraMinute(extraMinute);
        fixture.setInjuryMinute(injuryMinute);
        fixture.setStatus(status);
        fixture.setStatistic(statistic);

        return fixture;
    }

    /**
     * Builds a Forecast from one record. Goal counts are read with getInt, which in org.json also
     * accepts numeric strings. The fixture comes from the nested "fixture" object, while both
     * teams are read at forecast level and then attached to that fixture.
     */
    private Forecast parseForecast(JSONObject record) throws JSONException {
        Forecast forecast = new Forecast();

        String forecastId = record.getString("id");
        int homeGoals = record.getInt("localteam_score");
        int awayGoals = record.getInt("visitorteam_score");
        String penaltyWinner = record.getString("penalty_winner");
        String fixtureId = record.getString("fixture_id");
        String leagueId = record.getString("league_id");
        String seasonId = record.getString("season_id");
        String stageId = record.getString("stage_id");
        String homeTeamId = record.getString("localteam_id");
        String awayTeamId = record.getString("visitorteam_id");
        String createdAt = record.getString("created_at");

        JSONObject fixtureObject = record.getJSONObject("fixture");
        Fixture fixture = parseFixture(fixtureObject);
        JSONObject homeTeamObject = record.getJSONObject("local_team");
        Team homeTeam = parseTeam(homeTeamObject);
        JSONObject awayTeamObject = record.getJSONObject("visitor_team");
        Team awayTeam = parseTeam(awayTeamObject);

        fixture.setHomeTeam(homeTeam);
        fixture.setAwayTeam(awayTeam);

        forecast.setForecastId(forecastId);
        forecast.setHomeGoals(homeGoals);
        forecast.setAwayGoals(awayGoals);
        forecast.setPenaltyWinner(penaltyWinner);
        forecast.setFixtureId(fixtureId);
        forecast.setLeagueId(leagueId);
        forecast.setSeasonId(seasonId);
        forecast.setStageId(stageId);
        forecast.setHomeTeamId(homeTeamId);
        forecast.setAwayTeamId(awayTeamId);
        forecast.setCreatedAt(createdAt);
        forecast.setFixture(fixture);

        return forecast;
    }

    /**
     * Vote counts for home, away and draw are kept as strings, as sent.
     */
    private ForecastStatistic parseStatistic(JSONObject record) throws JSONException {
        String homeTeamVotesCount = record.getString("localteam");
        String awayTeamVotesCount = record.getString("visitorteam");
        String drawVotesCount = record.getString("draw");

        return new ForecastStatistic(homeTeamVotesCount, awayTeamVotesCount,
                drawVotesCount);
    }

    /**
     * A team record needs all four keys, or JSONException is thrown.
     */
    private Team parseTeam(JSONObject record) throws JSONException {
        String id = record.getString("id");
        String name = record.getString("name");
        String persianName = record.getString("persian_name");
        String logoPath = record.getString("logo_path");

        return new Team(id, name, persianName, logoPath);
    }

    /**
     * Appends in array order straight into the shared list; if one record fails, those before it
     * stay in the list, which the catch branch in loadPage relies on.
     */
    private void parseForecasts(JSONArray array) throws JSONException {
        int arrayLength = array.length();
        for (int i = 0; i < arrayLength; i++) {
            Forecast forecast = parseForecast(array.getJSONObject(i));
            forecasts.add(forecast);
        }
    }

    /**
     * Requests one page; for pageNumber 3 the path ends "/user/forecasts?page=3&include=fixtures".
     * It does not set loading itself: Volley delivers results later on the main thread, so the
     * callers' setting of loading right after this call always comes before a listener clears it.
     */
    private void loadPage(final int pageNumber) {
        String url = Server.domain + Server.api + "/user/forecasts?page=" + pageNumber + "&include=fixtures";
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared before parsing, so a malformed page does not leave the scroll
                        // listener blocked.
                        loading = false;
                        try {
                            JSONArray data = response.getJSONArray("data");
                            // The page is recorded as loaded before its records are parsed.
                            nextPageUrl = response.getString("next_page_url");
                            page = pageNumber;
                            parseForecasts(data);

                            // This checks the whole list, not this page, so an empty later page
                            // keeps the loaded list shown.
                            if (forecasts.size() <= 0) {
                                progressBar.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.GONE);
                                responseMessage.setVisibility(View.VISIBLE);
                                responseMessage.setText(R.string.no_forecast);
                            } else {
                                progressBar.setVisibility(View.GONE);
                                // Example: 10 items before and a page of 5 gives size 15, so the
                                // range starts at 10 and counts 5.
                                recyclerView.setVisibility(View.VISIBLE);
                                // The new items were already appended to the list
                                adapter.notifyItemRangeInserted(forecasts.size() - data.length(), data.length());
                            }

                        } catch (JSONException e) {
                            // How many records were appended before the failure is unknown here,
                            // so the whole list is refreshed.
                            e.printStackTrace();
                            // The records before the malformed one are shown.
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Cleared so the scroll listener can try the same page again.
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        // A later page that fails leaves the loaded list shown, and the next
                        // scroll asks for it again.
                        if (forecasts.size() <= 0) {
                            recyclerView.setVisibility(View.GONE);
                        }

                        // With no HTTP response, such as a timeout or no connection, no message
                        // is shown.
                        if (error.networkResponse == null) {
                            return;
                        }

                        // A 401 shows a login prompt in place of the list; any other status goes
                        // to Server.errorHandler.
                        if (error.networkResponse.statusCode == unauthorizedCode) {
                            responseMessage.setVisibility(View.VISIBLE);
                            responseMessage.setText(R.string.login_for_forecasts);
                        } else {
                            Server.errorHandler(context, error);
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Auth headers are read from UserSession each time Volley sends the request.
                return UserSession.getAuthHeaders(context);
            }
        };

        addRequestWithTag(request, requestTag);
    }

    /**
     * Requests the current page, 1 on a first load, then marks loading and starts paging on
     * scroll; callers reach it only while the list is empty.
     */
    private void loadInitialPage() {
        loadPage(page);
        loading = true;
        attachScrollListener();
    }

    private void attachScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Skips while a page is in flight, since onScrolled fires many times per gesture.
                if (loading) {
                    return;
                }

                // The last page has been reached.
                if (nextPageUrl.equals("null")) {
                    return;
                }

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();

                // True once the last item is at least partly on screen; example: 4 visible rows
                // from position 16 in a list of 20 gives 20 >= 20, so the next page is loaded.
                if ((visibleItemCount + layoutManager.findFirstVisibleItemPosition()) >= totalItemCount) {
                    // The page number advances only when the page arrives, so a failed page is
                    // requested again on the next attempt.
                    loadPage(page + 1);
                    loading = true;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    /**
     * Rebuilds the list from the bundle without a request. A new adapter is needed because
     * forecasts now refers to a new list while the old adapter still holds the previous one. Page
     * and nextPageUrl are restored so paging goes on from where it stopped.
     */
    private void restoreState(Bundle savedInstanceState) {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);

        forecasts = savedInstanceState.getParcelableArrayList("FORECASTS");
        page = savedInstanceState.getInt("PAGE");
        int recyclerViewPosition = savedInstanceState.getInt("POSITION");
        adapter = new ForecastsAdapter(context, forecasts);
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(recyclerViewPosition);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        nextPageUrl = savedInstanceState.getString("NEXT_PAGE_URL");
        attachScrollListener();
    }

    /**
     * Creates the queue on first use with the fragment's context, which onCreateView must already
     * have set.
     */
    private RequestQueue getQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    private void addRequestWithTag(Request<?> request, String tag) {
        request.setTag(tag);
        getQueue().add(request);
    }

    /**
     * Cancelled requests deliver to neither listener.
     */
    private void cancelRequests(String tag) {
        getQueue().cancelAll(tag);
    }
}
