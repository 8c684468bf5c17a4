/*
 * Shows the profile screen: a header with the user name and avatar read from UserSession's static
 * fields, two text tabs that drive a non-swipable pager, and one button that logs out when a token
 * is stored or opens registration when none is. Each tab click passes the same index to
 * highlightTab and to the pager, so the order of tabViews (about-me, then comments) must match
 * pager positions 0 and 1. Logout sends an authenticated DELETE to the sessions endpoint. Only an
 * exact success message leads to clearing the local tables, resetting the forecast sync marker,
 * clearing the session and relaunching the app. The pager position is saved in onSaveInstanceState
 * and restored in onCreate under the same key.
 */
package profile;

import Utils.Fonts;
import Utils.NoneSwipableViewPager;
import Utils.Server;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalneren.capitan.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import database.DatabaseController;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Map;

import network.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

import profile.editProfile.EditProfileActivity;

import register.RegisterActivity;
import register.UserSession;

public class ProfileActivity extends AppCompatActivity
{
    /**
     * Application context, set at the start of onCreate. Colors, the database, toasts and request
     * headers all use it, so no listener may run before it is assigned.
     */
    private Context appContext;
    private NoneSwipableViewPager viewPager;
    private ImageView loginButton;
    private ImageView editButton;
    /**
     * A tab's index in this list is its pager position. onCreate fills it with about-me at 0 and
     * comments at 1.
     */
    private ArrayList<TextView> tabViews = new ArrayList<>();

    private void showAboutMeTab()
    {
        highlightTab(0);
        // Passing false jumps straight to the page without a smooth scroll.
        viewPager.setCurrentItem(0, false);
    }

    /**
     * Restyles every tab. The selected one gets white text on the primary color, and the rest get
     * primary-colored text on the unselected drawable. An index outside 0..size-1, such as 5,
     * leaves all tabs in the unselected style.
     */
    private void highlightTab(int selectedIndex)
    {
        for (int i = 0; i < tabViews.size(); i++)
            if (i == selectedIndex)
            {
                tabViews.get(i).setTextColor(
                        ContextCompat.getColor(this.appContext, R.color.white));
                tabViews.get(i).setBackgroundColor(
                        ContextCompat.getColor(this.appContext, R.color.colorPrimary));
            } else
            {
                tabViews.get(i).setTextColor(
                        ContextCompat.getColor(this.appContext, R.color.colorPrimary));
                tabViews.get(i).setBackground(ContextCompat
                        .getDrawable(this.appContext, R.drawable.top_predict_item_unselected));
            }
    }

    private void showCommentsTab()
    {
        highlightTab(1);
        viewPager.setCurrentItem(1, false);
    }

    private void openEditProfile()
    {
        Intent intent = new Intent(this.appContext, EditProfileActivity.class);
        // finish() takes this screen off the stack after the edit screen is started.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void sendLogoutRequest()
    {
        // The endpoint is built from the Server base values. The request has a null body, and
        // getHeaders below supplies the auth headers.
        String backendPath = Server.domain + Server.api + "/sessions";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (
                        Request.Method.DELETE, backendPath, (JSONObject) null,
                        new Response.Listener<JSONObject>()
                        {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                try
                                {
                                    // getString throws JSONException when "message" is absent.
                                    // That exception is caught below, so such a response changes
                                    // nothing.
                                    String message = response.getString("message");

                                    if (message == null)
                                        return;

                                    // A message that is the text "null" is ignored in the same way
                                    // as a missing one.
                                    if (message.equals("null"))
                                        return;

                                    // Only this exact text counts as success. Any other message
                                    // leaves local data and the session untouched and shows the
                                    // user nothing.
                                    if (message.equals("Successfully logged out"))
                                    {
                                        // Opens the local database just long enough to empty the
                                        // bookmark, comment-feedback and forecast tables, and
                                        // closes it before continuing.
                                        DatabaseController databaseController = new DatabaseController(appContext);

                                        databaseController.deleteAllBookmarkedNews();
                                        databaseController.deleteAllBookmarkedHeadlines();
                                        databaseController.deleteAllCommentFeedbacks();
                                        databaseController.deleteAllForecasts();

                                        databaseController.close();
                                        // Sets the forecast last-sync entry in SYNC_LOG to
                                        // "NoDate", so the stored sync time no longer refers to
                                        // the forecasts that were just deleted.
                                        appContext.getSharedPreferences("SYNC_LOG", Context.MODE_PRIVATE).edit().putString("FORECASTS_LAST_SYNC", "NoDate").apply();

                                        // The session is cleared before the restart, so the
                                        // relaunched app finds no stored token.
                                        UserSession.clearSession(appContext);
                                        Toast.makeText(appContext, "با موفقیت از حساب کاربری خارج شدید",
                                                Toast.LENGTH_SHORT).show();

                                        restartApp();
                                    }

                                } catch (JSONException e)
                                {
                                    // A parse failure is only logged, and the user gets no
                                    // feedback.
                                    e.printStackTrace();
                                }
                            }
                        },

                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                // Network and HTTP errors go to the shared handler. No local data
                                // is cleared on this path.
                                Server.errorHandler(appContext, error);
                            }

                        })

                {
                    @Override
                    public Map<String, String> getHeaders()
                    {
                        // Attaches the current session's auth headers to the DELETE, so the server
                        // knows which session to end.
                        return UserSession.getAuthHeaders(appContext);
                    }
                };

        // The logout goes on the app's one queue.
        new RequestManager(appContext).addToRequestQueue(jsonObjectRequest, "LOGOUT_REQUEST_TAG");
    }

    // Relaunches the app from its launcher activity.
    private void restartApp()
    {
        Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void openRegister()
    {
        // The profile screen is not finished here, so going back from registration returns to it.
        startActivity(new Intent(appContext, RegisterActivity.class));
    }

    private void onLogoutClick()
    {
        // Local user, cached, saved and history data are wiped once the server has ended the
        // session, so they are kept if the server call fails.
        if (UserSession.hasStoredToken(appContext))
        {
            sendLogoutRequest();

        } else openRegister();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity_layout);

        appContext = getApplicationContext();

        // The same button handles both logout and login. Its icon is switched below when no token
        // is stored.
        loginButton = (ImageView) findViewById(R.id.profile_login);

        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onLogoutClick();
            }
        });

        editButton = (ImageView) findViewById(R.id.profile_edit);

        // The logged-out look is fixed once at creation: the login icon is shown and the edit
        // button is hidden. After a logout the app restarts, which builds this screen again.
        if (!UserSession.hasStoredToken(appContext))
        {
            loginButton.setImageResource(R.drawable.ic_enter_to_app_white_24dp);
            editButton.setVisibility(View.GONE);
        }

        editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openEditProfile();
            }
        });

        TextView userName = findViewById(R.id.profile_user_name);
        userName.setTypeface(Fonts.get_iran_sans_bold_font(this.appContext));

        // A missing user name is stored as the text "null" and is replaced by a fixed guest label.
        String nameText = UserSession.userName.equals("null") ? "کاربر مهمان" : UserSession.userName;
        userName.setText(nameText);

        CircleImageView circleImageView = (CircleImageView) findViewById(R.id.profile_user_avatar);

        // An avatar path of "null" uses the bundled photo. Otherwise Glide loads the path with
        // disk and memory caching turned off, so every load fetches the image again instead of
        // reusing a cached copy.
        if (UserSession.avatarPath.equals("null"))
            circleImageView.setImageResource(R.drawable.profile_photo);
        else
            Glide.with(appContext).load(UserSession.avatarPath)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true).into(circleImageView);

        TextView aboutMeTab = (TextView) findViewById(R.id.profile_about_me);
        TextView commentsTab = (TextView) findViewById(R.id.profile_comments);

        Typeface typeface = Fonts.get_iran_sans_font(this.appContext);

        aboutMeTab.setTypeface(typeface);
        commentsTab.setTypeface(typeface);

        // The order of these two adds fixes the tab indexes used by highlightTab and the pager.
        this.tabViews.add(aboutMeTab);
        this.tabViews.add(commentsTab);

        aboutMeTab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showAboutMeTab();
            }
        });

        commentsTab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showCommentsTab();
            }
        });

        viewPager = (NoneSwipableViewPager) findViewById(R.id.profile_view_pager);
        // The count of 2 must not exceed the positions ProfilePagerAdapter.getItem handles.
        ProfilePagerAdapter adapter = new ProfilePagerAdapter(getSupportFragmentManager(), 2);
        viewPager.setAdapter(adapter);
        // An offscreen limit of 2 keeps both page fragments alive, so switching tabs does not
        // rebuild them.
        viewPager.setOffscreenPageLimit(2);

        // The saved position is restored only after a recreation. On a first launch no tab is
        // highlighted from code, so the starting tab look comes from the layout.
        if (savedInstanceState != null && savedInstanceState.containsKey("VIEW_PAGER_CURRENT_ITEM_POSITION"))
        {
            viewPager.setCurrentItem(savedInstanceState.getInt("VIEW_PAGER_CURRENT_ITEM_POSITION"));
            highlightTab(savedInstanceState.getInt("VIEW_PAGER_CURRENT_ITEM_POSITION"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {

        // Uses the same key that onCreate reads back.
        savedInstanceState.putInt("VIEW_PAGER_CURRENT_ITEM_POSITION", viewPager.getCurrentItem());
        super.onSaveInstanceState(savedInstanceState);
    }
}
