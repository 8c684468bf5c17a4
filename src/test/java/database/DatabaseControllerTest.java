/*
 * Exercises DatabaseController against the application context. It covers news and headline
 * bookmarks, one vote per comment, one forecast per fixture, and a DatabaseLoadTask resync that
 * copies the server's two bookmark lists into the store. All checks in a test go through the
 * single controller in the db field. The first assertions expect an empty store. The resync test
 * builds a backend holding 61 bookmarked items per list, using BackendTest's server, login and
 * http helpers, before the task runs.
 */
package database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.MainActivityTest;

import headline.Headline;
import register.UserSession;

import java.util.ArrayList;
import java.util.Arrays;

import news.Image;
import news.News;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The SQLite store behind bookmarks, comment votes and forecasts. */
public class DatabaseControllerTest extends BackendTest {
    /**
     * JUnit builds a new instance for each test method, so each test opens its own controller.
     */
    private final DatabaseController db = new DatabaseController(RuntimeEnvironment.getApplication());

    /**
     * Fills only the fields the bookmark checks read back; video is the literal string "null",
     * which the stored row is expected to return unchanged.
     */
    private static News news(String id, String title) {
        News n = new News();
        n.setId(id);
        n.setTitle(title);
        n.setPersianDate("۱۴۰۳/۰۲/۲۱");
        n.setCoverUrl("http://x/" + id + ".jpg");
        n.setVideo("null");
        n.setSpecialTag("فوری");
        return n;
    }

    @Test
    public void bookmarksAreStoredReplacedListedAndDeleted() {
        // With no rows, the id list is the string "null", not an empty string.
        assertEquals("null", db.getBookmarkedNewsIds());
        db.insertNews(news("1", "old"));
        db.insertNews(news("2", "second"));
        // Re-inserting id 1 replaces its row instead of adding one: two rows remain, and id 1
        // comes back first with the newer title.
        db.insertNews(news("1", "first"));
        ArrayList<News> saved = db.getBookmarkedNews();
        assertEquals(2, saved.size());
        News first = saved.get(0);
        // Values set through setPersianDate and setCoverUrl are read back through getDate and
        // getImageUrl.
        assertEquals(Arrays.asList("1", "first", "۱۴۰۳/۰۲/۲۱", "http://x/1.jpg", "null", "فوری"), Arrays.asList(
                first.getId(), first.getTitle(), first.getDate(), first.getImageUrl(), first.getVideo(), first.getSpecialTag()));
        // Ids come back joined with commas, e.g. "1,2"; once 1 is deleted only "2" is left.
        assertEquals("1,2", db.getBookmarkedNewsIds());
        assertTrue(db.isNewsBookmarked("2"));
        db.deleteNews(first);
        assertFalse(db.isNewsBookmarked("1"));
        assertEquals("2", db.getBookmarkedNewsIds());

        Headline h = new Headline();
        h.setId("3");
        h.setTitle("کیوسک");
        h.setPersianDate("۱۴۰۳/۰۲/۲۲");
        h.setImage("cover.jpg");
        ArrayList<Image> images = new ArrayList<>();
        for (String p : new String[]{"a.jpg", "b.jpg"}) {
            Image i = new Image();
            i.setPath(p);
            images.add(i);
        }
        h.setImages(images);
        // A headline row keeps its image list: two paths go in and the same two come back in
        // order.
        db.insertHeadline(h);
        assertEquals("3", db.getBookmarkedHeadlineIds());
        Headline back = db.getBookmarkedHeadlines().get(0);
        assertEquals(Arrays.asList("کیوسک", "۱۴۰۳/۰۲/۲۲", "cover.jpg", "a.jpg", "b.jpg"), Arrays.asList(back.getTitle(),
                back.getPersianDate(), back.getImage(), back.getImages().get(0).getPath(), back.getImages().get(1).getPath()));
        assertEquals(2, back.getImages().size());
        assertTrue(db.isHeadlineBookmarked("3"));
        db.deleteHeadline(back);
        assertFalse(db.isHeadlineBookmarked("3"));

        // Stored again so each delete-all call below has a row to clear.
        db.insertHeadline(h);
        db.deleteAllBookmarkedNews();
        db.deleteAllBookmarkedHeadlines();
        assertEquals("null", db.getBookmarkedNewsIds());
        assertEquals("null", db.getBookmarkedHeadlineIds());
    }

    @Test
    public void commentFeedbackKeepsOneVotePerComment() {
        // An unknown comment reports no feedback and -1 as its vote.
        assertFalse(db.hasCommentFeedback("7"));
        assertEquals(-1, db.getCommentFeedback("7"));
        db.insertCommentFeedback("7", 1);
        db.insertCommentFeedback("8", 1);
        // A second vote on comment 7 overwrites the first (1 becomes 0) and leaves comment 8's
        // vote at 1.
        db.insertCommentFeedback("7", 0);
        assertTrue(db.hasCommentFeedback("7"));
        assertEquals(0, db.getCommentFeedback("7"));
        db.deleteCommentFeedback("7");
        assertFalse(db.hasCommentFeedback("7"));
        assertEquals(1, db.getCommentFeedback("8"));
        db.deleteAllCommentFeedbacks();
        assertFalse(db.hasCommentFeedback("8"));
    }

    @Test
    public void forecastsAreKeptOnePerFixture() {
        assertFalse(db.hasForecast("5"));
        // A missing forecast comes back as five nulls, the same length as a stored one.
        assertArrayEquals(new String[5], db.getForecast("5"));
        // A null last argument is stored as the string "null"; the array read back starts with the
        // fixture id, e.g. {"5","11","2","1","null"}.
        db.insertForecast("5", "11", "2", "1", null);
        assertArrayEquals(new String[]{"5", "11", "2", "1", "null"}, db.getForecast("5"));
        // The same fixture id replaces the row, so the second insert's values are the ones read
        // back.
        db.insertForecast("5", "11", "1", "1", "localteam");
        db.insertForecast("6", "12", "0", "0", "null");
        assertArrayEquals(new String[]{"5", "11", "1", "1", "localteam"}, db.getForecast("5"));
        db.deleteForecast("5");
        assertFalse(db.hasForecast("5"));
        assertTrue(db.hasForecast("6"));
        db.deleteAllForecasts();
        assertFalse(db.hasForecast("6"));
    }

    @Test
    public void resyncStoresEveryPageOfBothBookmarkListsBeforeReportingSuccess() throws Exception {
        JSONObject data = MainActivityTest.sampleData();
        // Each list starts with id 1 from the sample data; 60 copies with ids 1000 to 1059 are
        // added, 61 comma-joined ids per list.
        String[] ids = {"1", "1"};
        for (int k = 0; k < 2; k++) {
            JSONArray list = data.getJSONArray(k == 0 ? "news" : "headlines");
            for (int i = 0; i < 60; i++) {
                // A copy of the first item with a new id and an empty images array; the final loop
                // expects these copies back with no images.
                list.put(new JSONObject(list.getJSONObject(0).toString()).put("id", 1000 + i).put("images", new JSONArray()));
                ids[k] += "," + (1000 + i);
            }
        }
        server = MainActivityTest.serve(server, data);
        String token = login("09120000001");
        UserSession.saveToken(RuntimeEnvironment.getApplication(), token);
        // All 61 ids go to the server in one batch request per list, so the resync has the full
        // lists to store.
        http("POST", "/user/bookmarks/news", new JSONObject().put("id", ids[0]).put("batch", "true").toString(), token);
        http("POST", "/user/bookmarks/headlines", new JSONObject().put("id", ids[1]).put("batch", "true").toString(), token);
        // the outcome first reported, with the rows stored by then
        String[] outcome = {null};
        // Only the first callback is recorded, so a success reported before every row was stored
        // would show fewer than 61 rows.
        new DatabaseLoadTask(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSyncComplete(boolean success) {
                if (outcome[0] == null) outcome[0] = success + " " + db.getBookmarkedNews().size() + " " + db.getBookmarkedHeadlines().size();
            }
        }.resync();
        waitFor(() -> outcome[0] != null);
        // 61 in each table: the sample item plus its 60 copies.
        assertEquals("true 61 61", outcome[0]);
        // items without images come back with none
        for (Headline h : db.getBookmarkedHeadlines())
            assertEquals(h.getId().equals("1") ? 2 : 0, h.getImages().size());
    }
}
