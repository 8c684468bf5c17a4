/*
 * Shows the profile values held in UserSession's static fields as editable text, checks the user
 * name and gender, and sends the filled-in fields to the server as a JSON PUT. On a 200 code it
 * copies the sent values back into UserSession, refreshes the user and returns to ProfileActivity.
 * A progress dialog covers the screen from submit until either callback runs.
 */
package profile.editProfile;

import Utils.CustomUtils;
import Utils.Fonts;
import Utils.Server;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalneren.capitan.R;

import java.util.Map;

import network.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

import profile.ProfileActivity;

import register.UserSession;

/**
 * Edits the profile held by UserSession, sends it to the server and reopens the profile screen.
 */
public class EditProfileActivity extends AppCompatActivity {
    /**
     * The application context is used for fonts, toasts and the request queue. Only the dialog
     * uses the activity.
     */
    private Context appContext;
    private EditText fullName, userName, birthDate, email, phone;
    private RadioGroup genderGroup;
    private AlertDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile_activity_layout);
        appContext = getApplicationContext();

        TextView title = (TextView) findViewById(R.id.edit_profile_title);
        title.setTypeface(Fonts.get_iran_sans_bold_font(appContext));

        // Each field is filled from UserSession before any edit, so the form opens with the stored
        // profile.
        fullName = bindField(R.id.edit_profile_full_name, UserSession.fullName);
        userName = bindField(R.id.edit_profile_user_name, UserSession.userName);
        birthDate = bindField(R.id.edit_profile_birth_date, UserSession.birthDate);
        email = bindField(R.id.edit_profile_email, UserSession.email);
        phone = bindField(R.id.edit_profile_phone, UserSession.phone);

        genderGroup = (RadioGroup) findViewById(R.id.edit_profile_gender);
        // Any gender other than these two leaves both buttons unchecked, so validateAndSubmit will
        // ask for a choice. UserSession.gender must not be a null reference.
        if (UserSession.gender.equals("male")) {
            genderGroup.check(R.id.edit_profile_male);
        } else if (UserSession.gender.equals("female")) {
            genderGroup.check(R.id.edit_profile_female);
        }

        TextView save = (TextView) findViewById(R.id.edit_profile_save);
        save.setTypeface(Fonts.get_iran_sans_font(appContext));
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });
    }

    // A value stored as the text "null" leaves the field empty.
    private EditText bindField(int id, String value) {
        EditText field = (EditText) findViewById(id);
        field.setTypeface(Fonts.get_iran_sans_font(appContext));
        if (!value.equals("null")) {
            field.setText(value);
        }
        return field;
    }

    // Same rules as the register profile page: a 1 to 30 character user name and a gender.
    private void validateAndSubmit() {
        // The trimmed name is the one both checked and sent, so "  abc  " counts as 3 characters
        // and is sent as "abc".
        String username = userName.getText().toString().trim();
        if (username.isEmpty()) {
            Toast.makeText(appContext, "نام کاربری نمی تواند خالی باشد", Toast.LENGTH_SHORT).show();
            return;
        }
        if (username.length() > 30) {
            Toast.makeText(appContext, "نام کاربری نمی تواند بیشتر از 30 کاراکتر باشد", Toast.LENGTH_SHORT).show();
            return;
        }
        // getCheckedRadioButtonId returns -1 when nothing is checked, which fails this test.
        int selectedId = genderGroup.getCheckedRadioButtonId();
        if (selectedId != R.id.edit_profile_male && selectedId != R.id.edit_profile_female) {
            Toast.makeText(appContext, "لطفا جنسیت خود را تعیین کنید", Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            // username and gender are always put, and the other four keys only when their field is
            // not empty.
            params.put("gender", selectedId == R.id.edit_profile_male ? "male" : "female");
            putIfFilled(params, "fullname", fullName);
            putIfFilled(params, "birthdate", birthDate);
            putIfFilled(params, "email", email);
            putIfFilled(params, "tell", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        submitProfile(params);
    }

    /**
     * Leaves empty or blank fields out of the body entirely instead of sending an empty string.
     */
    private void putIfFilled(JSONObject params, String key, EditText field) throws JSONException {
        String value = field.getText().toString().trim();
        if (!value.isEmpty()) {
            params.put(key, value);
        }
    }

    private void submitProfile(final JSONObject params) {
        showProgressDialog();
        String url = Server.domain + Server.api + "/user/profile";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();
                        try {
                            // Any other code only dismisses the dialog and leaves the screen and
                            // UserSession as they were.
                            if (response.getInt("code") == 200) {
                                UserSession.userName = params.getString("username");
                                UserSession.gender = params.getString("gender");
                                // Optional keys that were not sent fall back to the text "null",
                                // the marker that bindField reads as an empty field.
                                UserSession.fullName = params.optString("fullname", "null");
                                UserSession.birthDate = params.optString("birthdate", "null");
                                UserSession.email = params.optString("email", "null");
                                UserSession.phone = params.optString("tell", "null");
                                UserSession.fetchUser(appContext);
                                Toast.makeText(appContext, "اطلاعات حساب کاربری ذخیره شد", Toast.LENGTH_SHORT).show();
                                // CLEAR_TOP clears activities stacked above an existing
                                // ProfileActivity and, without SINGLE_TOP, recreates it so it
                                // shows the new values. finish then closes this screen.
                                startActivity(new Intent(appContext, ProfileActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(appContext, "خطا", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // A 422 gets its own message. Other failures, including those with no network
                // response, go to Server.errorHandler.
                if (error.networkResponse != null && error.networkResponse.statusCode == 422) {
                    Toast.makeText(appContext, "ایمیل، شماره همراه یا نام کاربری انتخاب شده قبلا استفاده شده است",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Server.errorHandler(appContext, error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return UserSession.getAuthHeaders(appContext);
            }
        };

        // Queues the request under a tag through RequestManager, using the application context.
        new RequestManager(appContext).addToRequestQueue(request, "PROFILE_REQUEST_TAG");
    }

    private void showProgressDialog() {
        // Built with the activity rather than appContext, since a dialog needs an activity window.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(appContext).inflate(R.layout.send_data_to_server_dialog, null, false);
        builder.setView(dialogView);

        TextView message = (TextView) dialogView.findViewById(R.id.message);
        message.setTypeface(Fonts.get_iran_sans_font(appContext));
        message.setText("در حال ارسال اطلاعات به سرور ...");

        ProgressBar bar = (ProgressBar) dialogView.findViewById(R.id.send_data_to_server_progress_bar);
        CustomUtils.changeProgressBarColor(bar, appContext);

        progressDialog = builder.create();
        // Taps outside do not close the dialog while the request runs. It is dismissed in both
        // response callbacks.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}
