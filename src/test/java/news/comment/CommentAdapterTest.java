/*
 * Checks comments on the news screen and on the replies screen against the test backend: reading
 * them page by page, posting as a guest through the nick name dialog or as a signed-in user,
 * replying, voting, and the input rules. serverComment reads the server's list directly over HTTP
 * to confirm what arrived, and row finds a list row by its text instead of its position. Each test
 * starts as a guest with no stored nick name. The lifecycle tests hold the server's monitor while
 * they stop a screen, so answers arrive after the stop, and one test binds the adapter by hand to
 * check a reused view holder.
 */
package news.comment;

import static news.NewsFragmentTest.*;
import static news.VideoNewsActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.R;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import Utils.Server;
import database.DatabaseController;
import news.VideoNewsActivity;
import news.comment.reply.CommentRepliesActivity;
import register.UserSession;

/** Comments of a news item: reading (J25), posting (J26), replying (J27, J28), votes (J29), and their rules. */
public class CommentAdapterTest extends BackendTest {
    /**
     * The application context, used for the session, shared preferences and the database.
     */
    final Context app = RuntimeEnvironment.getApplication();
    VideoNewsActivity news;
    RecyclerView comments;

    @Before
    public void signOut() {
        UserSession.clearSession(app);
        // Clearing USER_DETAILS also drops the saved NICK_NAME, so every test meets the nick name
        // dialog afresh.
        app.getSharedPreferences("USER_DETAILS", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** Opens news 1 from the slider and waits for its first comments. */
    void openNews1() {
        // Slide 0 is news 1, the item that already has comments on the server.
        news = openSlide(startApp().get(), 0);
        comments = news.findViewById(R.id.video_news_item_comments_recycler_view);
        waitFor(() -> layout(news) && comments.getChildCount() > 0);
    }

    /** Types a comment and taps send on a screen. */
    static void send(Activity screen, int input, int send, String text) {
        ((EditText) screen.findViewById(input)).setText(text);
        // Typing comes before the click because send reads the input's current text.
        screen.findViewById(send).performClick();
    }

    void send(String text) {
        // The news screen's own input and send button.
        send(news, R.id.video_news_item_comment_edittext, R.id.video_news_item_comment_send, text);
    }

    /** The server's i-th comment on news 1 (with its replies), newest first. */
    static JSONObject serverComment(int i) {
        try {
            // per_page=50 brings the whole list in one page, so i counts across all of news 1's
            // comments; no token is sent, so it is read as a guest.
            return new JSONObject(http("GET", "/news/1/comments?per_page=50", null, null)).getJSONArray("data").getJSONObject(i);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the first row whose texts contain text and fails with that text as the message when
     * none does.
     */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError(text);
    }

    /**
     * Despite its name, it returns the text of any TextView in the row.
     */
    static String count(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void readCommentsPageByPage() throws Exception {
        // Posts five guest comments, n1 to n5, before the screen opens, so the list needs more
        // than one page.
        for (int i = 1; i <= 5; i++)
            http("POST", "/news/1/comments", "{\"nick_name\":\"n" + i + "\",\"content\":\"نظر " + i + "\"}", null);
        openNews1();
        // The first page (5) fits the screen, so its layout asks for the second one, as the real list does.
        waitFor(() -> layout(news) && comments.getChildCount() == 7);
        // The newest comment, n5, comes first, and the nick name is the row's first text.
        assertEquals("n5", texts(comments.getChildAt(0)).get(0));
        View first = row(comments, "بازی فوق العاده ای بود");
        // A row reads author, time, text, likes (3), dislikes (0) and then its first reply as
        // "name : text".
        assertEquals(Arrays.asList("علی رضایی", "2024-05-11 12:00:00", "بازی فوق العاده ای بود", "3", "0", "رضا : موافقم"),
                texts(first).subList(0, 6));
        // A comment with no registered author shows the guest label as its name.
        assertEquals("کاربر مهمان", texts(row(comments, "داوری ضعیف بود")).get(0));
    }

    @Test
    public void postCommentWithNickName() throws Exception {
        openNews1();
        send("پیام من");
        // A guest without a saved nick name gets the dialog instead of an immediate post.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.comment_nick_name_name_edittext)).setText("مهمان");
        dialog.findViewById(R.id.comment_nick_name_confirm_button).performClick();
        waitFor(() -> "نظر شما با موفقیت ارسال شد".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject posted = serverComment(0);
        assertEquals("پیام من", posted.getString("content"));
        assertEquals("مهمان", posted.getString("nick_name"));
        // After success the input is emptied and the nick name is kept for next time.
        assertEquals("", ((EditText) news.findViewById(R.id.video_news_item_comment_edittext)).getText().toString());
        assertEquals("مهمان", app.getSharedPreferences("USER_DETAILS", Context.MODE_PRIVATE).getString("NICK_NAME", null));
    }

    @Test
    public void replyToCommentThenTopLevel() throws Exception {
        // Signed in, the post goes out with no dialog and carries the account's nick name.
        signIn("09120000001");
        openNews1();
        row(comments, "بازی فوق العاده ای بود").findViewById(R.id.comments_item_reply).performClick();
        send("پاسخ من");
        // The targeted comment had one reply; a second one shows that the text went out as a
        // reply.
        waitFor(() -> serverComment(1).optJSONArray("replies").length() == 2);
        assertEquals("ali", serverComment(1).optJSONArray("replies").getJSONObject(1).getString("nick_name"));
        // tapping the input again drops the reply target
        news.findViewById(R.id.video_news_item_comment_edittext).performClick();
        send("نظر تازه");
        waitFor(() -> serverComment(0).optString("content").equals("نظر تازه"));
    }

    @Test
    public void repliesThreadAndReplyThere() throws Exception {
        openNews1();
        row(comments, "بازی فوق العاده ای بود").findViewById(R.id.comments_item_more_replies).performClick();
        // The thread screen shows the parent comment first and then its replies, two rows here.
        CommentRepliesActivity thread = next(news, CommentRepliesActivity.class);
        RecyclerView list = thread.findViewById(R.id.comments_activity_comments_recycler_view);
        waitFor(() -> layout(thread) && list.getChildCount() == 2);
        assertEquals("بازی فوق العاده ای بود", count(list.getChildAt(0), R.id.comments_item_comment));
        assertEquals("موافقم", count(list.getChildAt(1), R.id.comments_item_comment));
        // Inside the thread the parent row has no reply button; the screen's own input replies to
        // it.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.comments_item_reply).getVisibility());
        send(thread, R.id.comments_activity_comment_edit_text, R.id.comments_activity_comment_send, "من هم موافقم");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming without typing a name, which the server then records as "unknown".
        dialog.findViewById(R.id.comment_nick_name_confirm_button).performClick();
        waitFor(() -> serverComment(1).optJSONArray("replies").length() == 2);
        JSONObject reply = serverComment(1).optJSONArray("replies").getJSONObject(1);
        assertEquals("من هم موافقم", reply.getString("content"));
        assertEquals("unknown", reply.getString("nick_name"));
    }

    @Test
    public void likeThenDislikeThenTakeBack() throws Exception {
        signIn("09120000001");
        openNews1();
        View row = row(comments, "بازی فوق العاده ای بود");
        DatabaseController db = new DatabaseController(app);
        row.findViewById(R.id.comments_item_like).performClick();
        // Like: 3 becomes 4, and feedback value 1 is stored locally for comment 1.
        assertEquals("4", count(row, R.id.comments_item_like_count));
        assertEquals(1, db.getCommentFeedback("1"));
        waitFor(() -> serverComment(1).optInt("likes") == 4);
        row.findViewById(R.id.comments_item_dislike).performClick();
        // Dislike after a like moves the vote: likes 4 back to 3, dislikes 0 to 1, stored value 0.
        assertEquals(Arrays.asList("3", "1"), Arrays.asList(count(row, R.id.comments_item_like_count), count(row, R.id.comments_item_dislike_count)));
        assertEquals(0, db.getCommentFeedback("1"));
        waitFor(() -> serverComment(1).optInt("dislikes") == 1);
        // A second dislike takes the vote back: dislikes return to 0 and the local entry is
        // removed.
        row.findViewById(R.id.comments_item_dislike).performClick();
        assertEquals("0", count(row, R.id.comments_item_dislike_count));
        assertFalse(db.hasCommentFeedback("1"));
        waitFor(() -> serverComment(1).optInt("likes") == 3 && serverComment(1).optInt("dislikes") == 0);
    }

    @Test
    public void blankAndOverlongCommentsAndGuestVotesAreRefused() throws Exception {
        openNews1();
        String refused = app.getString(R.string.comment_filed_can_not_be_empty);
        Dialog before = ShadowDialog.getLatestDialog();
        // Whitespace-only text counts as empty, and the nick name dialog never opens.
        send("   ");
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
        EditText input = news.findViewById(R.id.video_news_item_comment_edittext);
        // Six hundred 'x' characters are cut to 500 by the input's length limit.
        input.setText(new String(new char[600]).replace('\0', 'x'));
        assertEquals(500, input.length()); // remote config comment_max_length
        // a guest can't vote
        View row = row(comments, "بازی فوق العاده ای بود");
        // A guest's like only shows a toast: the count stays at 3 and nothing is stored.
        row.findViewById(R.id.comments_item_like).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("برای ثبت لایک"));
        assertEquals("3", count(row, R.id.comments_item_like_count));
        assertFalse(new DatabaseController(app).hasCommentFeedback("1"));
        // the replies screen refuses a blank reply too
        row.findViewById(R.id.comments_item_more_replies).performClick();
        CommentRepliesActivity thread = next(news, CommentRepliesActivity.class);
        send(thread, R.id.comments_activity_comment_edit_text, R.id.comments_activity_comment_send, " ");
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // Still one reply on the server, so the blank reply was never sent.
        assertEquals(1, serverComment(1).getJSONArray("replies").length());
    }

    /**
     * Builds a comment with user name "n" and the given replies, for binding the adapter directly.
     */
    static Comment comment(String text, Comment... replies) {
        Comment comment = new Comment();
        comment.setUserName("n");
        comment.setText(text);
        comment.setReplies(new ArrayList<>(Arrays.asList(replies)));
        return comment;
    }

    @Test
    public void aRecycledRowShowsTheMoreRepliesLinkAndTheName() {
        User nameless = new User();
        // Both names are the text "null", the way a registered author without a name arrives.
        nameless.setFullName("null");
        nameless.setUserName("null");
        ArrayList<Comment> list = new ArrayList<>(Arrays.asList(comment("a"), comment("b", comment("c")), comment("d")));
        list.get(2).setAuthor(nameless);
        CommentAdapter adapter = new CommentAdapter(app, list, "1", null);
        // One holder is bound to positions 0, 1 and 2 in turn, as when the RecyclerView reuses a
        // row, so every bind must reset what the one before set.
        CommentAdapter.CommentViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.moreReplies.getVisibility());
        adapter.onBindViewHolder(holder, 1);
        // Comment "b" has a reply, so the link shows; "a" has none, so it stayed hidden.
        assertEquals(View.VISIBLE, holder.moreReplies.getVisibility());
        assertEquals("n", holder.userName.getText().toString());
        adapter.onBindViewHolder(holder, 2); // a registered author without a name, as in the replies
        assertEquals("کاربر مهمان", holder.userName.getText().toString());
    }

    @Test
    public void anAnswerOtherThanSuccessfulGivesTheInputBack() throws Exception {
        signIn("09120000001");
        openNews1();
        row(comments, "بازی فوق العاده ای بود").findViewById(R.id.comments_item_more_replies).performClick();
        CommentRepliesActivity thread = next(news, CommentRepliesActivity.class);
        // A second server on a free local port answers every path with 200 and a message other
        // than the success one.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            byte[] body = "{\"message\":\"waiting for review\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        // Points Server.domain at that server so both sends below go there.
        Server.domain = "http://127.0.0.1:" + other.getAddress().getPort();
        send("پیام من");
        send(thread, R.id.comments_activity_comment_edit_text, R.id.comments_activity_comment_send, "پاسخ من");
        // Both inputs come back, and neither screen keeps its sending message shown.
        waitFor(() -> news.findViewById(R.id.video_news_item_comment_edittext).getVisibility() == View.VISIBLE
                && thread.findViewById(R.id.comments_activity_comment_edit_text).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, news.findViewById(R.id.video_news_item_comment_sending_response_message).getVisibility());
        assertEquals(View.GONE, thread.findViewById(R.id.comments_activity_comment_sending_response_message).getVisibility());
        other.stop(0);
    }

    @Test
    public void leavingTheRepliesScreenWhileItLoadsOrSends() throws Exception {
        openNews1();
        row(comments, "بازی فوق العاده ای بود").findViewById(R.id.comments_item_more_replies).performClick();
        // Takes the intent instead of the started screen so the replies screen's lifecycle can be
        // driven by hand.
        Intent intent = shadowOf(news).getNextStartedActivity();
        ActivityController<CommentRepliesActivity> thread = Robolectric.buildActivity(CommentRepliesActivity.class, intent);
        // setup and stop run while the server is held, so the replies load after the screen has
        // stopped.
        synchronized (server) { // the server answers only after the screen has stopped
            thread.setup().pause().stop();
        }
        thread.restart().start().resume();
        RecyclerView list = thread.get().findViewById(R.id.comments_activity_comments_recycler_view);
        // After restarting, the screen still shows the parent comment and its one reply.
        waitFor(() -> layout(thread.get()) && list.getChildCount() == 2);
        // Sends and confirms the nick name, then stops the screen, all before the server can
        // answer.
        synchronized (server) {
            send(thread.get(), R.id.comments_activity_comment_edit_text, R.id.comments_activity_comment_send, "من هم موافقم");
            ShadowDialog.getLatestDialog().findViewById(R.id.comment_nick_name_confirm_button).performClick();
            thread.pause().stop();
        }
        thread.restart().start().resume();
        // Once the answer arrives the input shows again, and the server now has the second reply.
        waitFor(() -> thread.get().findViewById(R.id.comments_activity_comment_edit_text).getVisibility() == View.VISIBLE);
        assertEquals(2, serverComment(1).getJSONArray("replies").length());
    }
}
