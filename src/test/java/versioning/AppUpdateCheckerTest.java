/*
 * Tests the app's update check against the test backend. latest replaces the served release list
 * with one version. The check runs on a MainActivity start, or directly through checkAgain after
 * the VERSION_LOG preferences are wiped. The LAST_UPDATE_DIALOG_SHOWN stamp in those preferences
 * is the shared state the tests read, and rewrite to act as if it were another day.
 */
package versioning;

import static com.jalneren.capitan.MainActivityTest.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.SharedPreferences;

import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.MainActivity;
import com.jalneren.capitan.R;

import Utils.Server;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AppUpdateCheckerTest extends BackendTest {
    /**
     * Mode 0 is MODE_PRIVATE. The tests read and edit the same file that holds the last-check
     * stamp.
     */
    private final SharedPreferences log = RuntimeEnvironment.getApplication().getSharedPreferences("VERSION_LOG", 0);

    /** Lets the server's latest release be the given one. */
    private void latest(int major, int minor, int patch) throws Exception {
        JSONObject data = sampleData();
        // There is one entry with an empty postfix and no logs, so only the three version numbers
        // differ between calls.
        data.put("versions", new JSONArray().put(new JSONObject().put("version", major + "." + minor + "." + patch)
                .put("major_version", major).put("minor_version", minor).put("patch_version", patch)
                .put("postfix", "").put("released_at", "2024-06-01").put("logs", new JSONArray())));
        // The returned server replaces the field, whose port the tests use later.
        server = serve(server, data);
    }

    /** Checks again as if no check was made today. */
    private void checkAgain(MainActivity activity) {
        // commit writes synchronously, so the stamp is gone before checkForUpdate runs and the
        // daily limit cannot skip this check.
        log.edit().clear().commit();
        new AppUpdateChecker(activity).checkForUpdate();
    }

    /** Waits for the main screen's feed; the update check, sent before it, has had its reply. */
    private static void loaded(MainActivity activity) {
        waitFor(() -> texts(activity.getWindow().getDecorView()).size() > 20);
    }

    @Test
    public void onlyANewerReleaseIsOffered() throws Exception {
        // A latest release of 1.1.41 gives no dialog but 1.1.42 does. This puts the installed
        // version at 1.1.41 or above and below 1.1.42.
        latest(1, 1, 41);
        MainActivity activity = start();
        loaded(activity);
        // The check's reply arrives before the feed, so no dialog at this point means none is
        // coming.
        assertNull(ShadowDialog.getLatestDialog());
        latest(1, 1, 42);
        checkAgain(activity);
        Dialog patch = nextDialog(null);
        latest(2, 0, 0);
        checkAgain(activity);
        nextDialog(patch);
    }

    @Test
    public void theServerIsAskedAtMostOnceADay() throws Exception {
        start();
        Dialog first = nextDialog(null);
        // Keep the stamp written on the first showing, to compare with the stamp written after the
        // simulated next day.
        String today = log.getString("LAST_UPDATE_DIALOG_SHOWN", "");
        first.findViewById(R.id.new_update_dialog_cancel).performClick();
        MainActivity again = start();
        loaded(again);
        // A second start on the same day leaves the first dialog as the latest one, so no new
        // dialog was shown.
        assertSame(first, ShadowDialog.getLatestDialog());

        // An old stamp makes the next start behave as on a later day.
        log.edit().putString("LAST_UPDATE_DIALOG_SHOWN", "20000101").commit();
        start();
        Dialog next = nextDialog(first);
        // The new showing writes the same stamp as the first one, so the stamp holds the current
        // day.
        assertEquals(today, log.getString("LAST_UPDATE_DIALOG_SHOWN", ""));

        // a failed check does not count: the next start asks again
        Server.domain = "http://127.0.0.1:1";
        // Port 1 on the loopback address refuses the connection, so this check fails.
        checkAgain(again);
        // A failure stores NoDate in place of the day, so the stamp matches no day.
        waitFor(() -> "NoDate".equals(log.getString("LAST_UPDATE_DIALOG_SHOWN", "")));
        assertEquals(again.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
        // Point back at the running server before the next start.
        Server.domain = "http://127.0.0.1:" + server.port();
        start();
        nextDialog(next);
    }

    @Test
    public void cancelWithForceUpdateClosesTheApp() throws Exception {
        // remoteConfig returns the previous value, and the finally block puts it back so later
        // tests see the usual config.
        Object old = remoteConfig("force_update", true);
        try {
            MainActivity activity = start();
            Dialog dialog = nextDialog(null);
            dialog.findViewById(R.id.new_update_dialog_cancel).performClick();
            assertTrue(activity.isFinishing());
            // Cancelling a forced update also leaves NoDate, so the next start checks again.
            assertEquals("NoDate", log.getString("LAST_UPDATE_DIALOG_SHOWN", ""));
        } finally {
            remoteConfig("force_update", old);
        }
    }
}
