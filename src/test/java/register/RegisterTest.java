/*
 * Drives the register screen's pager through its pages: contact entry (0), code entry (1), profile
 * details (2) and finish (3). The static helpers type into fields, tap each page's next button and
 * poll the current page, and BackendServer.lastCode reads the code the backend issued for a
 * contact. Tests cover the bookmark and like sync after sign-in, input checks, the two-minute
 * resend countdown, an avatar taken through the permission and camera flow, progress dialogs
 * closing on failure, a reply arriving across a stop and restart, and a sync that pages through
 * many bookmarks.
 */
package register;

import static com.jalneren.capitan.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.MainActivity;
import com.jalneren.capitan.R;

import com.karumi.dexter.DexterActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

import Utils.Server;

import database.DatabaseController;
import news.News;
import server.BackendServer;

public class RegisterTest extends BackendTest {
    /**
     * Application used for the session, the package manager, the content resolver and the shadowed
     * started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void guest() {
        // Every test starts signed out, so the contact step is the first page.
        UserSession.clearSession(app);
    }

    static RegisterActivity open(Intent intent) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        // Waits until the contact field exists, because it may be added after setup.
        waitFor(() -> activity.findViewById(R.id.emailOrPhoneEditText) != null);
        return activity;
    }

    static int page(Activity activity) {
        // The pager's current index is the step: 0 contact, 1 code, 2 profile, 3 finish.
        return ((ViewPager) activity.findViewById(R.id.register_view_pager)).getCurrentItem();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Step one: the contact is entered and the code requested; waits for the code page. */
    static void enterContact(Activity activity, String contact) {
        type(activity, R.id.emailOrPhoneEditText, contact);
        activity.findViewById(R.id.step_one_next_step_text_view).performClick();
        // The pager moves to the code page only after the backend accepts the contact, hence the
        // wait.
        waitFor(() -> page(activity) == 1);
    }

    static void enterCode(Activity activity, String code) {
        type(activity, R.id.enterPasswordEditText, code);
        // No wait here; each caller waits for its own outcome, such as a toast, a page or a
        // started activity.
        activity.findViewById(R.id.step_two_next_step_text_view).performClick();
    }

    /** Sign-up or sign-in with the code the server sent. */
    RegisterActivity signIn(String contact) {
        RegisterActivity activity = open(new Intent(app, RegisterActivity.class));
        enterContact(activity, contact);
        // The code is taken from the backend, as a user would read it from the message sent.
        enterCode(activity, BackendServer.lastCode(contact));
        return activity;
    }

    RegisterActivity profileStep(String contact) {
        RegisterActivity activity = signIn(contact);
        // Callers pass contacts that reach the profile page after the code, unlike the one signIn
        // uses elsewhere, which ends in MainActivity.
        waitFor(() -> page(activity) == 2);
        return activity;
    }

    @Test
    public void signInWithCodeUploadsBookmarksAndResyncs() throws Exception {
        // Another session of the same user likes comment 1 on the backend. The sign-in must
        // download this like.
        String other = login("09120000001");
        http("POST", "/news/1/comments/1/feedbacks", "{\"type\":1}", other);
        News bookmark = new News();
        bookmark.setId("3");
        DatabaseController db = new DatabaseController(app);
        // A bookmark stored locally before sign-in, which the sign-in must upload.
        db.insertNews(bookmark);

        MainActivity main = start();
        main.findViewById(R.id.enter_log_out_icon).performClick();
        // The enter icon on the main screen opens registration; its intent is used to build the
        // screen.
        RegisterActivity activity = open(started(main, RegisterActivity.class));
        enterContact(activity, "09120000001");
        // The code page names the contact the code was sent to.
        assertTrue(((TextView) activity.findViewById(R.id.sendInfoText)).getText().toString().contains("09120000001"));
        enterCode(activity, BackendServer.lastCode("09120000001"));
        // Waits for the sync to finish and the next screen to start.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        started(activity, MainActivity.class);
        String token = UserSession.getToken(app);
        // The first server bookmark of the new token is news 3, so the local bookmark was
        // uploaded.
        assertEquals("3", new JSONObject(http("GET", "/user/bookmarks/news", null, token)).getJSONArray("data").getJSONObject(0).getString("id"));
        // The sync reports success once its bookmark and likes chains have stored their rows.
        assertTrue(db.isNewsBookmarked("3") && db.getCommentFeedback("1") == 1);
        // The user name arrives asynchronously after the main screen starts.
        waitFor(() -> UserSession.userName.equals("ali"));
    }

    @Test
    public void emptyEntryAndWrongCodeAreRefusedAndTheCodeIsResent() {
        RegisterActivity activity = open(new Intent(app, RegisterActivity.class));
        activity.findViewById(R.id.step_one_next_step_text_view).performClick();
        assertEquals("ایمیل یا شماره همراه خود را وارد کنید", ShadowToast.getTextOfLatestToast());
        // An empty contact is refused on the spot, with no request sent, and the pager stays on
        // page 0.
        assertEquals(0, page(activity));

        enterContact(activity, "09120000002");
        String first = BackendServer.lastCode("09120000002");
        // Picks a code that cannot match: "11111" if the real code is "00000", otherwise "00000".
        enterCode(activity, first.equals("00000") ? "11111" : "00000");
        waitFor(() -> "رمز وارد شده صحیح نمی باشد".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserSession.hasStoredToken(app));
        assertEquals(1, page(activity));

        // the countdown runs two minutes, then a new code is sent and counting starts again
        TextView timer = activity.findViewById(R.id.timer_text);
        // Two minutes minus 61 s leaves 59 s, so the timer reads "0:59".
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(timer.getText().toString().startsWith("0:5"));
        // 121 s in total passes the two minutes, so a new code is requested and the countdown
        // starts again.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> !first.equals(BackendServer.lastCode("09120000002")));
        enterCode(activity, first);
        // Three toasts in all: the empty entry, the first wrong code, and now the replaced old
        // code.
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("رمز وارد شده صحیح نمی باشد", ShadowToast.getTextOfLatestToast());
        assertFalse(UserSession.hasStoredToken(app));
    }

    @Test
    public void newUserCompletesProfileWithUploadedAvatar() throws Exception {
        RegisterActivity activity = profileStep("09123334444");
        // The dialog shown before the tap, so nextDialog waits for the new avatar dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.user_avatar_button).performClick();
        nextDialog(before).findViewById(R.id.select_avatar_dialog_select_from_gallery).performClick();
        // no storage permission yet: Dexter asks for it, then the camera is opened
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dexter = started(activity, DexterActivity.class);
        // Granted only after Dexter's screen has started, so the first request really lacked the
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Without an activity for the capture action, the camera intent would have nothing to
        // resolve to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Running Dexter's activity delivers the grant back to the screen, which then opens the
        // camera.
        Robolectric.buildActivity(DexterActivity.class, dexter).setup();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File png = File.createTempFile("avatar", ".png");
        // A 64x40 PNG stands in for the photo. It is served at the Uri the app passed as the
        // capture output.
        ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(app.getContentResolver()).registerInputStream(photo, new FileInputStream(png));
        // RESULT_OK with an empty intent: the app reads the picture from its own output Uri.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_avatar).getVisibility());

        type(activity, R.id.usernameEditText, "reza");
        activity.findViewById(R.id.maleRadioButton).performClick();
        type(activity, R.id.emailOrPhoneEditTextStep3, "reza@example.com");
        // a refused upload (the session ended meanwhile) is reported and the step stays
        http("DELETE", "/sessions", null, UserSession.getToken(app));
        activity.findViewById(R.id.step_three_next_step_text_view).performClick();
        waitFor(() -> "مشکل در آپلود عکس".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog is closed and the pager stays on the profile page.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, page(activity));
        UserSession.saveToken(app, login("09123334444"));
        activity.findViewById(R.id.step_three_next_step_text_view).performClick();
        waitFor(() -> page(activity) == 3);
        JSONObject user = new JSONObject(http("GET", "/user", null, UserSession.getToken(app)));
        assertEquals("reza male reza@example.com", user.getString("username") + " " + user.getString("gender") + " " + user.getString("email"));
        // The stored avatar is 500 px wide, not the 64 px of the picture taken.
        assertEquals(500, ImageIO.read(new URL(user.getString("avatar_path"))).getWidth());
        activity.findViewById(R.id.step_four_finish_text_view).performClick();
        started(activity, MainActivity.class);
    }

    @Test
    public void failedRequestsCloseTheirProgressDialogs() throws Exception {
        // offline: the code and a new code can't be sent; each dialog closes and the countdown runs again
        RegisterActivity activity = open(new Intent(app, RegisterActivity.class));
        enterContact(activity, "09120000002");
        // Unreachable address: submitting the code and resending it both fail.
        Server.domain = "http://127.0.0.1:1";
        enterCode(activity, "12345");
        Dialog submit = ShadowDialog.getLatestDialog();
        waitFor(() -> !submit.isShowing());
        activity.findViewById(R.id.resendPasswordText).performClick();
        Dialog resend = ShadowDialog.getLatestDialog();
        // resend != submit makes sure a second dialog was opened, not the first one seen again.
        waitFor(() -> resend != submit && !resend.isShowing());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // After the failed resend the countdown runs again: 61 s in, it reads "0:59".
        assertTrue(((TextView) activity.findViewById(R.id.timer_text)).getText().toString().startsWith("0:5"));
    }

    @Test
    public void aCodeAskedForBeforeTheAppIsLeftArrivesOnReturn() {
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class, new Intent(app, RegisterActivity.class)).setup();
        waitFor(() -> screen.get().findViewById(R.id.emailOrPhoneEditText) != null);
        type(screen.get(), R.id.emailOrPhoneEditText, "09125556666");
        synchronized (server) { // the server answers only after the screen is back
            screen.get().findViewById(R.id.step_one_next_step_text_view).performClick();
            // Holding the server's lock while the screen stops and comes back keeps the reply from
            // arriving until the screen is resumed.
            screen.pause().stop().restart().start().resume();
        }
        // The code page still appears, so the reply is not lost across the restart.
        waitFor(() -> page(screen.get()) == 1);
    }

    @Test
    public void aSyncThatFailsAfterSignInIsReportedAndClosesItsDialog() throws Exception {
        JSONObject data = sampleData();
        // Null images on news 1 make that item fail when the sync after sign-in fetches it.
        data.getJSONArray("news").getJSONObject(0).put("images", JSONObject.NULL);
        server = serve(server, data);
        // Bookmarking news 1 at the backend puts the bad item into the sign-in sync.
        http("POST", "/user/bookmarks/news", "{\"id\":\"1\"}", login("09120000001"));
        RegisterActivity activity = signIn("09120000001");
        waitFor(() -> "مشکل در دریافت اطلاعات از سرور".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The sync failure is reported, its dialog is closed, and no next screen is started.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void profileStepChecksItsInputAndReportsATakenName() {
        RegisterActivity activity = profileStep("reza@example.com");
        View next = activity.findViewById(R.id.step_three_next_step_text_view);
        // Each check is made locally before any request, so its toast is asserted without waiting.
        next.performClick();
        assertEquals("نام کاربری نمی تواند خالی باشد", ShadowToast.getTextOfLatestToast());
        // 26 letters plus 5 digits make 31 characters, one over the limit of 30.
        type(activity, R.id.usernameEditText, "abcdefghijklmnopqrstuvwxyz12345");
        next.performClick();
        assertEquals("نام کاربری نمی تواند بیشتر از 30 کاراکتر باشد", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.usernameEditText, "sara");
        next.performClick();
        assertEquals("لطفا جنسیت خود را تعیین کنید", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.femailRadioButton).performClick();
        next.performClick();
        // Every local check passes now; the backend refuses the name because another account
        // already has it, and the step stays on page 2.
        waitFor(() -> "شماره همراه یا نام کاربری انتخاب شده قبلا استفاده شده است".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, page(activity));
    }

    @Test
    public void resyncPagesThroughAllServerBookmarks() throws Exception {
        JSONObject data = sampleData();
        JSONArray news = data.getJSONArray("news");
        StringBuilder ids = new StringBuilder("1");
        // Sixty copies of news 1 with ids 1000 to 1059; with id 1 that makes 61 news items.
        for (int i = 0; i < 60; i++) {
            news.put(new JSONObject(news.getJSONObject(0).toString()).put("id", 1000 + i));
            ids.append(",").append(1000 + i);
        }
        server = serve(server, data);
        // All 61 ids are bookmarked at once through the batch flag.
        http("POST", "/user/bookmarks/news", new JSONObject().put("id", ids).put("batch", "true").toString(), login("09120000001"));

        signIn("09120000001");
        // All 61 must end up stored locally, so the sync has to follow every page of bookmarks.
        waitFor(() -> new DatabaseController(app).getBookmarkedNews().size() == 61);
    }
}
