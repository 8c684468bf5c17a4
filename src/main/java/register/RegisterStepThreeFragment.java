/*
 * Collects the third registration step (username, gender, an optional avatar and the contact kind
 * not entered in step one), sends it to the server, and moves the register ViewPager on to its
 * final page. Pressing the next text calls validateAndSubmit, which either writes the avatar to
 * the cache and uploads it through OkHttp before calling submitProfile, or calls submitProfile
 * straight away; a body code of 200 then leads to goToFinalStep. The avatar picker dialog starts a
 * camera or gallery activity, and onActivityResult stores the shrunk bitmap in avatarBitmap, which
 * submission reads later. onCreateView must run first, since it sets the context and views that
 * every other method uses, and progressDialog is shared between submission and the network
 * callbacks.
 */
package register;

import Utils.CustomUtils;
import Utils.Fonts;
import Utils.Server;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.jalneren.capitan.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import de.hdodenhof.circleimageview.CircleImageView;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Third page of the register ViewPager; it holds the chosen avatar between the picker result and
 * submission, and owns a Volley queue whose tagged requests it cancels in onDestroy.
 */
public class RegisterStepThreeFragment extends Fragment {

    /**
     * Tag put on every Volley request through addRequest, so cancelRequests in onDestroy can drop
     * only this fragment's requests.
     */
    private final String tag = "REGISTER_STEP_THREE_TAG";

    /**
     * Both codes are constant expressions, being final fields set from literals, which is what
     * lets onActivityResult use them as switch case labels; they must stay distinct so the two
     * results are told apart.
     */
    private final int galleryRequestCode = 1;
    private final int cameraRequestCode = 2;

    private CardView avatarButton;
    private CircleImageView avatarImage;
    private Context context;

    /**
     * Null means no avatar is chosen, and validateAndSubmit then skips the upload; it is set by
     * onActivityResult and cleared by removeAvatar or by a failed load.
     */
    private Bitmap avatarBitmap;

    private EditText usernameInput;
    private EditText emailOrPhoneInput;

    private RadioGroup genderGroup;

    /**
     * Created anew by each showProgressDialog call and dismissed from the success, failure and
     * error paths of both network calls.
     */
    private AlertDialog progressDialog;

    /**
     * Created lazily by getRequestQueue from the fragment's context, so nothing may be queued
     * before onCreateView has set that context.
     */
    private RequestQueue requestQueue;

    /**
     * Content Uri of the MediaStore row made for the camera shot; it is kept in a field because
     * the camera writes the photo there, and onActivityResult reads it back from this field.
     */
    private Uri imageUri;

    /**
     * Returns a new bitmap of the same pixel size but with heavy JPEG loss: the image is encoded
     * at quality 10 out of 100 and decoded again, so the result holds less detail than the
     * original.
     */
    private Bitmap compressBitmap(Bitmap uncompressedAvatar) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        uncompressedAvatar.compress(Bitmap.CompressFormat.JPEG, 10, stream);
        byte[] array = stream.toByteArray();
        return BitmapFactory.decodeByteArray(array, 0, array.length);

    }

    /**
     * Writes avatarBitmap as PNG into the app cache under the given name and returns that file, or
     * null when createNewFile reports the name already exists. validateAndSubmit passes a random
     * UUID as the name, so each upload gets a fresh file.
     */
    private File saveAvatarFile(String fileName) throws IOException {

        // Empties the cache directory first, so earlier avatar files are removed and the newest
        // one is the only one left to upload.
        clearCacheDir();
        File avatarFile = new File(context.getCacheDir(), fileName);

        if (!avatarFile.createNewFile()) return null;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 is ignored and the bitmap is written in
        // full.
        avatarBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);

        byte[] bitmapData = stream.toByteArray();

        FileOutputStream outputStream = new FileOutputStream(avatarFile);
        outputStream.write(bitmapData);
        outputStream.flush();
        outputStream.close();

        return avatarFile;
    }


    /**
     * Reads the stream as UTF-8 and joins its lines with no separator between them, so input such
     * as "a\nb" comes back as "ab". A null stream or any read error gives an empty string, and
     * errors are only logged.
     */
    private static String readStream(InputStream is) {
        String response = "";
        if (is == null) return "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            response = sb.toString();
            reader.close();
        } catch (Exception e) {
            Log.e("InputStream", "Error : " + e.toString());
        }
        return response;
    }

    /**
     * Tags the request so cancelRequests can find it, then adds it to the lazily built queue.
     */
    private void addRequest(Request request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }


    /**
     * Posts the avatar file as a multipart form and, only when the upload succeeds, chains on to
     * submitProfile with the username and gender it was given. Each failure ends in onFailure,
     * which closes the dialog and shows a toast, so the profile is not sent in that case.
     */
    private void uploadAvatar(File avatar, final String username, final String gender) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // All three timeouts are five minutes, so a slow upload over a weak link is not cut off.
        clientBuilder.connectTimeout(5, TimeUnit.MINUTES).writeTimeout(5, TimeUnit.MINUTES).readTimeout(5, TimeUnit.MINUTES);
        OkHttpClient client = clientBuilder.build();

        // The server receives the file in a form field named "avatar", with the file's UUID name
        // as its filename and a generic image media type.
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("avatar", avatar.getName(), RequestBody.create(MediaType.parse("image/*"), avatar))
                .build();

        // The same session headers that submitProfile sends through Volley are reused here for the
        // OkHttp call.
        Headers headers = Headers.of(UserSession.getAuthHeaders(context));

        client.newCall(
                new okhttp3.Request.Builder()
                        .url(Server.domain + Server.api + "/user/avatar")
                        .headers(headers)
                        .post(requestBody)
                        .build()
        )
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull okhttp3.Response response) {
                        // Success is judged by the HTTP reason phrase of the response, not by a
                        // code in the body as submitProfile does.
                        if (response.message().equals("OK")) {
                            submitProfile(username, gender);
                        }

                        else {
                            // A response with any other reason phrase goes down the same path as a
                            // network failure, with that phrase as the exception message.
                            onFailure(call, new IOException(response.message()));
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        // OkHttp calls back on its own thread, so the dialog is closed and the toast
                        // shown on the main thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(context, "مشکل در آپلود عکس", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    /**
     * Sends username and gender, plus the contact field from this step when it is not blank. The
     * request is a PUT with the session headers.
     */
    private void submitProfile(final String username, final String gender) {

        // Profile update endpoint, built from the same Server base parts as the avatar upload.
        String url = Server.domain + Server.api + "/user/profile";

        JSONObject params = new JSONObject();

        try {
            params.put("username", username);
            params.put("gender", gender);

            // A blank or whitespace-only contact field leaves both contact keys out, so only
            // username and gender are sent.
            if (!emailOrPhoneInput.getText().toString().trim().isEmpty()) {

                // Step one stored which contact kind was given there; the field on this page holds
                // the other kind, so a step-one "tell" sends this input as "email", and a step-one
                // "email" sends it as "tell".
                if (getInputType().equals("tell")) {
                    params.put("email", emailOrPhoneInput.getText().toString());
                }

                if (getInputType().equals("email")) {
                    params.put("tell", emailOrPhoneInput.getText().toString());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Volley delivers both listeners on the main thread, so they can dismiss the dialog and
        // show toasts directly.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            progressDialog.dismiss();
                            // The outcome is read from a "code" field in the JSON body. Only 200
                            // moves to the final step; any other value just closes the dialog, and
                            // a missing field ends up in the catch below.
                            int code = response.getInt("code");
                            if (code == 200) {
                                goToFinalStep();
                            }

                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(context, "خطا", Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The contact kind is named the same way as the input hint in onCreateView, so a
                // duplicate message refers to the field the user actually filled.
                String contactKind = getInputType().equals("email") ? "شماره همراه" : "ایمیل";

                // Errors without an HTTP response, such as timeouts or no connection, only close
                // the dialog and show no message.
                if (error == null) return;
                if (error.networkResponse == null) return;


                int responseCode = error.networkResponse.statusCode;
                if (responseCode == 0) return;
                // Status 422 gets its own toast about the chosen username or contact already being
                // used; every other status is handed to Server.errorHandler.
                if (responseCode == 422) {
                    String msg = contactKind + " یا نام کاربری انتخاب شده قبلا استفاده شده است";
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                } else {
                    Server.errorHandler(context, error);
                }


            }
        }) {

            // Volley asks for headers when it sends the request, so the session headers are read
            // at that moment rather than when the request is built.
            @Override
            public Map<String, String> getHeaders() {
                return UserSession.getAuthHeaders(context);
            }

        };

        addRequest(request, tag);
    }

    /**
     * Checks the form before any network work: the trimmed username must be 1 to 30 characters, so
     * 31 is rejected, and a gender radio button must be checked. Each failed check shows a toast
     * and returns without opening the dialog.
     */
    private void validateAndSubmit() {

        String username = usernameInput.getText().toString().trim();

        if (username.isEmpty()) {
            Toast.makeText(context, "نام کاربری نمی تواند خالی باشد", Toast.LENGTH_SHORT).show();
            return;
        }

        if (username.length() > 30) {
            Toast.makeText(context, "نام کاربری نمی تواند بیشتر از 30 کاراکتر باشد", Toast.LENGTH_SHORT).show();
            return;
        }

        // The checked id is compared with the two radio button ids; -1, meaning no button is
        // checked, falls through to the else branch.
        int selectedId = genderGroup.getCheckedRadioButtonId();

        String gender;

        if (selectedId == R.id.maleRadioButton) {
            gender = "male";
        } else if (selectedId == R.id.femailRadioButton) {
            gender = "female";
        } else {
            Toast.makeText(context, "لطفا جنسیت خود را تعیین کنید", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is shown before the branch so that it stays up across both requests of the
        // avatar path and closes only in their callbacks.
        showProgressDialog();

        try {
            // With an avatar, the order is save file, upload, then profile; without one, only the
            // profile request is sent.
            if (avatarBitmap != null) {
                String fileName = UUID.randomUUID().toString();
                File avatarFile = saveAvatarFile(fileName);
                uploadAvatar(avatarFile, username, gender);
            } else {
                submitProfile(username, gender);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and shows a modal progress dialog and stores it in progressDialog, where the network
     * callbacks find it to dismiss it.
     */
    private void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = LayoutInflater.from(context).inflate(R.layout.send_data_to_server_dialog, null, false);
        builder.setView(v);

        TextView title = (TextView) v.findViewById(R.id.message);
        Typeface font = Fonts.get_iran_sans_font(context);
        title.setTypeface(font);

        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.send_data_to_server_progress_bar);
        CustomUtils.changeProgressBarColor(progressBar, context);
        progressDialog = builder.create();
        // Touching outside does not close it, so the user cannot go on while a request is still
        // running.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Moves the register ViewPager back to page index 1 without the scroll animation. It returns
     * early when the fragment is detached, because then there is no activity holding the pager.
     */
    private void goToPreviousStep() {
        if (getActivity() == null) return;
        ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.register_view_pager);
        viewPager.setCurrentItem(1, false);
    }

    /**
     * Closes the progress dialog, then jumps the pager to page index 3 without animation, unless
     * the fragment is no longer attached.
     */
    private void goToFinalStep() {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (getActivity() == null) return;
        ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.register_view_pager);
        viewPager.setCurrentItem(3, false);
    }

    /**
     * Returns the contact kind saved under REGISTER_STEP_ONE_INPUT_TYPE in the REGISTER_DATA
     * preferences, or null if nothing is stored there; callers compare it with "email" and "tell".
     */
    private String getInputType() {
        SharedPreferences preferences = context.getSharedPreferences("REGISTER_DATA", Context.MODE_PRIVATE);
        return preferences.getString("REGISTER_STEP_ONE_INPUT_TYPE", null);
    }

    /**
     * Returns the raw value saved under REGISTER_STEP_ONE_INPUT in the same preferences file, or
     * null when it is absent.
     */
    private String getStepOneInput() {
        SharedPreferences preferences = context.getSharedPreferences("REGISTER_DATA", Context.MODE_PRIVATE);
        return preferences.getString("REGISTER_STEP_ONE_INPUT", null);
    }

    /**
     * Creates the queue on first use and returns the same instance afterwards, so every request
     * and the stop in onDestroy act on one queue.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    private boolean hasReadStoragePermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasWriteStoragePermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for both storage permissions through Dexter. A permanent denial shows a long toast from
     * resources; when every permission is granted, the flow goes on to takePhotoWithCamera.
     */
    private void requestStoragePermissions() {
        Dexter.withActivity(getActivity())
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.isAnyPermissionPermanentlyDenied()) {
                    Toast.makeText(context, context.getString(R.string.permanent_report), Toast.LENGTH_LONG).show();
                } else if (report.areAllPermissionsGranted()) {
                    takePhotoWithCamera();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // The request goes on straight away with the system dialog, without showing the
                // user any explanation first.
                token.continuePermissionRequest();
            }
        }).check();
    }

    /**
     * Does nothing if no request was ever queued, because the queue is only created on first use.
     */
    private void cancelRequests(String tag) {
        if (requestQueue != null) requestQueue.cancelAll(tag);
    }

    private void releaseResources() {

    }

    /**
     * Shows a dialog with three choices: camera, gallery, and removing the current avatar. The
     * camera and gallery choices close the dialog before starting their activity.
     */
    private void showAvatarPicker() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View v = LayoutInflater.from(context).inflate(R.layout.select_avatar_dialog, null);
        builder.setView(v);

        TextView selectFromCamera = (TextView) v.findViewById(R.id.select_avatar_dialog_select_from_camera);
        TextView selectFromGallery = (TextView) v.findViewById(R.id.select_avatar_dialog_select_from_gallery);
        TextView removeAvatar = (TextView) v.findViewById(R.id.select_avatar_dialog_remove_avatar);


        Typeface font = Fonts.get_iran_sans_font(context);

        selectFromCamera.setTypeface(font);
        selectFromGallery.setTypeface(font);
        removeAvatar.setTypeface(font);

        // Built before the listeners are attached so the click handlers can refer to this final
        // dialog and dismiss it.
        final AlertDialog dialog = builder.create();

        selectFromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                takePhotoWithCamera();
            }
        });

        selectFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                pickFromGallery();
            }
        });

        // Removing clears avatarBitmap and swaps the views back without closing the dialog.
        removeAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAvatar();
            }
        });

        dialog.show();
    }

    /**
     * Starts a pick from the media store's images when both storage permissions are held, and
     * otherwise asks for them. The result arrives in onActivityResult under galleryRequestCode.
     */
    private void pickFromGallery() {
        if (hasReadStoragePermission() && hasWriteStoragePermission()) {
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                // The crop, size, aspect and scale extras are requests that only some picker apps
                // honor; onActivityResult scales the image to 500x500 either way.
                intent.putExtra("crop", "true");
                intent.putExtra("outputX", 200);
                intent.putExtra("outputY", 200);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale", true);
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String imageFileName = "IMAGE_" + timeStamp + "_";
                File storageDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
                File image = File.createTempFile(
                        imageFileName,  /* prefix */
                        ".jpg",         /* suffix */
                        storageDir      /* directory */
                );
                // A timestamped empty JPEG file is created in the public Pictures directory and
                // passed as the output target for the picked image.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                // An IOException from creating the file, or a null, is caught below and reported
                // with a generic toast instead of starting the picker.
                startActivityForResult(intent, galleryRequestCode);
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
                Toast.makeText(context, "خطا", Toast.LENGTH_SHORT).show();
            }
        } else {
            requestStoragePermissions();
        }
    }

    /**
     * Starts the camera app when both storage permissions are held, and otherwise asks for them;
     * the result comes back under cameraRequestCode.
     */
    private void takePhotoWithCamera() {
        if (hasReadStoragePermission() && hasWriteStoragePermission()) {

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "New Picture");
            values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
            // Inserts an empty row in the media store to obtain a Uri the camera writes the full
            // photo to, and keeps that Uri for onActivityResult.
            imageUri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.putExtra("crop", "true");
            intent.putExtra("outputX", 200);
            intent.putExtra("outputY", 200);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            // If no installed app handles the capture intent, nothing is started and no message is
            // shown.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                startActivityForResult(intent, cameraRequestCode);
            }
        } else {
            requestStoragePermissions();
        }
    }

    /**
     * Clears the chosen avatar and shows the add button in place of the image, so the next submit
     * sends the profile without an upload.
     */
    private void removeAvatar() {
        avatarBitmap = null;
        avatarImage.setVisibility(View.INVISIBLE);
        avatarButton.setVisibility(View.VISIBLE);
    }

    /**
     * Deletes each entry directly inside the app cache directory; listFiles returns null when the
     * directory cannot be read, and then nothing is done.
     */
    private void clearCacheDir() {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Inflates the step layout, stores the context, applies the shared font and wires the avatar,
     * next, previous and gender views. Both the empty avatar button and the avatar image open the
     * same picker.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.register_step_3, container, false);

        // Every other method uses this context, including the preference reads and the request
        // queue, so they all depend on this view having been created.
        context = view.getContext();

        Typeface font = Fonts.get_iran_sans_font(context);

        TextView stepThreeTitle = (TextView) view.findViewById(R.id.step3_title);
        stepThreeTitle.setTypeface(font);

        TextView userAvatarText = (TextView) view.findViewById(R.id.user_avatar_text);
        userAvatarText.setTypeface(font);

        avatarButton = (CardView) view.findViewById(R.id.user_avatar_button);
        avatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarPicker();
            }
        });

        avatarImage = (CircleImageView) view.findViewById(R.id.user_avatar);
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarPicker();
            }
        });

        TextView genderText = (TextView) view.findViewById(R.id.genderText);
        genderText.setTypeface(font);

        emailOrPhoneInput = (EditText) view.findViewById(R.id.emailOrPhoneEditTextStep3);
        emailOrPhoneInput.setCursorVisible(true);
        emailOrPhoneInput.setTypeface(font);
        // The hint names the contact kind not given in step one, using the same choice as the
        // error message in submitProfile.
        emailOrPhoneInput.setHint(getInputType().equals("email") ? "شماره همراه" : "ایمیل");

        TextView nextStep = (TextView) view.findViewById(R.id.step_three_next_step_text_view);
        TextView prevStep = (TextView) view.findViewById(R.id.step_three_prev_step_text_view);

        nextStep.setText("پایان");
        nextStep.setTypeface(font);
        prevStep.setTypeface(font);

        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });

        prevStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPreviousStep();
            }
        });

        RadioButton maleRadioButton = (RadioButton) view.findViewById(R.id.maleRadioButton);
        RadioButton femailRadioButton = (RadioButton) view.findViewById(R.id.femailRadioButton);

        maleRadioButton.setTypeface(font);
        femailRadioButton.setTypeface(font);

        usernameInput = (EditText) view.findViewById(R.id.usernameEditText);
        usernameInput.setCursorVisible(true);
        usernameInput.setTypeface(font);

        genderGroup = (RadioGroup) view.findViewById(R.id.genderRadioGroup);

        return view;
    }

    @Override
    public void onDestroy() {
        // Cancelled when the fragment goes, not at stop, so a profile sent before the app was left
        // is still answered; the queue is this fragment's own, so its threads end with it.
        cancelRequests(tag);
        if (requestQueue != null) requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Loads the returned image, shrinks it with compressBitmap, scales it to exactly 500x500 and
     * shows it in place of the avatar button. A 1000x750 photo, for example, becomes a 500x500
     * square, so the aspect ratio is not kept.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case galleryRequestCode:
                // A cancelled pick leaves the current avatar as it is.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // For the gallery, the image is read from the Uri in the returned intent;
                        // a missing intent or Uri raises NullPointerException and takes the error
                        // path.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), intent.getData());
                        bitmap = compressBitmap(bitmap);
                        bitmap = Bitmap.createScaledBitmap(bitmap, 500, 500, true);
                        avatarBitmap = bitmap;
                        avatarImage.setImageBitmap(bitmap);
                        avatarImage.setVisibility(View.VISIBLE);
                        avatarButton.setVisibility(View.INVISIBLE);

                    } catch (IOException | NullPointerException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "خطا در بارگزاری", Toast.LENGTH_SHORT).show();
                        avatarBitmap = null;
                    }

                }
                break;
            // As with the gallery, a cancelled capture skips the whole block and leaves the
            // current avatar in place.
            case cameraRequestCode:

                if (resultCode == Activity.RESULT_OK) {
                    try {

                        // For the camera, the image is read from the Uri saved in
                        // takePhotoWithCamera, because the camera writes the photo there.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
                        bitmap = compressBitmap(bitmap);
                        bitmap = Bitmap.createScaledBitmap(bitmap, 500, 500, true);

                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                        String imageFileName = "IMAGE_" + timeStamp + "_";
                        File storageDir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES);
                        File image = File.createTempFile(
                                imageFileName,  /* prefix */
                                ".jpg",         /* suffix */
                                storageDir      /* directory */
                        );
                        avatarBitmap = bitmap;
                        avatarImage.setImageBitmap(bitmap);
                        avatarImage.setVisibility(View.VISIBLE);
                        avatarButton.setVisibility(View.INVISIBLE);

                    } catch (IOException | NullPointerException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "خطا در بارگزاری", Toast.LENGTH_SHORT).show();
                        // A failed load clears any earlier avatar but leaves the views as they
                        // were.
                        avatarBitmap = null;
                    }

                }

                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
}
