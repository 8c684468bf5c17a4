/*
 * Tests the profile screen, its edit screen and logout against the BackendTest backend, both
 * signed in and as a guest. signIn follows the app's own order: store the token, fetch the user,
 * then wait until the static UserSession fields are filled. Assertions read whole-window texts,
 * the static UserSession fields, the backend's /user replies and the local database. Offline steps
 * point Server.domain at an unreachable port and then back at the backend's port.
 */
package profile;

import static com.jalneren.capitan.MainActivityTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.MainActivity;
import com.jalneren.capitan.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import database.DatabaseController;
import profile.editProfile.EditProfileActivity;
import register.RegisterActivity;
import register.UserSession;
import Utils.Server;

public class ProfileTest extends BackendTest {
    /**
     * Application used for the session, the local database, SharedPreferences and strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void guest() {
        // Every test starts as a guest; signIn below is what makes a user known.
        UserSession.clearSession(app);
    }

    /** Signs ali in as the app does after the code step: token saved, user fetched. */
    private String signIn() throws Exception {
        String token = login("09120000001");
        UserSession.saveToken(app, token);
        // fetchUser completes asynchronously; the wait holds until the session has the signed-in
        // user's id, "1" in the sample data.
        UserSession.fetchUser(app);
        waitFor(() -> UserSession.userId.equals("1"));
        return token;
    }

    private static ProfileActivity open() {
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The wait covers the part of the screen that may be added after setup, which holds the
        // comments message view.
        waitFor(() -> activity.findViewById(R.id.user_comments_message) != null);
        return activity;
    }

    private static List<String> screen(Activity activity) {
        // Texts of the whole window, so an assertion can find a string in any section of the
        // screen.
        return texts(activity.getWindow().getDecorView());
    }

    @Test
    public void profileShowsTheUsersDataAndComments() throws Exception {
        signIn();
        ProfileActivity activity = open();
        assertEquals("ali", ((TextView) activity.findViewById(R.id.profile_user_name)).getText().toString());
        // Paired index by index with values below: full name, gender, birth date, user name,
        // phone, email.
        int[] rows = {R.id.about_me_name_and_family_name, R.id.about_me_gender, R.id.about_me_birth_date,
                R.id.about_me_user_name, R.id.about_me_phone_number, R.id.about_me_email};
        List<String> values = Arrays.asList("علی رضایی", activity.getString(R.string.male), "1370/05/12", "ali",
                "09120000001", "ali@example.com");
        for (int i = 0; i < rows.length; i++)
            assertEquals(values.get(i), ((TextView) activity.findViewById(rows[i])).getText().toString());
        activity.findViewById(R.id.profile_comments).performClick();
        waitFor(() -> screen(activity).contains("بازی فوق العاده ای بود"));
        // The comments tab replaces the about-me rows, so the full name is no longer among the
        // screen's texts.
        assertFalse(screen(activity).contains("علی رضایی"));
    }

    @Test
    public void editProfileSavesAtTheServer() throws Exception {
        String token = signIn();
        ProfileActivity profile = open();
        profile.findViewById(R.id.profile_edit).performClick();
        // Tapping edit finishes the profile and starts the edit screen, whose intent started()
        // returns.
        assertTrue(profile.isFinishing());
        Intent intent = started(profile, EditProfileActivity.class);
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        EditText fullName = activity.findViewById(R.id.edit_profile_full_name);
        assertEquals("علی رضایی", fullName.getText().toString());
        fullName.setText("علی احمدی");
        ((EditText) activity.findViewById(R.id.edit_profile_birth_date)).setText("1371/01/02");
        activity.findViewById(R.id.edit_profile_save).performClick();
        // Saving waits for the server before finishing, then starts the profile again.
        waitFor(activity::isFinishing);
        started(activity, ProfileActivity.class);
        assertEquals("علی احمدی", new JSONObject(http("GET", "/user", null, token)).getString("fullname"));
        assertEquals("1371/01/02", new JSONObject(http("GET", "/user", null, token)).getString("birthdate"));
        // Both the backend and the session's cached full name hold the new value.
        assertEquals("علی احمدی", UserSession.fullName);
    }

    @Test
    public void logoutFromProfileEndsSessionAndRestartsAsGuest() throws Exception {
        String token = signIn();
        // A stored comment like and a sync date are planted so the test can see whether logout
        // removes them.
        DatabaseController db = new DatabaseController(app);
        db.insertCommentFeedback("1", 1);
        db.close();
        app.getSharedPreferences("SYNC_LOG", 0).edit().putString("FORECASTS_LAST_SYNC", "2026/12/13").apply();
        ProfileActivity activity = open();
        // offline: the logout fails and the session and the stored data stay
        Server.domain = "http://127.0.0.1:1";
        activity.findViewById(R.id.profile_login).performClick();
        waitFor(() -> app.getString(R.string.error_no_connection).equals(ShadowToast.getTextOfLatestToast()));
        // A failed logout keeps both the local likes and the stored token.
        assertTrue(new DatabaseController(app).hasCommentFeedback("1") && UserSession.hasStoredToken(app));
        // Points back at the live backend by its port.
        Server.domain = "http://127.0.0.1:" + server.port();
        activity.findViewById(R.id.profile_login).performClick();
        waitFor(() -> !UserSession.hasStoredToken(app));
        // the next sign-in syncs its forecasts again
        assertEquals("NoDate", app.getSharedPreferences("SYNC_LOG", 0).getString("FORECASTS_LAST_SYNC", null));
        // The old token now returns a user whose id is the string "null".
        assertEquals("null", new JSONObject(http("GET", "/user", null, token)).getString("id"));
        assertFalse(new DatabaseController(app).hasCommentFeedback("1"));
        // The session's cached user name is reset to the string "null", not to Java null.
        assertEquals("null", UserSession.userName);
        started(activity, MainActivity.class);
    }

    @Test
    public void guestEndedSessionAndRefusedEdits() throws Exception {
        ProfileActivity activity = open();
        // A guest gets no edit button and a no-profile message.
        assertEquals(View.GONE, activity.findViewById(R.id.profile_edit).getVisibility());
        assertTrue(screen(activity).contains(activity.getString(R.string.no_profile_information)));
        activity.findViewById(R.id.profile_comments).performClick();
        assertTrue(screen(activity).contains(activity.getString(R.string.login_for_comments)));
        activity.findViewById(R.id.profile_login).performClick();
        // For a guest, the login button opens the register screen.
        started(activity, RegisterActivity.class);

        // a token the server no longer knows: the comments reply 401
        UserSession.saveToken(app, "ended");
        ProfileActivity ended = open();
        ended.findViewById(R.id.profile_comments).performClick();
        waitFor(() -> screen(ended).contains(ended.getString(R.string.login_for_comments)));

        // edits: an empty user name is refused here, a taken one by the server (422)
        signIn();
        // Built without an intent; the fields come from the session of the signIn just above.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        EditText userName = edit.findViewById(R.id.edit_profile_user_name);
        userName.setText(" ");
        // The refusal is checked right after the click without waiting, so it happens before any
        // request is sent.
        edit.findViewById(R.id.edit_profile_save).performClick();
        assertEquals("نام کاربری نمی تواند خالی باشد", ShadowToast.getTextOfLatestToast());
        userName.setText("sara");
        edit.findViewById(R.id.edit_profile_save).performClick();
        // The backend replies 422 for a taken name, and the message shown is its text.
        waitFor(() -> "ایمیل، شماره همراه یا نام کاربری انتخاب شده قبلا استفاده شده است".equals(ShadowToast.getTextOfLatestToast()));
        // The edit screen stays open and the session keeps the old name.
        assertFalse(edit.isFinishing());
        assertEquals("ali", UserSession.userName);
    }
}
