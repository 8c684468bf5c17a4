/*
 * Fetches the signed-in user's comments from the server page by page and shows each one's text and
 * date in a RecyclerView. onCreateView builds the list and requests page 1 if a token is stored,
 * and a scroll listener requests the next page once the last row is visible. The fields loading,
 * lastPage and page are shared by the listener and the response handler, which keeps one request
 * in flight at a time and stops after the last page. onDestroy cancels pending requests by tag.
 */
package profile.comments;

import Utils.CustomUtils;
import Utils.Fonts;
import Utils.Server;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.jalneren.capitan.R;

import java.util.ArrayList;
import java.util.Map;

import news.comment.Comment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import register.UserSession;

/**
 * The signed-in user's comments, a page at a time as the list is scrolled to its end.
 */
public class UserCommentsFragment extends Fragment {
    /**
     * Every request gets this tag so that onDestroy can cancel them all together.
     */
    private final String requestTag = "USER_COMMENTS_REQUEST_TAG";
    private Context context;
    private RequestQueue requestQueue;
    private ProgressBar progressBar;
    private TextView message;
    private CommentsAdapter adapter;
    /**
     * Grows by one page per response and is read directly by CommentsAdapter.
     */
    private ArrayList<Comment> comments = new ArrayList<>();
    private int page = 1;
    /**
     * Starts as true so that scrolling sends nothing until page 1 answers. When no token is stored
     * it stays true, and the listener never fetches.
     */
    private boolean loading = true;
    private boolean lastPage = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_comments_fragment_layout, container, false);
        context = view.getContext();

        message = (TextView) view.findViewById(R.id.user_comments_message);
        message.setTypeface(Fonts.get_iran_sans_bold_font(context));

        progressBar = (ProgressBar) view.findViewById(R.id.user_comments_progress_bar);
        CustomUtils.changeProgressBarColor(progressBar, context);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.user_comments_recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CommentsAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Skips while a request is pending or after the server has reported the last page.
                if (loading || lastPage) {
                    return;
                }
                // Fires when the visible rows reach the end. With 20 items and 6 visible starting
                // at position 14, 6 + 14 = 20 >= 20, so the next page loads.
                if (layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition() >= layoutManager.getItemCount()) {
                    // Is set before the request goes out so scroll events in the meantime do not
                    // send duplicates. ++page moves the field to the new page before the call.
                    loading = true;
                    loadPage(++page);
                }
            }
        });

        if (UserSession.hasStoredToken(context)) {
            loadPage(page);
        } else {
            showMessage(R.string.login_for_comments);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // The queue is created only by the first loadPage, so it is null when no token was stored.
        if (requestQueue != null) {
            requestQueue.cancelAll(requestTag);
            requestQueue.stop();
        }
        super.onDestroy();
    }

    private void loadPage(int page) {
        progressBar.setVisibility(View.VISIBLE);
        // The parameter shadows the field, and the URL uses the value passed in, for example
        // page=2.
        String url = Server.domain + Server.api + "/user/comments?page=" + page;

        // The cast to JSONObject selects the constructor overload that takes a JSON body, and no
        // body is sent for this GET.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            JSONArray data = response.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                // A missing key in any item throws and ends the handler at that
                                // item.
                                comments.add(parseComment(data.getJSONObject(i)));
                            }
                            JSONObject pagination = response.getJSONObject("meta").getJSONObject("pagination");
                            // current_page 3 with total_pages 3 sets lastPage, so no further
                            // requests go out.
                            lastPage = pagination.getInt("current_page") >= pagination.getInt("total_pages");
                            loading = false;
                            adapter.notifyDataSetChanged();
                            if (comments.isEmpty()) {
                                showMessage(R.string.no_comments);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // A 401 shows the login message, and every other failure goes to
                // Server.errorHandler.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    showMessage(R.string.login_for_comments);
                } else {
                    Server.errorHandler(context, error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return UserSession.getAuthHeaders(context);
            }
        };

        request.setTag(requestTag);
        // Is created lazily and then reused for every later page.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        requestQueue.add(request);
    }

    /**
     * Copies six keys into a new Comment. getString and getInt throw JSONException when a key is
     * missing.
     */
    private Comment parseComment(JSONObject object) throws JSONException {
        Comment comment = new Comment();
        comment.setCommentId(object.getString("id"));
        comment.setUserName(object.getString("nick_name"));
        comment.setText(object.getString("content"));
        comment.setLikeCount(object.getInt("likes"));
        comment.setDislikeCount(object.getInt("dislikes"));
        comment.setDate(object.getString("date"));
        return comment;
    }

    private void showMessage(int text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    private class CommentsAdapter extends RecyclerView.Adapter<CommentViewHolder> {
        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CommentViewHolder(LayoutInflater.from(context).inflate(R.layout.user_comments_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position) {
            Comment comment = comments.get(position);
            holder.text.setText(comment.getText());
            holder.date.setText(comment.getDate());
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }
    }

    private class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        TextView date;

        CommentViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.user_comments_item_text);
            date = (TextView) itemView.findViewById(R.id.user_comments_item_date);
            text.setTypeface(Fonts.get_iran_sans_font(context));
            date.setTypeface(Fonts.get_iran_sans_fa_num_font(context));
        }
    }
}
