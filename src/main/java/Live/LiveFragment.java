/*
 * Shows the seasons currently live on the server and the fixtures of the chosen season for "today"
 * or "yesterday". Seasons load first; the first one is selected and its fixtures are requested,
 * parsed together with their goals, cards and teams, and shown in an expandable list. The seasons
 * and fixtures lists are the same objects the two adapters hold, so they are changed in place and
 * then the adapters are notified. selectedPosition and selectedDay together decide which fixtures
 * URL is requested. All requests share one tag, so they can be cancelled together when the view is
 * destroyed.
 */
package Live;

import Utils.CustomUtils;
import Utils.Fonts;
import Utils.RecyclerItemClickListener;
import Utils.Server;

import adapters.LiveMatchesAdapter;
import adapters.SeasonsAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.jalneren.capitan.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standings.StandingsActivity;

public class LiveFragment extends Fragment {

    private TextView responseMessage, selectedCategoryText;
    private Context context;
    private ConstraintLayout container;
    private ProgressBar progressBar;
    private RecyclerView categoryRecycler;
    private LinearLayoutManager layoutManager;
    private SeasonsAdapter seasonAdapter;
    /**
     * Index 0 is the today view and index 1 the yesterday view, in the order onCreateView adds
     * them; highlightDay and restoreFixtures rely on that order.
     */
    private ArrayList<TextView> dayViews = new ArrayList<>();
    private FirebaseAnalytics analytics;
    private ExpandableListView fixturesList;
    private LiveMatchesAdapter fixtureAdapter;

    /**
     * Sent unchanged as the time filter in the fixtures URL; the code only ever sets "today" or
     * "yesterday".
     */
    private String selectedDay = "today";

    //if there is a request with this tag in the request queue, we cancel that.
    private static final String REQUEST_TAG = "LIVE_REQUEST_QUEUE";
    private RequestQueue requestQueue;
    private ArrayList<Season> seasons = new ArrayList<>();
    /**
     * Static, so it is shared by every instance of this class and survives a new instance in the
     * same process; it indexes seasons for fixture loading and for the standings tap.
     */
    private static int selectedPosition;
    private ImageView leagueImage;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Group positions seen by the expand listener; after each expansion it holds only the newly
     * expanded group.
     */
    private ArrayList<Integer> expandedGroups = new ArrayList<>();
    /**
     * The same list object given to fixtureAdapter, so parseFixtures refills it in place, while
     * restoreFixtures replaces both the list and the adapter.
     */
    private ArrayList<Fixture> fixtures = new ArrayList<>();

    private void doNothing() {

    }

    /**
     * Does nothing when today is already chosen, or when no season is loaded, because loadFixtures
     * needs a season at selectedPosition; 0 is the today slot in dayViews.
     */
    private void selectToday() {
        if (selectedDay.equals("today")) return;
        if (seasons.isEmpty()) return;
        int day = 0;
        selectedDay = "today";
        highlightDay(day);
        loadFixtures(selectedDay);
    }

    /**
     * Same as selectToday, for the yesterday slot at index 1.
     */
    private void selectYesterday() {
        if (selectedDay.equals("yesterday")) return;
        if (seasons.isEmpty()) return;
        int day = 1;
        selectedDay = "yesterday";
        highlightDay(day);
        loadFixtures(selectedDay);
    }

    /**
     * Creates the queue on first use from context, which is only set in onCreateView, so this must
     * not run before the view exists; onDestroy stops it.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    /**
     * Reads the score, minute, status and kick-off fields of one fixture; teams[0] is the local
     * side and teams[1] the visitor, as parseFixtures builds them. Every getString needs its key,
     * so one missing key throws JSONException and ends the whole parse.
     */
    private Fixture createFixture(JSONObject fixture, Team[] teams, ArrayList<FixtureEvent> events) throws JSONException {
        JSONObject scores = fixture.getJSONObject("scores");

        String localTeamScore    = scores.getString("localteam_score");
        String visitorTeamScore  = scores.getString("visitorteam_score");
        String localPenaltyScore = scores.getString("localteam_pen_score");
        String visitorPenaltyScore = scores.getString("visitorteam_pen_score");

        String htScore = scores.getString("ht_score");
        String ft_score = scores.getString("ht_score");
        String et_score   = scores.getString("et_score");

        String minute         = fixture.getString("minute");
        String extraMinute    = fixture.getString("extra_minute");
        String status         = fixture.getString("status");
        String date           = fixture.getString("start");
        String id             = fixture.getString("id");
        String local_team_id  = fixture.getString("localteam_id");
        String visitor_team_id=  fixture.getString("visitorteam_id");

        // The constructor takes the two scores, the id, both teams and the sorted events; the
        // other fields are set afterwards through setters.
        Fixture fix  = new Fixture(localTeamScore, visitorTeamScore, id, teams[0], teams[1], events);

        fix.setLocalPenaltyScore(localPenaltyScore);
        fix.setVisitorPenaltyScore(visitorPenaltyScore);

        fix.setHtScore(htScore);
        fix.setFtScore(ft_score);
        fix.setEtScore(et_score);

        fix.setMinute(minute);
        fix.setExtraMinute(extraMinute);
        fix.setStatus(status);
        fix.setKickOff(date);
        return fix;
    }


    /**
     * Builds a Team from its id and name, then adds the Persian name and logo path; all four keys
     * must be present or JSONException is thrown.
     */
    private Team createTeam(JSONObject team) throws JSONException {

        String teamId       = team.getString("id");
        String teamName     = team.getString("name");
        String persianName  = team.getString("persian_name");
        String image        = team.getString("logo_path");

        Team theTeam = new Team(teamId, teamName);
        theTeam.setPersianName(persianName);
        theTeam.setLogoPath(image);

        return theTeam;
    }

    /**
     * Empties the shared list and notifies before parsing, then adds one Fixture per array entry
     * and notifies once at the end. If JSONException is thrown partway through, the fixtures
     * parsed so far stay in the list and the closing notify does not run.
     */
    private void parseFixtures(JSONArray fixtures) throws JSONException {
        this.fixtures.clear();
        fixtureAdapter.notifyDataSetChanged();
        for (int i = 0; i < fixtures.length(); i++) {
            JSONObject fixture =  fixtures.getJSONObject(i) ;
            ArrayList<FixtureEvent> events = new ArrayList<>();
            String local_team_id = fixture.getString("localteam_id");

            // Goals and cards go into one events list per fixture, each marked local or visitor by
            // comparing its team_id with this fixture's localteam_id.
            JSONArray goals = fixture.getJSONArray("goals");
            parseGoals(goals, local_team_id, events);

            JSONArray cards = fixture.getJSONArray("cards");
            parseCards(cards, local_team_id, events);

            JSONObject local_team = fixture.getJSONObject("local_team");
            JSONObject visitor_team = fixture.getJSONObject("visitor_team");
            Team localTeam = createTeam(local_team);
            Team visitorTeam = createTeam(visitor_team);
            Team[] teams = {localTeam, visitorTeam};

            // Uses FixtureEvent's own compareTo, so goals and cards are mixed in that order rather
            // than kept as goals first and then cards.
            Collections.sort(events);
            Fixture theFixture = createFixture(fixture, teams, events);
            this.fixtures.add(theFixture);
        }
        fixtureAdapter.notifyDataSetChanged();
    }

    /**
     * Appends one event per goal. The side is "local" only when team_id equals localTeamId exactly
     * as a string; any other id counts as "visitor". For example, with local id "85", a goal with
     * team_id "85" is local and one with "90" is visitor.
     */
    private void parseGoals(JSONArray goals, String localTeamId, ArrayList<FixtureEvent> events) throws JSONException {
        for (int j = 0; j < goals.length(); j++) {
            JSONObject goal     = goals.getJSONObject(j);
            String goalId       = goal.getString("id");
            String team_id      = goal.getString("team_id");
            String side         = (team_id.equals(localTeamId)) ? "local" : "visitor" ;
            String type         = goal.getString("type");
            String playerName      = goal.getString("player_name");
            String time         = goal.getString("minute");
            String extraTime    = goal.getString("extra_minute");

            FixtureEvent event = new FixtureEvent(goalId, type, side, playerName, time, extraTime);

            events.add(event);
        }
    }
    /**
     * Same shape as parseGoals; the type field is what tells a card from a goal once both share
     * the events list.
     */
    private void parseCards(JSONArray cards, String localTeamId, ArrayList<FixtureEvent> events) throws JSONException {
        for (int j = 0; j < cards.length(); j++) {
            JSONObject card     = cards.getJSONObject(j);
            String cardId       = card.getString("id");
            String team_id      = card.getString("team_id");
            String side         = (team_id.equals(localTeamId)) ? "local" : "visitor" ;
            String type         = card.getString("type");
            String playerName      = card.getString("player_name");
            String time         = card.getString("minute");
            String extraTime    = card.getString("extra_minute");

            FixtureEvent event = new FixtureEvent(cardId, type, side, playerName, time, extraTime);

            events.add(event);
        }
    }

    /**
     * All five keys are required; the Persian name and image path may hold the text "null", which
     * callers check for.
     */
    private Season createSeason(JSONObject season) throws JSONException {
        String leagueName   = season.getString("league_name");
        String seasonName   = season.getString("name");
        String seasonId     = season.getString("id");
        String leaguePersianName = season.getString("league_persian_name");
        String leagueImgPath = season.getString("league_image_path");

        return new Season(leagueName, seasonName, seasonId, leaguePersianName, leagueImgPath);
    }

    /**
     * Appends to the existing list rather than replacing it; refresh, the only path to this call,
     * is reached only when the list is empty.
     */
    private void parseSeasons(JSONArray seasons) throws JSONException {
        for (int i = 0; i < seasons.length(); i++) {
           JSONObject season = seasons.getJSONObject(i);
            this.seasons.add(createSeason(season));
        }
        seasonAdapter.notifyDataSetChanged();
    }

    /**
     * Puts the saved list in place of the current one and builds a new adapter, because the old
     * adapter still points at the old list. onSaveInstanceState saves "CATEGORY" only with a
     * non-empty list and saves the position with it, so the get by selectedPosition is in range.
     */
    private void restoreState(Bundle savedInstanceState) {
        seasons = savedInstanceState.getParcelableArrayList("CATEGORY");
        selectedPosition = savedInstanceState.getInt("SELECTED_POSITION");
        seasonAdapter = new SeasonsAdapter(seasons,context);
        categoryRecycler.setAdapter(seasonAdapter);
        layoutManager.scrollToPosition(selectedPosition);
        setSelectedCategoryText(seasons.get(selectedPosition).getName());
        setupCategoryClicks();
    }


    /**
     * Requests the live seasons and attaches the tap handler for season items.
     */
    private void refresh() {
        loadSeasons();
        setupCategoryClicks();
    }

    /**
     * Volley drops every queued or running request carrying this tag and delivers no callback for
     * them.
     */
    private void cancelRequests(String requestTag) {
        getRequestQueue().cancelAll(requestTag);
    }

    private void setupListeners() {


        setupExpandListener();
    }

    // Keeps only one group of the list expanded at a time.
    private void setupExpandListener() {
        // setSelectedGroup brings the new group into view; then each group recorded earlier, other
        // than this one, is collapsed.
        fixturesList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

                fixturesList.setSelectedGroup(groupPosition);
                // Example: with group 2 open, expanding group 5 makes the list [2, 5]; group 2 is
                // collapsed, and the list is reset to [5].
                expandedGroups.add(groupPosition);
                for (int i = 0; i < expandedGroups.size(); i++) {
                    if (!expandedGroups.get(i).equals(groupPosition)) {
                        fixturesList.collapseGroup(expandedGroups.get(i));
                    }
                }
                expandedGroups.clear();
                expandedGroups.add(groupPosition);
            }
        });
    }

    /**
     * Clears the flag on every season and refreshes each row, then flags the chosen one; a
     * position out of range throws IndexOutOfBoundsException.
     */
    private void selectSeason(int position) {

        int size = seasons.size();

        for (int i = 0; i < size; i++) {
            seasons.get(i).setSelected(false);
            seasonAdapter.notifyItemChanged(i);
        }
        seasons.get(position).setSelected(true);
        seasonAdapter.notifyItemChanged(position);
    }

    /**
     * Hides the header and shows progress while the request runs. On a reply it selects the first
     * season, shows its image and name and loads its fixtures for the current day; an empty list
     * shows the response message instead. A JSONException is only printed.
     */
    private void loadSeasons() {
        container.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Only seasons whose status is live are requested.
        String url = Server.domain + Server.api + "/seasons?filters=status:live";
        addRequest(new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response){
                try {
                    progressBar.setVisibility(View.GONE);
                    container.setVisibility(View.VISIBLE);

                    // This local array shadows the field of the same name, which is why the field
                    // is reached through LiveFragment.this below.
                    JSONArray seasons = response.getJSONArray("data");
                    parseSeasons(seasons);
                    if (!LiveFragment.this.seasons.isEmpty()) {
                        LiveFragment.this.seasons.get(0).setSelected(true);
                        LiveFragment.this.selectedPosition = 0;
                        loadLeagueImage(leagueImage, LiveFragment.this.seasons.get(0).getImagePath());
                        // The Persian name is shown unless it is the text "null", in which case
                        // the plain name is used.
                        LiveFragment.this.setSelectedCategoryText(LiveFragment.this.seasons.get(0).getPersianName().equals("null") ? LiveFragment.this.seasons.get(0).getName() : LiveFragment.this.seasons.get(0).getPersianName());
                        loadFixtures(selectedDay);
                    } else {
                        container.setVisibility(View.GONE);
                        responseMessage.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                Server.errorHandler(context,error);
            }
        }), REQUEST_TAG);
    }

    /**
     * path comes from getString, so it is never null here; the text "null" means no image, and the
     * bundled icon is shown instead.
     */
    private void loadLeagueImage(ImageView leagueImage, String path) {

        if (!path.equals("null")) {
            Glide.with(context).load(path).into(leagueImage);
        } else {
            leagueImage.setImageResource(R.drawable.icon);
        }
    }

    private void addRequest(Request request, String requestTag) {
        // The tag must be set before adding, so cancelRequests can find the request.
        request.setTag(requestTag);
        getRequestQueue().add(request);
    }

    /**
     * The view at position gets white text on the selected background, and all others get dark
     * grey on transparent; a position outside 0 to size-1 leaves every view unhighlighted.
     */
    private void highlightDay(int position) {
        for (int i = 0; i < dayViews.size(); i++) {
            if (i == position) {
                dayViews.get(i).setTextColor(ContextCompat.getColor(context,R.color.white));
                dayViews.get(i).setBackground(ContextCompat.getDrawable(context, R.drawable.selected_day_background));
            } else {
                dayViews.get(i).setTextColor(ContextCompat.getColor(context,R.color.dark_grey));
                dayViews.get(i).setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            }
        }
    }

    /**
     * On a tap, marks the season selected, logs it, updates the header name and image, swaps the
     * list for the progress bar, and then loads that season's fixtures for the current day.
     */
    private void setupCategoryClicks() {

        categoryRecycler.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                LiveFragment.this.selectSeason(position);

                Season season = LiveFragment.this.seasons.get(position);

                logSeasonEvent(season);

                LiveFragment.this.setSelectedCategoryText(season.getPersianName().equals("null") ? season.getName() : season.getPersianName());

                loadLeagueImage(leagueImage,season.getImagePath());

                fixturesList.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                // Must be set before loadFixtures, because the fixtures URL reads the season at
                // selectedPosition.
                selectedPosition = position;
                loadFixtures(selectedDay);
            }
        }));
    }

    /**
     * Puts the saved fixtures and a new adapter over them in place of the current ones. "DAY" is
     * saved together with "FIXTURES", but a missing value still falls back to today; any value
     * other than "today" highlights the yesterday slot.
     */
    private void restoreFixtures(Bundle savedInstanceState) {
        fixtures = savedInstanceState.getParcelableArrayList("FIXTURES");
        fixtureAdapter = new LiveMatchesAdapter(context, fixtures);
        fixturesList.setAdapter(fixtureAdapter);
        selectedDay = savedInstanceState.getString("DAY");
        if (selectedDay != null) {
            int day = selectedDay.equals("today") ? 0 : 1;
            highlightDay(day);
        } else {
            selectedDay = "today";
        }

        // Needed here because setUserVisibleHint installs the listener only while the fixtures
        // list is empty, which is not the case after a restore.
        setupExpandListener();
    }

    private void setSelectedCategoryText(String text) {
        // Skips setText when the shown text already matches.
        if (selectedCategoryText.getText().equals(text)) return;
        selectedCategoryText.setText(text);
    }

    /**
     * Sends a "live_seasons" analytics event with the tapped season's id, name and Persian name.
     */
    private void logSeasonEvent(Season season) {
        Bundle bundle = new Bundle();
        bundle.putString("season_id", season.getId());
        bundle.putString("season_name", season.getName());
        bundle.putString("season_persian_name", season.getPersianName());

        analytics.logEvent("live_seasons", bundle);
    }


    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live,container,false);

        // Taken from the inflated view first, because the fonts, adapters, analytics and every
        // later helper use it.
        context = view.getContext();

        analytics = FirebaseAnalytics.getInstance(context);

        progressBar = (ProgressBar) view.findViewById(R.id.live_progress_bar);

        CustomUtils.changeProgressBarColor(progressBar,context);

        TextView today = (TextView) view.findViewById(R.id.live_fragment_today);
        TextView yesterday = (TextView) view.findViewById(R.id.live_fragment_yesterday);

        today.setTypeface(Fonts.get_iran_sans_font(context));
        yesterday.setTypeface(Fonts.get_iran_sans_font(context));

        today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectToday();
            }
        });

        yesterday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectYesterday();
            }
        });

        dayViews.add(today);
        dayViews.add(yesterday);
        // Today is highlighted at start, matching selectedDay's initial value.
        highlightDay(0);

        selectedCategoryText = (TextView) view.findViewById(R.id.selected_live_category_text_view);
        selectedCategoryText.setTypeface(Fonts.get_iran_sans_fa_num_bold_font(view.getContext()));
        leagueImage = (ImageView) view.findViewById(R.id.league_image);
        leagueImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs seasons to hold an entry at selectedPosition; the Season is passed to the
                // standings screen as an extra.
                startActivity(new Intent(context, StandingsActivity.class).putExtra("SEASON", seasons.get(selectedPosition)));
            }
        });

        responseMessage = (TextView) view.findViewById(R.id.live_fragment_response_message);
        responseMessage.setTypeface(Fonts.get_iran_sans_bold_font(context));

        categoryRecycler = (RecyclerView) view.findViewById(R.id.live_category_recycler_view);
        seasonAdapter = new SeasonsAdapter(seasons, context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,false);
        // A reversed horizontal layout places item 0 at the right edge, with later seasons to its
        // left.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(false);
        layoutManager .scrollToPosition(0);
        categoryRecycler.setLayoutManager(layoutManager);
        categoryRecycler.setAdapter(seasonAdapter);
        categoryRecycler.setItemAnimator(new DefaultItemAnimator());

        fixturesList = (ExpandableListView) view.findViewById(R.id.live_matches_expandable_list_view);

        fixtureAdapter = new LiveMatchesAdapter(view.getContext(),fixtures);
        fixturesList.setAdapter(fixtureAdapter);

        // The header whose visibility loadSeasons toggles and whose elevation the scroll listener
        // animates; this is needed because the parameter named container hides the field.
        this.container = (ConstraintLayout) view.findViewById(R.id.constraint2);
        animateToolbarOnScroll(fixturesList);

        return view;
    }

    // Lowers the header while the list is at its top and raises it once the list is scrolled.
    private void animateToolbarOnScroll(ExpandableListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // firstVisibleItem 0 alone can still mean the first row is partly scrolled off, so
                // isListAtTop also checks its offset. The elevation is set only on API 21 and
                // later, dropping to 0 over 500 ms and rising to 12 over 300 ms.
                if (firstVisibleItem == 0  && isListAtTop()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        LiveFragment.this.container.animate().translationZ(0F).setDuration(500).start();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        LiveFragment.this.container.animate().translationZ(12F).setDuration(300).start();
                }
            }
        });
    }

    private boolean isListAtTop() {
        // An empty list counts as being at the top.
        return fixturesList.getChildCount() == 0 || fixturesList.getChildAt(0).getTop() == 0;
    }

    private void resetScrollListener() {
        // Puts a listener that does nothing in place of the elevation listener, so the header
        // stops reacting to scrolling.
        fixturesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending requests are cancelled with the view so that their callbacks do not touch views
        // that are gone. A screen that only stops keeps them, so they still end on return.
        cancelRequests(REQUEST_TAG);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Each pair is saved only when its list is non-empty; onViewCreated restores a pair only
        // when its key is present, so an empty list is loaded again instead of restored.
        if (!(seasons.size() <= 0)) {
            outState.putParcelableArrayList("CATEGORY", seasons);
            outState.putInt("SELECTED_POSITION", selectedPosition);
        }

        if (!(fixtures.size() <= 0)) {
            outState.putParcelableArrayList("FIXTURES", fixtures);
            outState.putString("DAY", selectedDay);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey("CATEGORY")) {
            restoreState(savedInstanceState);
        }


        if (savedInstanceState != null && savedInstanceState.containsKey("FIXTURES")) {
            restoreFixtures(savedInstanceState);
        }

        // Runs after the restores, so a restored seasons or fixtures list makes setUserVisibleHint
        // skip the matching reload or listener setup.
        if (getUserVisibleHint()) setUserVisibleHint(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each instance makes its own queue, so its threads are stopped with it.
        if (requestQueue != null) requestQueue.stop();
    }

    /**
     * Needs a season at selectedPosition: otherwise seasons.get throws IndexOutOfBoundsException,
     * which is caught below, and no request is sent. For example, day "yesterday" and season id
     * "12" give domain + api +
     * "/seasons/12/fixtures?filters=time:yesterday&include=cards,goals,teams".
     */
    public void loadFixtures(String day) {
        try {

            responseMessage.setVisibility(View.GONE);
            fixturesList.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            String url = Server.domain + Server.api
                    + "/seasons/"
                    + seasons.get(selectedPosition).getId()
                    + "/fixtures?filters=time:" + day
                            + "&include=cards,goals,teams";

            addRequest(new JsonArrayRequest(Request.Method.GET, url, (JSONArray) null, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // The list is shown before parsing; if parsing leaves no fixtures, the
                    // progress bar and list are hidden and the response message is shown.
                    progressBar.setVisibility(View.INVISIBLE);
                    fixturesList.setVisibility(View.VISIBLE);

                    if (response != null) {
                        try {
                            parseFixtures(response);

                            if (fixtures.size() <= 0) {
                                progressBar.setVisibility(View.GONE);
                                fixturesList.setVisibility(View.GONE);
                                responseMessage.setVisibility(View.VISIBLE);
                                return;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // no matches found
                        fixtures.clear();
                        fixtureAdapter.notifyDataSetChanged();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // After the shared handler reports the error, both the progress bar and the
                    // list are hidden, which leaves the area empty.
                    Server.errorHandler(context, error);
                    progressBar.setVisibility(View.GONE);
                    fixturesList.setVisibility(View.GONE);
                }
            }), REQUEST_TAG);
        } catch (IndexOutOfBoundsException e) {
            // Shows a short fixed message when no season is at selectedPosition.
            Toast.makeText(context, "خطا", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // A visible tab loads seasons only while none are held, and installs the expand listener
        // only while no fixtures are held.
        super.setUserVisibleHint(isVisibleToUser);

        // Loads only when the tab becomes visible and no "no data" message is already shown. This
        // can be called before onCreateView; then onViewCreated calls it again once the views exist.
        if (isVisibleToUser && responseMessage != null && responseMessage.getVisibility() != View.VISIBLE) {
            if (seasons.size() <= 0) {
                refresh();
            }

            if (fixtures.size() <= 0) {
                setupListeners();
            }
        }
    }
}
