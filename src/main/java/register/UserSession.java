/*
 * Keeps the signed-in user's profile in static fields that default to the string "null", and keeps
 * the access token in a private preferences file. saveToken stores the token after sign-in.
 * fetchUser sends that token as a bearer header and fills the fields through parseUserInfo.
 * clearSession removes the token and resets every field, and parseUserInfo calls it when the
 * profile id reads as "null".
 */
package register;

import Utils.Server;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import network.RequestManager;

public class UserSession {
    /**
     * The literal string "null" marks an unknown value. isProfileComplete and parseUserInfo
     * compare against it, so these fields must not hold Java null.
     */
    public static String userId = "null", gender = "null", birthDate = "null", userName = "null",
            fullName = "null", email = "null", phone = "null", signUpStatus = "notSignedUp",
            avatarPath = "null";
    public static boolean isActive;

    private static final String userInfoPrefsName = "USER_INFO_DATA";

    /**
     * Fetches the profile with the stored token. Errors are ignored, so the fields keep their
     * previous values. The request goes on the app's one queue.
     */
    public static void fetchUser(final Context context) {
        String url = Server.domain + Server.api + "/user";

        JsonObjectRequest jsonRequest;
        jsonRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            parseUserInfo(response, context);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Built the same way as getAuthHeaders. With no stored token, the header reads
                // "Bearer null".
                headers.put("Authorization", "Bearer " + getToken(context));
                return headers;
            }
        };

        new RequestManager(context).addToRequestQueue(jsonRequest, "USER_REQUEST_TAG");
    }

    public static void saveToken(Context context, String token) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "VARZESHONLINE-PREFS", Context.MODE_PRIVATE).edit();
        // clear drops every key in the file before the token is written. commit writes
        // synchronously, so later reads see the new token.
        editor.clear();
        editor.putString("TOKEN", token);
        editor.commit();
    }

    public static boolean isProfileComplete() {
        // True only when both email and phone hold something other than "null".
        return !email.equals("null") && !phone.equals("null");
    }

    private static void parseUserInfo(JSONObject jsonObject, Context context) throws JSONException {
        // Profile section:
        userId = jsonObject.getString("id");
        // Each getString throws JSONException when its key is missing, so fields read before the
        // missing key keep their new values and later ones keep their old values.
        fullName = jsonObject.getString("fullname");
        birthDate = jsonObject.getString("birthdate");
        userName = jsonObject.getString("username");
        email = jsonObject.getString("email");
        gender = jsonObject.getString("gender");
        phone = jsonObject.getString("tell");
        avatarPath = jsonObject.getString("avatar_path");
        isActive = jsonObject.getBoolean("active");

        // An id that reads as "null" resets the profile and removes the stored token through
        // clearSession.
        if (!userId.equals("null")) {
            signUpStatus = "SignedUp";
        } else {
            fullName = "null";
            userName = "null";
            birthDate = "null";
            email = "null";
            phone = "null";
            avatarPath = "null";
            isActive = false;
            clearSession(context);
        }
    }

    public static boolean hasStoredToken(Context context) {
        // Checks only that the key exists, not what value it holds.
        return context.getSharedPreferences("VARZESHONLINE-PREFS",
                Context.MODE_PRIVATE).contains("TOKEN");
    }

    public static String getToken(Context context) {
        // Returns null when no token has been saved.
        return context.getSharedPreferences("VARZESHONLINE-PREFS",
                Context.MODE_PRIVATE).getString("TOKEN", null);
    }

    public static void clearSession(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "VARZESHONLINE-PREFS", Context.MODE_PRIVATE).edit();
        editor.remove("TOKEN");
        // apply writes in the background, and the fields below are reset at once.
        editor.apply();

        userId = "null";
        fullName = "null";
        userName = "null";
        birthDate = "null";
        email = "null";
        gender = "null";
        phone = "null";
        avatarPath = "null";
        signUpStatus = "notSignedUp";
        isActive = false;
    }

    public static Map<String, String> getAuthHeaders(Context context) {
        // Each call returns a new map holding only the Authorization header.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + getToken(context));
        return headers;
    }
}
