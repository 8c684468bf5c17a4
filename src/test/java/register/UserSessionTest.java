/*
 * Checks that a saved token becomes the Bearer header and that fetchUser fills UserSession's
 * static fields from the server's user reply on the app's shared Volley queue. It then checks
 * that, once the server session is deleted, the next fetchUser clears those fields and the stored
 * token.
 */
package register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.jalneren.capitan.BackendTest;

import java.util.Arrays;

import network.RequestManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The session kept from the server's /user reply and the stored token. */
public class UserSessionTest extends BackendTest {
    @Test
    public void userIsReadFromServerAndClearedWhenSessionEnds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String token = login("09120000002");
        UserSession.saveToken(context, token);
        assertEquals("Bearer " + token, UserSession.getAuthHeaders(context).get("Authorization"));

        new RequestManager(context); // the app's one queue
        // The thread count is taken after the shared RequestManager exists, so it is the baseline;
        // if fetchUser started a queue of its own, the count would stay above it and the second
        // wait would not be met.
        long threads = volleyThreads();
        UserSession.fetchUser(context);
        // fetchUser answers asynchronously, so the test waits on a field it sets rather than
        // reading the fields right after the call.
        waitFor(() -> UserSession.userId.equals("2"));
        // the call makes no queue of its own
        waitFor(() -> volleyThreads() <= threads);
        // Empty fields are expected as the string "null", not as Java null, since the list
        // comparison uses equals on each element.
        assertEquals(Arrays.asList("sara", "female", "09120000002", "null", "null", "SignedUp"), Arrays.asList(
                UserSession.userName, UserSession.gender, UserSession.phone, UserSession.email,
                UserSession.fullName, UserSession.signUpStatus));
        assertFalse(UserSession.isProfileComplete());

        http("DELETE", "/sessions", null, token);
        UserSession.fetchUser(context);
        // Clearing happens in the reply handler, so the wait is on the stored token going away.
        waitFor(() -> !UserSession.hasStoredToken(context));
        assertEquals(Arrays.asList("null", "null", "null", "notSignedUp"), Arrays.asList(UserSession.userId,
                UserSession.userName, UserSession.phone, UserSession.signUpStatus));
        // With no token left, the header still exists and is built as "Bearer null".
        assertEquals("Bearer null", UserSession.getAuthHeaders(context).get("Authorization"));
    }
}
