/*
 * Shows a team's news as a paged, scrolling list of cards fetched from the server with a bearer
 * token. onViewCreated either restores a saved Bundle or requests the first page. Each page's
 * "data" array is parsed by parseNews and its helpers into News objects appended to news, and into
 * NewsItem wrappers appended to newsItems, which backs the adapter. A scroll listener requests the
 * next page when the end of the list is reached, sharing page, loading and nextPageUrl with the
 * response callbacks. Each resume re-reads bookmark flags from the local database.
 */
package teams.news;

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

import network.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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

import teams.TeamActivity;

/**
 * The data fields are kept while only the view is destroyed; onViewCreated still calls
 * startLoading whenever no Bundle is given, so the current page is then requested and appended
 * again.
 */
public class TeamNewsFragment extends Fragment
{
    //Views
    private Context context;
    private RequestManager requestQueue;
    private ProgressBar progressBar;
    private TextView messageView;
    private RecyclerView recyclerView;
    private NewsAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Shared tag for every request this fragment queues, so onDestroyView cancels them in one
     * call.
     */
    private final String requestTag = "TEAM_NEWS_REQUEST_TAG";

    //Data
    private ArrayList<News> news = new ArrayList<>();
    /**
     * The adapter's list; addNews appends to it and to news together, one entry per parsed item.
     */
    private ArrayList<NewsItem> newsItems = new ArrayList<>();
    private ArrayList<Ads> ads = new ArrayList<>();
    /**
     * Last page number requested; the scroll listener raises it before the request, and a failed
     * request lowers it back.
     */
    private int page = 1;
    /**
     * True while a page request is pending, making the scroll listener return early so no page is
     * asked for twice.
     */
    private boolean loading = false;
    /**
     * The text "null" means no further page. It holds back scroll loads until the first response,
     * and it equals what Android's JSONObject.getString yields when next_page_url is a JSON null.
     */
    private String nextPageUrl = "null";

    /**
     * Turns one data element into a News. A missing required key throws JSONException up through
     * addNews to onResponse, which stops parsing that page. bookmarked and emotions are the only
     * optional parts.
     */
    private News parseNews(JSONObject value) throws JSONException
    {
        News news = new News();

        //get values
        String id = value.getString("id");
        String title = value.getString("title");
        ArrayList<Image> images = parseImages(value.getJSONArray("images"));
        // An item with an empty images array has no cover.
        String path = images.isEmpty() ? null : images.get(0).getPath();

        String seen = value.getString("seen");
        String specialTag = value.getString("special_tag");
        String publishAt = value.getString("publish_at");
        String comments = value.getString("comments");
        String sourceId = value.getString("source_id");
        String videoPath = value.getString("video");
        String persianDate = value.getString("persian_date");

        // Takes the server's value when present, else false, including when the value is not a
        // boolean.
        boolean bookmarked;
        try
        {
            bookmarked = value.getBoolean("bookmarked");
        } catch (JSONException e)
        {
            bookmarked = false;
        } //optional field

        // Stays null if emotions is missing or any of its five counts is absent, because the
        // exception from parseEmotion is swallowed.
        Emotion emotion = null;
        try
        {
            emotion = parseEmotion(value.getJSONObject("emotions"));
        } catch (JSONException e)
        {
        }

        // These two are required; their absence fails the whole item, unlike emotions.
        Source source = parseSource(value.getJSONObject("source"));
        ArrayList<Event> events = parseEvents(value.getJSONArray("events"));

        //pass values
        news.setId(id);
        news.setTitle(title);
        news.setImages(images);
        news.setImagePath(path);

        news.setSeen(seen);
        news.setSpecialTag(specialTag);
        news.setPublishAt(publishAt);
        news.setComments(comments);
        news.setSourceId(sourceId);

        news.setVideoPath(videoPath);
        news.setPersianDate(persianDate);
        news.setBookmarked(bookmarked);
        news.setEmotion(emotion);
        news.setSource(source);
        news.setEvents(events);

        return news;
    }

    /**
     * Asks for one page of the current team's news, reading TeamActivity.teamId as the URL is
     * built. The response callback appends items, and the error callback resets page. Callers set
     * loading.
     */
    private void loadPage(int pageNumber)
    {
        progressBar.setVisibility(View.VISIBLE);
        //get news list
        String url = Server.domain + Server.api + "/teams/" + TeamActivity.teamId + "/news?page=" + pageNumber;
        // The anonymous override below supplies the auth header.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // nextPageUrl changes only when addNews completes; after a parse failure the old
                // value stays and paging may retry the next page.
                try
                {
                    recyclerView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    JSONArray data = response.getJSONArray("data");
                    // A parse failure partway through keeps the items already appended to both
                    // lists.
                    addNews(data);
                    loading = false;
                    nextPageUrl = response.getString("next_page_url");
                    adapter.notifyDataSetChanged();

                    // True only for an empty first page, as later pages leave earlier items in the
                    // list; the message then takes the list's place.
                    if (newsItems.size() <= 0)
                    {
                        messageView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    // The list is hidden even if earlier pages were shown.
                    recyclerView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A failed first page hides the list; a failed later page, say 4, sets page to 3
                // so the next ++page in the listener asks for 4 again.
                Server.errorHandler(context, error);
                loading = false;
                // A failed later page keeps the loaded items shown and is asked for again by the
                // next scroll.
                if (pageNumber > 1) page = pageNumber - 1;
                else recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                // Built fresh whenever Volley asks for headers, so each request carries the token
                // UserSession holds at that moment.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + UserSession.getToken(context));
                return params;
            }
        };

        requestQueue.addRequest(request, requestTag);
    }

    /**
     * Marks as bookmarked every loaded item whose id appears in cached, and never unmarks, so
     * loadCachedNews clears the flags first. In the first loop only elements that are News
     * instances match the type check. Each id check scans the whole cached list.
     */
    private void markBookmarked(ArrayList<News> cached)
    {
        for (Object newsItem : newsItems)
        {
            if (newsItem instanceof News)
            {
                News news = (News) newsItem;

                if (containsId(cached, news.getId()))
                {
                    news.setBookmarked(true);
                }
            }
        }

        for (News news : this.news)
        {
            if (containsId(cached, news.getId()))
            {
                news.setBookmarked(true);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Appends in the array's order; when an element throws, the earlier ones have already been
     * added to both lists.
     */
    private void addNews(JSONArray data) throws JSONException
    {
        int length = data.length();
        for (int i = 0; i < length; i++)
        {
            News news = parseNews(data.getJSONObject(i));
            this.news.add(news);
            NewsItem newsItem = new NewsItem();
            newsItem.setNews(news);
            newsItems.add(newsItem);
        }
    }

    /**
     * Compares ids with String.equals one by one, returning on the first match and false when
     * cached is empty.
     */
    private boolean containsId(ArrayList<News> cached, String id)
    {
        for (News news : cached)
        {
            if (news.getId().equals(id))
                return true;
        }

        return false;
    }

    /**
     * Order is kept, so the first image becomes the cover path in parseNews; name and path are
     * both required.
     */
    private ArrayList<Image> parseImages(JSONArray jsonArray) throws JSONException
    {
        int length = jsonArray.length();
        ArrayList<Image> images = new ArrayList<>();

        for (int i = 0; i < length; i++)
        {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String imgName = jsonObject.getString("name");
            String imgPath = jsonObject.getString("path");

            Image image = new Image();
            image.setName(imgName);
            image.setPath(imgPath);

            images.add(image);
        }

        return images;
    }

    /**
     * Throws if any of the five counts is missing; parseNews catches that and leaves emotion null.
     */
    private Emotion parseEmotion(JSONObject jsonObject) throws JSONException
    {
        int dontcare = jsonObject.getInt("dontcare");
        int happy = jsonObject.getInt("happy");
        int saddened = jsonObject.getInt("saddened");
        int surprised = jsonObject.getInt("surprised");
        int angry = jsonObject.getInt("angry");

        Emotion emotion = new Emotion(dontcare, happy, saddened, surprised, angry);
        return emotion;
    }

    /**
     * Called only when the Bundle has NEWS_ITEM, which is saved together with the other keys, so
     * each lookup finds a value. The adapter is recreated because the existing one holds the old
     * newsItems object. page and nextPageUrl are restored so the next scroll asks for the page
     * after the saved one.
     */
    private void restoreState(Bundle savedInstanceState)
    {
        //restore state
        news = savedInstanceState.getParcelableArrayList("NEWS");
        ads = savedInstanceState.getParcelableArrayList("ADS");
        newsItems = savedInstanceState.getParcelableArrayList("NEWS_ITEM");
        adapter = new NewsAdapter(newsItems, context);
        recyclerView.setAdapter(adapter);
        // The first visible position saved in onSaveInstanceState, so the list reopens at the same
        // item.
        int position = savedInstanceState.getInt("POSITION");
        recyclerView.scrollToPosition(position);
        page = savedInstanceState.getInt("PAGE");
        nextPageUrl = savedInstanceState.getString("NEXT_PAGE");
    }

    /**
     * Every event must carry id, name, image and a pivot with eventable_id and event_id; a gap
     * fails the news item.
     */
    private ArrayList<Event> parseEvents(JSONArray jsonArray) throws JSONException
    {
        int length = jsonArray.length();
        ArrayList<Event> events = new ArrayList<>();

        for (int i = 0; i < length; i++)
        {
            Event event = new Event();
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String  id = jsonObject.getString("id");
            String  name = jsonObject.getString("name");
            String  image = jsonObject.getString("image");
            String eventableId = jsonObject.getJSONObject("pivot").getString("eventable_id");
            String eventId = jsonObject.getJSONObject("pivot").getString("event_id");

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
     * Four required keys; any missing one makes the enclosing news item fail.
     */
    private Source parseSource(JSONObject jsonObject) throws JSONException
    {
        String id = jsonObject.getString("id");
        String name = jsonObject.getString("name");
        String logoPath = jsonObject.getString("logo_path");
        String sourceUrl = jsonObject.getString("url");

        Source source = new Source(id, name, logoPath, sourceUrl);
        return  source;
    }

    private void addAds(JSONObject jsonObject) throws JSONException
    {
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext())
        {
            Ads ads = parseAd(jsonObject.getJSONObject(iter.next()));
            this.ads.add(ads);
            NewsItem newsItem = new NewsItem();
            newsItem.setAds(ads);
            //add ad to the requested position
            newsItems.add(ads.getPosition() + this.ads.size(), newsItem);
        }
    }

    private Ads parseAd(JSONObject jsonObject) throws JSONException
    {
        String id = jsonObject.getString("id");
        String imagePath = jsonObject.getString("image_path");
        String url = jsonObject.getString("url");
        int position = jsonObject.getInt("position");
        int clicks = jsonObject.getInt("clicks");

        Ads ads = new Ads();
        ads.setId(id);
        ads.setImagePath(imagePath);
        ads.setUrl(url);
        ads.setPosition(position);
        ads.setClicks(clicks);

        return ads;
    }

    /**
     * Sets loading first so scrolling cannot add a second request. Only the list is hidden; the
     * message view keeps its state.
     */
    private void startLoading()
    {
        loading = true;
        //hide recycler view if is shown
        recyclerView.setVisibility(View.GONE);
        loadPage(page);
    }

    /**
     * The state-change override only calls the superclass; paging is decided in onScrolled.
     */
    private void addScrollListener()
    {
        //add scroll listener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                if (loading)
                    return;

                if (nextPageUrl.equals("null"))
                    return;

                // For example, with 30 items, first visible 26 and 4 children on screen, 26 + 4 =
                // 30 reaches the count and the next page is requested.
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int totalItems = layoutManager.getItemCount();
                int visibleItems = layoutManager.getChildCount();

                if (firstVisibleItem + visibleItems >= totalItems)
                {
                    // page is raised before the request; a failed request puts it back, so the
                    // next trigger asks for that page again.
                    loadPage(++page);
                    // Set once loadPage has queued the request; the response or error callback
                    // resets it.
                    loading = true;
                }
            }
        });
    }

    /**
     * Resets all flags and then re-marks the ones in the database, so bookmarks removed elsewhere
     * disappear; the controller is closed after use.
     */
    private void loadCachedNews()
    {
        clearBookmarks();
        DatabaseController controller = new DatabaseController(context);
        ArrayList<News> cached = controller.getBookmarkedNews();
        markBookmarked(cached);
        controller.close();
    }

    /**
     * Resets every News in news to unbookmarked, ahead of markBookmarked.
     */
    private void clearBookmarks()
    {
        for (Object newsItem : this.news)
        {
            if (newsItem instanceof News)
            {
                News news = (News) newsItem;
                news.setBookmarked(false);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.team_news_fragment_layout, container, false);

        context = view.getContext();
        this.requestQueue = new RequestManager(context);

        progressBar = view.findViewById(R.id.team_news_progress_bar);
        CustomUtils.changeProgressBarColor(progressBar, context);
        messageView = view.findViewById(R.id.team_news_response_message);
        messageView.setTypeface(Fonts.get_iran_sans_bold_font(context));
        recyclerView = view.findViewById(R.id.team_news_recycler_view);
        // The adapter holds this list object, so replacing newsItems requires a new adapter, as
        // restoreState shows.
        adapter = new NewsAdapter(newsItems, context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Added once for each view created.
        addScrollListener();

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Cancelled with the view, not on stop, so a page on its way when the screen is left still
        // ends on return.
        requestQueue.cancelRequests(requestTag);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves nothing while empty, so a re-created empty fragment has no NEWS_ITEM key and
        // starts loading page 1.
        if (news.size() > 0)
        {
            outState.putParcelableArrayList("NEWS_ITEM", newsItems);
            outState.putParcelableArrayList("NEWS", news);
            outState.putParcelableArrayList("ADS", ads);
            outState.putInt("POSITION", layoutManager.findFirstVisibleItemPosition());
            outState.putInt("PAGE", page);
            outState.putString("NEXT_PAGE", nextPageUrl);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Without a saved list this always starts a load of the current page, whether or not the
        // fragment is visible.
        if (savedInstanceState != null && savedInstanceState.containsKey("NEWS_ITEM"))
        {
            restoreState(savedInstanceState);
        }
        else
            startLoading();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Hides the spinner only when items exist, so a pending first-page load keeps it showing.
        if (progressBar != null && newsItems.size() > 0)
            progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume once items are loaded, keeping bookmark flags in line with the
        // database.
        if (news != null && news.size() > 0)
            //load news from cache
            loadCachedNews();
    }
}
