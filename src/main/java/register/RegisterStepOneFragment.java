/*
 * Takes an email or phone number, saves the text and its kind in the "REGISTER_DATA" preferences
 * for the later pages, and sends a PUT to the server's password path for that text while a modal
 * progress dialog shows. On a reply it stores the "active" flag in RegisterState and moves the
 * register pager to index 1. On an error it passes the error to Server.errorHandler. The context
 * is captured in onCreateView, so that method must run before any submit. The request queue is
 * created on the first send and stopped in onDestroy.
 */
package register;

import Utils.CustomUtils;
import Utils.Fonts;
import Utils.Server;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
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
import com.jalneren.capitan.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First register page: takes an email or a phone number, stores it for the next pages and asks
 * the server to send a one-time password to it.
 */
public class RegisterStepOneFragment extends Fragment {
    /**
     * Tags this fragment's requests so that onDestroy cancels only these requests.
     */
    private final String requestTag = "REGISTER_STEP_ONE_TAG";
    /**
     * The inflated view's context. The toast, the preferences, the queue and the dialog all use
     * it.
     */
    private Context context;
    private EditText input;
    /**
     * The dialog from the latest send. Both response callbacks dismiss it, and each submit builds
     * a new one.
     */
    private AlertDialog progressDialog;
    /**
     * Null until the first request, then reused for every later submit.
     */
    private RequestQueue requestQueue;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.register_step_1, container, false);
        context = rootView.getContext();
        Typeface font = Fonts.get_iran_sans_font(context);

        TextView title = (TextView) rootView.findViewById(R.id.step1_title);
        title.setTypeface(font);

        input = (EditText) rootView.findViewById(R.id.emailOrPhoneEditText);
        input.setTypeface(font);

        TextView nextStep = (TextView) rootView.findViewById(R.id.step_one_next_step_text_view);
        nextStep.setTypeface(font);
        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInput();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cancelled when the fragment goes, not at stop, so a code requested before the app was
        // left still arrives; the queue is this fragment's own, so its threads end with it.
        if (requestQueue != null) {
            requestQueue.cancelAll(requestTag);
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Text with "@" is taken as an email, anything else as a phone number ("tell").
     */
    private void submitInput() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(context, "ایمیل یا شماره همراه خود را وارد کنید", Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("REGISTER_DATA", Context.MODE_PRIVATE).edit();
        editor.putString("REGISTER_STEP_ONE_INPUT_TYPE", text.contains("@") ? "email" : "tell");
        editor.putString("REGISTER_STEP_ONE_INPUT", text);
        // commit writes synchronously, so both values are stored before the request goes out and
        // before any later page reads them.
        editor.commit();
        requestPassword(text);
    }

    private void requestPassword(String text) {
        showProgressDialog();
        String url = Server.domain + Server.api + "/users/" + text + "/password";
        // The cast picks the constructor that takes a JSON body, and that body is null here, so
        // the PUT carries no content.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog is dismissed first so it closes both when parsing succeeds
                        // and when it fails.
                        progressDialog.dismiss();
                        try {
                            // getBoolean throws when "active" is missing or not a boolean. In that
                            // case the catch shows a toast and the pager stays on this page.
                            RegisterState.registrationComplete = response.getBoolean("active");
                            // The reply can arrive after the fragment is detached. The flag is
                            // still stored, but with no activity there is no pager to move.
                            if (getActivity() == null) {
                                return;
                            }
                            ViewPager pager = (ViewPager) getActivity().findViewById(R.id.register_view_pager);
                            // Index 1 is the password page in the order RegisterActivity adds the
                            // pages. The false value switches pages without animation.
                            pager.setCurrentItem(1, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "خطا", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Server.errorHandler(context, error);
            }
        });
        // The tag must be set before the request is queued so that cancelAll in onDestroy matches
        // it.
        request.setTag(requestTag);
        getRequestQueue().add(request);
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    private void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The view is inflated with no parent because the dialog builder attaches it.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.send_data_to_server_dialog, null, false);
        builder.setView(dialogView);

        TextView message = (TextView) dialogView.findViewById(R.id.message);
        message.setTypeface(Fonts.get_iran_sans_font(context));
        message.setText("درخواست رمز ورود ...");

        ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.send_data_to_server_progress_bar);
        CustomUtils.changeProgressBarColor(progressBar, context);

        progressDialog = builder.create();
        // Only touches outside the dialog are blocked from closing it. Closing the dialog never
        // cancels the request, which keeps running either way.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}
