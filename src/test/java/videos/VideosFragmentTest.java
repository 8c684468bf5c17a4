/*
 * Drives the videos tab of MainActivity in Robolectric against the served sample data. openTab
 * clicks the bottom navigation item and waits for the five rows of the first page. layout gives
 * the screen a fixed size, so that scrolling past the end asks for the next page, which adds a
 * sixth row. The tests cover row contents, clicks (open, bookmark, share), refresh, retry while
 * the server is stopped, a new activity starting over, an item without images, duration on a
 * rebound row, and a stop while a page loads.
 */
package videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.MainActivity;
import com.jalneren.capitan.MainActivityTest;
import com.jalneren.capitan.R;

import adapters.VideoListAdapter;
import database.DatabaseController;
import news.News;
import news.Source;
import news.VideoNewsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

public class VideosFragmentTest extends BackendTest {
    /**
     * Titles of the first page's five rows, in display order.
     */
    static final String[] PAGE_1 = {"گل های دیدنی هفته", "خلاصه بازی سپاهان و تراکتور", "ویدیو تمرین پرسپولیس",
            "ویدیو نشست خبری سرمربی", "ویدیو گل برتر فصل"};

    /** Lays the screen out at a phone's width and the given height, so its lists can scroll. */
    public static void layout(Activity activity, int height) {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, height);
    }

    static String title(RecyclerView list, int row) {
        // row is a child index, so it reaches only rows that are currently attached. At a height
        // of 1280 all six rows are attached, as the tests below read row 5.
        return ((TextView) list.getChildAt(row).findViewById(R.id.video_item_title)).getText().toString();
    }

    public static RecyclerView openTab(MainActivity activity) {
        // The stub bottom navigation gives each item view its menu item's id, which is why
        // R.id.video finds the tab's button.
        activity.findViewById(R.id.bottom_navigation_view).findViewById(R.id.video).performClick();
        RecyclerView list = activity.findViewById(R.id.videos_recycler_view);
        // Five rows is the size of the first page in the sample data.
        waitFor(() -> list.getChildCount() == 5);
        return list;
    }

    static boolean bookmarked(Activity activity, String id) {
        // A fresh controller per call reads the stored state directly, and it is closed before the
        // result is returned.
        DatabaseController db = new DatabaseController(activity);
        boolean result = db.isNewsBookmarked(id);
        db.close();
        return result;
    }

    @Test
    public void browseNextPageAndRefresh() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openTab(activity);
        for (int i = 0; i < 5; i++) assertEquals(PAGE_1[i], title(list, i));
        // Besides the title, the first row shows its source name, date and video length.
        assertTrue(texts(list.getChildAt(0)).containsAll(Arrays.asList("ورزش سه", "24 اردیبهشت ۱۴۰۳", "02:14")));
        layout(activity, 1280);
        // Scrolling far past the end reaches the last row, which loads page two and adds one row.
        list.scrollBy(0, 10000);
        waitFor(() -> list.getChildCount() == 6);
        assertEquals("ویدیو بازی دوستانه", title(list, 5));
        // Refresh drops the second page and reloads the first, so the count returns to five.
        activity.findViewById(R.id.video_fragment_refresh).performClick();
        waitFor(() -> list.getChildCount() == 5);
        assertEquals(PAGE_1[0], title(list, 0));
    }

    @Test
    public void rowOpensTheVideoNews() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openTab(activity);
        list.getChildAt(1).performClick();
        // The click only queues an intent. Building VideoNewsActivity from that intent shows it
        // carries enough to load the second row's title.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoNewsActivity.class.getName(), intent.getComponent().getClassName());
        Activity news = Robolectric.buildActivity(VideoNewsActivity.class, intent).setup().get();
        TextView title = news.findViewById(R.id.video_news_item_title);
        waitFor(() -> title.getText().toString().equals(PAGE_1[1]));
    }

    @Test
    public void rowBookmarksAndShares() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openTab(activity);
        View bookmark = list.getChildAt(0).findViewById(R.id.video_item_bookmark);
        bookmark.performClick();
        // The first row's news has id 4. One click stores the bookmark and the second removes it,
        // and the icon resource follows each time.
        assertTrue(bookmarked(activity, "4"));
        assertEquals(R.drawable.ic_bookmarked, shadowOf(((ImageView) bookmark).getDrawable()).getCreatedFromResId());
        bookmark.performClick();
        assertFalse(bookmarked(activity, "4"));
        assertEquals(R.drawable.ic_addbookmark, shadowOf(((ImageView) bookmark).getDrawable()).getCreatedFromResId());

        list.getChildAt(0).findViewById(R.id.video_item_share).performClick();
        // Sharing starts a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is the date, the title and the app's store page, separated by blank lines.
        assertEquals("24 اردیبهشت ۱۴۰۳\n\nگل های دیدنی هفته\n\nhttps://play.google.com/store/apps/details?id=com.jalneren.capitan",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aNewMainScreenStartsVideosAtTheFirstPage() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openTab(first);
        layout(first, 1280);
        list.scrollBy(0, 10000);
        waitFor(() -> list.getChildCount() == 6);
        // The first activity has loaded page two, yet a new one must still open the tab on page
        // one. So no paging position outlives the activity.
        first.finish();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView again = openTab(second);
        assertEquals(PAGE_1[0], title(again, 0));
    }

    @Test
    public void aVideoWithoutImages() throws Exception {
        JSONObject data = MainActivityTest.sampleData();
        // News entry 10 loses its images, and the second page must still load and show its sixth
        // row.
        data.getJSONArray("news").getJSONObject(10).put("images", new JSONArray());
        server = MainActivityTest.serve(server, data);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openTab(activity);
        layout(activity, 1280);
        list.scrollBy(0, 10000);
        waitFor(() -> list.getChildCount() == 6);
        assertEquals("ویدیو بازی دوستانه", title(list, 5));
    }

    static News video(String length) {
        News news = new News();
        // Using the length as the id keeps the two items apart.
        news.setId(length);
        news.setSource(new Source("1", "s", "", ""));
        // The tag is the text null, not a Java null.
        news.setSpecialTag("null");
        news.setVideoLength(length);
        return news;
    }

    @Test
    public void aRecycledRowShowsTheDuration() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoListAdapter adapter = new VideoListAdapter(activity, new ArrayList<>(Arrays.asList(video("null"), video("01:00"))));
        // A plain FrameLayout serves as the parent the row is inflated against.
        VideoListAdapter.VideoViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        View card = holder.itemView.findViewById(R.id.video_item_length_card_view);
        assertEquals(View.GONE, card.getVisibility());
        // Rebinding the same holder to an item that has a length must show the card again. So
        // binding sets the card's visibility in both directions.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, card.getVisibility());
    }

    @Test
    public void aFailedPageOrRefreshCanBeRetried() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openTab(activity);
        View progress = activity.findViewById(R.id.video_fragment_progress_bar);
        // With the server stopped, the next page request fails. The progress bar hiding marks that
        // the attempt has ended.
        server.stop();
        layout(activity, 1280);
        list.scrollBy(0, 10000);
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        startServer();
        layout(activity, 640); // scrolled back and forth
        layout(activity, 1280);
        // Once the backend is up, re-laying at 640 and then 1280 brings the list's end back into
        // view, and the retried page adds the sixth row.
        waitFor(() -> list.getChildCount() == 6);
        assertEquals("ویدیو بازی دوستانه", title(list, 5));
        server.stop();
        // A refresh that fails must leave the button able to start a second refresh.
        activity.findViewById(R.id.video_fragment_refresh).performClick();
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        startServer();
        activity.findViewById(R.id.video_fragment_refresh).performClick();
        waitFor(() -> list.getChildCount() == 5);
        assertEquals(PAGE_1[0], title(list, 0));
    }

    @Test
    public void leavingWhileThePageLoads() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        synchronized (server) { // the server answers only after the screen is back
            main.get().findViewById(R.id.bottom_navigation_view).findViewById(R.id.video).performClick();
            waitFor(() -> true);
            // The full pause, stop, restart, start and resume cycle runs while the page request is
            // still open.
            main.pause().stop().restart().start().resume();
        }
        RecyclerView list = main.get().findViewById(R.id.videos_recycler_view);
        // The reply arrives after the activity is back and must still reach the list, filling the
        // first page's five rows.
        waitFor(() -> list.getChildCount() == 5);
    }
}
