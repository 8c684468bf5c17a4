/*
 * Loads a team's squad and coach from the server once its tab is visible, groups the players by
 * position under headings, and lists them in rows that open a bottom sheet with details.
 * setUserVisibleHint and onViewCreated together start loadMembers only once views exist and the
 * list is still empty. fetchMembers queues a Volley GET, and on success parsePlayers and then
 * parseCoach fill players with the coach at index 0. buildItems takes the coach back off and
 * builds the items list that the adapter shares. Every request carries one tag so onDestroyView
 * can cancel pending ones, and the queue is created lazily and stopped in onDestroy.
 */
package teams.teamPlayers;

import Utils.CustomUtils;
import Utils.Fonts;
import Utils.RecyclerItemClickListener;
import Utils.Server;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import teams.TeamActivity;

public class TeamPlayersFragment extends Fragment {

    private RecyclerView recyclerView;
    private TeamPlayersAdapter adapter;
    private Context context;
    private RequestQueue requestQueue;
    /**
     * Tag set on every request by addToQueue, so cancelRequests can drop all of them that are
     * still pending.
     */
    private final String requestTag = "TEAM_PLAYERS_REQUEST_QUEUE";
    /**
     * Parsed people from the response; between parseCoach and buildItems the coach sits at index
     * 0.
     */
    private ArrayList<Player> players = new ArrayList<>();
    /**
     * Flat row list shared by reference with the adapter: heading strings interleaved with Player
     * objects.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private ProgressBar progressBar;

    /**
     * Each field is read with getString, which throws JSONException if the key is absent, so one
     * incomplete squad entry aborts the whole response in onResponse. A JSON null comes back as
     * the text "null", which the set*Text helpers replace with "?".
     */
    private Player parsePlayer(JSONObject playerObject)throws JSONException{
        Player player = new Player();
        String name = playerObject.getString("name");
        String number = playerObject.getString("number");
        String position = playerObject.getString("position");
        String weight = playerObject.getString("weight");
        String height = playerObject.getString("height");
        String age = playerObject.getString("age");
        String image = playerObject.getString("image_path");
        player.setName(name);
        player.setNumber(number);
        player.setPosition(position);
        player.setWeight(weight);
        player.setHeight(height);
        player.setAge(age);
        player.setImagePath(image);
        return player;
    }

    /**
     * Maps the server's English position values to localized labels; any other value hides the
     * label.
     */
    private void setPositionText(TextView textView , Player player){
        switch (player.getPosition()){
            case "Goalkeeper":
                textView.setText(getResources().getString(R.string.goalkeeper));
                break;
            case "Defender":
                textView.setText(getResources().getString(R.string.defender));
                break;
            case "Midfielder":
                textView.setText(getResources().getString(R.string.midfielder));
                break;
            case "Attacker":
                textView.setText(getResources().getString(R.string.attacker));
                break;
            default:
                // INVISIBLE keeps the label's space in the dialog layout, unlike GONE.
                textView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * getRequestQueue builds the queue on first use from context, so this must run after
     * onCreateView has set it.
     */
    private void addToQueue(Request request , String tag){
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    private void cancelRequests(String tag){
        getRequestQueue().cancelAll(tag);
    }

    /**
     * Appends to players without clearing it; onResponse clears the list before calling this.
     */
    private void parsePlayers(JSONArray playersArray)throws JSONException{
        int size = playersArray.length();
        for(int i = 0 ; i < size ; i++){
            JSONObject playerObject = playersArray.getJSONObject(i);
            Player player = parsePlayer(playerObject);
            players.add(player);
        }
    }

    private void showPlayerDetail(Player player){
        // Inflated with no parent because the dialog supplies the container through
        // setContentView.
        View bottomSheetView = LayoutInflater.from(context).inflate(R.layout.player_detail_dialog_layout , null);
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(bottomSheetView);
        Typeface iran_sans = Fonts.get_iran_sans_font(context);
        Typeface iran_sans_fa_num = Fonts.get_iran_sans_fa_num_font(context);

        ImageView imageView = (ImageView) bottomSheetView.findViewById(R.id.player_detail_image);
        Glide.with(context).load(player.getImagePath()).into(imageView);

        TextView position = (TextView) bottomSheetView.findViewById(R.id.player_detail_position);
        position.setTypeface(iran_sans);
        setPositionText(position , player);

        TextView name = (TextView) bottomSheetView.findViewById(R.id.player_detail_name);
        name.setTypeface(iran_sans);
        name.setText(player.getName());

        TextView numberText = (TextView) bottomSheetView.findViewById(R.id.player_detail_number_text);
        numberText.setTypeface(iran_sans);
        TextView number = (TextView) bottomSheetView.findViewById(R.id.player_detail_number);
        number.setTypeface(iran_sans_fa_num);
        setNumberText(number , player);

        TextView weightText = (TextView) bottomSheetView.findViewById(R.id.player_detail_weight_text);
        weightText.setTypeface(iran_sans);
        TextView weight = (TextView) bottomSheetView.findViewById(R.id.player_detail_weight);
        weight.setTypeface(iran_sans_fa_num);
        setWeightText(weight , player);

        TextView heightText = (TextView) bottomSheetView.findViewById(R.id.player_detail_height_text);
        heightText.setTypeface(iran_sans);
        TextView height = (TextView) bottomSheetView.findViewById(R.id.player_detail_height);
        height.setTypeface(iran_sans_fa_num);
        setHeightText(height , player);

        TextView ageText = (TextView) bottomSheetView.findViewById(R.id.player_detail_age_text);
        ageText.setTypeface(iran_sans);
        TextView age = (TextView) bottomSheetView.findViewById(R.id.player_detail_age);
        age.setTypeface(iran_sans_fa_num);
        setAgeText(age , player);

        dialog.show();
    }

    private void restorePlayers(Bundle bundle){
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        players = bundle.getParcelableArrayList("PLAYERS");
        buildItems();
        adapter = new TeamPlayersAdapter(context , items);
        recyclerView.setAdapter(adapter);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows "?" when the number came through as the text "null", for example "null" becomes "?"
     * while "7" stays "7".
     */
    private void setNumberText(TextView number , Player player){
        String n =player.getNumber();
        if (n.equals("null") || n == null)
            n = "?";
        number.setText(n);
    }

    /**
     * Only the name and image are read for the coach. Inserting at index 0 after the squad has
     * been parsed puts the coach ahead of every player, which buildItems relies on.
     */
    private void parseCoach(JSONObject coachObject)throws JSONException{
        Player coach = new Player();
        String coachImage = coachObject.getString("image_path");
        String coachName  = coachObject.getString("name");
        coach.setImagePath(coachImage);
        coach.setName(coachName);
        players.add(0 , coach);
    }

    private void setWeightText(TextView weight , Player player){
        String w = player.getWeight();
        if (w.equals("null") || w == null)
            w = "?";
        weight.setText(w);
    }

    private void setHeightText(TextView height , Player player){
        String h = player.getHeight();
        if (h.equals("null") || h == null)
            h = "?";
        height.setText(h);
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public TeamPlayersFragment() {
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.team_players_fragment_layout , container , false);
        // This context is used for the adapter, the request queue, the dialogs and resource
        // lookups in buildItems.
        context = view.getContext();

        progressBar = (ProgressBar) view.findViewById(R.id.team_players_progress_bar);
        CustomUtils.changeProgressBarColor(progressBar , context);

        recyclerView = (RecyclerView) view.findViewById(R.id.team_players_fragment_recycler_view);
        // The adapter gets the same items list the fetch later fills, so notifyDataSetChanged is
        // enough to show new rows.
        adapter = new TeamPlayersAdapter(context , items);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context , LinearLayoutManager.VERTICAL , false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(linearLayoutManager);

        setupClickListener();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling by tag stops Volley from delivering responses for pending requests after the
        // views are gone.
        cancelRequests(requestTag);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the players only when some were parsed, so an empty list leaves the state
        // untouched.
        int size = players.size();
        if (size > 0)
            outState.putParcelableArrayList("PLAYERS" , players);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A tab marked visible before its view existed loads now.
        if (getUserVisibleHint()) setUserVisibleHint(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each instance makes its own queue, so its threads are stopped with it.
        if (requestQueue != null) requestQueue.stop();
    }

    /**
     * Hides the list and shows the spinner while the request is in flight; both callbacks hide the
     * spinner again.
     */
    private void loadMembers(){
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        fetchMembers();
    }

    private void setAgeText(TextView age , Player player){
        String a = player.getAge();
        if (a.equals("null") || a == null)
            a = "?";
        age.setText(a);
    }

    private void fetchMembers(){
        // Built from the team id and season id on TeamActivity.team; for example, team id 12 and
        // season 7 give domain + api + "/teams/12/members/7".
        final String url = Server.domain + Server.api + "/teams/" + TeamActivity.team.getId() + "/members/" + TeamActivity.team.getSeasonId();
        // Casting null to JSONObject picks the constructor that takes a request body, so the GET
        // is sent with no body.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Expects {"data": {"squad": [...], "coach": {...}}}; any missing key throws
                    // and is handled by the catch below.
                    JSONObject data = response.getJSONObject("data");
                    JSONArray playersArray = data.getJSONArray("squad");
                    // A second fetch started while the first was on its way replaces its rows.
                    players.clear();
                    items.clear();
                    // The squad is parsed before the coach so that parseCoach's insert at index 0
                    // places the coach ahead of every player.
                    parsePlayers(playersArray);
                    JSONObject coachObject = data.getJSONObject("coach");
                    parseCoach(coachObject);
                    buildItems();
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Server.errorHandler gets the context and the Volley error; this callback then
                // hides both views.
                Server.errorHandler(context , error);
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            }
        });

        addToQueue(req , requestTag);
    }

    private void buildItems(){
        // Removing the coach leaves players holding only squad members.
        Player coach = players.get(0);
        players.remove(0);
        ArrayList<Player> goalKeepers = new ArrayList<>();
        ArrayList<Player> defenders = new ArrayList<>();
        ArrayList<Player> midfielders = new ArrayList<>();
        ArrayList<Player> attackers = new ArrayList<>();

        // A player whose position matches none of the four cases is left out of the list entirely.
        for (Player player : players){

            switch (player.getPosition()){
                case "Goalkeeper":
                    goalKeepers.add(player);
                    break;
                case "Defender":
                    defenders.add(player);
                    break;
                case "Midfielder":
                    midfielders.add(player);
                    break;
                case "Attacker":
                    attackers.add(player);
                    break;
            }

        }

        // Row order is the fixed coach heading, then the coach, then each position heading
        // followed by its players in server order. A heading still appears when its group is
        // empty: with 2 keepers and no defenders the rows run heading, coach, keeper heading, 2
        // keepers, defender heading, midfielder heading. The click listener depends on the coach
        // heading and the coach being rows 0 and 1.
        items.add("سرمربی");
        items.add(coach);
        items.add(context.getResources().getString(R.string.goalkeeper));
        items.addAll(goalKeepers);
        items.add(context.getResources().getString(R.string.defender));
        items.addAll(defenders);
        items.add(context.getResources().getString(R.string.midfielder));
        items.addAll(midfielders);
        items.add(context.getResources().getString(R.string.attacker));
        items.addAll(attackers);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before onCreateView there are no views yet; onViewCreated calls this again.
        if (isVisibleToUser && recyclerView != null){
            // A non-empty list means the data is already loaded, so showing the tab again does not
            // refetch.
            int size = items.size();
            if (size > 0)
                return;
            loadMembers();
        }
    }

    private void setupClickListener(){
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // the first two rows are the coach title and the coach, which have no detail dialog
                switch (position){
                    case 0:
                        return;
                    case 1:
                        return;
                    // The position is used as an index into items; heading rows are Strings and
                    // fail the instanceof check, so tapping them does nothing.
                    default:
                        Object player = items.get(position);
                        if (player instanceof Player){
                            showPlayerDetail((Player)player);
                        }
                }

            }
        }));
    }

    /**
     * Created on the first request and stopped in onDestroy.
     */
    private RequestQueue getRequestQueue(){
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        return requestQueue;
    }
}
