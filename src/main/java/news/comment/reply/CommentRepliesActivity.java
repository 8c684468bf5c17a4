/*
 * Shows one comment and its replies for a news item, and lets the user post a new reply to that
 * comment. onCreate reads NEWS_ID and COMMENT_ID from the intent and wires the views. It then
 * either restores a saved list or fetches the comment from the server; the response's "data"
 * object becomes the first row and its "replies" array follows. Posting goes submitComment, then
 * the nickname dialog when UserSession.userName is the string "null", then sendComment, which
 * posts the text with reply_to set to the comment id. The comments list is shared with
 * CommentAdapter, so every change mutates that list in place and then notifies the adapter.
 */
package news.comment.reply;

import Utils.CustomUtils;
import Utils.Fonts;
import Utils.Server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalneren.capitan.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import database.DatabaseController;

import java.util.ArrayList;
import java.util.Map;

import news.comment.Comment;
import news.comment.CommentAdapter;
import news.comment.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import register.UserSession;

import network.RequestManager;

public class CommentRepliesActivity extends AppCompatActivity {

	private static final String REQUEST_QUEUE_TAG = "COMMENTS_REQUEST_QUEUE";
	private RequestManager requestManager;
	private Context context;
	/**
	 * Same list object the adapter renders; restoreState replaces it, and so must build a new
	 * adapter around the new list.
	 */
	private ArrayList<Comment> comments = new ArrayList<>();
	private int currentPage = 1;
	/**
	 * Position for the next notifyItemInserted in addComment; it counts only rows added through
	 * addComment, not replies appended in bulk.
	 */
	private int commentCount = 0;
	private boolean loading = false;
	private boolean finished = false;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private CommentAdapter adapter;
	private ProgressBar progressBar;
	private FirebaseAnalytics analytics;
	private EditText commentInput;
	private TextView sendingResponseText;
	private ImageView sendButton;
	/**
	 * Static, so every instance shares these ids and each onCreate overwrites them; getNewsId
	 * reads newsId from elsewhere in the package.
	 */
	private static String newsId;
	private static String commentId;

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// State is saved only when something loaded; an empty list leaves no COMMENTS_ARRAY_LIST
		// key, so onCreate fetches again after recreation.
		if (comments.size() > 0) {
			outState.putParcelableArrayList("COMMENTS_ARRAY_LIST", comments);
			// First visible row, not the exact scroll offset, so restoring lands on the top of
			// that row.
			outState.putInt("COMMENTS_POSITION", layoutManager.findFirstVisibleItemPosition());
			outState.putInt("COMMENTS_PAGE", currentPage);
			outState.putBoolean("COMMENTS_FINISHED", finished);
		}

		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments_activity_layout);
		context = getApplicationContext();
		requestManager = new RequestManager(context);
		analytics = FirebaseAnalytics.getInstance(context);
		progressBar = findViewById(R.id.comments_Activity_progress_bar);
		CustomUtils.changeProgressBarColor(progressBar, context);
		newsId = getIntent().getStringExtra("NEWS_ID");
		commentId = getIntent().getStringExtra("COMMENT_ID");
		Log.i("comment_id", commentId);
		commentInput = findViewById(R.id.comments_activity_comment_edit_text);
		commentInput.setTypeface(Fonts.get_iran_sans_font(context));
		sendButton = findViewById(R.id.comments_activity_comment_send);
		sendingResponseText = findViewById(R.id.comments_activity_comment_sending_response_message);
		sendingResponseText.setTypeface(Fonts.get_iran_sans_font(context));
		setupInputWatcher();
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitComment();
			}
		});
		recyclerView = findViewById(R.id.comments_activity_comments_recycler_view);
		// The adapter gets the same list instance, so later in-place additions show once the
		// adapter is notified.
		adapter = new CommentAdapter(context, comments, newsId, null);
		recyclerView.setAdapter(adapter);
		layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);

		// A restored list skips the network fetch; otherwise the spinner shows and the comment is
		// requested from the server.
		if (savedInstanceState != null && savedInstanceState.containsKey("COMMENTS_ARRAY_LIST"))
			restoreState(savedInstanceState);
		else
			showLoading();
	}

	/**
	 * Converts elements in array order; one malformed element throws and aborts the whole batch,
	 * and an empty array yields an empty list.
	 */
	private ArrayList<Comment> parseComments(JSONArray comments) throws JSONException {

		int length = comments.length();
		ArrayList<Comment> list = new ArrayList<>();

		for (int i = 0; i < length; i++) {
			list.add(parseComment(comments.getJSONObject(i)));
		}

		return list;
	}

	/**
	 * Hides the spinner, restores the saved page and finished flag, rebinds a fresh adapter to the
	 * restored list and scrolls back to the saved first visible row.
	 */
	private void restoreState(Bundle savedInstanceState) {

		progressBar.setVisibility(View.GONE);
		currentPage = savedInstanceState.getInt("COMMENTS_PAGE");
		finished = savedInstanceState.getBoolean("COMMENTS_FINISHED");
		int position = savedInstanceState.getInt("COMMENTS_POSITION");
		comments = savedInstanceState.getParcelableArrayList("COMMENTS_ARRAY_LIST");
		adapter = new CommentAdapter(context, comments, newsId, null);
		recyclerView.setAdapter(adapter);

		recyclerView.scrollToPosition(position);
	}

	public void onBackClicked(View view) {
		onBackPressed();
	}

	/**
	 * The text arrives untrimmed from submitComment; the dialog is inflated fresh each time, so
	 * the optional suffix is added to each hint only once.
	 */
	private void showNickNameDialog(final String text) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.set_nick_name_doalog, null);
		builder.setView(dialogView);

		TextView confirmText = dialogView.findViewById(R.id.comment_nick_name_confirm_text);
		TextView cancelText = dialogView.findViewById(R.id.comment_nick_name_cancel_text);

		CardView confirmBtn = dialogView.findViewById(R.id.comment_nick_name_confirm_button);
		CardView cancelBtn = dialogView.findViewById(R.id.comment_nick_name_cancel_button);

		final EditText nickNameText = dialogView.findViewById(R.id.comment_nick_name_name_edittext);
		final EditText emailText = dialogView.findViewById(R.id.comment_nick_name_email_edittext);

		confirmText.setTypeface(Fonts.get_iran_sans_font(context));
		cancelText.setTypeface(Fonts.get_iran_sans_font(context));
		nickNameText.setHint(nickNameText.getHint() + " (اختیاری) ");
		emailText.setHint(emailText.getHint() + " (اختیاری) ");

        // Prefills the nickname saved by an earlier confirm, if any.
        SharedPreferences local = context.getSharedPreferences("USER_DETAILS", Context.MODE_PRIVATE);
        String nickName = local.getString("NICK_NAME", null);
        if (nickName != null)
            nickNameText.setText(nickName);

		final AlertDialog dialog = builder.create();
		dialog.show();

		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences.Editor editor = context.getSharedPreferences("USER_DETAILS", Context.MODE_PRIVATE).edit();
				// A blank nickname is stored as null, which clears the saved value, and the reply
				// is then sent under "unknown"; "  abc  " is saved and sent as "abc".
				editor.putString("NICK_NAME",
						(!nickNameText.getText().toString().trim().isEmpty()) ? nickNameText.getText().toString().trim() : null);
				editor.apply();
				sendComment(newsId, text,
						(!nickNameText.getText().toString().trim().isEmpty()) ? nickNameText.getText().toString().trim() : "unknown");
	    		dialog.dismiss();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Swaps the input and send button for a sending message until an answer arrives, then posts to
	 * the news item's comments URL with reply_to carrying this screen's comment id.
	 */
	private void sendComment(final String newsId, final String text, String name) {

		sendingResponseText.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.INVISIBLE);
		commentInput.setVisibility(View.INVISIBLE);
		String url = Server.domain + Server.api + "/news/" + newsId + "/comments";
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("nick_name", name);
			jsonObject.put("imei", "03829839021809382108");
			jsonObject.put("content", text);
			jsonObject.put("reply_to", commentId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest request =
				new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// Any answer restores the input and send button; only a "successful"
							// message also confirms the reply.
							sendingResponseText.setVisibility(View.GONE);
							sendButton.setVisibility(View.VISIBLE);
							commentInput.setVisibility(View.VISIBLE);
							// A response without "message" throws into the catch after the views
							// are restored, so no toast appears. A successful reply is not added
							// to the list here.
							if (response.getString("message").equals("successful")) {
								logCommentsEvent(newsId);
								Toast.makeText(context, "نظر شما با موفقیت ارسال شد", Toast.LENGTH_SHORT).show();
								commentInput.clearFocus();
								commentInput.getText().clear();
								recyclerView.requestFocus();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Any error answer brings the input and send button back.
						Server.errorHandler(context, error);
						sendingResponseText.setVisibility(View.GONE);
						sendButton.setVisibility(View.VISIBLE);
						commentInput.setVisibility(View.VISIBLE);
					}
				}) {
					@Override
					public Map<String, String> getHeaders() {
						return UserSession.getAuthHeaders(context);
					}
				};
		// The input is cleared as soon as the request is built, before any answer; an error answer
		// restores the views but not the typed text.
		commentInput.getText().clear();
		requestManager.addToRequestQueue(request, REQUEST_QUEUE_TAG);
	}

	/**
	 * Appends one parsed comment and notifies at the old count before incrementing it; the first
	 * call on an empty screen inserts at 0.
	 */
	private void addComment(JSONObject comment) throws JSONException {
		comments.add(parseComment(comment));
		adapter.notifyItemInserted(commentCount++);
	}

	static String getNewsId() {
		return newsId;
	}

	/**
	 * Any of the six required fields missing throws to the caller. Vote is -1 unless the local
	 * database holds stored feedback for this id.
	 */
	private Comment parseComment(JSONObject comment) throws JSONException {

		Comment cmt = new Comment();

		String id = comment.getString("id");
		String userName = comment.getString("nick_name");
		String text = comment.getString("content");
		int likes = comment.getInt("likes");
		int dislikes = comment.getInt("dislikes");
		String date = comment.getString("date");

		int vote = -1;
		DatabaseController controller = new DatabaseController(context);
		if (controller.hasCommentFeedback(id))
			vote = controller.getCommentFeedback(id);

		User user;

		// If "user" or any of its three fields is absent, the author is left null instead of
		// failing the whole comment.
		try {

			String fullName = comment.getJSONObject("user").getString("fullname");
			String registeredUserName = comment.getJSONObject("user").getString("username");
			String avatarPath = comment.getJSONObject("user").getString("avatar_path");

			user = new User();
			user.setFullName(fullName);
			user.setUserName(registeredUserName);
			user.setAvatarPath(avatarPath);

		} catch (JSONException e) {
			user = null;
		}

		cmt.setCommentId(id);
		cmt.setUserName(userName);
		cmt.setText(text);
		cmt.setLikeCount(likes);
		cmt.setDislikeCount(dislikes);
		cmt.setUserVote(vote);
		cmt.setDate(date);
		cmt.setAuthor(user);

		return cmt;
	}

	/**
	 * Records a "comments" analytics event tagged with the news id after a successful post.
	 */
	private void logCommentsEvent(String newsId) {
		Bundle bundle = new Bundle();
		bundle.putString("news_id", newsId);
		analytics.logEvent("comments", bundle);
	}

	/**
	 * Marks loading and shows the spinner before the fetch; the fetch's callbacks hide the spinner
	 * again.
	 */
	private void showLoading() {
		progressBar.setVisibility(View.VISIBLE);
		loading = true;
		fetchReplies();
	}

	/**
	 * True when current_page equals total_pages, for example 3 of 3. A response without
	 * "pagination" throws.
	 */
	private boolean isLastPage(JSONObject response) throws JSONException {
		return response.getJSONObject("pagination").getInt("current_page")
				==
				response.getJSONObject("pagination").getInt("total_pages");
	}

	private void setupInputWatcher() {

		commentInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				// The visibility checks stop each keystroke from replaying the animation: scale-up
				// runs only when text appears, scale-down only while the button is not already
				// GONE.
				if (commentInput.getText().length() != 0) {

					if (sendButton.getVisibility() == View.VISIBLE)
						return;

					sendButton.setVisibility(View.VISIBLE);
					sendButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.send_icon_scale_up));

				} else {

					if (sendButton.getVisibility() == View.GONE)
						return;

					sendButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.send_icon_scale_down));
					// getAnimation returns the scale-down just started; the button stays visible
					// while it runs and becomes GONE only when it ends.
					sendButton.getAnimation().setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							sendButton.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

	}

	/**
	 * Fetches the comment with its replies; the parent row is inserted first, then the replies are
	 * appended and the whole list is redrawn.
	 */
	private void fetchReplies() {
		String url = Server.domain + Server.api + "/comments/" + commentId;

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				try {
					addComment(response.getJSONObject("data"));
					// A missing or malformed replies array leaves only the parent comment on
					// screen.
					try {
						comments.addAll(parseComments(response.getJSONObject("data").getJSONArray("replies")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					adapter.notifyDataSetChanged();
					progressBar.setVisibility(View.INVISIBLE);
					recyclerView.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Server.errorHandler(context, error);
				// On failure both the spinner and the list are hidden after the shared error
				// handler runs.
				progressBar.setVisibility(View.GONE);
				recyclerView.setVisibility(View.GONE);
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				return UserSession.getAuthHeaders(context);
			}
		};
		requestManager.addToRequestQueue(request, REQUEST_QUEUE_TAG);
	}

	public void submitComment() {

		// Blank or whitespace-only input is rejected with a toast and nothing is sent.
		if (commentInput.getText().toString().trim().isEmpty()) {
			Toast.makeText(context, context.getResources().getString(R.string.comment_filed_can_not_be_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		// The string "null" marks no session user name, so the dialog asks for a nickname first.
		// Otherwise the trimmed text is sent under the session name; "  hi  " goes out as "hi".
		if (UserSession.userName.equals("null"))
			showNickNameDialog(commentInput.getText().toString());
		else
			sendComment(newsId, commentInput.getText().toString().trim(), UserSession.userName);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Every request from this screen shares one tag, so leaving it for good cancels both the
		// fetch and any reply still being sent; a screen only stopped still gets their answers.
		requestManager.cancelAll(REQUEST_QUEUE_TAG);
	}
}
