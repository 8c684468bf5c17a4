/*
 * Calls Server.errorHandler with each kind of Volley error and with a null error, checking the
 * toast text after each call. A last call with a null context must add no toast.
 */
package Utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The toast Server.errorHandler shows for each kind of failed request. */
public class ServerTest extends BackendTest {
    @Test
    public void errorHandlerToastsOneMessagePerErrorKind() {
        Context context = RuntimeEnvironment.getApplication();
        // The arrays pair by index, so errors[i] must toast messages[i]; the null error gets the
        // unknown-error text.
        VolleyError[] errors = {new NoConnectionError(), new TimeoutError(), new AuthFailureError(),
                new ServerError(), new ParseError(), null};
        int[] messages = {R.string.error_no_connection, R.string.error_timeout, R.string.error_auth,
                R.string.error_server, R.string.error_parse, R.string.error_unknown};
        for (int i = 0; i < errors.length; i++) {
            Server.errorHandler(context, errors[i]);
            assertEquals(context.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        Server.errorHandler(null, new ServerError());
        // The null context added no toast, so the count stays at one per array entry, six in all.
        assertEquals(errors.length, ShadowToast.shownToastCount());
    }
}
