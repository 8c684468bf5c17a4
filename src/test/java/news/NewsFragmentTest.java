package news;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.MainActivity;
import com.jalneren.capitan.MainActivityTest;
import com.jalneren.capitan.R;

import java.net.ServerSocket;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import Utils.Server;
import news.FilteredNews.FilteredNewsActivity;

/** The news tab (J17), opening its items (J18, J20), category news (J19), and the feed's paging rule. */
public class NewsFragmentTest extends BackendTest {
    /**
     * Titles of news 7, 6 and 3, whose order in the lists the tests check.
     */
    static final String N7 = "نقل و انتقالات تابستانی", N6 = "برنامه هفته بیستم لیگ", N3 = "خلاصه بازی سپاهان و تراکتور";
    MainActivity main;
    RecyclerView news;

    /** Lays out a screen at phone size (360 x 640 dp). */
    public static boolean layout(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 360, 640);
        // Returns true so it can sit inside a waitFor condition and lay the screen out again on
        // each check.
        return true;
    }

    /** Whether the screen shows a text containing this one. */
    public static boolean shows(Activity activity, String text) {
        // Texts are joined with "|", so a search text without "|" cannot match across two separate
        // views.
        return String.join("|", texts(activity.getWindow().getDecorView())).contains(text);
    }

    static String get(String path) throws Exception {
        return http("GET", path, null, null);
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.news_title)).getText().toString();
    }

    /** Starts the app on its news tab and waits for the feed's first page. */
    void startFeed() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        news = main.findViewById(R.id.news_news_recycler_view);
        RecyclerView teams = main.findViewById(R.id.news_country_recycler_view);
        // Lays out on every check and waits until the feed, the team list and the slider are all
        // visible.
        waitFor(() -> layout(main) && news.getVisibility() == View.VISIBLE && news.getChildCount() > 0
                && teams.getVisibility() == View.VISIBLE && main.findViewById(R.id.news_image_slider).getVisibility() == View.VISIBLE);
    }

    /** The app's next started activity, built from the intent the app gave. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        waitFor(() -> layout(activity));
        return activity;
    }

    void scrollFeedToEnd() {
        // Lays out first so the scroll view has a height, then scrolls far past its end to reach
        // the bottom of the feed.
        layout(main);
        ((NestedScrollView) main.findViewById(R.id.nested_scroll_view)).scrollTo(0, 1000000);
    }

    @Test
    public void browseFeed() {
        startFeed();
        assertEquals(Arrays.asList("فوتبال ایران", "فوتبال جهان"), texts(main.findViewById(R.id.news_category_recycler_view)));
        assertEquals(Arrays.asList("پرسپولیس", "استقلال", "سپاهان"), texts(main.findViewById(R.id.news_country_recycler_view)));
        ViewPager slider = main.findViewById(R.id.news_image_slider);
        assertEquals(2, slider.getAdapter().getCount());
        slider.setCurrentItem(1, false);
        assertEquals(Arrays.asList("گل های دیدنی هفته"), texts(slider));
        // page 1: five news, newest first, and the ad at its position 2
        assertEquals(6, news.getChildCount());
        assertEquals(N7, title(news.getChildAt(0)));
        assertNotNull(news.getChildAt(2).findViewById(R.id.news_ad_item_image));
        assertEquals(Arrays.asList("27 اردیبهشت ۱۴۰۳", "70", "0"), texts(news.getChildAt(0)).subList(1, 4));

        // The scroll loads page 2; its first news lands at row 6, after five news and the ad.
        scrollFeedToEnd();
        waitFor(() -> news.getChildCount() > 6);
        assertEquals("استقلال در آستانه قهرمانی", title(news.getChildAt(6)));

        // Refresh goes back to six rows, and the slider keeps its two pages.
        main.findViewById(R.id.news_fragment_refresh).performClick();
        waitFor(() -> news.getChildCount() == 6 && slider.getVisibility() == View.VISIBLE);
        assertEquals(N7, title(news.getChildAt(0)));
        assertEquals(2, slider.getAdapter().getCount());
    }

    @Test
    public void aNewMainScreenStartsTheFeedAtTheFirstPage() {
        startFeed();
        scrollFeedToEnd();
        waitFor(() -> news.getChildCount() > 6);
        // A second MainActivity starts from page one, not from where the first one stopped.
        startFeed();
        assertEquals(N7, title(news.getChildAt(0)));
        assertNotNull(news.getChildAt(2).findViewById(R.id.news_ad_item_image));
    }

    @Test
    public void adsBeyondAShortListAreLeftOut() throws Exception {
        JSONObject data = MainActivityTest.sampleData();
        // Two more ads copied from the first, with position and id both set to 3 and to 6.
        for (int position : new int[]{3, 6})
            data.getJSONArray("ads").put(new JSONObject(data.getJSONArray("ads").getJSONObject(0).toString()).put("position", position).put("id", position));
        server = MainActivityTest.serve(server, data);
        // feed: five news, ads at 2 and 3 + 1; the one at 6 + 2 is past the list's end
        startFeed();
        assertEquals(7, news.getChildCount());
        assertNotNull(news.getChildAt(4).findViewById(R.id.news_ad_item_image));
        // category: two news and the ad at 2
        ((RecyclerView) main.findViewById(R.id.news_category_recycler_view)).getChildAt(0).performClick();
        FilteredNewsActivity filtered = next(main, FilteredNewsActivity.class);
        RecyclerView newest = filtered.findViewById(R.id.most_new_fragment_recycler_view);
        RecyclerView mostViewed = filtered.findViewById(R.id.most_view_fragment_recycler_view);
        waitFor(() -> layout(filtered) && newest.getChildCount() == 3 && mostViewed.getChildCount() == 3);
    }

    @Test
    public void openSlideNewsAndVideoNews() {
        startFeed();
        VideoNewsActivity slide = VideoNewsActivityTest.openSlide(main, 0);
        // Waits for both the body text and a loaded image before the field checks.
        waitFor(() -> shows(slide, "پیروزی پرسپولیس در دربی؛ متن کامل خبر.")
                && ((ImageView) slide.findViewById(R.id.video_news_item_image)).getDrawable() != null);
        for (String text : new String[]{"پیروزی پرسپولیس در دربی", "خبر ورزشی", "21 اردیبهشت ۱۴۰۳", "فوری"})
            assertTrue(text, shows(slide, text));
        // The count view shows 2, and the play icon is GONE for this slide.
        assertEquals("2", ((TextView) slide.findViewById(R.id.video_news_item_image_count)).getText().toString());
        assertEquals(View.GONE, slide.findViewById(R.id.video_news_item_play_icon).getVisibility());

        news.getChildAt(0).performClick();
        VideoNewsActivity item = next(main, VideoNewsActivity.class);
        waitFor(() -> shows(item, N7 + "؛ متن کامل خبر."));
        assertTrue(shows(item, "27 اردیبهشت ۱۴۰۳") && shows(item, "خبر ورزشی"));

        news.getChildAt(4).performClick(); // news 4, a video
        VideoNewsActivity video = next(main, VideoNewsActivity.class);
        waitFor(() -> shows(video, "گل های دیدنی هفته؛ متن کامل خبر."));
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_news_item_play_icon).getVisibility());
        // The video item's screen also shows the "4 MB" text.
        assertTrue(shows(video, "4 MB") && shows(video, "ورزش سه"));
    }

    @Test
    public void categoryNewsNewestAndMostViewed() throws Exception {
        for (int i = 0; i < 31; i++) get("/news/3"); // news 3 (seen 30) is now read more than news 6 (seen 60)
        startFeed();
        ((RecyclerView) main.findViewById(R.id.news_category_recycler_view)).getChildAt(0).performClick();
        FilteredNewsActivity filtered = next(main, FilteredNewsActivity.class);
        assertTrue(shows(filtered, "فوتبال ایران"));
        RecyclerView newest = filtered.findViewById(R.id.most_new_fragment_recycler_view);
        RecyclerView mostViewed = filtered.findViewById(R.id.most_view_fragment_recycler_view);
        waitFor(() -> layout(filtered) && newest.getChildCount() == 3 && mostViewed.getChildCount() == 3);
        // Newest tab: news 6, then news 3, then the ad; the most-viewed tab, opened by clicking
        // tab 1, has the two news the other way round.
        assertEquals(N6, title(newest.getChildAt(0)));
        assertEquals(N3, title(newest.getChildAt(1)));
        assertNotNull(newest.getChildAt(2).findViewById(R.id.news_ad_item_image));
        ((ViewGroup) ((ViewGroup) filtered.findViewById(R.id.filtered_news_tab_layout)).getChildAt(0)).getChildAt(1).performClick();
        waitFor(() -> layout(filtered) && mostViewed.isShown());
        assertEquals(N3, title(mostViewed.getChildAt(0)));
        assertEquals(N6, title(mostViewed.getChildAt(1)));
    }

    @Test
    public void feedPagingStopsAtNullNextPage() throws Exception {
        // Target row count: the server's total news plus one ad row.
        int rows = new JSONObject(get("/news")).getJSONObject("news").getInt("total") + 1; // and one ad
        startFeed();
        // Scrolls to the end page by page; each pass waits for the count to rise.
        while (news.getChildCount() < rows) {
            int before = news.getChildCount();
            scrollFeedToEnd();
            waitFor(() -> news.getChildCount() > before);
        }
        // the last page's next_page_url is "null": further scrolls ask for nothing (a request would fail here)
        Server.domain = "http://127.0.0.1:1";
        ((NestedScrollView) main.findViewById(R.id.nested_scroll_view)).scrollTo(0, 0);
        scrollFeedToEnd();
        // A one-second wait gives any request time to run; the list must stay visible and keep
        // every row.
        long until = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(View.VISIBLE, news.getVisibility());
        assertEquals(rows, news.getChildCount());
        // a refresh that fails hides the feed and the spinner
        main.findViewById(R.id.news_fragment_refresh).performClick();
        waitFor(() -> news.getVisibility() == View.GONE
                && main.findViewById(R.id.news_fragment_progress_bar).getVisibility() == View.GONE);
    }

    @Test
    public void newsWithoutImagesStillShow() throws Exception {
        JSONObject data = MainActivityTest.sampleData();
        // Index 5 of the sample list is news 6; with no images it must still be row 1 of the feed
        // and lead the category's newest tab.
        data.getJSONArray("news").getJSONObject(5).put("images", new JSONArray()); // news 6
        server = MainActivityTest.serve(server, data);
        startFeed();
        assertEquals(N6, title(news.getChildAt(1)));
        ((RecyclerView) main.findViewById(R.id.news_category_recycler_view)).getChildAt(0).performClick();
        FilteredNewsActivity filtered = next(main, FilteredNewsActivity.class);
        RecyclerView newest = filtered.findViewById(R.id.most_new_fragment_recycler_view);
        RecyclerView mostViewed = filtered.findViewById(R.id.most_view_fragment_recycler_view);
        waitFor(() -> layout(filtered) && newest.getChildCount() == 3 && mostViewed.getChildCount() == 3);
        assertEquals(N6, title(newest.getChildAt(0)));
    }

    /**
     * List ids of the filtered screen's tabs, indexed like the tab strip: 0 newest, 1 most viewed.
     */
    static final int[] TABS = {R.id.most_new_fragment_recycler_view, R.id.most_view_fragment_recycler_view};

    /**
     * Clicks the tab at that index in the tab strip and returns its list once it is shown.
     */
    static RecyclerView showTab(Activity screen, int tab) {
        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.filtered_news_tab_layout)).getChildAt(0)).getChildAt(tab).performClick();
        RecyclerView list = screen.findViewById(TABS[tab]);
        waitFor(() -> layout(screen) && list.isShown());
        return list;
    }

    /**
     * Scrolls to the top, then to the bottom, so the end of the list is reached again even if the
     * list was already there.
     */
    static void scrollToEnd(RecyclerView list) {
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
    }

    /** Shows the tab and scrolls its list to the end until it holds this many rows. */
    static void pageTo(Activity screen, int tab, int rows) {
        RecyclerView list = showTab(screen, tab);
        while (list.getChildCount() < rows) {
            int before = list.getChildCount();
            scrollToEnd(list);
            waitFor(() -> layout(screen) && list.getChildCount() > before);
        }
        // Equality, not at least: the last page must bring exactly the rows expected.
        assertEquals(rows, list.getChildCount());
    }

    /**
     * Opens the category screen directly with FILTER "categories" and ID "1", without going
     * through MainActivity.
     */
    static ActivityController<FilteredNewsActivity> categoryScreen() {
        return Robolectric.buildActivity(FilteredNewsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                FilteredNewsActivity.class).putExtra("FILTER", "categories").putExtra("ID", "1")).setup();
    }

    @Test
    public void categoryPagingGoesOnAfterARotationAndAFailedPage() throws Exception {
        JSONObject data = MainActivityTest.sampleData();
        // The first 11 news are put in category 1, so the category's last news only comes with
        // page 3.
        for (int i = 0; i < 11; i++) data.getJSONArray("news").getJSONObject(i).put("categories", new JSONArray("[1]"));
        server = MainActivityTest.serve(server, data);
        ActivityController<FilteredNewsActivity> screen = categoryScreen();
        pageTo(screen.get(), 0, 11); // pages 1 and 2: ten news and the ad
        pageTo(screen.get(), 1, 11);
        String domain = Server.domain;
        Server.domain = "http://127.0.0.1:1";
        // Recreated as on a rotation; each tab's paging must go on from page 3 afterwards.
        screen.recreate();
        for (int tab : new int[]{1, 0}) { // page 3 fails
            // A failed page shows a toast, so each tab waits for the toast count to rise.
            int toasts = ShadowToast.shownToastCount();
            scrollToEnd(showTab(screen.get(), tab));
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
        }
        Server.domain = domain;
        // With the domain restored, the next scroll of each tab brings page 3: 12 rows, the last
        // one titled as checked below.
        pageTo(screen.get(), 0, 12); // and comes on the next scroll
        pageTo(screen.get(), 1, 12);
        assertEquals("ویدیو بازی دوستانه", title(((RecyclerView) screen.get().findViewById(TABS[0])).getChildAt(11)));
    }

    static long timers() {
        // java.util.Timer names its threads "Timer-" plus a number by default; counting the live
        // ones shows whether the slider's timer ended.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && t.isAlive()).count();
    }

    @Test
    public void closingTheMainScreenEndsTheSliderTimer() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> screen.get().findViewById(R.id.news_image_slider).getVisibility() == View.VISIBLE);
        long before = timers();
        // Destroying the screen must end its timer, so the live count drops below the one taken
        // while the screen ran.
        screen.pause().stop().destroy();
        waitFor(() -> timers() < before);
    }

    @Test
    public void categoryPagesCancelledWhenTheAppIsLeftComeOnReturn() throws Exception {
        String domain = Server.domain;
        try (ServerSocket silent = new ServerSocket(0)) { // takes the requests and never answers
            Server.domain = "http://127.0.0.1:" + silent.getLocalPort();
            ActivityController<FilteredNewsActivity> screen = categoryScreen();
            waitFor(() -> layout(screen.get()));
            // Leaving while both tabs' requests hang; once the domain is restored, the return must
            // request both tabs again and fill them.
            screen.pause().stop();
            Server.domain = domain;
            screen.start().resume();
            waitFor(() -> layout(screen.get()) && Arrays.stream(TABS).allMatch(id -> // two news and the ad
                    ((RecyclerView) screen.get().findViewById(id)).getChildCount() == 3));
        }
    }

    @Test
    public void leavingTheAppWhileTheFeedLoadsShowsItOnReturn() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class);
        synchronized (server) { // the server answers only after the screen is back
            screen.setup().pause().stop().restart().start().resume();
        }
        main = screen.get();
        news = main.findViewById(R.id.news_news_recycler_view);
        waitFor(() -> layout(main) && news.getVisibility() == View.VISIBLE && news.getChildCount() > 0);
    }

    @Test
    public void aRefreshWhileAPageLoadsKeepsTheFeed() throws Exception {
        startFeed();
        String domain = Server.domain;
        try (ServerSocket silent = new ServerSocket(0)) {
            Server.domain = "http://127.0.0.1:" + silent.getLocalPort();
            scrollFeedToEnd(); // page 2, never answered: it fails once Volley's two tries time out
            Server.domain = domain;
            // Refresh while page 2 is still pending; eight seconds later, after that page's
            // failure, the feed must still be visible with six rows.
            main.findViewById(R.id.news_fragment_refresh).performClick();
            long until = System.currentTimeMillis() + 8000;
            waitFor(() -> System.currentTimeMillis() > until);
            assertEquals(View.VISIBLE, news.getVisibility());
            assertEquals(6, news.getChildCount());
        }
    }
}
