/*
 * Shows a paged list of headlines fetched with Volley, appending each page's items to one list
 * that the adapter displays. Loading starts when the tab is visible and the list is empty. A
 * scroll listener then asks for the next page once the last item is on screen, guarded by the
 * loading flag and nextPageUrl. The refresh icon empties the list and restarts from page one.
 * Bookmark flags are matched against the local database on resume, and the list and paging state
 * go into and come back from the instance-state Bundle.
 */
package headline;

import Utils.CustomUtils;
import Utils.Server;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.jalneren.capitan.R;

import favorites.bookmarks.BookmarkedHeadlinesAdapter;

import database.DatabaseController;

import java.util.ArrayList;
import java.util.Map;

import news.Image;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import register.UserSession;

import search.SearchActivity;

public class HeadlinesFragment extends Fragment {

    /**
     * Every headline request carries this tag, so cancelRequests can drop all of them in one call.
     */
    private static final String REQUEST_QUEUE_TAG = "HEADLINES_REQUEST_QUEUE";

    private Context context;
    private ProgressBar progressBar;
    private ImageView refreshIcon;
    private RecyclerView recyclerView;
    private BookmarkedHeadlinesAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * The same list object is handed to the adapter, so it is changed in place; restoreState swaps
     * in the saved list and builds a new adapter over it.
     */
    private ArrayList<Headline> headlines = new ArrayList<>();
    /**
     * True while a page request is outstanding; the scroll listener checks it so a second page is
     * not requested at the same time.
     */
    private boolean loading = false;
    /**
     * Counts the items appended so far and gives the insert position reported to the adapter;
     * refresh and restoreState reset it together with the list.
     */
    private int itemCount = 0;
    /**
     * Number of the last page requested, starting at 1.
     */
    private int page = 1;
    /**
     * The text "null" means there is no next page. getString returns that text when next_page_url
     * is a JSON null, and the scroll listener stops paging on it.
     */
    private String nextPageUrl = "null";
    /**
     * Set by refresh and cleared by stopRefreshAnimation, which both the success and error
     * listeners call.
     */
    private boolean refreshing = false;

    /**
     * Builds a Headline from one element of the response's data array. A missing id, title, images
     * or date key throws JSONException, which ends the whole page in onResponse. Only bookmarked
     * is optional and defaults to false.
     */
    private Headline parseHeadline(JSONObject jsonObject) throws JSONException {
        Headline headline = new Headline();
        String id = jsonObject.getString("id");
        String title = jsonObject.getString("title");
        ArrayList<Image> images = parseImages(jsonObject.getJSONArray("images"));
        // A headline with an empty "images" array has no cover.
        String image = images.isEmpty() ? null : images.get(0).getPath();
        boolean bookmarked = false;
        try {
            bookmarked = jsonObject.getBoolean("bookmarked");
        } catch (JSONException ignored) {

        }
        String publishAt = jsonObject.getString("publish_at");
        String createdAt = jsonObject.getString("created_at");
        String updatedAt = jsonObject.getString("updated_at");
        String persianDate = jsonObject.getString("persian_date");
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
     * Requests one page with the user's auth headers. On success the items are appended and
     * nextPageUrl is updated; on failure the page counter is stepped back. The error listener
     * reads the page parameter captured here, not the field, so it judges the page that was
     * actually requested.
     */
    private void loadPage(int page) {
        progressBar.setVisibility(View.VISIBLE);
        String url = Server.domain + Server.api + "/headlines?page=" + page;
        // Casting null to JSONObject selects the constructor overload for a request with no body.
        Request request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Runs before parsing, so the refresh flag is cleared even if the
                            // lines below throw.
                            stopRefreshAnimation();
                            JSONArray data = response.getJSONArray("data");
                            appendHeadlines(data);
                            nextPageUrl = response.getString("next_page_url");
                            // Cleared here on success and in the error listener on failure.
                            loading = false;
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Server.errorHandler(context, error);
                        // The failed page is asked for again by the next scroll or refresh.
                        stopRefreshAnimation();
                        // Example: a scroll raises page to 3 and that request fails, so page goes
                        // back to 2 and the next trigger's ++page asks for 3 again. Page 1 is
                        // never lowered.
                        if (page > 1) HeadlinesFragment.this.page = page - 1;
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return UserSession.getAuthHeaders(context);
            }
        };
        addRequest(request, REQUEST_QUEUE_TAG);
    }

    /**
     * Tags the request before queueing it, so cancelRequests can reach it later.
     */
    private void addRequest(Request request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    private void cancelRequests(String tag) {
        RequestQueue requestQueue = getRequestQueue();
        requestQueue.cancelAll(tag);
    }

    /**
     * Only sets flags to true for ids found in bookmarks; refreshBookmarks clears them first. Each
     * headline scans the bookmark list linearly, then every row is redrawn.
     */
    private void markBookmarks(ArrayList<Headline> bookmarks) {
        for (Headline headline : headlines) {
            if (containsHeadline(bookmarks, headline.getId())) {
                headline.setBookmarked(true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds each parsed item in array order and reports an insert at itemCount before incrementing
     * it. Example: with 10 items loaded and a page of 10, inserts are reported at positions 10 to
     * 19 and itemCount ends at 20. If parsing fails partway, the items before the failure stay in
     * the list.
     */
    private void appendHeadlines(JSONArray data) throws JSONException {
        int length = data.length();
        for (int i = 0; i < length; i++) {
            JSONObject object = data.getJSONObject(i);
            Headline headline = parseHeadline(object);
            headlines.add(headline);
            adapter.notifyItemInserted(itemCount++);
        }
    }

    /**
     * Matches by id with equals, so two distinct Headline objects with the same id count as the
     * same headline.
     */
    private boolean containsHeadline(ArrayList<Headline> bookmarks, String headlineId) {
        for (Headline headline : bookmarks) {
            if (headline.getId().equals(headlineId)) {
                return  true;
            }
        }
        return false;
    }

    /**
     * Clears every flag first so headlines no longer in the database show as unbookmarked. It then
     * reads the bookmarked headlines, closes the controller, and marks the matches.
     */
    private void refreshBookmarks() {
        clearBookmarks();
        ArrayList<Headline> bookmarks;
        DatabaseController controller = new DatabaseController(context);
        bookmarks = controller.getBookmarkedHeadlines();
        controller.close();
        markBookmarks(bookmarks);
    }

    private void clearBookmarks() {
        for (Headline headline : headlines) {
            headline.setBookmarked(false);
        }
    }

    /**
     * Keeps the array's order; parseHeadline uses the first image as the cover.
     */
    private ArrayList<Image> parseImages(JSONArray array) throws JSONException {
        ArrayList<Image> images = new ArrayList<>();
        int length = array.length();
        for (int i = 0; i < length; i++) {
            JSONObject object = array.getJSONObject(i);
            Image image = parseImage(object);
            images.add(image);
        }
        return images;
    }

    /**
     * Both name and path are required; either key missing throws JSONException.
     */
    private Image parseImage(JSONObject object) throws JSONException {
        String name = object.getString("name");
        String path = object.getString("path");
        Image image = new Image();
        image.setName(name);
        image.setPath(path);
        return image;
    }

    /**
     * A new adapter is needed because the one made in onCreateView holds the old empty list.
     * Paging state is restored so the next scroll continues from the saved page. The saved
     * position is the first visible item at save time.
     */
    private void restoreState(Bundle savedInstanceState) {
        progressBar.setVisibility(View.GONE);
        headlines = savedInstanceState.getParcelableArrayList("HEADLINES_ARRAY_LIST");
        adapter = new BookmarkedHeadlinesAdapter(context, headlines);
        recyclerView.setAdapter(adapter);
        int position = savedInstanceState.getInt("HEADLINES_POSITION");
        recyclerView.scrollToPosition(position);
        page = savedInstanceState.getInt("HEADLINES_PAGE");
        itemCount = savedInstanceState.getInt("HEADLINES_ITEM_COUNT");
        nextPageUrl = savedInstanceState.getString("HEADLINES_NEXT_PAGE_URL");
        addScrollListener();
    }

    /**
     * Sets loading before the request so the scroll listener cannot send another, and hides the
     * list until a response or error shows it again.
     */
    private void startLoading() {
        loading = true;
        recyclerView.setVisibility(View.GONE);
        loadPage(page);
        addScrollListener();
    }

    private void addScrollListener() {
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
                if (nextPageUrl.equals("null")) {
                    return;
                }
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                // Fires when the first visible position plus the visible count reaches the total,
                // meaning the last item is on screen. Example: 20 items, first visible 14 and 6
                // visible gives 20 >= 20, so page goes from 2 to 3.
                if (visibleItemCount + layoutManager.findFirstVisibleItemPosition() >= totalItemCount) {
                    loadPage(++page);
                    loading = true;
                }
            }
        });
    }

    private RequestQueue requestQueue;
    /**
     * Created on first use from the fragment's context and kept until onDestroy stops it.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    private void refresh() {
        // Ignores taps while a refresh is running; the flag is cleared when the page's response or
        // error arrives.
        if (refreshing) {
            return;
        }
        refreshing = true;
        // Resets paging to the first page so the reload starts from a clean list; a page still on
        // its way is dropped so it cannot land in the new list.
        cancelRequests(REQUEST_QUEUE_TAG);
        headlines.clear();
        loading = false;
        itemCount = 0;
        page = 1;
        nextPageUrl = "null";
        // Tells the adapter the list is empty before new inserts are reported from position 0.
        adapter.notifyDataSetChanged();
        startRefreshAnimation();
        startLoading();
    }

    private void startRefreshAnimation() {
        // Spins from 30 to 360 degrees around the icon's centre in pixels, 500 ms per turn,
        // repeating up to 100 times. stopRefreshAnimation ends it when the response or error
        // arrives.
        RotateAnimation rotateAnimation = new RotateAnimation(30, 360,
                refreshIcon.getWidth() / 2, refreshIcon.getHeight() / 2);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setRepeatCount(100);
        rotateAnimation.setDuration(500);
        refreshIcon.startAnimation(rotateAnimation);
    }

    private void stopRefreshAnimation() {
        refreshIcon.clearAnimation();
        refreshing = false;
    }

    private void onSearchClick() {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("TYPE", "HEADLINES");
        startActivity(intent);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Builds the views and an adapter over the current list but sends no request; loading
        // waits for setUserVisibleHint or restoreState.
        View view = inflater.inflate(R.layout.fragment_kiyosc, container, false);
        context = view.getContext();
        ImageView search = view.findViewById(R.id.kiyosc_fragment_search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSearchClick();
            }
        });
        refreshIcon = view.findViewById(R.id.kiyosc_fragment_refresh);
        refreshIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh();
            }
        });
        progressBar = view.findViewById(R.id.kiyosc_fragment_progress_bar);
        CustomUtils.changeProgressBarColor(progressBar, context);
        recyclerView = view.findViewById(R.id.kiyosc_recycler_view);
        adapter = new BookmarkedHeadlinesAdapter(context, headlines);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancels pending headline requests so no response arrives after the view is gone; a
        // screen that only stops keeps them, so paging and refresh still end on return.
        cancelRequests(REQUEST_QUEUE_TAG);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only when something is loaded. An empty list therefore leaves no
        // HEADLINES_ARRAY_LIST key, and onViewCreated falls through to a fresh load.
        if (headlines.size() > 0) {
            outState.putParcelableArrayList("HEADLINES_ARRAY_LIST", headlines);
            outState.putInt("HEADLINES_PAGE", page);
            outState.putInt("HEADLINES_ITEM_COUNT", itemCount);
            outState.putString("HEADLINES_NEXT_PAGE_URL", nextPageUrl);
            outState.putInt("HEADLINES_POSITION", layoutManager.findFirstVisibleItemPosition());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("HEADLINES_ARRAY_LIST")){
            restoreState(savedInstanceState);
        }
        // A tab marked visible before its view existed loads now.
        if (getUserVisibleHint()) setUserVisibleHint(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each instance makes its own queue, so its threads are stopped with it.
        if (requestQueue != null) requestQueue.stop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before onCreateView there are no views yet; onViewCreated calls this again.
        if (isVisibleToUser && recyclerView != null) {
            // Loads only when the list is empty, so returning to the tab keeps what is already
            // shown.
            if (headlines.size() <= 0) {
                startLoading();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Matches bookmark flags with the database each time the screen returns.
        if (headlines.size() > 0) {
            refreshBookmarks();
        }
    }
}
