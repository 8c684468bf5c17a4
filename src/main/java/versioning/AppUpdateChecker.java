/*
 * Asks the server once per calendar day for the latest Android release and, when it is newer than
 * the version built into this class, shows a dialog that offers the store link. The constructor
 * fixes the current major and minor numbers. checkForUpdate reads the last-check date from the
 * VERSION_LOG preferences and queues a Volley GET only when today's date is not stored there. The
 * response is parsed into a Version and compared by isUpdateRequired. Storing "NoDate" under that
 * key, which happens after a failed request or a forced-update cancel, lets the next call check
 * again the same day.
 */
package versioning;

import Utils.Fonts;
import Utils.Server;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jalneren.capitan.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.RequestManager;

public class AppUpdateChecker {
    private Context context;
    private RequestManager requestManager;
    /**
     * Set once from the string in loadCurrentVersion; no current patch is stored, and
     * isUpdateRequired compares the patch against a fixed 41 instead.
     */
    private int currentMajor, currentMinor;
    public AppUpdateChecker(Context context) {
        this.context = context;
        requestManager = new RequestManager(context);
        // Must run in the constructor so currentMajor and currentMinor are set before any response
        // reaches isUpdateRequired.
        loadCurrentVersion();
    }


    private String toVersionCode(int major, int minor, int patch) {
        return String.valueOf(major) + String.valueOf(minor) + String.valueOf(patch);
    }

    /**
     * Copies the elements in array order; an empty array yields an empty list.
     */
    private ArrayList<String> parseStringArray(JSONArray array) throws JSONException {
        int length = array.length();
        ArrayList<String> strings = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    /**
     * Every key is read as required, so a missing key or a value of the wrong type throws
     * JSONException, which onResponse catches, and then no dialog appears.
     */
    private Version parseVersion(JSONObject jsonObject) throws JSONException {
        String version = jsonObject.getString("version");
        int major = jsonObject.getInt("major_version");
        int minor = jsonObject.getInt("minor_version");
        int patch = jsonObject.getInt("patch_version");
        String postfix = jsonObject.getString("postfix");
        String releasedAt = jsonObject.getString("released_at");
        JSONArray logs = jsonObject.getJSONArray("logs");
        ArrayList<String> logArray = parseStringArray(logs);

        Version result = new Version();
        result.setVersion(version);
        result.setMajor(major);
        result.setMinor(minor);
        result.setPatch(patch);
        result.setPostfix(postfix);
        result.setReleasedAt(releasedAt);
        result.setLogs(logArray);

        return result;
    }

    /**
     * Parts are compared in order of precedence: a later part counts only when the earlier ones
     * are equal. For example, with this build at 1.1.41, a reply of 0.2.0 returns false.
     */
    private boolean isUpdateRequired(Version version) {
        return currentMajor < version.getMajor()
                || currentMajor == version.getMajor() && (currentMinor < version.getMinor()
                || currentMinor == version.getMinor() && 41 < version.getPatch());
    }

    private void loadCurrentVersion() {
        // The dot is escaped because split takes a regex and a bare dot would match every
        // character; "1.1" gives currentMajor 1 and currentMinor 1.
        String[] strings = "1.1".split("\\.");
        currentMajor = Integer.valueOf(strings[0]);
        currentMinor = Integer.valueOf(strings[1]);
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.new_version_dialog_layout, null);
        builder.setView(dialogLayout);

        TextView newUpdateDialogText = (TextView) dialogLayout.findViewById(R.id.new_update_dialog_text);
        newUpdateDialogText.setTypeface(Fonts.get_iran_sans_font(context));

        TextView newUpdateDialogUpdateBtn = (TextView) dialogLayout.findViewById(R.id.new_update_dialog_update);
        newUpdateDialogUpdateBtn.setTypeface(Fonts.get_iran_sans_font(context));

        TextView newUpdateDialogCancelBtn = (TextView) dialogLayout.findViewById(R.id.new_update_dialog_cancel);
        newUpdateDialogCancelBtn.setTypeface(Fonts.get_iran_sans_font(context));

        final AlertDialog dialog = builder.create();
        // An outside tap does not close the dialog, so the user is pushed toward one of the two
        // buttons in the layout.
        dialog.setCanceledOnTouchOutside(false);

        newUpdateDialogCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
                // With force_update off in Remote Config, cancel only closes the dialog; with it
                // on, the stored date is cleared and the activity finishes, so the next
                // checkForUpdate call queries again and shows the dialog while the server still
                // reports a newer version.
                if (!FirebaseRemoteConfig.getInstance().getBoolean("force_update")){
                    return;
                }
                resetDialogShownDate();
                ((AppCompatActivity) context).finish();
            }
        });

        newUpdateDialogUpdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The literal string "null" counts as no link, and in that case the tap does
                // nothing.
                if (!Server.google_play_link.equals("null")) {
                    Intent browserIntent = new Intent();
                    browserIntent.setAction(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(Server.google_play_link));
                    context.startActivity(browserIntent);
                }
            }
        });

        try {
            // show can throw if the window behind the context is gone, for example after the
            // activity has finished; the exception is only printed.
            dialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void resetDialogShownDate(){
        SharedPreferences sp = context.getSharedPreferences("VERSION_LOG", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        // "NoDate" never contains an eight-digit date, so the once-a-day test in checkForUpdate
        // passes on the next call.
        spe.putString("LAST_UPDATE_DIALOG_SHOWN", "NoDate");
        spe.apply();
    }

    public void checkForUpdate() {
        String baseApi = Server.domain + Server.api + "/app/android/versions/last";

        JsonObjectRequest request = new JsonObjectRequest (
                Request.Method.GET,
                baseApi,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            Version lastVersion = parseVersion(data);
                            // A reply of 1.2.0 gives true here because the minor part 1 is less
                            // than 2; even then nothing is shown unless a store link is set, which
                            // matches the update button's own check.
                            if (isUpdateRequired(lastVersion))
                                if (!Server.google_play_link.equals("null"))
                                    showUpdateDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Server.errorHandler(context, error);
                        // Clearing the date after a failed request lets a later call retry the
                        // same day instead of waiting until the next day.
                        resetDialogShownDate();
                    }
                });

        SharedPreferences sp = context.getSharedPreferences("VERSION_LOG", Context.MODE_PRIVATE);
        // The pattern yields eight digits (year, month, day), which is what both the stored value
        // and the contains test work with.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String currentDateString = dateFormat.format(new Date());
        String lastDialogShownDate = sp.getString("LAST_UPDATE_DIALOG_SHOWN", "NoDate");
        // Check the server at most once per day
        if (!lastDialogShownDate.contains(currentDateString)) {
            requestManager.addToRequestQueue(request, "VERSION_CHECKER_REQUEST_TAG");
            // The date is saved when the request is queued, not when it succeeds, so further calls
            // the same day send nothing while the first request is pending; only onErrorResponse
            // clears it.
            SharedPreferences.Editor spe = sp.edit();
            spe.putString("LAST_UPDATE_DIALOG_SHOWN", currentDateString);
            spe.apply();
        }
    }
}
