package register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import Utils.Server;

import com.jalneren.capitan.BackendTest;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import server.BackendServer;

/** The session kept from the server's /user reply and the stored token. */
public class UserSessionTest extends BackendTest {
    private static String call(String method, String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Server.domain + Server.api + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void userIsReadFromServerAndClearedWhenSessionEnds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        call("PUT", "/users/09120000002/password", null, null);
        String token = new JSONObject(call("POST", "/sessions", "{\"tell\":\"09120000002\",\"password\":\""
                + BackendServer.lastCode("09120000002") + "\"}", null)).getString("access_token");
        UserSession.saveToken(context, token);
        assertEquals("Bearer " + token, UserSession.getAuthHeaders(context).get("Authorization"));

        UserSession.fetchUser(context);
        waitFor(() -> UserSession.userId.equals("2"));
        assertEquals(Arrays.asList("sara", "female", "09120000002", "null", "null", "SignedUp"), Arrays.asList(
                UserSession.userName, UserSession.gender, UserSession.phone, UserSession.email,
                UserSession.fullName, UserSession.signUpStatus));
        assertFalse(UserSession.isProfileComplete());

        call("DELETE", "/sessions", null, token);
        UserSession.fetchUser(context);
        waitFor(() -> !UserSession.hasStoredToken(context));
        assertEquals(Arrays.asList("null", "null", "null", "notSignedUp"), Arrays.asList(UserSession.userId,
                UserSession.userName, UserSession.phone, UserSession.signUpStatus));
        assertEquals("Bearer null", UserSession.getAuthHeaders(context).get("Authorization"));
    }
}
