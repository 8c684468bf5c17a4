/*
 * Shows the news for the filter chosen in FilteredNewsActivity, sorted by date as the request
 * asks, in an endless vertical list with ads mixed in. loadPage asks the server for one page at a
 * time through Volley, sending the user's auth headers. The parse methods turn each JSON entry
 * into a News held in newsList and, wrapped as a row, in newsItems, which the adapter shows; each
 * ad becomes a row inserted at its stated position. The scroll listener asks for the next page
 * when the last row is on screen, guarded by loading and nextPageUrl, while page holds the last
 * page number asked for. onStop cancels queued requests by tag and onStart resends a cancelled
 * page; the lists, page and scroll position survive through the saved-state Bundle, and bookmark
 * flags are reset and re-read from the local database whenever the fragment starts or becomes
 * visible.
 */
package news.FilteredNews;

import Utils.CustomUtils;
import Utils.Fonts;
import Utils.Server;

import adapters.NewsAdapter;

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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalneren.capitan.R;

import database.DatabaseController;

import java.util.ArrayList;
import java.util.Map;

import network.RequestManager;

import news.Ads;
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

public class MostNewFragment extends Fragment {
    private Context context;
    private RequestManager requestHelper;
    private NewsAdapter adapter;
    private LinearLayoutManager layoutManager;
    private TextView responseMessage;
    private ProgressBar progressBar;
    /**
     * Every request of this fragment is queued under this tag, so onStop can cancel them together;
     * MostViewFragment uses the same string.
     */
    private final String tag = "MOST_COMMENT_CATEGORY_NEWS_TAG";
    /**
     * Rows the adapter shows, news and ads in display order; ads are inserted by index, so an
     * index here does not match the same news in newsList.
     */
    private ArrayList<NewsItem> newsItems = new ArrayList<>();
    /**
     * News only, in the order received; its size decides whether the empty message shows and
     * whether bookmarks are synced.
     */
    private ArrayList<News> newsList = new ArrayList<>();
    /**
     * Ads already placed in newsItems; its size is added to each new ad's position to step past ad
     * rows inserted before it.
     */
    private ArrayList<Ads> adList = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Number of the last page requested, starting at 1; the scroll listener raises it before
     * asking and an error steps it back.
     */
    private int page = 1;
    /**
     * Counts every parsed news entry and every parsed ad, including ads that addAds does not
     * place.
     */
    private int itemCount = 0;
    /**
     * While true, the scroll listener starts no new request. It is set before each request and
     * cleared after a response parses or the request fails.
     */
    private boolean loading = false;
    /**
     * The last page request. If onStop cancels it before it is answered, onStart sends the page
     * again.
     */
    private JsonObjectRequest pageRequest;
    /**
     * Holds the server's next_page_url as text; org.json's getString gives "null" for a JSON null,
     * so "null" marks the last page. Starting as "null" keeps the scroll listener from asking for
     * anything before the first page arrives.
     */
    private String nextPageUrl = "null";

    /**
     * Builds the views and an adapter over the current newsItems; no request is sent here,
     * onViewCreated decides between restoring and loading the first page.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.most_new_fragment_layout, container, false);
        context = view.getContext();
        requestHelper = new RequestManager(context);
        responseMessage = view.findViewById(R.id.most_new_fragment_response_message);
        responseMessage.setTypeface(Fonts.get_iran_sans_bold_font(context));
        recyclerView = view.findViewById(R.id.most_new_fragment_recycler_view);
        layoutManager = new LinearLayoutManager(context,
                 LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter keeps this list object, which is why restoreState, after swapping the list,
        // must build a new adapter.
        adapter = new NewsAdapter(newsItems, context);
        recyclerView.setAdapter(adapter);
        addScrollListener();
        progressBar = view.findViewById(R.id.most_new_fragment_progress_bar);
        CustomUtils.changeProgressBarColor(progressBar, context);
        return view;
    }

    @Override
    public void onStop() {
        // Cancels every queued request with this tag; Volley calls no listener for a cancelled
        // request, so loading keeps its value and onStart can resend the page.
        requestHelper.cancelRequests(tag);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Nothing is saved for an empty list, so onViewCreated finds no saved items and loads the
        // first page again.
        if (newsItems.size() > 0) {
            outState.putParcelableArrayList("CATEGORY_NEWS_ITEM", newsItems);
            outState.putParcelableArrayList("CATEGORY_NEWS", newsList);
            outState.putParcelableArrayList("CATEGORY_ADS", adList);
            // The position is the index of the first visible row in newsItems, ads included. For
            // the page, e.g. page 3 still in flight saves 2, and after restore the next scroll to
            // the end raises it to 3 and asks for it.
            outState.putInt("CATEGORY_NEWS_POSITION",
                    layoutManager.findFirstVisibleItemPosition());
            // A page still loading is cancelled in onStop, so the restored list asks for it again.
            outState.putInt("CATEGORY_NEWS_PAGE", loading ? page - 1 : page);
            // Saving next_page_url keeps the last-page check in the scroll listener working after
            // restore.
            outState.putString("CATEGORY_NEWS_NEXT_PAGE_URL", nextPageUrl);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Restores only when the Bundle holds the saved item list; in every other case, including a
     * Bundle saved from an empty list, loadFirstPage sends a request.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("CATEGORY_NEWS_ITEM")) {
                restoreState(savedInstanceState);
                return;
            }
        }
        loadFirstPage();
    }

    /**
     * Re-reads bookmarks each time the fragment is shown to the user, so bookmarks changed
     * elsewhere show up; with no news loaded there is nothing to mark and the sync is skipped.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (newsList.size() > 0)
                syncWithDatabase();
        }
    }

    /**
     * Runs on each return to the foreground, so bookmark flags are refreshed from the database
     * here as well as on visibility.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (newsList.size() > 0) {
            syncWithDatabase();
        }
        // A page request that onStop cancelled is sent again.
        if (pageRequest != null && pageRequest.isCanceled())
            loadPage(page);
    }

    /**
     * Sends one GET for currentPage and, on success, appends its news and ads and redraws the
     * list. Callers set loading and page first; this method only shows the progress bar and
     * records the request in pageRequest. Example: currentPage 2 builds a URL ending in
     * /news?page=2&filters=sort:date, after the filter type and id read from FilteredNewsActivity
     * at call time.
     */
    private void loadPage(int currentPage) {
        progressBar.setVisibility(View.VISIBLE);
        String url = Server.domain + Server.api +
                "/" + FilteredNewsActivity.filterType
                + "/" + FilteredNewsActivity.filterId
                + "/news?page=" + currentPage + "&filters=sort:date";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The page is either wrapped in a "news" object or sent at the top level
                        JSONArray newsArray;
                        try {
                            JSONObject news = response.getJSONObject("news");
                            newsArray = news.getJSONArray("data");
                            // When next_page_url is JSON null this stores the text "null", which
                            // stops further paging.
                            nextPageUrl = news.getString("next_page_url");
                        } catch (JSONException e) {
                            try {
                                // Fallback shape: data and next_page_url sit at the top level of
                                // the response.
                                newsArray = response.getJSONArray("data");
                                nextPageUrl = response.getString("next_page_url");
                            } catch (JSONException er) {
                                // Neither shape matched: nothing is added and loading stays true,
                                // so scrolling asks for no further page.
                                er.printStackTrace();
                                progressBar.setVisibility(View.GONE);
                                return;
                            }
                        }
                        try {
                            addNewsItems(newsArray);
                            // Ads are read from the top level in both shapes; a missing or
                            // malformed ads array only logs, and the news still show.
                            try {
                                addAds(response.getJSONArray("ads"));
                            } catch (JSONException ea) {
                                ea.printStackTrace();
                            }
                            // Cleared here only after parsing succeeds. A JSONException thrown from
                            // addNewsItems leaves it true, which stops further paging.
                            loading = false;
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            // Redraws every row, since ads may have been inserted before rows
                            // already on screen.
                            adapter.notifyDataSetChanged();
                            // Only the news count decides emptiness: with no news at all the list
                            // is hidden and the message shown, even if an ad row was placed.
                            if (newsList.size() <= 0) {
                                progressBar.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.GONE);
                                responseMessage.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Server.errorHandler(context, error);
                        progressBar.setVisibility(View.GONE);
                        // The failed page is asked again by the next scroll to the end.
                        loading = false;
                        // Example: page 4 fails, page becomes 3, and the next scroll to the end
                        // raises it back to 4. A failed first page leaves page 0, but nextPageUrl
                        // is still "null" then, so no scroll asks again.
                        page = currentPage - 1;
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() {
                        // Volley asks for headers when it sends the request, so the session's
                        // current auth headers are used, also on a resend from onStart.
                        return UserSession.getAuthHeaders(context);
                    }
                };

        // Kept so onStart can tell whether onStop cancelled it.
        pageRequest = jsObjRequest;
        requestHelper.addToRequestQueue(jsObjRequest, tag);
    }

    /**
     * Replaces all three lists with the saved ones, so a new adapter is set on the new newsItems;
     * the adapter from onCreateView still holds the old list. The progress bar is hidden because
     * no request is sent here.
     */
    private void restoreState(Bundle savedInstanceState) {
        progressBar.setVisibility(View.GONE);
        int position = savedInstanceState.getInt("CATEGORY_NEWS_POSITION");
        newsItems = savedInstanceState.getParcelableArrayList("CATEGORY_NEWS_ITEM");
        newsList = savedInstanceState.getParcelableArrayList("CATEGORY_NEWS");
        adList = savedInstanceState.getParcelableArrayList("CATEGORY_ADS");
        page = savedInstanceState.getInt("CATEGORY_NEWS_PAGE");
        nextPageUrl = savedInstanceState.getString("CATEGORY_NEWS_NEXT_PAGE_URL");
        adapter = new NewsAdapter(newsItems, context);
        recyclerView.setAdapter(adapter);
        // Returns to the first row that was visible when the state was saved.
        recyclerView.scrollToPosition(position);
        addScrollListener();
    }

    /**
     * Builds one News from a server entry. Each required key is read with getString, getJSONArray
     * or getJSONObject, so a missing key throws and ends the page's parsing in loadPage; getString
     * also turns numbers into their text.
     */
    private News parseNews(JSONObject newsObject) throws JSONException {
        News news = new News();
        String id = newsObject.getString("id");
        String title = newsObject.getString("title");
        JSONArray imagesArray = newsObject.getJSONArray("images");
        ArrayList<Image> images = parseImages(imagesArray);
        // The first image is the cover. With an empty "images" array the cover stays "null".
        String cover = images.size() > 0 ? images.get(0).getPath() : "null";
        String seen = newsObject.getString("seen");
        String specialTag = newsObject.getString("special_tag");
        String publishAt = newsObject.getString("publish_at");
        String comments = newsObject.getString("comments");
        String sourceId = newsObject.getString("source_id");
        String video = newsObject.getString("video");
        String date = newsObject.getString("persian_date");
        JSONObject emotionObject;
        Emotion emotion = null;
        JSONArray eventsArray;
        ArrayList<Event> events;
        boolean isBookmarked = false;
        // Emotions and the bookmark flag are read together: if any of the three reads fails,
        // emotion ends null and the flag false, even when emotions itself parsed.
        try {
            emotionObject = newsObject.getJSONObject("emotions");
            emotion = parseEmotion(emotionObject);
            isBookmarked = newsObject.getBoolean("bookmarked");
        } catch (JSONException e) {
            emotion = null;
        }
        // Source and events are required: a missing key here throws out of parseNews, unlike
        // emotions.
        JSONObject sourceObject = newsObject.getJSONObject("source");
        Source source = parseSource(sourceObject);
        eventsArray = newsObject.getJSONArray("events");
        events = parseEvents(eventsArray);
        news.setId(id);
        news.setTitle(title);
        news.setImages(images);
        news.setCover(cover);
        news.setSeen(seen);
        news.setSpecialTag(specialTag);
        news.setPublishAt(publishAt);
        news.setComments(comments);
        news.setSourceId(sourceId);
        news.setVideo(video);
        news.setPersianDate(date);
        news.setBookmarked(isBookmarked);
        news.setEmotion(emotion);
        news.setSource(source);
        news.setEvents(events);
        return news;
    }

    /**
     * Appends each entry to newsList and, wrapped in a NewsItem, to the end of newsItems, so news
     * rows keep server order. When an entry throws, the entries before it stay in both lists.
     */
    private void addNewsItems(JSONArray newsArray) throws JSONException {
        int size = newsArray.length();
        for (int index = 0; index < size; index++) {
            JSONObject newsObject = newsArray.getJSONObject(index);
            News news = parseNews(newsObject);
            NewsItem newsItem = new NewsItem();
            newsList.add(news);
            newsItem.setNews(news);
            newsItems.add(newsItem);
            itemCount += 1;
        }
    }

    /**
     * Keeps server order, which makes the first image the cover in parseNews; an empty array gives
     * an empty list.
     */
    private ArrayList<Image> parseImages(JSONArray newsImages) throws JSONException {
        int size = newsImages.length();
        ArrayList<Image> images = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            JSONObject image = newsImages.getJSONObject(index);
            String name = image.getString("name");
            String path = image.getString("path");
            Image img = new Image();
            img.setName(name);
            img.setPath(path);
            images.add(img);
        }
        return images;
    }

    /**
     * Reads the five reaction counts; getInt throws for a missing key or a value that is not a
     * number, which parseNews catches.
     */
    private Emotion parseEmotion(JSONObject emotionObject) throws JSONException {
        int dontCare = emotionObject.getInt("dontcare");
        int happy = emotionObject.getInt("happy");
        int saddened = emotionObject.getInt("saddened");
        int surprised = emotionObject.getInt("surprised");
        int angry = emotionObject.getInt("angry");
        return new Emotion(dontCare, happy, saddened, surprised, angry);
    }

    /**
     * Each event takes its two ids from its nested pivot object; a missing pivot or key throws out
     * of parseNews.
     */
    private ArrayList<Event> parseEvents(JSONArray newsEvents) throws JSONException {
        int size = newsEvents.length();
        ArrayList<Event> events = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            Event event = new Event();
            JSONObject eventObject = newsEvents.getJSONObject(index);
            String id = eventObject.getString("id");
            String name = eventObject.getString("name");
            String image = eventObject.getString("image");
            String eventableId = eventObject.getJSONObject("pivot")
                    .getString("eventable_id");
            String eventId = eventObject.getJSONObject("pivot")
                    .getString("event_id");
            event.setId(id);
            event.setName(name);
            event.setImage(image);
            event.setEventableId(eventableId);
            event.setEventId(eventId);
            events.add(event);
        }
        return events;
    }

    /**
     * All four keys are required; a missing one throws out of parseNews.
     */
    private Source parseSource(JSONObject sourceObject) throws JSONException {
        String id = sourceObject.getString("id");
        String name = sourceObject.getString("name");
        String logoPath = sourceObject.getString("logo_path");
        String url = sourceObject.getString("url");
        return new Source(id, name, logoPath, url);
    }

    /**
     * Inserts each ad at its position counted in news rows, shifted by the ads already placed.
     * Example: 10 rows and no ads; an ad with position 3 goes to index 3, then one with position 5
     * goes to index 5 + 1 = 6, leaving five news rows before it. An ad whose index lies beyond the
     * end of the list is dropped, not kept for a later page.
     */
    private void addAds(JSONArray adsArray) throws JSONException {
        int size = adsArray.length();
        for (int index = 0; index < size; index++) {
            JSONObject adObject = adsArray.getJSONObject(index);
            Ads ads = parseAd(adObject);
            NewsItem adsItem = new NewsItem();
            adsItem.setAds(ads);
            // Ads are only placed when the list already reaches the index they go in at
            if (newsItems.size() >= ads.getPosition() + adList.size()) {
                newsItems.add(ads.getPosition() + adList.size(), adsItem);
                adList.add(ads);
            }
            itemCount += 1;
        }
    }

    /**
     * All five keys are required; a throw here ends addAds, ads placed before it stay, and
     * loadPage only logs it.
     */
    private Ads parseAd(JSONObject adObject) throws JSONException {
        String id = adObject.getString("id");
        String imagePath = adObject.getString("image_path");
        String url = adObject.getString("url");
        int position = adObject.getInt("position");
        int clicks = adObject.getInt("clicks");
        Ads ads = new Ads();
        ads.setId(id);
        ads.setImagePath(imagePath);
        ads.setUrl(url);
        ads.setPosition(position);
        ads.setClicks(clicks);
        return ads;
    }

    /**
     * Sets loading before the request so scrolls during the first load start nothing; the list
     * stays hidden until a response shows it.
     */
    private void loadFirstPage() {
        loading = true;
        recyclerView.setVisibility(View.GONE);
        loadPage(page);
    }

    /**
     * The listener stays on the recycler view for its whole life; every call adds one more.
     */
    private void addScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (loading)
                    return;

                if (nextPageUrl.equals("null"))
                    return;

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();

                // Example: first visible row 7, four rows on screen, 11 rows in all: 7 + 4 >= 11,
                // so the next page is asked. RecyclerView also calls onScrolled with zero deltas
                // when a layout changes the visible range, so a page that fits the screen can
                // start the next one without a scroll.
                if ((layoutManager.findFirstVisibleItemPosition() + visibleItemCount)
                        >= totalItemCount) {
                    // page and loading change before the request is queued; on error,
                    // onErrorResponse steps page back.
                    page++;
                    loading = true;
                    loadPage(page);
                }
            }
        });
    }

    /**
     * Clears every flag first so news removed from bookmarks elsewhere lose the mark, then marks
     * those found in the database. The controller is closed straight after reading.
     */
    private void syncWithDatabase() {
        clearBookmarks();
        DatabaseController databaseController = new DatabaseController(context);
        ArrayList<News> bookmarkedNews = databaseController.getBookmarkedNews();
        databaseController.close();
        markBookmarks(bookmarkedNews);
    }

    /**
     * Matches by id with a linear scan, so marking costs rows times bookmarks.
     */
    private boolean containsNews(ArrayList<News> bookmarkedNews, String newsId) {
        for (News bookmarkNews: bookmarkedNews) {
            if (bookmarkNews.getId().equals(newsId))
                return true;
        }
        return false;
    }

    /**
     * Marks matches in both newsItems and newsList, then redraws all rows; ad rows have no news
     * and are skipped. Flags are only set true here, clearBookmarks does the clearing.
     */
    private void markBookmarks(ArrayList<News> bookmarkedNews) {
        for (NewsItem newsObject : newsItems) {
            if (newsObject.getNews() != null) {
                News news = newsObject.getNews();
                if (containsNews(bookmarkedNews, news.getId()))
                    news.setBookmarked(true);
            }
        }
        for (News news : newsList) {
            if (containsNews(bookmarkedNews, news.getId()))
                news.setBookmarked(true);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Resets only the news reached through newsItems; ad rows are skipped.
     */
    private void clearBookmarks() {
        for (NewsItem object : newsItems) {
            if (object.getNews() != null)
                object.getNews().setBookmarked(false);
        }
    }
}
