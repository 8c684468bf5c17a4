/*
 * Shows the user's bookmarked headlines, read from the local database, in a vertical RecyclerView.
 * onCreateView either rebuilds the list and scrolls back to the position saved in
 * onSaveInstanceState, or loads it fresh. A second path fetches numbered pages of headlines from
 * the server with auth headers. It keeps the items flagged bookmarked and tracks next_page_url to
 * know when to stop. Requests are tagged so onStop can cancel them.
 */
package favorites.bookmarks;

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

import headline.Headline;

import java.util.ArrayList;
import java.util.Map;

import news.Image;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import register.UserSession;

public class BookmarkedHeadlinesFragment extends Fragment {
    private BookmarkedHeadlinesAdapter adapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private Context context;
    private ArrayList<Headline> headlines = new ArrayList<>();
    private RequestQueue requestQueue;

    /**
     * Set when a page request is issued and cleared on a successful response, so the scroll
     * listener never starts two loads at once.
     */
    private boolean loading = false;
    /**
     * The adapter position passed to notifyItemInserted; it rises by one for each headline
     * appended from a page.
     */
    private int insertedCount = 0;
    private ProgressBar progressBar;

    // Pagination
    private int page = 1;
    /**
     * Compared with the text "null", which org.json's getString returns for a JSON null
     * next_page_url; that marks the last page.
     */
    private String nextPageUrl = "null";

    private final String fragmentTag = "BOOKMARKED_NEWS_TAG";


    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.bookmarked_headlines_fragment_layout, container, false);

        // Taken from the inflated view, so it is only set once onCreateView has run.
        context = v.getContext();

        recyclerView = (RecyclerView) v.findViewById(R.id.bookmarked_headlines_recycler_view);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);



        progressBar = (ProgressBar) v.findViewById(R.id.bookmarked_headlines_progress_bar);
        CustomUtils.changeProgressBarColor(progressBar, context);

        // POSITION is written only when the list was non-empty, so recreating an empty list takes
        // the loadBookmarks path.
        if(savedInstanceState != null && savedInstanceState.containsKey("POSITION")) {

            restoreState(savedInstanceState);
        }

        else
            loadBookmarks();

        return v;
    }

    @Override
    public void onStop ()
    {
        // Cancels before super.onStop(). cancelRequests skips this when no queue was ever built,
        // rather than creating one.
        cancelRequests(fragmentTag);
        super.onStop ();
    }

    private void loadPage(int customPage){
        String url = Server.domain + Server.api + "/headlines?page=" + customPage;

        addToRequestQueue(
                new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse (JSONObject response)
                    {
                        try {
                            addHeadlines(response.getJSONArray("data"));

                            // Read after the items are added. If any parse throws, loading stays
                            // true and the spinner stays up, so no further page is requested.
                            nextPageUrl = response.getString("next_page_url");

                            loading = false;
                            progressBar.setVisibility(View.INVISIBLE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace ();
                        }
                    }

                    }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse (VolleyError error)
                    {
                        // Handling Error
                        Server.errorHandler(context, error);

                    }
                }
                ) {
                    @Override
                    public Map<String, String> getHeaders() {
                        // Headers come from UserSession for each request as it is sent.
                        return UserSession.getAuthHeaders(context);
                    }
                }
                , fragmentTag);
    }

    private void addToRequestQueue(Request request, String tag){
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    private void cancelRequests(String requestTag) {
        if (requestQueue != null) requestQueue.cancelAll(requestTag);
    }

    private void addHeadlines(JSONArray headlinesArray)throws JSONException {
        int arrayLength = headlinesArray.length();
        for(int i = 0; i < arrayLength; i++){
            JSONObject headlineJson = headlinesArray.getJSONObject(i);
            Headline headline = parseHeadline(headlineJson);

            // Only bookmarked headlines are listed
            if(headline.isBookmarked()) {
                headlines.add(headline);
                // Appends at the end of the list, so the inserted position equals the running
                // count before the increment.
                adapter.notifyItemInserted(insertedCount++);
            }

        }

    }

    /**
     * Rebuilds the list from the database and installs a new layout manager. The field is replaced
     * as well, so onSaveInstanceState reads the manager that is actually attached. The scroll runs
     * after both the adapter and the manager are set.
     */
    private void restoreState(Bundle savedInstanceState){
        DatabaseController dc = new DatabaseController(context);

        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        int position = savedInstanceState.getInt("POSITION");

        // Replaces the headlines field, so the size check in onSaveInstanceState sees the database
        // list.
        headlines = dc.getBookmarkedHeadlines();
        adapter = new BookmarkedHeadlinesAdapter(context, headlines);

        recyclerView.setAdapter(adapter);

        layoutManager =  new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.scrollToPosition(position);

        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        dc.close();

    }

    private void loadBookmarks(){
        displayBookmarks();
    }

    private void displayBookmarks(){
        DatabaseController dc = new DatabaseController(context);

        // The spinner is shown and hidden within this one call on the main thread, so the list is
        // already visible when the next frame draws.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);


        // This local adapter shadows the field, so the field stays null after this path; the list
        // is kept so the scroll position can be saved.
        headlines = dc.getBookmarkedHeadlines();
        BookmarkedHeadlinesAdapter adapter = new BookmarkedHeadlinesAdapter(context, headlines);


        recyclerView.setAdapter(adapter);

        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        dc.close();

    }


    private void setupScrollListener(){

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged (RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged ( recyclerView, newState );
            }

            @Override
            public void onScrolled (RecyclerView recyclerView, int dx, int dy)
            {

                if(loading)
                    return;

                // Stops paging once the server has reported no next page.
                if(nextPageUrl.equals("null"))
                    return;

                int itemVisibleCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();

                // True when the last item is on screen: with first visible 7, 3 visible and 10 in
                // total, 7 + 3 >= 10 triggers a load of the next page.
                if(layoutManager.findFirstVisibleItemPosition() + itemVisibleCount >= totalItemCount){

                    ++page;
                    loadPage(page);

                    // Set after loadPage returns. Volley delivers responses on the main thread, so
                    // the success callback cannot clear the flag before this line.
                    loading = true;

                }
            }
        });

    }

    /**
     * Same parsing rules as the adapter: every field is required except "bookmarked", which falls
     * back to false.
     */
    private Headline parseHeadline(JSONObject headlineJson) throws JSONException {
        Headline headline = new Headline();

        String id = headlineJson.getString("id");
        String title = headlineJson.getString("title");
        ArrayList<Image> images = parseImages(headlineJson.getJSONArray("images"));

        String image = images.isEmpty() ? null : images.get(0).getPath();
        boolean bookmarked;

        try {
            bookmarked = headlineJson.getBoolean("bookmarked");
        } catch (JSONException ex){
            bookmarked = false;
        }

        String publishDate = headlineJson.getString("publish_at");
        String createdDate = headlineJson.getString("created_at");
        String updatedDate = headlineJson.getString("updated_at");
        String persianDateText = headlineJson.getString("persian_date");

        headline.setId(id);
        headline.setTitle(title);
        headline.setImages(images);
        headline.setImage(image);
        headline.setBookmarked(bookmarked);
        headline.setPublishAt(publishDate);
        headline.setCreatedAt(createdDate);
        headline.setUpdatedAt(updatedDate);
        headline.setPersianDate(persianDateText);

        return headline;
    }

    private ArrayList<Image> parseImages(JSONArray jsonArray) throws JSONException {
        ArrayList<Image> images = new ArrayList<>();

        int arrayLength = jsonArray.length();
        for (int i = 0; i < arrayLength; i ++){
            JSONObject image = jsonArray.getJSONObject(i);

            images.add(parseImage(image));
        }

        return images;
    }

    private Image parseImage(JSONObject input) throws JSONException {
        String name = input.getString("name");
        String path = input.getString("path");

        Image image = new Image();
        image.setName(name);
        image.setPath(path);

        return image;
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        // Skipped for an empty list, where findFirstVisibleItemPosition can return
        // RecyclerView.NO_POSITION (-1).
        if(headlines.size() > 0)
            outState.putInt("POSITION", layoutManager.findFirstVisibleItemPosition());

        super.onSaveInstanceState ( outState );
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Created on first use and kept for later requests.
            requestQueue = Volley.newRequestQueue(context);
        }

        return requestQueue;
    }

    @Override
    public void onPause ()
    {
        super.onPause ();
    }
}
