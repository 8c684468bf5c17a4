/*
 * Shows the published lotteries in a vertical list. fetchLotteries gets JSON with Volley, the
 * parse methods turn it into Lottery and Winner objects, and these are appended to the lotteries
 * list that the LotteryAdapter also holds. Loading starts from onStart or setUserVisibleHint, and
 * only while the page is visible and the list is empty. onStop cancels the tagged requests. A
 * non-empty list is saved as Parcelables and restored in onViewCreated, which runs after
 * onCreateView and before onStart, so onStart then finds data and does not fetch.
 */
package predicts.Winners;

import Utils.CustomUtils;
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

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.jalneren.capitan.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WinnersFragment extends Fragment {
    private RecyclerView recyclerView;
    private Context context;
    private ProgressBar progressBar;
    private LinearLayoutManager layoutManager;
    /**
     * Every request this fragment queues carries this tag, so cancelAll in onStop matches exactly
     * those requests.
     */
    private final String tag = "WINNERS_REQUEST_TAG";
    private RequestQueue requestQueue;
    /**
     * The adapter holds this same object, so appending here and then calling notifyDataSetChanged
     * updates the screen. restoreLotteries replaces the object, and so it must build a new adapter
     * too.
     */
    private ArrayList<Lottery> lotteries = new ArrayList<>();
    private LotteryAdapter adapter;

    public WinnersFragment(){}

    /**
     * Every getString key here is required, and a missing one throws, which ends the loop in
     * parseLotteries. A JSON null becomes the text "null", which the adapters check for.
     */
    private Lottery parseLottery(JSONObject jsonObject)throws JSONException{
        String id = jsonObject.getString("id");
        String title = jsonObject.getString("title");
        String imagePath = jsonObject.getString("image_path");
        ArrayList<Winner> winners = null;

        try {
            // The winners come as an object of objects, not an array. If the value is missing,
            // null or an array, or if any single winner is malformed, the exception is caught and
            // this lottery keeps null winners.
            JSONObject objectWinners = jsonObject.getJSONObject("winners");
            winners = parseWinners(objectWinners);
        }catch(JSONException e){
            // winners stay null when missing or not an object
        }

        String startAt = jsonObject.getString("start_at");
        String startAtGeorgian = jsonObject.getString("start_at_georgian");
        String endAt = jsonObject.getString("end_at");
        String endAtGeorgian = jsonObject.getString("end_at_georgian");

        Lottery lottery = new Lottery();

        lottery.setId(id);
        lottery.setTitle(title);
        lottery.setImagePath(imagePath);
        lottery.setWinners(winners);
        lottery.setStartAt(startAt);
        lottery.setStartAtGeorgian(startAtGeorgian);
        lottery.setEndAt(endAt);
        lottery.setEndAtGeorgian(endAtGeorgian);

        return lottery;

    }

    /**
     * The tag is set before the request is queued so that cancelRequests can match it later.
     */
    private void addToQueue(Request request,String tag){
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    private void cancelRequests(String tag){
        // The queue is only created on the first load, so before that there is nothing to cancel.
        if (requestQueue != null) requestQueue.cancelAll(tag);
    }

    /**
     * Entries are appended one by one. If item 3 of 5 is malformed, items 1 and 2 stay in the list
     * and the rest are skipped.
     */
    private void parseLotteries(JSONArray jsonArray) throws JSONException{
        int length = jsonArray.length();
        JSONObject jsonObject;

        for(int i = 0; i<length;i++){
            jsonObject = jsonArray.getJSONObject(i);

            lotteries.add(parseLottery(jsonObject));
        }

    }

    /**
     * Each value under each key must be an object, and the keys themselves are ignored. An empty
     * object gives an empty list, which LotteryAdapter shows as the start date.
     */
    private ArrayList<Winner> parseWinners(JSONObject jsonObject) throws JSONException{
        Iterator<String> keys = jsonObject.keys();
        JSONObject winnerJson;
        ArrayList<Winner> winners = new ArrayList<>();
        String key ;

        while(keys.hasNext()){
            key = keys.next();
            winnerJson = jsonObject.getJSONObject(key);
            winners.add(parseWinner(winnerJson));
        }

        return winners;
    }

    /**
     * No request runs on this path, so the spinner is hidden at once. A new adapter is needed
     * because the one made in onCreateView holds the old, empty list.
     */
    private void restoreLotteries(Bundle savedInstanceState){
        progressBar.setVisibility(View.GONE);

        lotteries = savedInstanceState.getParcelableArrayList("LOTTERIES");
        adapter = new LotteryAdapter(context,lotteries);

        recyclerView.setAdapter(adapter);
    }

    /**
     * Score is kept as a string, and any JSON value at that key is accepted as text.
     */
    private Winner parseWinner(JSONObject jsonObject) throws JSONException{
        String imagePath;
        String score;
        String username;
        String name;
        String id;

        id = jsonObject.getString("id");
        username = jsonObject.getString("username");
        name = jsonObject.getString("fullname");
        imagePath = jsonObject.getString("avatar_path");
        score = jsonObject.getString("score");

        Winner winner = new Winner();

        winner.setId(id);
        winner.setUsername(username);
        winner.setFullname(name);
        winner.setAvatarPath(imagePath);
        winner.setScore(score);

        return winner;
    }

    /**
     * The list stays hidden until the response or the parse error handler shows it again.
     */
    private void loadLotteries(){
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        fetchLotteries();
    }

    private void fetchLotteries(){
        String url = Server.domain + Server.api +"/lotteries?filters=status:published";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            // If "data" is missing or not an array, the throw comes before clear,
                            // so any rows already held stay on screen.
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            // A second request, sent when the page was shown again before the
                            // first answer, replaces the list rather than adding to it.
                            lotteries.clear();
                            parseLotteries(jsonArray);

                            // This redraws from the shared list, since parseLotteries filled the
                            // adapter's own list in place.
                            adapter.notifyDataSetChanged();

                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The lotteries parsed before the malformed one are shown.
                            adapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    // A failure stops the spinner and says why; showing the page again retries.
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        progressBar.setVisibility(View.GONE);
                        // The list stays hidden. Server.errorHandler gets the context to report
                        // the error.
                        Server.errorHandler(context, volleyError);
                    }
                });

        addToQueue(request,tag);
    }

    /**
     * The queue is created lazily once and then reused for every request. The context it needs is
     * set in onCreateView, so it cannot be called before the view exists.
     */
    private RequestQueue getRequestQueue(){
        if(requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);

        return requestQueue;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.winners_fragment_layout,container,false);

        // The view's context is kept for the adapters, the fonts and the request queue.
        context = view.getContext();
        progressBar = (ProgressBar) view.findViewById(R.id.winners_fragment_progress_bar);
        CustomUtils.changeProgressBarColor(progressBar,context);
        recyclerView = (RecyclerView) view.findViewById(R.id.winners_fragment_recycler_view);
        // The adapter is bound to the shared list before any data arrives, so later appends only
        // need notifyDataSetChanged.
        adapter = new LotteryAdapter(context,lotteries);
        layoutManager = new LinearLayoutManager(context,RecyclerView.VERTICAL,false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads what onStop cancelled, or what was shown before its view was made, as a pager's
        // first tab is.
        if(getUserVisibleHint() && lotteries.size()<=0)
            loadLotteries();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending requests carrying this tag are cancelled here so their callbacks do not touch
        // views afterwards; onStart asks again.
        cancelRequests(tag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Its threads would otherwise keep running, holding the context.
        if (requestQueue != null) requestQueue.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty list is saved, so the containsKey check in onViewCreated decides
        // between restoring and fetching.
        if(lotteries.size()>0) {
            outState.putParcelableArrayList("LOTTERIES", lotteries);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view,@Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A bundle without the key, because the list was empty when saved, leaves the empty
        // adapter in place, and onStart then fetches.
        if(savedInstanceState != null && savedInstanceState.containsKey("LOTTERIES"))
            restoreLotteries(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Android may call this before the view exists, for example when a pager sets up pages
        // ahead of time. In that case getView is null and onStart does the loading instead.
        if(isVisibleToUser && lotteries.size()<=0 && getView() != null)
            loadLotteries();
    }
}
