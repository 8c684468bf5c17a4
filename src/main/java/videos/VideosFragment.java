/*
 * Shows a paged, scrollable list of video news fetched from the server's news endpoint filtered to
 * videos. When the fragment becomes visible with an empty list it asks for page 1, and a scroll
 * listener asks for the next page once the last row is on screen. Each response is parsed into
 * News objects that are appended to newsList, the list the adapter displays. The loading flag,
 * currentPage, itemCount and nextPageUrl are shared by the request callbacks, the scroll listener,
 * refresh and saved-state restore. Bookmark flags are re-synced from the local database on start
 * and when shown, and cleared on resume for ids kept in shared preferences.
 */
package videos;

import Utils.CustomUtils;
import Utils.Server;

import adapters.VideoListAdapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalneren.capitan.R;

import database.DatabaseController;

import java.util.ArrayList;
import java.util.Map;

import network.RequestManager;

import news.Emotion;
import news.Event;
import news.Image;
import news.News;
import news.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import register.UserSession;

import search.SearchActivity;

public class VideosFragment extends Fragment {
    private static final String REQUEST_QUEUE_TAG = "VIDEOS_REQUEST_QUEUE";

    private RequestManager requestQueue;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private VideoListAdapter adapter;
    private ArrayList<News> newsList = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    /**
     * Page last appended, or page 1 before anything arrives; scroll loads ask for currentPage + 1.
     */
    private int currentPage = 1;
    /**
     * Count of items appended since the last refresh, used as the adapter insert position, so it
     * has to stay equal to newsList.size() for the notifications to match the list.
     */
    private int itemCount = 0;
    private Context context;
    /**
     * True while a page request is outstanding; every scroll listener returns early while it is
     * set.
     */
    private boolean loading = false;
    /**
     * The server's next_page_url read with getString, which gives the text "null" for a JSON null;
     * that text means no further page, and starting with it keeps scrolling from paging before the
     * first response.
     */
    private String nextPageUrl = "null";
    private ImageView refreshButton;
    /**
     * Set while a refresh is running so repeated taps are ignored; cleared by stopRefreshAnimation
     * when any response or error comes back.
     */
    private boolean refreshing = false;


    /**
     * Every field except bookmarked is required, and a missing one throws JSONException to the
     * caller instead of giving a partial item.
     */
    private News parseNews(JSONObject jsonObject) throws JSONException {
        News news = new News();

        String newsId = jsonObject.getString("id");
        String title = jsonObject.getString("title");
        JSONArray jsonArray = jsonObject.getJSONArray("images");
        ArrayList<Image> images = parseImages(jsonArray);
        // The first image supplies the list thumbnail; an empty images array leaves it empty.
        String imagePath = images.isEmpty() ? null : images.get(0).getPath();
        String seen = jsonObject.getString("seen");
        String specialTag = jsonObject.getString("special_tag");
        String publishedAt = jsonObject.getString("publish_at");
        String commentsCount = jsonObject.getString("comments");
        String sourceId = jsonObject.getString("source_id");
        String video = jsonObject.getString("video");
        String videoLength = jsonObject.getString("video_length");
        String persianDate = jsonObject.getString("persian_date");
        boolean bookmarked = false;
        try {
            bookmarked = jsonObject.getBoolean("bookmarked");
        } catch (JSONException e) {
            // in case this boolean value is not present
        }

        JSONObject source = jsonObject.getJSONObject("source");
        Source newsSource = parseSource(source);

        JSONArray eventsArray = jsonObject.getJSONArray("events");
        ArrayList<Event> events = parseEvents(eventsArray);

        news.setId(newsId);
        news.setTitle(title);
        news.setImages(images);
        news.setImagePath(imagePath);
        news.setSeen(seen);
        news.setSpecialTag(specialTag);
        news.setPublishAt(publishedAt);
        news.setComments(commentsCount);
        news.setSourceId(sourceId);
        news.setVideo(video);
        news.setVideoLength(videoLength);
        news.setPersianDate(persianDate);
        news.setBookmarked(bookmarked);
        news.setSource(newsSource);
        news.setEvents(events);

        return news;
    }

    /**
     * Sends the request asynchronously, so callers that must block scroll-triggered loads set
     * loading themselves. The callbacks later update the list, the page counter and the flags.
     */
    private void loadPage(final int pageNumber) {
        progressBar.setVisibility(View.VISIBLE);
        // For pageNumber 3 the path ends in /news?filters=type:video&page=3, after the server
        // domain and API prefix.
        String url = Server.domain + Server.api + "/news?filters=type:video" + "&page=" + pageNumber;

        // Headers come from the user session on every send.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    stopRefreshAnimation();
                    progressBar.setVisibility(View.GONE);

                    // The items sit under news.data, and news.next_page_url decides whether
                    // scrolling may ask for more.
                    JSONObject news = response.getJSONObject("news");
                    JSONArray newsArray = news.getJSONArray("data");
                    nextPageUrl = news.getString("next_page_url");

                    // The flag is cleared only after appending, so a scroll during parsing cannot
                    // start a second request for the same page. The page number advances only
                    // with a page that arrived.
                    appendNews(newsArray);
                    currentPage = pageNumber;
                    loading = false;

                } catch (JSONException e) {
                    // A malformed response is only logged here.
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request stops the spinners and lets paging and refresh ask again.
                Server.errorHandler(context, error);
                stopRefreshAnimation();
                progressBar.setVisibility(View.GONE);
                loading = false;
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return UserSession.getAuthHeaders(context);
            }
        };

        // Tagged so that onDestroy can cancel whatever this fragment still has pending.
        requestQueue.addToRequestQueue(request, REQUEST_QUEUE_TAG);
    }

    /**
     * Only sets flags and never clears them, so callers reset them first; each displayed item is
     * checked against the whole bookmarked list.
     */
    private void markBookmarkedNews(ArrayList<News> bookmarkedNews) {
        for (News n : newsList) {
            if (containsNews(bookmarkedNews, n.getId())) {
                n.setBookmarked(true);
            }
        }
        adapter.notifyDataSetChanged(); // notify data set has changed
    }

    /**
     * Items are appended in server order, and each is announced at itemCount before it increments.
     * With 10 items shown and a 5-item page, inserts are announced at 10 through 14 and itemCount
     * ends at 15.
     */
    private void appendNews(JSONArray newsArray) throws JSONException {
        int length = newsArray.length();
        for (int j = 0; j < length; j++) {
            JSONObject jsonObject = newsArray.getJSONObject(j);
            News news = parseNews(jsonObject);
            newsList.add(news);

            adapter.notifyItemInserted(itemCount++);
        }
    }

    /**
     * Linear search by id with equals; an empty list gives false. The parameter hides the field of
     * the same name.
     */
    private boolean containsNews(ArrayList<News> newsList, String id) {
        boolean contains = false;
        for (News n : newsList) {
            if (n.getId().equals(id)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Rebuilds every bookmark flag from the database. Clearing all flags first lets items that are
     * no longer stored as bookmarks lose their mark, then the stored ones are set again, and the
     * adapter is refreshed once.
     */
    private void loadCachedNews() {
        resetBookmarks();
        DatabaseController databaseController = new DatabaseController(context);
        ArrayList<News> bookmarkedNews = databaseController.getBookmarkedNews();
        markBookmarkedNews(bookmarkedNews);
        databaseController.close();
    }

    private void resetBookmarks() {
        for(News n :newsList) {
            n.setBookmarked(false);
        }
    }

    /**
     * Keeps name and path of each image in array order; an empty array yields an empty list.
     */
    private ArrayList<Image> parseImages(JSONArray imageArray) throws JSONException {
        ArrayList<Image> images = new ArrayList<>();
        int length = imageArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject image = imageArray.getJSONObject(i);
            String imageName = image.getString("name");
            String imagePath = image.getString("path");

            Image im = new Image();
            im.setName(imageName);
            im.setPath(imagePath);

            images.add(im);
        }
        return images;
    }

    /**
     * All five reaction counts are required integers, passed to Emotion in this order.
     */
    private Emotion parseEmotion(JSONObject jsonObject) throws JSONException {
        int dontCare = jsonObject.getInt("dontcare");
        int happy = jsonObject.getInt("happy");
        int saddened = jsonObject.getInt("saddened");
        int surprised = jsonObject.getInt("surprised");
        int angry = jsonObject.getInt("angry");

        return new Emotion(dontCare, happy, saddened, surprised, angry);
    }

    /**
     * Rebuilds the screen from a bundle written by onSaveInstanceState without any request, so the
     * spinner is hidden. A new adapter is built around the restored list object. The scroll
     * listener is attached here because setUserVisibleHint skips loadCurrentPage once the list is
     * non-empty.
     */
    private void restoreState(Bundle savedInstanceState) {
        progressBar.setVisibility(View.GONE);
        newsList = savedInstanceState.getParcelableArrayList("VIDEOS_ARRAY_LIST");
        adapter = new VideoListAdapter(context, newsList);
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(savedInstanceState.getInt("VIDEOS_CURRENT_ITEM_POSITION"));
        currentPage = savedInstanceState.getInt("VIDEOS_PAGE");
        itemCount = savedInstanceState.getInt("VIDEOS_ITEM_COUNT");
        nextPageUrl = savedInstanceState.getString("VIDEOS_NEXT_PAGE_URL");
        attachScrollListener();
    }

    /**
     * Each event needs a pivot object, whose eventable_id and event_id are kept beside the event's
     * own id.
     */
    private ArrayList<Event> parseEvents(JSONArray eventsArray) throws JSONException {
        ArrayList<Event> events = new ArrayList<>();
        int length = eventsArray.length();
        for (int i = 0; i < length; i++) {
            Event event = new Event();
            JSONObject eventJsonObject = eventsArray.getJSONObject(i);
            String eventId = eventJsonObject.getString("id");
            String eventName = eventJsonObject.getString("name");
            String eventImage = eventJsonObject.getString("image");
            String eventableId = eventJsonObject.getJSONObject("pivot").getString("eventable_id");
            String eventIdInPivot = eventJsonObject.getJSONObject("pivot").getString("event_id");
            event.setId(eventId);
            event.setName(eventName);
            event.setImage(eventImage);
            event.setEventableId(eventableId);
            event.setEventId(eventIdInPivot);

            events.add(event);
        }
        return events;
    }

    /**
     * All four source fields are required; any missing one throws JSONException.
     */
    private Source parseSource(JSONObject source) throws JSONException {
        String id = source.getString("id");
        String name = source.getString("name");
        String logoPath = source.getString("logo_path");
        String url = source.getString("url");
        return new Source(id, name, logoPath, url);
    }

    /**
     * Sets loading before the request so a scroll during the wait cannot ask for page 2. Each call
     * adds one more scroll listener. The listeners all share the same flags, and the first one to
     * fire sets loading, so the others return.
     */
    private void loadCurrentPage() {
        loading = true;
        loadPage(currentPage);
        attachScrollListener();
    }

    private void attachScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (loading) {
                    return;
                }

                // Either no page has arrived yet or the server reported no next page.
                if (nextPageUrl.equals("null")) {
                    return;
                }

                int visibleItemCount, totalItemCount;
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();

                // With the first visible row at 15, 5 rows visible and 20 items in total, 15 + 5
                // >= 20 starts the next page.
                if (layoutManager.findFirstVisibleItemPosition() + visibleItemCount >= totalItemCount) {
                    loadPage(currentPage + 1);
                    // Setting the flag after the call still holds, because the response listener
                    // cannot run before this scroll callback returns.
                    loading = true;
                }
            }
        });
    }

    /**
     * Discards all loaded items and starts again from page 1. nextPageUrl goes back to "null" so
     * scrolling stays blocked until the new first page reports its next page. The adapter is told
     * before loading so it never shows rows the list no longer holds.
     */
    private void refreshVideos() {
        if (refreshing) {
            return;
        }

        refreshing = true;
        newsList.clear();
        currentPage = 1;
        itemCount = 0;
        loading = false;
        nextPageUrl = "null";
        adapter.notifyDataSetChanged(); // notify data has been changed
        startRefreshAnimation();
        loadCurrentPage();
    }

    private void startRefreshAnimation() {
        // Spins the icon about its centre from 30 to 360 degrees, half a second per turn, repeated
        // 100 more times, so about 50 seconds unless a response stops it first.
        RotateAnimation rotate = new RotateAnimation(
                30f, 360f,
                refreshButton.getWidth() / 2,
                refreshButton.getHeight() / 2);
        rotate.setFillAfter(true);
        rotate.setRepeatCount(100);
        rotate.setDuration(500);
        refreshButton.startAnimation(rotate);
    }

    /**
     * Called from both response paths, so any finished request, a scroll page included, ends the
     * spin and allows another refresh.
     */
    private void stopRefreshAnimation() {
        refreshButton.clearAnimation();
        refreshing = false;
    }

    private void onSearchClick() {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("TYPE", "VIDEOS");
        startActivity(intent);
    }

    /**
     * Only wires the views and an adapter around the current newsList and fetches nothing. Loading
     * starts from setUserVisibleHint, or state comes back in onViewCreated. Setting context here
     * is what lets setUserVisibleHint proceed.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        context = view.getContext();

        requestQueue = new RequestManager(context);

        ImageView searchButton = (ImageView) view.findViewById(R.id.video_fragment_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClick();
            }
        });

        refreshButton = (ImageView) view.findViewById(R.id.video_fragment_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshVideos();
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.video_fragment_progress_bar);
        CustomUtils.changeProgressBarColor(progressBar, context);

        recyclerView = (RecyclerView) view.findViewById(R.id.videos_recycler_view);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new VideoListAdapter(context, newsList);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        return view;
    }

    @Override
    public void onDestroy() {
        requestQueue.cancelPendingRequests(REQUEST_QUEUE_TAG);
        super.onDestroy();
    }

    /**
     * Writes only when something is loaded. With an empty list no key is written, so onViewCreated
     * takes the fresh-start path. The first visible position is saved so restore can scroll back
     * to it.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.i("onSaveInstanceState", "onSaveInstanceState");
        if (newsList.size() > 0) {
            outState.putParcelableArrayList("VIDEOS_ARRAY_LIST", newsList);
            outState.putInt("VIDEOS_PAGE", currentPage);
            outState.putInt("VIDEOS_ITEM_COUNT", itemCount);
            int position = layoutManager.findFirstVisibleItemPosition();
            outState.putInt("VIDEOS_CURRENT_ITEM_POSITION", position);
            outState.putString("VIDEOS_NEXT_PAGE_URL", nextPageUrl);
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the list key is checked, since the other keys are always written together with it.
        if (savedInstanceState == null || !savedInstanceState.containsKey("VIDEOS_ARRAY_LIST")) {
            return;
        }

        restoreState(savedInstanceState);
    }

    /**
     * Does nothing until onCreateView has set context, so a hint that arrives earlier starts no
     * load. When shown with an empty list it fetches page 1; when shown with items it re-syncs
     * bookmarks from the database.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (context == null) {
            return;
        }

        if (isVisibleToUser && newsList.size() <= 0) {
            loadCurrentPage();
        }

        if (isVisibleToUser && newsList.size() > 0) {
            loadCachedNews();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-syncs bookmarks on every start, so changes made on other screens are reflected once
        // the fragment is back.
        if (newsList.size() > 0) {
            loadCachedNews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // check if there are items in the sharedPref unmarkedNews
        SharedPreferences unmarkedNewsPref = context.getSharedPreferences("UNMARKED_NEWS", Context.MODE_PRIVATE);
        // The value is a comma-separated list of ids such as "12,40"; a missing entry means there
        // is nothing to undo.
        String unmarkedNewsString = unmarkedNewsPref.getString("UNMARKED_NEWS_ARRAY", null);
        if (unmarkedNewsString == null) {
            return;
        }
        // if there are news that has been unmarked as bookmark, then we have to get their ids
        // then we need to get attach each news in the newsList and
        // find which news have this id attached then set them their bookmarked to false
        String[] unmarkedIds = unmarkedNewsString.split(",");
        // This runs after onStart's database re-sync, so these ids end up unmarked even if that
        // pass marked them. The preference is read but not cleared here.
        for (String unmarkedId: unmarkedIds) {
            for (News n: newsList) {
                if (n.getId().equals(unmarkedId)) {
                    n.setBookmarked(false);
                }
            }
        }
        adapter.notifyDataSetChanged(); // notify data set has changed
    }

    @Override
    public void onPause() {
        Log.i("onPause", "onPause");
        super.onPause();
    }
}
