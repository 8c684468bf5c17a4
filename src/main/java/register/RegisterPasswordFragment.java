/*
 * Runs the second step of registration. It shows a two-minute countdown and sends the password the
 * user types, together with the email or phone value saved by step one, to the sessions endpoint.
 * On success it stores the token and then either moves the register pager to page index 2 or, when
 * RegisterState.registrationComplete is set, uploads local bookmarks and reloads data before
 * opening MainActivity. The countdown starts each time the page becomes visible and stops when the
 * page is hidden or the fragment stops. When the countdown runs out it asks the server for a new
 * password. Every request carries one tag so that the back button can cancel them together.
 */
package register;

import Utils.CustomUtils;
import Utils.Fonts;
import Utils.Server;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.jalneren.capitan.MainActivity;
import com.jalneren.capitan.R;

import database.DatabaseController;
import database.DatabaseLoadTask;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPasswordFragment extends Fragment {
    private View rootView;
    private Context context;
    private CountDownTimer countDownTimer;
    /**
     * Tag attached to every request this fragment queues, so cancelRequests can drop all pending
     * ones in one call.
     */
    private final String requestTag = "REGISTER_ENTER_PASSWORD";
    /**
     * Holds the dialog from the latest showProgressDialog call. Each call replaces the reference,
     * so only the newest dialog can be dismissed through it.
     */
    private AlertDialog progressDialog;
    private EditText passwordEditText;
    private TextView timerText;
    /**
     * Each bookmark flag is set once its upload succeeds or there was nothing to upload. The data
     * reload starts only when both are true, and both are reset after a successful reload.
     */
    private boolean newsSynced = false;
    private boolean headlinesSynced = false;
    private String inputData;
    private boolean userActive;
    /**
     * Created on first use by getRequestQueue from the view's context, so it relies on
     * onCreateView having run.
     */
    private RequestQueue requestQueue;

    private void startTimer(long timeInMillis) {
        // Ticks once a second. The timer is stored in countDownTimer so that cancelTimer and the
        // request callbacks can stop it.
        countDownTimer = new CountDownTimer(timeInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long minuteRemaining = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                // Seconds left within the current minute: total seconds minus whole minutes in
                // seconds. For 95000 ms that is 95 - 60 = 35, with 1 minute, so the display is
                // 1:35.
                long secondsRemaining = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));

                String timeFormat = minuteRemaining + ":" + secondsRemaining;
                // Pads single-digit seconds, so 65000 ms shows as 1:05 rather than 1:5.
                if (secondsRemaining < 10) {
                    timeFormat = minuteRemaining + ":0" + secondsRemaining;
                }
                timerText.setText(timeFormat);
            }

            @Override
            public void onFinish() {
                // when the countdown ends, ask for a new password and count down again
                requestNewPassword(getRegisterInput());
                // Two minutes, the same length used by every other start of the countdown.
                startTimer(120 * 1000);
            }
        }.start();
    }

    private RequestQueue getRequestQueue() {
        // The queue is built lazily and then reused for every later request and cancellation.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    private void addToRequestQueue(Request<?> request, String tag) {
        // The tag must be set before queuing so that cancelAll(tag) can find the request.
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    private void cancelRequests(String tag) {
        getRequestQueue().cancelAll(tag);
    }

    /**
     * Closes the progress dialog, then jumps the register pager to page index 2 without animation.
     */
    private void goToNextPage() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The pager is looked up through the host activity, so a detached fragment returns here
        // after the dialog is closed.
        if (getActivity() == null) {
            return;
        }
        ViewPager pager =
                (ViewPager) getActivity().findViewById(R.id.register_view_pager);
        pager.setCurrentItem(2, false);
    }

    public void cancelTimer() {
        // Does nothing when no timer has been started yet. Otherwise it stops further ticks and
        // the onFinish call.
        if (countDownTimer == null) {
            return;
        }
        countDownTimer.cancel();
    }

    /**
     * Stops the countdown first so it cannot request a new password after the user has gone back
     * to page index 0.
     */
    private void goToPreviousPage() {
        cancelTimer();
        if (getActivity() == null) {
            return;
        }
        ViewPager pager = (ViewPager) getActivity().findViewById(R.id.register_view_pager);
        pager.setCurrentItem(0, false);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.register_step_2, container, false);

        // Later preference reads, dialogs and requests all use this context, so they require
        // onCreateView to have run first.
        context = rootView.getContext();
        this.rootView = rootView;
        timerText = (TextView) rootView.findViewById(R.id.timer_text);
        Typeface font = Fonts.get_iran_sans_font(context);
        timerText.setTypeface(font);

        TextView resendPassword = (TextView) rootView.findViewById(R.id.resendPasswordText);
        resendPassword.setTypeface(font);
        resendPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendPassword();
            }
        });

        passwordEditText = (EditText) rootView.findViewById(R.id.enterPasswordEditText);
        // The view is kept so that setUserVisibleHint, which runs later, can look up the step's
        // text views.
        passwordEditText.setCursorVisible(true);

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Without this, a stopped fragment could still reach onFinish and request a new password.
        cancelTimer();
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);

        if (!isVisible) {
            cancelTimer();
        }
        if (isVisible) {
            startTimer(120 * 1000);
        }

        if (isVisible) {
            Typeface font = Fonts.get_iran_sans_font(context);
            TextView sendInfoText = (TextView) rootView.findViewById(R.id.sendInfoText);
            sendInfoText.setTypeface(font);
            String inputTitle;
            // The saved input type "email" selects the email label. Any other value selects the
            // phone label.
            if (getRegisterInputType().equals("email")) {
                inputTitle = "ایمیل";
            } else {
                inputTitle = "شماره همراه";
            }
            // The message puts the label and the saved input on separate lines.
            sendInfoText.setText("رمز ورود به " + inputTitle + "\n" + getRegisterInput() + "\n" + "ارسال شد.");

            TextView step2Title = (TextView) rootView.findViewById(R.id.step2_title);
            step2Title.setTypeface(font);
            step2Title.setText("تایید " + inputTitle);

            TextView enterPassword = (TextView) rootView.findViewById(R.id.enterPasswordText);
            enterPassword.setTypeface(font);

            TextView resendPassword = (TextView) rootView.findViewById(R.id.resendPasswordText);
            resendPassword.setTypeface(font);

            TextView nextStep = (TextView) rootView.findViewById(R.id.step_two_next_step_text_view);
            nextStep.setTypeface(font);

            TextView previousStep = (TextView) rootView.findViewById(R.id.step_two_prev_step_text_view);
            previousStep.setTypeface(font);

            // The listeners are attached again each time the page is shown, replacing the previous
            // ones.
            nextStep.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitPasswordInput();
                }
            });

            previousStep.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // return to previous page in view pager:
                    cancelRequests(requestTag);
                    goToPreviousPage();
                }
            });
        }
    }

    private void submitPasswordInput() {
        // The typed text is trimmed, and the click is ignored when nothing remains, so an empty
        // password never reaches the server.
        String passwordInput = passwordEditText.getText().toString().trim();
        if (passwordInput.isEmpty()) {
            return;
        }
        submitPassword(passwordInput);
    }

    /**
     * Posts the saved input under its type name as the key, plus the password, to the sessions
     * endpoint. The access_token from the response is stored before the next page is chosen.
     */
    private void submitPassword(final String password) {
        showProgressDialog("در حال ارسال اطلاعات به سرور ...");
        String url = Server.domain + Server.api + "/sessions";
        JSONObject params = new JSONObject();
        try {
            // The key is whatever type string step one saved, so the body might be {"email": ...,
            // "password": ...}.
            params.put(getRegisterInputType(), getRegisterInput());
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The dialog is closed first so that it goes away even when the
                            // response lacks a token.
                            progressDialog.dismiss();
                            // A missing token throws JSONException. The catch below shows an error
                            // toast and leaves the countdown running.
                            String access_token = response.getString("access_token");
                            UserSession.saveToken(context, access_token);
                            // Both branches stop the countdown. The registered path starts the
                            // bookmark sync and the profile fetch, and the other path moves to the
                            // next pager page.
                            if (isRegistrationComplete()) {
                                syncBookmarks();
                                cancelTimer();
                                UserSession.fetchUser(context);
                            } else {
                                goToNextPage();
                                cancelTimer();
                            }
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "خطا", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress dialog is closed on every failure. With no HTTP response, such as a
                // timeout, only the error message is shown.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (error == null) {
                    return;
                }
                if (error.networkResponse == null) {
                    Server.errorHandler(context, error);
                    return;
                }

                // A 401 means a wrong password. The countdown keeps running so the user can try
                // again.
                if (error.networkResponse.statusCode == 401) {
                    Toast.makeText(
                            context, "رمز وارد شده صحیح نمی باشد", Toast.LENGTH_SHORT).show();
                } else {
                    // Any status other than 401 goes to the shared handler and stops the
                    // countdown, so no new password is requested automatically.
                    Server.errorHandler(context, error);
                    countDownTimer.cancel();
                }
            }
        });

        addToRequestQueue(request, requestTag);
    }

    private String getRegisterInputType() {
        // Values saved under REGISTER_DATA by step one. Either method returns null when the key is
        // absent.
        return context.getSharedPreferences("REGISTER_DATA", Context.MODE_PRIVATE)
                .getString("REGISTER_STEP_ONE_INPUT_TYPE", null);
    }

    private String getRegisterInput() {
        return context.getSharedPreferences("REGISTER_DATA", Context.MODE_PRIVATE)
                .getString("REGISTER_STEP_ONE_INPUT", null);
    }

    private void showProgressDialog(String message) {
        // Builds a fresh dialog on every call and stores it in progressDialog, replacing the
        // previous reference.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View dialogView = LayoutInflater.from(context).inflate(R.layout.send_data_to_server_dialog,
                null, false);
        builder.setView(dialogView);

        TextView messageTextView = (TextView) dialogView.findViewById(R.id.message);
        messageTextView.setTypeface(Fonts.get_iran_sans_font(context));
        messageTextView.setText(message);

        ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.send_data_to_server_progress_bar);
        CustomUtils.changeProgressBarColor(progressBar, context);

        progressDialog = builder.create();
        // Touching outside cannot close the dialog, so it stays up until a callback dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void requestNewPassword(String input) {
        // The timer display is reset and the countdown stopped before the request, and the
        // countdown restarts after a successful response or a failed request, which also closes
        // the dialog.
        timerText.setText(R.string.start_time);
        countDownTimer.cancel();

        showProgressDialog("درخواست مجدد رمز عبور ...");
        // The saved input goes directly into the path, as /users/<input>/password, and the PUT has
        // no body.
        String url = Server.domain + Server.api + "/users/" + input + "/password";
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.PUT,
                url,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            progressDialog.dismiss();
                            String status = response.getString("status");
                            // Only a "successful" status restarts the countdown. Any other status,
                            // or a JSONException, leaves it stopped after the dialog closes.
                            if (status.equals("successful")) {
                                // The server's active flag is kept in userActive.
                                userActive = response.getBoolean("active");
                                // start timer:
                                timerText.setText(R.string.start_time);
                                countDownTimer.cancel();
                                startTimer(120 * 1000);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Server.errorHandler(context, error);
                countDownTimer.cancel();
                startTimer(120 * 1000);
            }
        });

        addToRequestQueue(request, requestTag);
    }

    private void resendPassword() {
        String input = getRegisterInput();
        // The request is skipped when step one saved nothing or saved the literal string "null".
        if (input == null) {
            return;
        }
        if (input.equals("null")) {
            return;
        }
        requestNewPassword(input);
    }

    private boolean isRegistrationComplete() {
        return RegisterState.registrationComplete;
    }

    private void markLoggedIn() {
        SharedPreferences.Editor editor =
                context.getSharedPreferences("REGISTER_DATA", Context.MODE_PRIVATE).edit();
        editor.putBoolean("LOGGED_IN", true);
        editor.apply();
    }

    private void syncBookmarks() {
        // The controller returns the ids as a string, with the literal "null" meaning none. A list
        // with ids is uploaded, and an empty list counts as synced at once.
        DatabaseController db = new DatabaseController(context);
        String newsList = db.getBookmarkedNewsIds();
        String headlinesList = db.getBookmarkedHeadlineIds();

        if (!newsList.equals("null")) {
            syncNewsBookmarks(newsList);
        } else {
            newsSynced = true;
        }

        if (!headlinesList.equals("null")) {
            syncHeadlineBookmarks(headlinesList);
        } else {
            headlinesSynced = true;
        }

        // When neither list had ids, no upload callback exists to start the reload, so it is
        // started here. When only one list had ids, its callback starts the reload because the
        // other flag is already set.
        if (newsList.equals("null") && headlinesList.equals("null")) {
            showProgressDialog("در حال دریافت اطلاعات از سرور ...");
            new DatabaseLoadTask(context) {
                @Override
                public void onSyncComplete(boolean result) {
                    if (result) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // start home activity:
                        Toast.makeText(context, "با موفقیت وارد حساب کاربری شدید", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(getContext(), MainActivity.class);
                        // CLEAR_TOP together with NEW_TASK removes the registration screens from
                        // the back stack once MainActivity opens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(context,  "مشکل در دریافت اطلاعات از سرور", Toast.LENGTH_SHORT).show();
                    }
                }
            }.resync();
        }

        // The ids have already been copied into strings, so the asynchronous uploads do not need
        // the open database.
        db.close();
    }

    /**
     * Uploads the news ids in one batch request with the bearer header. Success is recognised only
     * by a response message containing "successfully". Any other message leaves newsSynced false,
     * so the reload is not started.
     */
    private void syncNewsBookmarks(String newsList) {
        String url = Server.domain + Server.api + "/user/bookmarks/news";
        JSONObject params = new JSONObject();
        try {
            params.put("id", newsList);
            params.put("batch", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String message = response.getString("message");
                            if (message.contains("successfully")) {
                                newsSynced = true;
                            }

                            // Only the callback that finds both flags set starts the reload. With
                            // both lists present, whichever response arrives second does it.
                            if (newsSynced && headlinesSynced) {
                                showProgressDialog("در حال دریافت اطلاعات از سرور ...");

                                new DatabaseLoadTask(context) {
                                    @Override
                                    public void onSyncComplete(boolean result) {
                                        if (result) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            // start home activity:
                                            Toast.makeText(context, "با موفقیت وارد حساب کاربری شدید",
                                                    Toast.LENGTH_SHORT).show();
                                            Intent intent = new Intent(getContext(), MainActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                            // The flags are cleared after a successful reload so
                                            // that a later sign-in starts from an unsynced state.
                                            newsSynced = false;
                                            headlinesSynced = false;
                                        } else {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            Toast.makeText(
                                                    context, "مشکل در دریافت اطلاعات از سرور",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }.resync();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only reported. newsSynced stays false, so the reload is not started.
                Server.errorHandler(context, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return UserSession.getAuthHeaders(context);
            }
        };

        addToRequestQueue(request, requestTag);
    }

    /**
     * Mirrors syncNewsBookmarks for headline ids, setting headlinesSynced and sharing the same
     * both-flags check.
     */
    private void syncHeadlineBookmarks(String headlinesList) {
        String url = Server.domain + Server.api + "/user/bookmarks/headlines";
        JSONObject params = new JSONObject();
        try {
            params.put("id", headlinesList);
            params.put("batch", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                url,
                params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String message = response.getString("message");
                            if (message.contains("successfully")) {
                                headlinesSynced = true;
                            }

                            // Same as the news callback: the reload begins only when both uploads
                            // have been confirmed.
                            if (newsSynced && headlinesSynced) {
                                showProgressDialog("در حال دریافت اطلاعات از سرور ...");

                                new DatabaseLoadTask(context) {
                                    @Override
                                    public void onSyncComplete(boolean result) {
                                        if (result) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            // start home activity:
                                            Toast.makeText(context, "با موفقیت وارد حساب کاربری شدید",
                                                    Toast.LENGTH_SHORT).show();
                                            Intent intent = new Intent(getContext(), MainActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                            newsSynced = false;
                                            headlinesSynced = false;
                                        } else {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            Toast.makeText(
                                                    context, "مشکل در دریافت اطلاعات از سرور",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }.resync();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only reported. headlinesSynced stays false, so the reload is not started.
                Server.errorHandler(context, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return UserSession.getAuthHeaders(context);
            }
        };

        addToRequestQueue(request, requestTag);
    }
}
