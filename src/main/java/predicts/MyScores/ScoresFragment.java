/*
 * Shows the user's per-league scores in a card that holds a list, fetched with one Volley GET
 * returning a JSON array. onCreateView builds the views and then either restores saved scores or
 * calls loadScores, which hides the card, shows progress and sends the request. The response
 * replaces the contents of the scores list the adapter holds and reveals the card. An empty result
 * or an error shows the no-score text, and a 401 swaps that text for a login prompt. Saved state
 * keeps the list only when it is non-empty, and every request carries one tag so onDestroy can
 * cancel it.
 */
package predicts.MyScores;

import Utils.CustomUtils;
import Utils.Fonts;
import Utils.Server;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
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
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.jalneren.capitan.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import register.UserSession;

public class ScoresFragment extends Fragment {
    private Context context;
    private RequestQueue requestQueue;

    private ProgressBar progressBar;
    private CardView card;
    private TextView noScoreText;
    private RecyclerView recyclerView;
    private ScoresAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * Status that swaps the no-score text for a login prompt.
     */
    private final int unauthorizedCode = 401;
    /**
     * Set on every request, so cancelRequests drops all pending ones at once.
     */
    private final String requestTag = "MY_SCORES_FRAGMENT_REQUEST_TAG";
    /**
     * Shared with the adapter; restoreState replaces it with the saved list and a new adapter.
     */
    private ArrayList<Score> scores = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.my_scores_fragment_layout, container, false);
        context = view.getContext();

        TextView fragmentTitle = (TextView) view.findViewById(R.id.my_scores_title);
        fragmentTitle.setTypeface(Fonts.get_iran_sans_bold_font(context));

        noScoreText = (TextView) view.findViewById(R.id.my_scores_no_score_text);
        noScoreText.setTypeface(Fonts.get_iran_sans_bold_font(context));
        noScoreText.setVisibility(View.GONE);

        progressBar = (ProgressBar) view.findViewById(R.id.my_scores_progress_bar);
        CustomUtils.changeProgressBarColor(progressBar, context);

        card = (CardView) view.findViewById(R.id.my_scores_card);

        recyclerView = (RecyclerView) view.findViewById(R.id.my_scores_recycler_view);
        adapter = new ScoresAdapter(context, scores);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The SCORES key exists only when a non-empty list was saved, so an empty result is
        // fetched again on re-creation.
        if (savedInstanceState != null && savedInstanceState.containsKey("SCORES")) {
            restoreState(savedInstanceState);
        } else {
            loadScores();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // cancelRequests goes through getQueue, which creates the queue if needed, so requestQueue
        // is set before stop.
        cancelRequests(requestTag);
        // Its threads would otherwise keep running, holding the context.
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a non-empty list is saved.
        if (scores.size() > 0) {
            outState.putParcelableArrayList("SCORES", scores);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * A missing key, or a non-numeric score or rank, throws JSONException and stops parsing of the
     * remaining records.
     */
    private Score parseScore(JSONObject object) throws JSONException {
        int score = object.getInt("score");
        int rank = object.getInt("rank");
        String name = object.getString("name");
        String leagueName = object.getString("league_name");
        String leaguePersianName = object.getString("league_persian_name");

        Score scoreObject = new Score();
        scoreObject.setScore(score);
        scoreObject.setRank(rank);
        scoreObject.setName(name);
        scoreObject.setLeagueName(leagueName);
        scoreObject.setLeaguePersianName(leaguePersianName);

        return scoreObject;
    }

    /**
     * Appends in array order to the shared list; entries before a failing record stay in it.
     */
    private void parseScores(JSONArray array) throws JSONException {
        int arrayLength = array.length();
        for (int i = 0; i < arrayLength; i++) {
            Score score = parseScore(array.getJSONObject(i));
            scores.add(score);
        }
    }

    /**
     * Expects the response body to be a JSON array at the top level, as JsonArrayRequest parses
     * it.
     */
    private void fetchScores() {
        String url = Server.domain + Server.api + "/user/scores";

        Request<JSONArray> request = new JsonArrayRequest(Request.Method.GET, url, (JSONArray) null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // A view made again fetches again, so the answer replaces the list.
                            scores.clear();
                            parseScores(response);
                            if (scores.size() <= 0) {
                                noScoreText.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                card.setVisibility(View.VISIBLE);
                            } else {
                                // Hidden but still taking its space, unlike the GONE used on other
                                // paths.
                                progressBar.setVisibility(View.INVISIBLE);
                                card.setVisibility(View.VISIBLE);
                                adapter.notifyDataSetChanged();
                            }

                        } catch (JSONException e) {
                            // On a parse failure the records parsed before it are shown.
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            card.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Shows the no-score text as the layout sets it, unless the status below
                        // replaces it.
                        noScoreText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        card.setVisibility(View.VISIBLE);

                        // With no HTTP response, such as a timeout or no connection, the default
                        // text stays.
                        if (error.networkResponse == null) {
                            return;
                        }

                        // Other statuses keep the default text; no further error handling runs.
                        if (error.networkResponse.statusCode == unauthorizedCode) {
                            noScoreText.setText(R.string.login_for_scores);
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
     * Shows saved scores at once without a request; a new adapter is needed since scores now
     * refers to the restored list.
     */
    private void restoreState(Bundle savedInstanceState) {
        progressBar.setVisibility(View.GONE);
        card.setVisibility(View.VISIBLE);

        scores = savedInstanceState.getParcelableArrayList("SCORES");
        adapter = new ScoresAdapter(context, scores);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The card stays hidden until a response or error reveals it.
     */
    private void loadScores() {
        card.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        fetchScores();
    }

    /**
     * Creates the queue on first use with the fragment's context, set in onCreateView.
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
