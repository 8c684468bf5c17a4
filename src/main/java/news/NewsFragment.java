/*
 * Builds the news home screen from server data fetched with Volley: a strip of favourite
 * categories, an auto-advancing slide show, a strip of teams, and a paged list that mixes news
 * rows with ad rows. onViewCreated restores categories, slides and teams from the saved Bundle
 * when they are there, otherwise it requests them, and it always requests the first news page.
 * Each response parses JSON into the fragment's lists and notifies the adapter that onCreateView
 * built on those same lists. Every request carries one tag, so a refresh or any request error
 * cancels all outstanding loads together. Scrolling to the bottom asks for the next page until the
 * server reports none, and bookmark flags are re-read from the local database whenever the
 * fragment resumes or becomes visible.
 */
package news;

import Utils.CustomUtils;
import Utils.RecyclerItemClickListener;
import Utils.Server;

import adapters.CategoryAdapter;
import adapters.NewsAdapter;
import adapters.SliderAdapter;
import adapters.TeamAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bikomobile.circleindicatorpager.CircleIndicatorPager;
import com.jalneren.capitan.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import database.DatabaseController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import Predict.Team;

import news.FilteredNews.FilteredNewsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import register.UserSession;

import search.SearchActivity;

import teams.TeamActivity;

/**
 * Fragment showing news categories, a slide show, teams and a paged news list.
 */
public class NewsFragment extends Fragment
{
    /**
     * Set on every request by sendRequest, so cancelling this one tag drops category, slide, team
     * and news loads together.
     */
    private static final String REQUEST_TAG = "NEWS";

    private CircleIndicatorPager sliderIndicator;
    private Context context;
    private RequestQueue requestQueue;
    private FirebaseAnalytics analytics;

    private ProgressBar progressBar;
    private ImageView refreshView;
    private NestedScrollView nestedScrollView;

    private RecyclerView categoriesRecyclerView;
    private CategoryAdapter categoriesAdapter;
    private LinearLayoutManager categoriesLayoutManager;
    private ArrayList<Category> categories = new ArrayList<>();

    private ViewPager sliderPager;
    private SliderAdapter sliderAdapter;
    private ArrayList<Slide> slides = new ArrayList<>();
    /**
     * Static, so the slider position and page count are shared by every instance of this fragment
     * class. The timer, the page listener, loadSlides, refreshAll and restoreSlider all write
     * them.
     */
    private static int sliderCurrentPage = 0;
    private static int sliderPageCount = 0;
    /**
     * Lets loadSlides start at most one timer per view. onDestroyView resets it, and restoreSlider
     * sets it because it starts its own timer.
     */
    private boolean sliderStarted = false;
    private Timer swipeTimer;

    private RecyclerView teamsRecyclerView;
    private TeamAdapter teamsAdapter;
    private LinearLayoutManager teamsLayoutManager;
    private ArrayList<Team> teams = new ArrayList<>();

    private RecyclerView newsRecyclerView;
    private NewsAdapter newsAdapter;
    private LinearLayoutManager newsLayoutManager;

    /**
     * Number of the last news page requested. It starts at 1, is pre-incremented by the scroll
     * listener and is set back to 1 by refreshAll.
     */
    private int page = 1;
    /**
     * Zeroed at the start of each news response, then raised once per parsed news item and once
     * per ad, whether or not the ad was inserted.
     */
    private int newsItemCount = 0;
    /**
     * True while a news request is outstanding. The scroll listener returns early on it, so only
     * one page is requested at a time.
     */
    private boolean newsLoading = false;
    /**
     * The literal text "null" means there is no next page. It is both the start value and the
     * reset value, so paging stays off until a news response stores next_page_url, and getString
     * yields this same text when that value is JSON null.
     */
    private String nextPageUrl = "null";
    /**
     * Set by refreshAll and cleared by stopRefreshAnimation, which runs on a slide or news
     * response and on errors, so taps on the refresh icon during a refresh are ignored.
     */
    private boolean refreshing = false;

    /**
     * parseNewsList puts each parsed News object into both news and newsItems. ads holds only the
     * ads that were actually inserted into newsItems.
     */
    private ArrayList<News> news = new ArrayList<>();
    private ArrayList<Ads> ads = new ArrayList<>();
    /**
     * Backing list of newsAdapter, in display order. Each row holds either a News or an Ads, and
     * ad rows return null from getNews.
     */
    private ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();


    public NewsFragment()
    {
        // Required empty public constructor
    }

    /**
     * All five keys must be present. A missing key makes getString throw, which stops
     * parseCategories at that entry and leaves the earlier entries already added.
     */
    private Category parseCategory(JSONObject object) throws JSONException {

        String id = object.getString("id");
        String name = object.getString("name");
        String position = object.getString("position");
        String createdAt = object.getString("created_at");
        String updatedAt = object.getString("updated_at");
        Category category = new Category();
        category.setId(id);
        category.setName(name);
        category.setPosition(position);
        category.setCreatedAt(createdAt);
        category.setUpdatedAt(updatedAt);
        return category;
    }

    /**
     * Routing every request through here gives them all the shared tag and the lazily created
     * queue.
     */
    private void sendRequest(Request request,String tag)
    {
        //set Tag for request
        request.setTag(tag);

        //send Request
        requestQueue().add(request);
    }

    private void cancelRequests(String tag)
    {
        //cancel requests which have specified tag
        requestQueue().cancelAll(tag);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bookmark flags are re-read from the database on each resume, but only once some news has
        // been loaded, since there is nothing to mark before that.
        if (news.size()>0)
            reloadBookmarks();

    }

    /**
     * Only ever sets flags to true, so reloadBookmarks clears them first. Each row is checked
     * against the whole bookmark list, so the cost grows with rows times bookmarks.
     */
    private void markBookmarkedNews(ArrayList<News> bookmarks) {
        for (int i = 0; i<newsItems.size(); i++){
            NewsItem row = newsItems.get(i);
            // Ad rows have no News and are skipped.
            if (row.getNews() != null){
                News newsItem = row.getNews();
                if (containsNewsId(bookmarks,newsItem.getId()))
                    newsItem.setBookmarked(true);
            }
        }
        for (News newsItem : news){
            if (containsNewsId(bookmarks,newsItem.getId()))
                newsItem.setBookmarked(true);
        }
        // One full notify covers every flag change made above.
        newsAdapter.notifyDataSetChanged();

    }

    private void logCategoryClick(Category category){
        Bundle bundle = new Bundle();
        bundle.putString("category_id",category.getId());
        bundle.putString("category_name",category.getName());
        // Sends the clicked category's id and name as a Firebase Analytics "news_category" event.
        analytics.logEvent("news_category",bundle);
    }

    private void logTeamClick(Team team){
        Bundle bundle = new Bundle();
        bundle.putString("team_id",team.getId());
        bundle.putString("team_name",team.getName());
        // Sends the clicked team's id and name as a Firebase Analytics "news_teams" event.
        analytics.logEvent("news_teams",bundle);
    }

    /**
     * Appends to the existing list, so loading twice would duplicate entries. refreshAll therefore
     * reloads categories only when the list is empty.
     */
    private void parseCategories(JSONArray array) throws JSONException {
        Category category;
        int length = array.length();
        for (int i=0; i<length; i++) {
            JSONObject object = array.getJSONObject(i);
            category = parseCategory(object);
            categories.add(category);
        }
    }

    /**
     * Check if array-list contains item with id passed in parameter
     */
    private boolean containsNewsId(ArrayList<News> news,String itemId){
        // Linear scan that compares ids with equals and returns on the first match.
        for (News newsItem : news){
            if (newsItem.getId().equals(itemId))
                return true;
        }

        return false;
    }


    private void initTeams() {
        // The strip stays hidden until the teams response shows it.
        teamsRecyclerView.setVisibility(View.GONE);
        loadTeams();
    }

    private void initNews() {
        // Set before the request goes out, so the scroll listener cannot ask for a page while this
        // one is in flight.
        newsLoading = true;
        progressBar.setVisibility(View.VISIBLE);
        newsRecyclerView.setVisibility(View.GONE);
        // Uses the page field, which is 1 on a new instance and after refreshAll.
        loadNews(page);
    }

    private void loadCategories() {
        // Asks only for favourite categories, and the response body is a top-level JSON array.
        String url = Server.domain + Server.api + "/categories?filters=type:favorite";
        JsonArrayRequest request = new JsonArrayRequest(
            Request.Method.GET,
            url,
            (JSONArray) null,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    try {
                        parseCategories(response);
                        categoriesAdapter.notifyDataSetChanged();
                        categoriesRecyclerView.setVisibility(View.VISIBLE);
                        // The strip is shown first and hidden again when the response held no
                        // categories.
                        if (categories.size() <= 0)
                            categoriesRecyclerView.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Server.errorHandler(context, error);
                    // A failed category load also cancels the slide, team and news loads and hides
                    // every section.
                    showError();
                }
            }
        );

        sendRequest(request, REQUEST_TAG);
    }


    private void setupCategoryClicks() {
        categoriesRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Intent intent = new Intent(context, FilteredNewsActivity.class);
                        // The click position indexes straight into categories because the adapter
                        // was built on that same list. restoreCategories replaces both of them
                        // together.
                        intent.putExtra("ID",categories.get(position).getId());
                        // FilteredNewsActivity receives the category id, the filter name
                        // "categories" and the category name as its title.
                        intent.putExtra("FILTER","categories");
                        intent.putExtra("TITLE",categories.get(position).getName());
                        startActivity(intent);
                        logCategoryClick(categories.get(position));
                    }
                })
        );
    }


    private void loadSlides() {
        // Hidden until the response arrives, and it stays hidden if the server returns no slides.
        sliderPager.setVisibility(View.GONE);

        String url = Server.domain + Server.api + "/slides";
        JsonArrayRequest request = new JsonArrayRequest(
            Request.Method.GET,
            url,
            (JSONArray) null,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    try {
                        // Appends to slides. refreshAll clears the list before it calls this
                        // again.
                        parseSlides(response);

                        stopRefreshAnimation();

                        // The indicator is re-bound after the adapter has been notified, so it
                        // counts the new pages.
                        sliderIndicator.setViewPager(sliderPager);
                        sliderCurrentPage = 0;
                        sliderPageCount = slides.size();

                        // Only the first successful load in a view starts the timer. Later loads,
                        // such as one from refreshAll, reuse the timer that is already running.
                        if (!sliderStarted) {
                            sliderStarted = true;
                            startSliderTimer();
                        }

                        if (slides.size() != 0)
                            sliderPager.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Server.errorHandler(context, error);
                    showError();
                }
            }
        );

        sendRequest(request, REQUEST_TAG);
    }

    private void setupSliderListener() {
        // Writes the page shown into sliderCurrentPage, the same field the timer reads and
        // advances. initSlider adds this listener again on each refresh.
        sliderPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                sliderCurrentPage = position;
            }

            @Override
            public void onPageSelected(int position) {
                sliderCurrentPage = position;
            }
        });
    }

    private void startSliderTimer() {
        Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // With 3 slides the timer shows pages 0, 1 and 2. When the counter reaches 3 it
                // equals sliderPageCount and wraps to 0 before the next swipe.
                if (sliderCurrentPage == sliderPageCount)
                    sliderCurrentPage = 0;

                // Post-increment: the pager moves to the current value, and the field then holds
                // the next page to show.
                sliderPager.setCurrentItem(sliderCurrentPage++, true);
            }

        };


        //advance the slider every 3 seconds, starting after 1 second
        swipeTimer = new Timer();
        // Timer runs on a background thread, so the page change is posted to the Handler made on
        // the calling thread. The first swipe is after 1000 ms and then every 3000 ms. The timer
        // is cancelled with the view, in onDestroyView.
        swipeTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handler.post(runnable);
            }

        }, 1000, 3000);
    }

    private void loadTeams() {

        // The response is an object whose "data" array holds the teams.
        String url = Server.domain + Server.api + "/app/homepage/teams";
        JsonObjectRequest request = new JsonObjectRequest(
            Request.Method.GET,
            url,
            (JSONObject) null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONArray data = response.getJSONArray("data");
                        parseTeams(data);
                        // Same pattern as categories: shown, then hidden again if the list came
                        // back empty.
                        teamsRecyclerView.setVisibility(View.VISIBLE);

                        if (teams.size() <= 0) {
                            teamsRecyclerView.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Server.errorHandler(context, error);
                    showError();
                }
            }
        );

        sendRequest(request, REQUEST_TAG);
    }

    private void setupTeamClicks() {
        teamsRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Intent intent = new Intent(context, TeamActivity.class);
                        // The whole Team object is passed to TeamActivity under "TEAM".
                        intent.putExtra("TEAM", teams.get(position));
                        startActivity(intent);
                        logTeamClick(teams.get(position));
                    }
                })
        );
    }

    private void setupScrollListener() {
        // The RecyclerView does not scroll by itself here (nested scrolling is off), so paging
        // watches the enclosing NestedScrollView instead.
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (newsLoading)
                    return;

                // No next page reported yet, or the last page has been reached.
                if (nextPageUrl.equals("null"))
                    return;

                // Maximum scroll offset. With content 3000 px tall in a 1200 px view it is 1800,
                // so a downward scroll that reaches 1800 counts as hitting the bottom.
                int bottomYPos = v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight();
                if (scrollY >= bottomYPos && scrollY > oldScrollY) {
                    int visibleItemCount = newsLayoutManager.getChildCount();
                    int totalItemCount = newsLayoutManager.getItemCount();
                    int pastVisiblesItems = newsLayoutManager.findFirstVisibleItemPosition();

                    // A second check that the last adapter row is laid out, using the news layout
                    // manager's visible count and first visible position.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        // page is advanced before the request, and newsLoading is set right after
                        // sending. Both run on the main thread, so no scroll event falls between
                        // them.
                        loadNews(++page);
                        newsLoading = true;
                    }
                }
            }
        });
    }

    private void refreshAll() {
        if (refreshing)
            return;

        // Cleared again by stopRefreshAnimation on the first slide or news response, or on an
        // error.
        refreshing = true;

        // Requests still on their way are cancelled and all lists and paging state are cleared
        // before new requests go out, so only the new responses append to the empty lists.
        cancelRequests(REQUEST_TAG);
        news.clear();
        ads.clear();
        newsItems.clear();

        // The adapter is told right away so it stops showing rows that were just removed.
        newsAdapter.notifyDataSetChanged();

        page = 1;
        newsItemCount = 0;
        newsLoading = false;
        // Back to "no next page" until the new first page reports one.
        nextPageUrl = "null";

        slides.clear();
        sliderAdapter.notifyDataSetChanged();
        sliderCurrentPage = 0;
        // The slider field is shared statically, so it is reset here along with the list.
        sliderPageCount = 0;

        startRefreshAnimation();
        initSlider();
        initNews();

        // Categories and teams are not cleared above and their parsers append, so they are
        // reloaded only when an earlier load left them empty.
        if (categories.size() <= 0)
            initCategories();

        if (teams.size() <= 0)
            initTeams();
    }

    private void startRefreshAnimation() {
        // Rotates from 30 to 360 degrees around the icon's centre, using its current width and
        // height.
        RotateAnimation rotate = new RotateAnimation(
                30, 360,
                refreshView.getWidth() / 2, refreshView.getHeight() / 2
        );

        rotate.setFillAfter(true);
        // 100 repeats give 101 runs of 500 ms, about 50.5 seconds at most, unless a response or
        // error clears it sooner.
        rotate.setRepeatCount(100);
        rotate.setDuration(500);
        refreshView.startAnimation(rotate);
    }

    private void stopRefreshAnimation() {
        refreshView.clearAnimation();
        refreshing = false;
    }

    private RequestQueue requestQueue() {
        // The queue is created on first use with the fragment's context, which onCreateView must
        // have set already.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);

        return requestQueue;
    }

    //show error to user
    private void showError()
    {
        //cancel all requests
        cancelRequests(REQUEST_TAG);

        //update views
        categoriesRecyclerView.setVisibility(View.GONE);
        // Any single failed load hides every section, not only its own, after the cancel above has
        // dropped the other loads. stopRefreshAnimation also clears refreshing, so refresh can be
        // tapped again.
        sliderPager.setVisibility(View.GONE);
        teamsRecyclerView.setVisibility(View.GONE);
        newsRecyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        stopRefreshAnimation();
    }

    //reload bookmarked news

    private void reloadBookmarks() {
        // Clearing and then re-marking lets bookmarks removed elsewhere show as unbookmarked. The
        // database controller is opened per call and closed once the flags are set.
        clearBookmarks();
        DatabaseController controller = new DatabaseController(context);
        ArrayList<News> bookmarks = controller.getBookmarkedNews();
        markBookmarkedNews(bookmarks);
        controller.close();
    }

    private void clearBookmarks() {
        // Only the rows in newsItems are reset. After a parse the same News objects are in the
        // news list too.
        for (NewsItem row : newsItems){
            if (row.getNews() != null)
                row.getNews().setBookmarked(false);
        }
    }


    /**
     * Every key is required, and is_video must be a JSON boolean, otherwise getBoolean throws and
     * the whole slide response is abandoned mid-list.
     */
    private Slide parseSlide(JSONObject object) throws JSONException {
        Slide slide = new Slide();

        String id = object.getString("id");
        String title = object.getString("title");
        String link = object.getString("link");
        String imagePath = object.getString("image_path");
        String priority = object.getString("priority");
        String publishAt = object.getString("publish_at");
        String publishUntil = object.getString("publish_until");
        boolean isVideo = object.getBoolean("is_video");

        slide.setId(id);
        slide.setTitle(title);
        slide.setLink(link);
        slide.setImagePath(imagePath);
        slide.setPriority(priority);
        slide.setPublishAt(publishAt);
        slide.setPublishUntil(publishUntil);
        slide.setIsVideo(isVideo);

        return slide;
    }

    private void restoreCategories(Bundle savedInstance){
        categoriesRecyclerView.setVisibility(View.GONE);
        // The saved list is a different ArrayList from the one the current adapter holds, so a new
        // adapter is built on it. Clicks also index into this new list.
        categories = savedInstance.getParcelableArrayList("CATEGORIES");
        categoriesAdapter = new CategoryAdapter(categories,context);
        // Scrolls back to the first item that was visible when the state was saved.
        categoriesLayoutManager.scrollToPosition(savedInstance.getInt("CATEGORIES_CURRENT_ITEM"));
        categoriesRecyclerView.setAdapter(categoriesAdapter);
        categoriesRecyclerView.setVisibility(View.VISIBLE);

        if (categories.size() <= 0)
            categoriesRecyclerView.setVisibility(View.GONE);
    }

    private void parseSlides(JSONArray array) throws JSONException
    {
        Slide slide;
        int length = array.length();
        for (int i=0; i<length; i++)
        {
            JSONObject object = array.getJSONObject(i);
            slide = parseSlide(object);
            slides.add(slide);
        }
        // Unlike the category and team parsers, this one notifies its adapter itself.
        sliderAdapter.notifyDataSetChanged();
    }

    private Team parseTeam(JSONObject object) throws JSONException {
        Team team = new Team();

        // The team's id comes from "team_id", not "id".
        String id = object.getString("team_id");
        String seasonId = object.getString("season_id");
        String logo = object.getString("logo_path");
        String name = object.getString("name");
        String persianName = object.getString("persian_name");

        team.setId(id);
        team.setSeasonId(seasonId);
        team.setLogoPath(logo);
        team.setName(name);
        team.setPersianName(persianName);

        return team;
    }

    private void parseTeams(JSONArray array) throws JSONException {
        Team team;
        int length = array.length();
        for (int i=0; i<length; i++)
        {
            JSONObject object = array.getJSONObject(i);
            team = parseTeam(object);
            teams.add(team);
        }
    }

    /**
     * Builds one News from a list entry. Most keys are required, and a missing one throws, so
     * parseNewsList stops and the rest of the page is skipped. Only "bookmarked" and "emotions"
     * are optional.
     */
    private News parseNews(JSONObject object) throws JSONException {
        News news = new News();

        String id = object.getString("id");
        String title = object.getString("title");
        ArrayList<Image> images = parseImages(object.getJSONArray("images"));
        // The first image is the cover. With an empty images array the cover stays "null".
        String coverUrl = images.size() > 0 ? images.get(0).getPath() : "null";
        String seen = object.getString("seen");
        String specialTag = object.getString("special_tag");
        String publishAt = object.getString("publish_at");
        String comments = object.getString("comments");
        String sourceId = object.getString("source_id");
        String video = object.getString("video");
        String persianDate = object.getString("persian_date");

        boolean bookmarked;
        try {
            // A missing or non-boolean "bookmarked" value counts as not bookmarked.
            bookmarked = object.getBoolean("bookmarked");
        }catch (JSONException ex){
            bookmarked = false;
        }


        Emotion emotion;
        try {
            // A missing or malformed "emotions" object leaves the emotion null.
            emotion = parseEmotion(object.getJSONObject("emotions"));
        }catch (JSONException ex){
            emotion = null;
        }

        // Unlike emotions, the "source" object and the "events" array are required.
        Source source = parseSource(object.getJSONObject("source"));

        ArrayList<Event> events = parseEvents(object.getJSONArray("events"));

        news.setId(id);
        news.setTitle(title);
        news.setImages(images);
        news.setCoverUrl(coverUrl);
        news.setSeen(seen);
        news.setSpecialTag(specialTag);
        news.setPublishAt(publishAt);
        news.setComments(comments);
        news.setSourceId(sourceId);
        news.setVideo(video);
        news.setPersianDate(persianDate);
        news.setBookmarked(bookmarked);
        news.setEmotion(emotion);
        news.setSource(source);
        news.setEvents(events);

        return news;
    }

    /**
     * Each entry is added twice: as a News to the news list and wrapped in a NewsItem row for the
     * adapter. Rows are appended after any rows from earlier pages.
     */
    private void parseNewsList(JSONArray array) throws JSONException {
        News newsItem;
        int length = array.length();
        for (int i=0; i<length; i++)
        {
            JSONObject object = array.getJSONObject(i);
            newsItem = parseNews(object);
            news.add(newsItem);

            NewsItem row = new NewsItem();
            row.setNews(newsItem);
            newsItems.add(row);
            newsItemCount ++;

        }

    }

    /**
     * Keeps the server's order, which parseNews relies on when it takes the first image as the
     * cover.
     */
    private ArrayList<Image> parseImages(JSONArray array) throws JSONException {
        int length = array.length();
        ArrayList<Image> images = new ArrayList<Image>();
        for (int i = 0;i<length;i++){
            JSONObject object = array.getJSONObject(i);
            String imageName = object.getString("name");
            String path = object.getString("path");

            Image image  = new Image();
            image.setName(imageName);
            image.setPath(path);
            images.add(image);
        }
        return images;
    }

    private Emotion parseEmotion(JSONObject object) throws JSONException {
        // All five counts are required ints. A failure here makes parseNews fall back to a null
        // emotion.
        int dontcare = object.getInt("dontcare");
        int happy = object.getInt("happy");
        int saddened = object.getInt("saddened");
        int surprised = object.getInt("surprised");
        int angry = object.getInt("angry");

        return new Emotion(dontcare,happy,saddened,surprised,angry);
    }

    private ArrayList<Event> parseEvents(JSONArray array) throws JSONException {
        int length = array.length();
        ArrayList<Event> events = new ArrayList<Event>();

        for (int i = 0;i < length;i++){
            Event event = new Event();
            JSONObject object = array.getJSONObject(i);
            String id = object.getString("id");
            String name = object.getString("name");
            String image = object.getString("image");

            // Both ids come from the nested "pivot" object, which each event must have.
            String eventableId = object.getJSONObject("pivot").getString("eventable_id");
            String eventId = object.getJSONObject("pivot").getString("event_id");

            event.setId(id);
            event.setName(name);
            event.setImage(image);
            event.setEventableId(eventableId);
            event.setEventId(eventId);

            events.add(event);
        }

        return events;
    }

    private Source parseSource(JSONObject object) throws JSONException {
        String id = object.getString("id");
        String name = object.getString("name");
        String logoPath = object.getString("logo_path");
        String url = object.getString("url");

        return new Source(id,name,logoPath,url);
    }

    private Ads parseAd(JSONObject object) throws JSONException {
        String id = object.getString("id");
        String imagePath = object.getString("image_path");
        String url = object.getString("url");
        // Position is the row index in newsItems, before shifting, at which the ad should appear.
        int position = object.getInt("position");
        int clicks = object.getInt("clicks");

        Ads ads = new Ads();
        ads.setId(id);
        ads.setImagePath(imagePath);
        ads.setUrl(url);
        ads.setPosition(position);
        ads.setClicks(clicks);

        return ads;
    }

    /**
     * Wraps each ad in its own row and splices it into newsItems. The shift counts every ad
     * inserted so far in this fragment, including ads from earlier pages.
     */
    private void parseAds(JSONArray array) throws JSONException {
        Ads ad;
        int length = array.length();
        for (int i = 0;i < length;i++){
            JSONObject object = array.getJSONObject(i);
            ad = parseAd(object);
            NewsItem row = new NewsItem();
            row.setAds(ad);
            //insert the ad at its position, shifted by the ads already inserted
            if (newsItems.size() >= ad.getPosition() + ads.size()) {
                newsItems.add(ad.getPosition() + ads.size(), row);
                ads.add(ad);
            }
            // Counted even when the ad was skipped.
            newsItemCount++;
        }
    }

    private ArrayList<AdsButton> parseAdButtons(JSONArray array) throws JSONException {
        ArrayList<AdsButton> buttons = new ArrayList<>();

        for (int i=0; i<array.length(); i++){
            JSONObject object = array.getJSONObject(i);
            String name = object.getString("name");
            String url = object.getString("url");

            AdsButton button = new AdsButton(name,url);

            buttons.add(button);
        }

        return buttons;
    }

    private void loadNews(int page) {
        //show progress
        progressBar.setVisibility(View.VISIBLE);
        // The list is hidden only on the first page, so rows already shown stay visible while the
        // next page loads.
        if (news.size() <= 0)
            newsRecyclerView.setVisibility(View.GONE);

        //build request param
        String url = Server.domain + Server.api + "/news?page=" + page;
        JsonObjectRequest request = new JsonObjectRequest(
            Request.Method.GET,
            url,
            (JSONObject) null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        //refresh UI
                        stopRefreshAnimation();
                        // The count restarts for each response, so it reflects only this page's
                        // rows.
                        newsItemCount = 0;

                        newsRecyclerView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);

                        // This local news shadows the field, which is why the check below uses
                        // NewsFragment.this.news.
                        JSONObject news = response.getJSONObject("news");
                        JSONArray data = news.getJSONArray("data");
                        parseNewsList(data);

                        JSONArray array = response.getJSONArray("ads");
                        parseAds(array);

                        newsLoading = false;
                        // Read only after both lists have parsed. If parsing throws, the catch
                        // below leaves newsLoading and nextPageUrl as they were.
                        nextPageUrl = news.getString("next_page_url");

                        newsAdapter.notifyDataSetChanged();

                        if (NewsFragment.this.news.size() <= 0)
                            newsRecyclerView.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        //update views
                        stopRefreshAnimation();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Server.errorHandler(context, error);

                    //update views
                    stopRefreshAnimation();
                    // showError, called next, changes this to GONE.
                    progressBar.setVisibility(View.INVISIBLE);
                    newsRecyclerView.setVisibility(View.GONE);
                    showError();
                }
            }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserSession.getToken(context));
                return headers;
            }
        };

        sendRequest(request, REQUEST_TAG);
    }

    private void initCategories() {
        // The strip stays hidden until the category response decides whether to show it.
        categoriesRecyclerView.setVisibility(View.GONE);
        loadCategories();
    }

    private void initSlider() {
        // Also called by refreshAll, so each refresh adds another page listener.
        sliderPager.setVisibility(View.GONE);
        setupSliderListener();
        loadSlides();
    }

    private void restoreSlider(Bundle bundle) {
        sliderPager.setVisibility(View.GONE);
        // Restores the list together with the page count and position. A new adapter is built
        // below because the list object has changed.
        slides = bundle.getParcelableArrayList("SLIDER");
        sliderPageCount = bundle.getInt("SLIDER_NUM_PAGE");
        sliderCurrentPage = bundle.getInt("SLIDER_CURRENT_PAGE");

        sliderAdapter = new SliderAdapter(context, slides);
        sliderPager.setAdapter(sliderAdapter);
        sliderPager.setCurrentItem(sliderCurrentPage);

        sliderIndicator.setViewPager(sliderPager);

        sliderPager.setVisibility(View.VISIBLE);
        if (slides.size() == 0)
            sliderPager.setVisibility(View.GONE);

        setupSliderListener();
        // Marked as started so a later loadSlides, for example from refreshAll, does not start a
        // second timer.
        sliderStarted = true;
        startSliderTimer();
    }

    private void restoreTeams(Bundle savedInstance){
        teamsRecyclerView.setVisibility(View.GONE);
        // Same pattern as restoreCategories: the list, adapter and scroll position are replaced
        // together.
        teams = savedInstance.getParcelableArrayList("TEAMS");
        teamsAdapter = new TeamAdapter(teams,context);
        teamsLayoutManager.scrollToPosition(savedInstance.getInt("TEAMS_POSITION"));
        teamsRecyclerView.setAdapter(teamsAdapter);
        teamsRecyclerView.setVisibility(View.VISIBLE);
    }

    private void onSearchClick(){
        Intent intent = new Intent(context, SearchActivity.class);
        // Tells SearchActivity to search news.
        intent.putExtra("TYPE","NEWS");
        startActivity(intent);
    }

    private void restoreNews(Bundle savedInstance){
        // Restores the list contents and all paging state (page, next page url, loading flag), so
        // the scroll listener carries on from where it stopped.
        newsRecyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
        int currentNewsPosition = savedInstance.getInt("POSITION");
        news = savedInstance.getParcelableArrayList("NEWS");
        ads = savedInstance.getParcelableArrayList("ADS");
        newsItems = savedInstance.getParcelableArrayList("NEWS_ITEM");
        newsAdapter = new NewsAdapter(newsItems,context);
        newsRecyclerView.setAdapter(newsAdapter);
        newsRecyclerView.scrollToPosition(currentNewsPosition);
        page = savedInstance.getInt("NEWS_PAGE");
        newsItemCount = savedInstance.getInt("NEWS_ITEM_COUNT");
        newsLoading = savedInstance.getBoolean("NEWS_LOADING_FLAG");
        nextPageUrl = savedInstance.getString("NEWS_NEXT_PAGE_URL");
        newsRecyclerView.setVisibility(View.VISIBLE);
    }



    @Override @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstance) {

        // Everything here only wires views and adapters. Data is loaded or restored afterwards, in
        // onViewCreated.
        View rootView = inflater.inflate(R.layout.fragment_news, container, false);

        //set Context
        context = rootView.getContext();

        //firebase analytics
        analytics = FirebaseAnalytics.getInstance(context);

        if (UserSession.hasStoredToken(context)) {
            // The user is fetched only when a token is stored and no user id is known yet (still
            // the text "null").
            if (UserSession.userId.equals("null"))
                UserSession.fetchUser(context);
        }

        ImageView searchBtn = (ImageView) rootView.findViewById(R.id.news_search);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClick();
            }
        });

        //setup refresh icon
        refreshView = (ImageView) rootView.findViewById(R.id.news_fragment_refresh);
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshAll();
            }
        });

        // setup scroll view
        nestedScrollView = (NestedScrollView) rootView.findViewById(R.id.nested_scroll_view);
        setupScrollListener();

        //setup progressBar
        progressBar = (ProgressBar) rootView.findViewById(R.id.news_fragment_progress_bar);
        CustomUtils.changeProgressBarColor(progressBar,context);

        categoriesRecyclerView = (RecyclerView) rootView.findViewById(R.id.news_category_recycler_view);
        categoriesAdapter = new CategoryAdapter(categories, context);
        categoriesLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        // Reversed horizontal layout: item 0 sits at the right-hand edge and the list grows to the
        // left.
        categoriesLayoutManager.setReverseLayout(true);
        categoriesLayoutManager.setStackFromEnd(false);
        categoriesLayoutManager.scrollToPosition(0);
        categoriesRecyclerView.setLayoutManager(categoriesLayoutManager);
        categoriesRecyclerView.setAdapter(categoriesAdapter);
        categoriesRecyclerView.setItemAnimator(new DefaultItemAnimator());

        sliderPager = (ViewPager) rootView.findViewById(R.id.news_image_slider);
        sliderAdapter = new SliderAdapter(context, slides);
        sliderPager.setAdapter(sliderAdapter);

        sliderIndicator = (CircleIndicatorPager) rootView.findViewById(R.id.news_slider_indicator);

        teamsRecyclerView = (RecyclerView) rootView.findViewById(R.id.news_country_recycler_view);
        teamsAdapter = new TeamAdapter(teams, context);
        teamsLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        teamsLayoutManager.setReverseLayout(true);
        teamsLayoutManager.setStackFromEnd(false);
        teamsLayoutManager.scrollToPosition(0);
        teamsRecyclerView.setLayoutManager(teamsLayoutManager);
        teamsRecyclerView.setAdapter(teamsAdapter);
        teamsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        newsRecyclerView = (RecyclerView) rootView.findViewById(R.id.news_news_recycler_view);
        // Scrolling is left to the NestedScrollView, which the paging listener watches.
        newsRecyclerView.setNestedScrollingEnabled(false);
        newsAdapter = new NewsAdapter(newsItems, context);
        newsLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        newsRecyclerView.setAdapter(newsAdapter);
        newsRecyclerView.setLayoutManager(newsLayoutManager);

        newsRecyclerView.setHasFixedSize(true);
        // Up to 30 off-screen rows are kept bound, so scrolling back does not rebind them.
        newsRecyclerView.setItemViewCacheSize(30);
        newsRecyclerView.setDrawingCacheEnabled(true);
        newsRecyclerView.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancelled when the view goes, not at stop, so a page still loading when the app is left
        // shows on return.
        cancelRequests(REQUEST_TAG);
        // The timer swipes this view's pager; the next view's slides start another.
        if (swipeTimer != null)
            swipeTimer.cancel();
        // Reset so that loadSlides in the next view starts a fresh timer for its pager.
        sliderStarted = false;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // Each section is saved only when it has data, so onViewCreated's containsKey check falls
        // back to a network load for sections that were empty.
        if (categories.size() > 0)
        {
            outState.putParcelableArrayList("CATEGORIES",categories);
            outState.putInt("CATEGORIES_CURRENT_ITEM",categoriesLayoutManager.findFirstVisibleItemPosition());
        }

        if (slides.size() > 0)
        {
            outState.putParcelableArrayList("SLIDER",slides);
            outState.putInt("SLIDER_NUM_PAGE",slides.size());
            outState.putInt("SLIDER_CURRENT_PAGE",sliderCurrentPage);
        }

        if (teams.size() > 0){
            outState.putParcelableArrayList("TEAMS",teams);
            outState.putInt("TEAMS_POSITION",teamsLayoutManager.findFirstVisibleItemPosition());
        }

        // Keyed on newsItems, and news, ads and the paging state are saved along with it.
        if (newsItems.size() > 0){
            outState.putParcelableArrayList("NEWS",news);
            outState.putParcelableArrayList("ADS",ads);
            outState.putParcelableArrayList("NEWS_ITEM",newsItems);
            outState.putInt("POSITION",newsLayoutManager.findFirstVisibleItemPosition());
            outState.putInt("NEWS_PAGE",page);
            outState.putInt("NEWS_ITEM_COUNT",newsItemCount);
            outState.putBoolean("NEWS_LOADING_FLAG",newsLoading);
            outState.putString("NEWS_NEXT_PAGE_URL",nextPageUrl);
        }

        super.onSaveInstanceState(outState);

    }

    //init data
    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState)
    {
        // Categories, slides and teams are each restored or loaded on their own, so one section
        // can come from the Bundle while another is requested.
        super.onViewCreated(rootView, savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey("CATEGORIES")){
            restoreCategories(savedInstanceState);
        }else {
            initCategories();
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("SLIDER")){
            restoreSlider(savedInstanceState);
        }else {
            initSlider();
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("TEAMS")){
            restoreTeams(savedInstanceState);
        }else {
            initTeams();
        }


        // News is always requested again here, whatever is in the Bundle.
        initNews();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before onCreateView there is no context, so the database cannot be opened yet.
        if (context == null)
            return;

        if (isVisibleToUser){
            // Each time the fragment becomes visible with news loaded, bookmark flags are re-read,
            // just as in onResume.
            if (news.size()>0)
                reloadBookmarks();
        }
    }


}
