package favorites.bookmarks2;

import Utils.CustomUtils;
import Utils.Server;

import android.content.Context;
import android.os.Bundle;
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

import database.DatabaseController;

import java.util.ArrayList;
import java.util.Map;

import news.Emotion;
import news.Event;
import news.Image;
import news.News;
import news.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import register.UserSession;

/**
 * Shows locally stored bookmarked news; the paging and server sync code only runs if the scroll
 * listener is attached.
 */
public class BookmarkedNewsFragment extends Fragment {

    /**
     * This is the tag that can be used to differentiate between all the
     * requests.
     */
    private final String TAG = "BOOKMARKED_NEWS_TAG";
    /**
     * Request queue that save requests until the are done or problem occurred.
     */
    private RequestQueue requestQueue;
    /**
     * The list of the news.
     */
    private ArrayList<News> newsList = new ArrayList<>();
    /**
     * The RecyclerView that contains all the news.
     */
    private RecyclerView recyclerView;
    /**
     * The adapter that handles the displaying of all the news.
     */
    private BookmarkedNewsAdapter adapter;
    /**
     * The layout manager for the recyclerView.
     */
    private LinearLayoutManager layoutManager;
    /**
     * The context that inflates this fragment.
     */
    private Context context;
    /**
     * A boolean variable which determines whether
     * the RecyclerView is waiting for the response of the server request or not.
     */
    private boolean isLoading = false;
    /**
     * The index that news should be placed to in the recyclerView.
     */
    private int insertIndex = 0;
    /**
     * The progress bar that indicates the loading of news from the server.
     */
    private ProgressBar progressBar;
    /**
     * The news page which is responsible for
     * scrolling and auto - load of news items.
     */
    private int currentPage = 1;
    /**
     * The next page url that should be requested from server.
     * It is updated on each server request.
     */
    private String nextPageUrl = "null";


    public BookmarkedNewsFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                  @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.bookmarked_news_fragment_layout,
                container, false);
        context = rootView.getContext();

        recyclerView = rootView.findViewById(R.id.bookmarked_news_recycler_view);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL
                , false);
        recyclerView.setLayoutManager(layoutManager);


        progressBar = rootView.findViewById(R.id.bookmarked_news_progress_bar);
        // Changes the progress bar color.
        CustomUtils.changeProgressBarColor(progressBar, context);

        // A saved list means onSaveInstanceState had at least one item; an empty list is never
        // saved, so an empty screen reloads from the database.
        if (savedInstanceState != null && savedInstanceState.containsKey("NEWS")) {
            restoreState(savedInstanceState);
            return rootView;
        }


        // The first load reads from the database only; no server page is fetched here.
        loadInitialNews();


        return rootView;
    }

    /**
     * Cancels all the server requests of this fragment.
     */
    @Override
    public void onStop() {

        // Cancel all the request to the server.
        cancelRequests(TAG);


        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (newsList.size() > 0) {
            outState.putParcelableArrayList("NEWS", newsList);
            // The first visible position is saved so restoreState can scroll back to the same row.
            outState.putInt("POSITION", layoutManager.findFirstVisibleItemPosition());
        }
        super.onSaveInstanceState(outState);

    }

    private void loadInitialNews() {
        loadNewsFromDatabase();
    }

    /**
     * Attach a scroll listener to the RecyclerView
     * to detect the moment that the user is scrolling to end of recyclerView.
     */
    private void attachScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (isLoading)
                    return;


                // If the next page url ia not equals null then go ahead and fetch the next page.
                if (nextPageUrl.equals("null"))
                    return;


                // The number of visible items in the recycle view.
                int visibleItemCount = layoutManager.getChildCount();

                // The total of all the items that are in the RecyclerView.
                int totalItemCount = layoutManager.getItemCount();
                // The position of the first visible item.
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // Loads the next page once the last item is visible; with 5 visible from position
                // 15 of 20 items, 5 + 15 >= 20 triggers page 2 after page 1.
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                    // very close to the bottom of the recyclerView,
                    // Fetching more data.
                    currentPage++;
                    fetchPage(currentPage);

                    // isLoading is cleared only in a successful parse, so a failed or cancelled
                    // request leaves paging stopped.
                    isLoading = true; // To prevent fetching the same page.
                }
            }
        });
    }

    private ArrayList<Image> parseImages(JSONArray jsonImages) throws JSONException {
        int imagesCount = jsonImages.length();

        ArrayList<Image> images = new ArrayList<>();
        for (int i = 0; i < imagesCount; i++) {
            JSONObject jsonImage = jsonImages.getJSONObject(i);
            String name = jsonImage.getString("name");
            String path = jsonImage.getString("path");

            Image image = new Image();
            image.setName(name);
            image.setPath(path);

            images.add(image);
        }

        return images;
    }

    private ArrayList<Event> parseEvents(JSONArray events) throws JSONException {
        int eventsCount = events.length();

        ArrayList<Event> eventArrayList = new ArrayList<>();
        for (int i = 0; i < eventsCount; i++) {
            Event event = new Event();
            JSONObject jsonEvent = events.getJSONObject(i);

            String eventId = jsonEvent.getString("id");
            String eventName = jsonEvent.getString("name");
            String eventImage = jsonEvent.getString("image");
            String eventableId, id;
            try {
                // Events may come with their ids nested in a "pivot" object or at the top level;
                // both shapes are accepted.
                eventableId = jsonEvent.getJSONObject("pivot").getString("eventable_id");
                id = jsonEvent.getJSONObject("pivot").getString("event_id");
            } catch (JSONException e) {
                eventableId = jsonEvent.getString("eventable_id");
                id = jsonEvent.getString("event_id");
            }

            event.setId(eventId);
            event.setName(eventName);
            event.setImage(eventImage);
            event.setEventableId(eventableId);
            event.setEventId(id);

            eventArrayList.add(event);
        }

        return eventArrayList;
    }

    private Source parseSource(JSONObject jsonSource) throws JSONException {
        String name = jsonSource.getString("name");
        String id = jsonSource.getString("id");
        String url = jsonSource.getString("url");
        String logoPath = jsonSource.getString("logo_path");

        return new Source(id, name, logoPath, url);
    }

    private Emotion parseEmotion(JSONObject jsonEmotion) throws JSONException {
        int dontcare = jsonEmotion.getInt("dontcare");
        int happy = jsonEmotion.getInt("happy");
        int saddened = jsonEmotion.getInt("saddened");
        int surprised = jsonEmotion.getInt("surprised");
        int angry = jsonEmotion.getInt("angry");

        return new Emotion(dontcare, happy, saddened, surprised, angry);
    }

    private void loadNewsFromDatabase() {

        DatabaseController databaseController = new DatabaseController(context);
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        // request to the database and get all the news items.
        newsList = databaseController.getBookmarkedNews();
        databaseController.close();
        adapter = new BookmarkedNewsAdapter(newsList, context);
        recyclerView.setAdapter(adapter);
        progressBar.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.VISIBLE);

    }

    private void restoreState(Bundle savedInstanceState) {
        progressBar.setVisibility(View.INVISIBLE);
        int position = savedInstanceState.getInt("POSITION");
        newsList = savedInstanceState.getParcelableArrayList("NEWS");
        adapter = new BookmarkedNewsAdapter(newsList, context);
        recyclerView.setAdapter(adapter);
        progressBar.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(adapter);
        // Scrolls to the saved first visible row; if the list is now shorter the position may be
        // past the end.
        recyclerView.scrollToPosition(position);
    }

    private void parseNewsArray(JSONArray newsArray) throws JSONException {
        int newsListLength = newsArray.length();
        for (int i = 0; i < newsListLength; i++) {
            JSONObject jsonNews = newsArray.getJSONObject(i);
            News news = parseNews(jsonNews);

            // Only bookmarked items from the server are added, each announced at insertIndex so
            // the adapter animates the insert.
            if (news.isBookmarked()) {
                newsList.add(news);
                adapter.notifyItemInserted(insertIndex++);
            }
        }
    }

    private News parseNews(JSONObject object) throws JSONException {

        News news = new News();


        String id = object.getString("id");
        String title = object.getString("title");
        JSONArray images = object.getJSONArray("images");
        String seen = object.getString("seen");
        String specialTag = object.getString("special_tag");
        String publishAt = object.getString("publish_at");
        String comments = object.getString("comments");
        String sourceId = object.getString("source_id");
        String persianDate = object.getString("persian_date");
        boolean newsHasBeenBookmarked;

            /*     if news has been bookmarked      */
        try {
            // A missing or non-boolean "bookmarked" field counts as not bookmarked rather than
            // failing the whole item.
            newsHasBeenBookmarked = object.getBoolean("bookmarked");
        } catch (JSONException e) {
            newsHasBeenBookmarked = false;
        }

        /*    change images from JSONArray to arrayList of images    */
        ArrayList<Image> imagesArrayList = parseImages(images);

        JSONObject source = object.getJSONObject("source");
            /*    change source from JsonObject to get object   */
        Source sourceObject = parseSource(source);

        JSONArray events = object.getJSONArray("events");
        /*    change events from JsonObject to get object   */
        ArrayList<Event> arrayListEvents = parseEvents(events);

        news.setId(id);
        news.setTitle(title);
        news.setImages(imagesArrayList);
        news.setSeen(seen);
        news.setSpecialTag(specialTag);
        news.setPublishAt(publishAt);
        news.setComments(comments);
        news.setSourceId(sourceId);
        news.setPersianDate(persianDate);
        news.setBookmarked(newsHasBeenBookmarked);

        // Setting the source and the events.
        news.setSource(sourceObject);
        news.setEvents(arrayListEvents);

        return news;
    }

    /**
     * Requests news from the server.
     *
     * @param page The page number that exists on the server.
     */
    private void fetchPage(int page) {

        /*   on first initialization    */
        if (newsList.size() <= 0) {
            recyclerView.setVisibility(View.INVISIBLE);
        }

        String url = Server.domain + Server.api + "/news?page=" + page;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            recyclerView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                            JSONObject newsObject = response.getJSONObject("news");
                            JSONArray newsArray = newsObject.getJSONArray("data");
                            parseNewsArray(newsArray);
                            isLoading = false;
                            // Read after parsing, so a parse error keeps the old nextPageUrl and
                            // isLoading stays true.
                            nextPageUrl = newsObject.getString("next_page_url");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Passing the error directly to a error
                        // handler in the server class.
                        Server.errorHandler(context, error);
                    }
                }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                return UserSession.getAuthHeaders(context);
            }
        };

        // Add the request to the queue with the request tag "TAG".
        addToRequestQueue(request, TAG);
    }

    /**
     * Adds the request to the requestQueue and
     * starts the requestQueue.
     *
     * @param request The request to be added to the requestQueue.
     */
    private void addToRequestQueue(Request request, String tag) {
        // Set the tag on the request.
        request.setTag(tag);

        // Start the request.
        getRequestQueue().add(request);
    }

    /**
     * Cancels all the requests in the requestQueue
     * that have the request tag provided.
     *
     * @param tag The request tag to all the requests to check for.
     */
    private void cancelRequests(String tag) {
        // Check and cancel all the request with the tag provided; without a queue there are none,
        // and none is made.
        if (requestQueue != null) requestQueue.cancelAll(tag);
    }


    /**
     * Gets the volley requestQueue.
     * If it's already null, then it's created.
     *
     * @return The volley request queue.
     */
    private RequestQueue getRequestQueue() {
        // Checking to see  if the request queue already exists or not.
        if (requestQueue == null) {
            // If the request queue has not been created, then create it now.
            requestQueue = Volley.newRequestQueue(context);
        }

        // Return the currently created request queue.
        return requestQueue;
    }

    /**
     * Checks the list if the bookmarks items and
     * sets their bookmarked value to true if they
     * are available in bookmarkList param.
     *
     * @param bookmarkList The list of fetched bookmarks.
     */
    private void syncBookmarks(ArrayList<News> bookmarkList) {
        // Only sets flags to true; clearBookmarkFlags must run first so removed bookmarks turn
        // back to false.
        for (News news : newsList) {
            if (containsNews(bookmarkList, news.getId())) {
                news.setBookmarked(true);
            }
        }

        // A full refresh is needed because any row's icon may have changed.
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true if there is a news item
     * with the id provided in the list.
     *
     * @param bookmarkList The list of bookmarks.
     * @param id           The news id to check for existence.
     * @return True if there is a bookmark in the list
     * with the specified news id.
     */
    private boolean containsNews(ArrayList<News> bookmarkList, String id) {
        for (News bookmark : bookmarkList) {
            // Match is by id only, since database items and list items are different objects.
            if (bookmark.getId().equals(id))
                return true;
        }

        return false;
    }


    /**
     * Clears all the bookmark values on the news list.
     */
    private void clearBookmarkFlags() {
        for (News news : newsList) {
            news.setBookmarked(false);
        }
    }

    /**
     * Loads all the bookmarks from the database
     * and if there is match, then news value bookmarked turns to be true.
     */
    private void refreshBookmarks() {

        // Clearing first means an item absent from the database ends up un-bookmarked after sync.
        clearBookmarkFlags();
        DatabaseController dbController = new DatabaseController(context);
        syncBookmarks(dbController.getBookmarkedNews());
        dbController.close();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes when a pager makes this page visible, so bookmark changes made on other pages
        // show up.
        if (isVisibleToUser) {
            // Update the bookmark icons.
            if (newsList.size() > 0)
                refreshBookmarks();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes when the fragment comes back to the foreground, covering changes made in the
        // detail screens.
        if (newsList.size() > 0)
            refreshBookmarks();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

}
