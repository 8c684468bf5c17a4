/*
 * Holds the backend base address and path prefix that request URLs are built from, plus one shared
 * handler that turns a Volley error into a short toast. Callers join domain, api and a path, e.g.
 * domain + "/api/v1" + "/ads/7/url".
 */
package Utils;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.jalneren.capitan.R;

/**
 * Backend address and the shared Volley error reporter.
 */
public class Server {

    /**
     * Read from the JVM system property capitan.server when the class loads, with a local
     * fallback.
     */
    public static String domain = System.getProperty("capitan.server", "http://127.0.0.1:8080");
    public static String api = "/api/v1";
    public static String google_play_link = "https://play.google.com/store/apps/details?id=com.jalneren.capitan";

    // tells the user what failed, one message per kind of Volley error
    public static void errorHandler(Context context, VolleyError error) {
        if (context == null) {
            return;
        }
        int message = R.string.error_unknown;
        // NoConnectionError is a subclass of Volley's NetworkError, so it must be tested first or
        // it would get the generic network message. A null error matches nothing and keeps
        // error_unknown.
        if (error instanceof NoConnectionError) {
            message = R.string.error_no_connection;
        } else if (error instanceof TimeoutError) {
            message = R.string.error_timeout;
        } else if (error instanceof AuthFailureError) {
            message = R.string.error_auth;
        } else if (error instanceof ServerError) {
            message = R.string.error_server;
        } else if (error instanceof NetworkError) {
            message = R.string.error_network;
        } else if (error instanceof ParseError) {
            message = R.string.error_parse;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
