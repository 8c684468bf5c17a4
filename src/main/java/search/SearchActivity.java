package search;

import Utils.CustomUtils;
import Utils.Fonts;
import Utils.Server;

import favorites.bookmarks.BookmarkedHeadlinesAdapter;
import adapters.NewsAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.jalneren.capitan.R;

import headline.Headline;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import news.Ads;
import news.AdsButton;
import news.Emotion;
import news.Event;
import news.Image;
import news.News;
import news.NewsItem;
import news.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import register.UserSession;

public class SearchActivity extends AppCompatActivity{

    private Context context;

    private RequestQueue requestQueue;
    private final String requestTag = "SEARCH_REQUEST_TAG";

    private ArrayList<News> news = new ArrayList<News>();
    private ArrayList<Ads> ads = new ArrayList<Ads>();
    private ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();

    private NewsAdapter newsAdapter;
    private BookmarkedHeadlinesAdapter headlineAdapter;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private EditText searchEditText;

    private ArrayList<Headline> headlines = new ArrayList<Headline>();

    private ProgressBar progressBar;

    private boolean loading = false;
    /**
     * Holds the literal text "null", not a Java null. org.json's getString turns a JSON null into
     * the string "null", so when the server sends no next page this field reads "null" and the
     * scroll listener stops paging. resetSearch puts the same value back.
     */
    private String nextPageUrl = "null";
    private String type;
    /**
     * This is static, so every SearchActivity instance shares one page counter. resetSearch sets
     * it back to 1 before each new search, so a later screen does not carry on from an earlier
     * page.
     */
    private static int pageNumber = 1;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_activty_layout);

        context = this;

        // get the search type (NEWS/VIDEOS/HEADLINES) from the intent
        Intent i = getIntent();
        type = i.getStringExtra("TYPE");

        // make search icon clickable, and clear everything when the search is submitted
        ImageView searchIcon = (ImageView) findViewById(R.id.search_icon);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the icon starts a new search from page 1, discarding current results,
                // just like the keyboard search action.
                resetSearch();
                hideKeyboard(v);
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.search_progress_bar);
        CustomUtils.changeProgressBarColor(progressBar, context);

        ImageView backImage = (ImageView) findViewById(R.id.search_back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        searchEditText = (EditText) findViewById(R.id.search_edittext);
        searchEditText.setCursorVisible(true);
        searchEditText.setTypeface(Fonts.get_iran_sans_font(context));

        setupSearchAction();

        recyclerView = (RecyclerView) findViewById(R.id.search_news_recycler_view);
        newsAdapter = new NewsAdapter(newsItems, context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(newsAdapter);

        // For HEADLINES the news adapter is replaced, so only headlines fill this list. The news
        // adapter is still created so that newsAdapter is never null.
        if (type.equals("HEADLINES")) {
            headlineAdapter = new BookmarkedHeadlinesAdapter(context, headlines);
            recyclerView.setAdapter(headlineAdapter);
        }

        setupScrollListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels pending searches when the screen stops, so their callbacks do not update views
        // of an activity that is no longer visible; onRestart asks for the page again.
        cancelRequest(requestTag);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A page still loading when onStop cancelled it is requested again.
        if (loading) loadPage(pageNumber);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is this screen's own, so its threads are stopped with it.
        if (requestQueue != null) requestQueue.stop();
    }

    /**
     * handles the search button of the Keyboard
     */
    private void setupSearchAction()
    {
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search. Returning true consumes that
                // action, and other actions fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    resetSearch();
                    hideKeyboard(v);
                    return true;
                }
                return false;
            }
        });
    }


    // clears the previous results and searches again from the first page
    private void resetSearch()
    {
        // All result lists are cleared together, so the adapters never show items from the
        // previous keyword mixed in with the new one.
        news.clear();
        ads.clear();
        newsItems.clear();
        headlines.clear();
        newsAdapter.notifyDataSetChanged();
        if (headlineAdapter != null) headlineAdapter.notifyDataSetChanged();

        // Set before the first request so scroll events during the initial load cannot start a
        // second load. It goes back to false when the page's response or error arrives.
        loading = true;
        pageNumber = 1;
        // Paging stays off until the first response supplies a real next page link.
        nextPageUrl = "null";

        loadPage(pageNumber);
    }

    // make search request to the server and handles the results
    private void loadPage(int page_number) {

        // An empty or whitespace-only keyword sends no request and leaves the list and progress
        // bar as they are.
        if (searchEditText.getText().toString().trim().isEmpty()) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        // Only a fresh search hides the list. Later pages load below the results already shown, so
        // the list must stay visible.
        if (page_number == 1) {
            recyclerView.setVisibility(View.GONE);
        }

        String url = null;

        String keyword;
        try {
            // The keyword is encoded because it goes into the query string, where spaces, '&' or
            // non-ASCII text would otherwise break the URL. UTF-8 is always supported on the
            // platform, so the raw-text fallback is not expected to run.
            keyword = URLEncoder.encode(searchEditText.getText().toString().trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            keyword = searchEditText.getText().toString().trim();
        }

        // The three known types differ only in path and filters: VIDEOS adds "type:video" to the
        // keyword filter, and HEADLINES uses the /headlines endpoint. Any other type leaves url
        // null.
        switch (type) {
            case "NEWS":
                url = Server.domain + Server.api + "/news?page=" + page_number +
                        "&filters=keyword:" + keyword;
                break;
            case "VIDEOS":
                url = Server.domain + Server.api + "/news?page=" + page_number +
                        "&filters=type:video,keyword:" + keyword;
                break;
            case "HEADLINES":
                url = Server.domain + Server.api + "/headlines?page=" +
                        page_number + "&filters=keyword:" + keyword;
                break;
        }

        if (url == null)
            return;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // The list is shown again before parsing, because the first page hid
                            // it in loadPage.
                            recyclerView.setVisibility(View.VISIBLE);

                            progressBar.setVisibility(View.GONE);

                            JSONArray jsonArray = null;

                            // Headline responses keep "data" and "next_page_url" at the top level.
                            // NEWS and VIDEOS responses nest them under a "news" object.
                            if (type.equals("HEADLINES")) {
                                jsonArray = response.getJSONArray("data");
                                nextPageUrl = response.getString("next_page_url");

                                addHeadlines(jsonArray);

                            } else {
                                JSONObject jsonNews = response.getJSONObject("news");

                                jsonArray = jsonNews.getJSONArray("data");
                                nextPageUrl = jsonNews.getString("next_page_url");

                                addNewsItems(jsonArray);
                            }

                            loading = false;

                            // A search with no matches hides the list instead of showing an empty
                            // one.
                            if (newsItems.size() <= 0 && headlines.size() <= 0) {
                                recyclerView.setVisibility(View.GONE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or server error, the error handler deals with it and the
                        // spinner is hidden. A failed first page hides the list; a later one keeps
                        // the results shown and is asked for again by the next scroll.
                        Server.errorHandler(context, error);

                        progressBar.setVisibility(View.INVISIBLE);

                        loading = false;
                        if (page_number > 1) pageNumber = page_number - 1;
                        else recyclerView.setVisibility(View.GONE);
                    }
                }
        ) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                // Every search is sent with the session's bearer token; the token is read again
                // for each request.
                headers.put("Authorization", "Bearer " + UserSession.getToken(context));
                return headers;
            }
        };

        addRequest(jsonObjectRequest, requestTag);
    }

    /**
     * put a network request in the queue to be handled
     * @param request request needed to be handled
     * @param tag tag of the request, useful for cancelling the request
     */
    private void addRequest(Request request, String tag) {
        // The tag is what lets cancelRequest remove exactly these requests from the shared queue.
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    /**
     * cancels all the requests with the specified tag
     * @param tag tag that is assigned to the requests, this tag is used for cancelling the requests
     */
    private void cancelRequest(String tag) {
        getRequestQueue().cancelAll(tag);
    }


    /**
     * Appends one page of headlines after those already loaded. A JSONException stops the loop,
     * and items parsed before it stay in the list.
     */
    private void addHeadlines(JSONArray jsonArray) throws JSONException {
        int length = jsonArray.length();

        for (int i = 0; i < length; ++i) {
            JSONObject jsonNews = jsonArray.getJSONObject(i);

            Headline headline = parseHeadline(jsonNews);

            headlines.add(headline);
        }

        headlineAdapter.notifyDataSetChanged();
    }

    private Headline parseHeadline(JSONObject jsonNews) throws JSONException
    {
        Headline headline = new Headline();

        String id = jsonNews.getString("id");

        String title = jsonNews.getString("title");

        JSONArray jsonArray = jsonNews.getJSONArray("images");
        ArrayList<Image> images = parseImages(jsonArray);

        // An item with an empty "images" array has no cover.
        String image = images.isEmpty() ? null : images.get(0).getPath();

        boolean bookmarked = false;

        // "bookmarked" is optional. If it is absent or not a boolean, the headline stays
        // unbookmarked.
        try {
            bookmarked = jsonNews.getBoolean("bookmarked");
        }
        catch (JSONException e) {
        }

        String publishAt = jsonNews.getString("publish_at");

        String createdAt = jsonNews.getString("created_at");

        String updatedAt = jsonNews.getString("updated_at");

        String persianDate = jsonNews.getString("persian_date");

        headline.setId(id);
        headline.setTitle(title);
        headline.setImages(images);
        headline.setImage(image);
        headline.setBookmarked(bookmarked);
        headline.setPublishAt(publishAt);
        headline.setCreatedAt(createdAt);
        headline.setUpdatedAt(updatedAt);
        headline.setPersianDate(persianDate);

        return headline;
    }

    /**
     * adds the news to the RecyclerView
     * @param jsonArray the newsItems that should be added to the RecyclerView, in the JSONArray format
     * @throws JSONException
     */
    private void addNewsItems(JSONArray jsonArray) throws JSONException {

        int length = jsonArray.length();

        for (int i = 0; i < length; ++i) {
            JSONObject jsonNews = jsonArray.getJSONObject(i);

            News news = parseNews(jsonNews);

            NewsItem newsItem = new NewsItem();
            newsItem.setNews(news);
            newsItems.add(newsItem);
        }

        newsAdapter.notifyDataSetChanged();
    }

    /**
     * creates an object of type News from the parsed JSONObject
     * @param jsonNews parsed JSONObject
     * @return object of type News from the parsed JSONObject
     * @throws JSONException
     */
    private News parseNews(JSONObject jsonNews) throws JSONException {

        News news = new News();

        String id = jsonNews.getString("id");

        String title = jsonNews.getString("title");

        JSONArray jsonArray = jsonNews.getJSONArray("images");
        ArrayList<Image> images = parseImages(jsonArray);

        // As in parseHeadline, an empty "images" array leaves no cover.
        String image = images.isEmpty() ? null : images.get(0).getPath();

        boolean bookmarked = false;

        String seen = jsonNews.getString("seen");

        String specialTag = jsonNews.getString("special_tag");

        String publishAt = jsonNews.getString("publish_at");

        String comments = jsonNews.getString("comments");

        String sourceId = jsonNews.getString("source_id");

        String video = jsonNews.getString("video");

        String persianDate = jsonNews.getString("persian_date");

        // "bookmarked" is optional and defaults to false when it is absent or not a boolean.
        try {
            bookmarked = jsonNews.getBoolean("bookmarked");
        }
        catch (JSONException e) {
        }

        Emotion emotion = null;
        // "emotions" is optional. The emotion stays null when it is absent or when any of its
        // counts fails to parse, so readers of News must allow a null emotion.
        try {
            emotion = parseEmotion(jsonNews.getJSONObject("emotions"));
        }
        catch (JSONException e) {
        }

        // "source" and "events" are required. If either is missing, a JSONException abandons the
        // rest of this page, and onResponse only logs it.
        Source source = parseSource(jsonNews.getJSONObject("source"));

        ArrayList<Event> events = parseEvents(jsonNews.getJSONArray("events"));

        news.setId(id);
        news.setTitle(title);
        news.setImages(images);
        news.setImage(image);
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
     * creates an array of type Event from the parsed JSONArray
     * @param jsonArray parsed JSONArray
     * @return returns an array of type Event from the parsed JSONArray
     * @throws JSONException
     */
    private ArrayList<Event> parseEvents(JSONArray jsonArray) throws JSONException {

        int length = jsonArray.length();

        ArrayList<Event> events = new ArrayList<Event>();

        for (int i = 0; i < length; ++i) {
            JSONObject jsonEvent = jsonArray.getJSONObject(i);

            Event event = parseEvent(jsonEvent);

            events.add(event);
        }

        return events;
    }

    /**
     * creates an object of type Event from the parsed JSONObject
     * @param jsonEvent parsed JSONObject
     * @return returns an object of type Event from the parsed JSONObject
     * @throws JSONException
     */
    private Event parseEvent(JSONObject jsonEvent) throws JSONException {

        Event event = new Event();

        String id = jsonEvent.getString("id");

        String name = jsonEvent.getString("name");

        String image = jsonEvent.getString("image");

        // The ids come from the nested "pivot" object, which must be present on every event.
        String eventableId = jsonEvent.getJSONObject("pivot").getString("eventable_id");

        String eventId = jsonEvent.getJSONObject("pivot").getString("event_id");

        event.setId(id);
        event.setName(name);
        event.setImage(image);
        event.setEventableId(eventableId);
        event.setEventId(eventId);

        return event;
    }

    /**
     * inserts the ads into the news items at their positions
     * @param jsonObject the ads that should be added, in the JSONObject format
     * @throws JSONException
     */
    private void addAds(JSONObject jsonObject) throws JSONException {
        Iterator keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();

            JSONObject jsonAds = jsonObject.getJSONObject(key);

            Ads ad = parseAds(jsonAds);

            NewsItem newsItem = new NewsItem();
            newsItem.setAds(ad);
            newsItems.add(ad.getPosition() + ads.size(), newsItem);
        }
    }

    /**
     * creates an object of type Ads from the parsed JSONObject
     * @param jsonAds parsed JSONObject
     * @return returns an object of type Ads from the parsed JSONObject
     * @throws JSONException
     */
    private Ads parseAds(JSONObject jsonAds) throws JSONException {
        String id = jsonAds.getString("id");

        String imagePath = jsonAds.getString("image_path");

        String url = jsonAds.getString("url");

        // "position" and "clicks" must be integers or numeric strings, or getInt throws.
        int position = jsonAds.getInt("position");

        int clicks = jsonAds.getInt("clicks");

        Ads ads = new Ads();
        ads.setId(id);
        ads.setImagePath(imagePath);
        ads.setUrl(url);
        ads.setPosition(position);
        ads.setClicks(clicks);

        return ads;
    }

    /**
     * creates an object of type Emotion from the parsed JSONObject
     *
     * @param jsonEmotion parsed JSONObject
     * @return returns an object of type Emotion from the parsed JSONObject
     * @throws JSONException
     */
    private Emotion parseEmotion(JSONObject jsonEmotion) throws JSONException
    {
        // All five counts are required. One missing count makes the whole emotion fail, and
        // parseNews then leaves it null.
        int dontcare = jsonEmotion.getInt("dontcare");

        int happy = jsonEmotion.getInt("happy");

        int saddened = jsonEmotion.getInt("saddened");

        int surprised = jsonEmotion.getInt("surprised");

        int angry = jsonEmotion.getInt("angry");

        Emotion emotion = new Emotion(dontcare, happy, saddened,
                surprised, angry);

        return emotion;
    }

    /**
     * creates an object of type Source from the parsed JSONObject
     *
     * @param jsonSource parsed JSONObject
     * @return returns an object of type Source from the parsed JSONObject
     * @throws JSONException
     */
    private Source parseSource(JSONObject jsonSource) throws JSONException
    {
        String id = jsonSource.getString("id");

        String name = jsonSource.getString("name");

        String logoPath = jsonSource.getString("logo_path");

        String url = jsonSource.getString("url");

        Source source = new Source(id, name, logoPath, url);

        return source;
    }

    /**
     * @param jsonImages array that holds the images
     * @return an array with type Image holding the images
     * @throws JSONException
     */
    private ArrayList<Image> parseImages(JSONArray jsonImages) throws JSONException
    {
        int length = jsonImages.length();

        ArrayList<Image> images = new ArrayList<Image>();

        for (int i = 0; i < length; ++i) {
            JSONObject jsonImage = jsonImages.getJSONObject(i);
            Image image = parseImage(jsonImage);

            images.add(image);
        }

        return images;
    }

    /**
     * @param jsonImage parsed JSONObject
     * @return returns an object of type Image from the parsed JSONObject
     * @throws JSONException
     */
    private Image parseImage(JSONObject jsonImage) throws JSONException
    {
        String name = jsonImage.getString("name");
        String path = jsonImage.getString("path");

        Image image = new Image();
        image.setName(name);
        image.setPath(path);

        return image;
    }

    /**
     * creates an array of type AdsButton from the parsed JSONArray
     * @param jsonAdsButton parsed JSONArray
     * @return returns an array of type AdsButton from the parsed JSONArray
     * @throws JSONException
     */
    private ArrayList<AdsButton> parseAdsButtons(JSONArray jsonAdsButton) throws JSONException
    {
        ArrayList<AdsButton> btns = new ArrayList<AdsButton>();

        for (int j = 0; j < jsonAdsButton.length(); ++j) {
            JSONObject jsonButton = jsonAdsButton.getJSONObject(j);

            String name = jsonButton.getString("name");

            String url = jsonButton.getString("url");

            AdsButton btn = new AdsButton(name, url);

            btns.add(btn);
        }

        return btns;
    }

    /**
     * hides the keyboard
     */
    private void hideKeyboard(View v)
    {
        InputMethodManager imm = (InputMethodManager) context.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding uses the window token of the view that triggered the search, which is either the
        // icon or the edit text.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * handles the scrolling and lazy loading
     */
    private void setupScrollListener() {

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int visibleItemCount;

                // Ignore scrolling while a page is in flight, so that one scroll gesture firing
                // onScrolled many times cannot queue duplicate requests.
                if (loading) {
                    return;
                }

                // The last page has been reached, or no search has run yet, so there is nothing
                // more to load.
                if (nextPageUrl.equals("null")) {
                    return;
                }

                visibleItemCount = layoutManager.getChildCount();
                int itemCount = layoutManager.getItemCount();

                if (visibleItemCount + layoutManager.findFirstVisibleItemPosition() >= itemCount) {
                    // pageNumber is incremented before the call, so after page 1 this requests 2,
                    // then 3, and so on. loadPage only queues the request, so setting loading on
                    // the next line still happens before any response arrives.
                    loadPage(++pageNumber);
                    loading = true;
                }
            }
        });
    }

    /**
     * The queue is created on first use and reused after that, so adding and cancelling requests
     * always work on the same queue.
     */
    private RequestQueue getRequestQueue()
    {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

}
