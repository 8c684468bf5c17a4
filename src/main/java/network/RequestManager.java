/*
 * Wraps one process-wide Volley queue. The first instance creates it and every later instance
 * reuses it. Requests are tagged when added, and all three cancel methods end in cancelAll(tag),
 * which drops the queued requests with that tag.
 */
package network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's Volley request queue: one queue for the whole app, requests added and cancelled by tag.
 */
public class RequestManager {

    private static RequestQueue requestQueue;

    public RequestManager(Context context) {
        // Locks on the class so two threads constructing at once cannot create two queues.
        synchronized (RequestManager.class) {
            if (requestQueue == null) {
                // Built from the application context so the static queue does not hold on to an
                // Activity.
                requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            }
        }
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        requestQueue.add(request);
    }

    public <T> void addRequest(Request<T> request, String tag) {
        addToRequestQueue(request, tag);
    }

    public void cancelPendingRequests(String tag) {
        requestQueue.cancelAll(tag);
    }

    public void cancelRequests(String tag) {
        cancelPendingRequests(tag);
    }

    public void cancelAll(String tag) {
        cancelPendingRequests(tag);
    }
}
