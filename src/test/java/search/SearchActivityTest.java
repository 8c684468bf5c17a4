/*
 * Drives SearchActivity under Robolectric against the test backend. Helpers open the screen from a
 * click on a MainActivity view, type a keyword and fire the keyboard's search action, and read the
 * titles of the rows the result RecyclerView has laid out. Tests cover toolbar and per-tab
 * searches of news, videos and headlines, paging on scroll, a blank keyword, records without
 * images, and a page asked for again after a stop or a failed request.
 */
package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.MainActivity;
import com.jalneren.capitan.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import Live.LiveFragmentTest;
import headline.HeadlinesFragmentTest;
import videos.VideosFragmentTest;

public class SearchActivityTest extends BackendTest {

    /** The search screen the app starts when the given view is clicked. */
    static SearchActivity open(Activity from, View click, String type) {
        click.performClick();
        // The click only records the intent on the shadow; it is checked for the SearchActivity
        // target and the TYPE extra, then the screen is built from that same intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getStringExtra("TYPE"));
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /** Types the keyword and presses the keyboard's search key; returns the result list. */
    static RecyclerView search(SearchActivity search, String keyword) {
        EditText text = search.findViewById(R.id.search_edittext);
        text.setText(keyword);
        // Firing IME_ACTION_SEARCH stands for the keyboard key, so searches made here skip the
        // search icon.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return search.findViewById(R.id.search_news_recycler_view);
    }

    /**
     * Only laid-out children are read, so the list holds what is on screen, not the whole adapter;
     * its size grows with paging only after a layout and a scroll.
     */
    static List<String> titles(RecyclerView list, int titleId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(titleId)).getText().toString());
        return out;
    }

    /**
     * Depth-first search for the first ImageView with no id and a click listener, which is how the
     * toolbar's search button is found here; returns null if none matches.
     */
    static View toolbarSearch(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageView && child.getId() == View.NO_ID && child.hasOnClickListeners()) return child;
            // A subtree that holds a match is searched a second time to return it; both searches
            // find the same view.
            if (child instanceof ViewGroup && toolbarSearch((ViewGroup) child) != null) return toolbarSearch((ViewGroup) child);
        }
        return null;
    }

    @Test
    public void newsSearchFromTheToolbarIsPaged() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SearchActivity search = open(main, toolbarSearch(main.findViewById(R.id.drawer_layout)), "NEWS");
        ((EditText) search.findViewById(R.id.search_edittext)).setText("متن کامل خبر");
        // Here the search starts from the icon click, not from the keyboard action the helper
        // uses.
        search.findViewById(R.id.search_icon).performClick();
        RecyclerView list = search.findViewById(R.id.search_news_recycler_view);
        // The first page holds 5 items, and the list must also be shown, not only filled.
        waitFor(() -> list.isShown() && list.getChildCount() == 5);
        assertEquals("نقل و انتقالات تابستانی", titles(list, R.id.news_title).get(0));
        // After VideosFragmentTest.layout, a long scroll reaches the end and asks for the next
        // page; the list then grows from 5 to 10 children, page two appended after page one.
        VideosFragmentTest.layout(search, 400);
        list.scrollBy(0, 10000);
        waitFor(() -> list.getChildCount() == 10);
        assertEquals("ویدیو تمرین پرسپولیس", titles(list, R.id.news_title).get(7));
    }

    @Test
    public void eachTabSearchesItsOwnTypeByKeyword() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The news tab's search view may not exist right after setup, so the test waits before
        // clicking it.
        waitFor(() -> main.findViewById(R.id.news_search) != null);
        RecyclerView news = search(open(main, main.findViewById(R.id.news_search), "NEWS"), "پرسپولیس");
        waitFor(() -> news.getChildCount() == 2);
        // Only these two news titles match the keyword, in this order.
        assertEquals(List.of("پیروزی پرسپولیس در دربی", "ویدیو تمرین پرسپولیس"), titles(news, R.id.news_title));

        VideosFragmentTest.openTab(main);
        // Each tab's icon sends its own TYPE, checked in open, and the same keyword then finds a
        // single video item.
        RecyclerView videos = search(open(main, main.findViewById(R.id.video_fragment_search), "VIDEOS"), "پرسپولیس");
        waitFor(() -> videos.isShown());
        assertEquals(List.of("ویدیو تمرین پرسپولیس"), titles(videos, R.id.news_title));

        HeadlinesFragmentTest.openTab(main);
        SearchActivity kiosk = open(main, main.findViewById(R.id.kiyosc_fragment_search), "HEADLINES");
        RecyclerView headlines = search(kiosk, "تیتر روزنامه");
        // Headlines come 5 to a page; after the layout and a scroll, a sixth arrives from page
        // two.
        waitFor(() -> headlines.getChildCount() == 5);
        VideosFragmentTest.layout(kiosk, 1280);
        headlines.scrollBy(0, 10000);
        waitFor(() -> headlines.getChildCount() == 6);
        assertEquals("تیتر روزنامه ورزش سه", titles(headlines, R.id.headline_item_source).get(5));
        // A new keyword on the same screen replaces the list instead of appending to it: one
        // headline remains.
        search(kiosk, "گل");
        waitFor(() -> headlines.getChildCount() == 1);
        assertEquals("تیتر روزنامه گل", titles(headlines, R.id.headline_item_source).get(0));
    }

    @Test
    public void anEmptyKeywordIsRefused() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SearchActivity search = open(main, toolbarSearch(main.findViewById(R.id.drawer_layout)), "NEWS");
        // A keyword of spaces is sent both by the keyboard action and by the icon; after a
        // one-second wait the list must still be empty and the spinner not visible.
        RecyclerView list = search(search, "   ");
        search.findViewById(R.id.search_icon).performClick();
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(0, list.getChildCount());
        assertNotEquals(View.VISIBLE, search.findViewById(R.id.search_progress_bar).getVisibility());
    }

    /**
     * Builds SearchActivity straight from an intent with TYPE, without MainActivity, and returns
     * the controller so later lifecycle steps can be driven.
     */
    static ActivityController<SearchActivity> start(String type) {
        return Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("TYPE", type)).setup();
    }

    @Test
    public void resultsWithoutImages() throws Exception {
        JSONObject data = LiveFragmentTest.sampleData();
        for (String table : new String[]{"news", "headlines"})
            for (int i = 0; i < data.getJSONArray(table).length(); i++) data.getJSONArray(table).getJSONObject(i).put("images", new JSONArray());
        server.stop();
        server = LiveFragmentTest.serve(data);
        RecyclerView news = search(start("NEWS").get(), "پرسپولیس");
        waitFor(() -> news.getChildCount() == 2);
        RecyclerView headlines = search(start("HEADLINES").get(), "گل");
        waitFor(() -> headlines.getChildCount() == 1);
    }

    @Test
    public void stoppedOrFailedPageLoadsAgainAndABlankSearchEmptiesTheList() throws Exception {
        ActivityController<SearchActivity> controller = start("HEADLINES");
        RecyclerView list = search(controller.get(), "تیتر روزنامه");
        // The search is sent, then the screen is stopped and restarted before any reply is
        // awaited; the first page must still arrive.
        controller.pause().stop();
        controller.restart().start().resume();
        waitFor(() -> list.getChildCount() == 5);
        VideosFragmentTest.layout(controller.get(), 1280);
        // With the server stopped, the next-page request fails; the spinner must go away while the
        // list stays visible.
        server.stop();
        list.scrollBy(0, 10000);
        View spinner = controller.get().findViewById(R.id.search_progress_bar);
        waitFor(() -> spinner.getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, list.getVisibility());
        server = LiveFragmentTest.serve(LiveFragmentTest.sampleData());
        // With the server back, scrolling up a little and down again asks for the failed page once
        // more, and the sixth headline arrives.
        list.scrollBy(0, -100);
        list.scrollBy(0, 10000);
        waitFor(() -> list.getChildCount() == 6);
        assertEquals("تیتر روزنامه ورزش سه", titles(list, R.id.headline_item_source).get(5));
        // A blank keyword empties the filled list at once, with no wait for any request.
        search(controller.get(), " ");
        assertEquals(0, list.getChildCount());
    }
}
