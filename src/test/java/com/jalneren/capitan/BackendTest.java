package com.jalneren.capitan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import Utils.Server;
import org.json.JSONObject;
import server.BackendServer;
import sun.misc.Unsafe;

/** Base of the app's tests: a fresh backend stand-in on a free port for each test, with its sample data. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    protected BackendServer server;

    static {
        // The JVM's HttpURLConnection refuses PATCH, which Android's accepts; the app edits forecasts with it.
        try {
            // This static array lists the request methods HttpURLConnection accepts;
            // setRequestMethod throws ProtocolException for any other method.
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            // The field is static final, which plain reflection cannot change, so Unsafe writes
            // the new array straight into its static slot. This affects the whole JVM and is done
            // once, when the class loads.
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Unsafe unsafe = (Unsafe) theUnsafe.get(null);
            unsafe.putObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods),
                    new String[]{"GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE", "PATCH"});
        } catch (ReflectiveOperationException e) {
            // Failing here fails every test at once, instead of leaving each PATCH call to break
            // on its own.
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port. The app is pointed at the port actually bound before any
        // activity starts.
        server = BackendServer.start(0, "stubs/server/sample-data.json");
        Server.domain = "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopServer() {
        server.stop();
        // Replies still on their way (refused now) reach the app here, not while the next test starts.
        long until = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    /** Volley's network threads alive now. */
    public static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    /** Runs the main looper until the condition holds (network replies arrive there), for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The limit uses wall-clock time, so it covers real network waits.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper runs before each check, so replies already queued are handled first, and
            // the condition is checked at least once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A call to the backend by the test itself (another client, or a look at the server's store); its reply's body. */
    public static String http(String method, String path, String body, String token) throws Exception {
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
        // Replies of 400 and above are read from the error stream, so the caller gets the body of
        // a failed request instead of an IOException.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs in at the server with the one-time password it sent; returns the token. */
    public static String login(String phone) throws Exception {
        // The PUT makes the server issue a code, which lastCode then reads back.
        http("PUT", "/users/" + phone + "/password", null, null);
        return new JSONObject(http("POST", "/sessions", new JSONObject().put("tell", phone)
                .put("password", BackendServer.lastCode(phone)).toString(), null)).getString("access_token");
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden view hides its whole subtree, so nothing under it is collected. Empty texts are
        // left out.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
