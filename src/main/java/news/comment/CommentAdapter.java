/*
 * Shows news comments in a RecyclerView, one row per Comment with avatar, display name, text,
 * date, vote counts and a nested list of its replies. When a logged-in user taps like or dislike,
 * the Comment in the shared list changes at once. The vote is then sent to the server through a
 * lazily created Volley queue and recorded in the local database, and notifyItemChanged binds the
 * row again. The Comment's userVote is the shared state: toggleLike and toggleDislike move it
 * between -1, 0 and 1, and updateVoteColors turns it back into button tints on every bind. Reply
 * taps go to the caller's listener, and the more-replies link opens CommentRepliesActivity for
 * that comment.
 */
package news.comment;

import Utils.Fonts;
import Utils.Server;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalneren.capitan.R;

import database.DatabaseController;

import java.util.ArrayList;
import java.util.Map;

import news.comment.reply.CommentRepliesActivity;

import org.json.JSONException;
import org.json.JSONObject;

import register.UserSession;

public class CommentAdapter
        extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    private Context context;
    private ArrayList<Comment> comments;
    private String newsId;
    private CommentReplyListener replyListener;
    /**
     * Created on first use by getRequestQueue and reused for every later feedback request.
     */
    private RequestQueue requestQueue;

    /**
     * These match the values Comment.userVote stores, 1 for liked and 0 for disliked; as
     * compile-time constants they can also serve as switch case labels.
     */
    private final int likeType = 1;
    private final int dislikeType = 0;
    /**
     * Every feedback request gets this tag, so cancelRequests can drop all of them in one call.
     */
    private final String requestTag = "FEEDBACK_REQUEST_TAG";

    /**
     * The list is kept by reference, and vote taps change its Comment objects in place. A null
     * replyListener hides each row's reply button.
     */
    public CommentAdapter( Context context , ArrayList<Comment> comments , String newsId , CommentReplyListener replyListener ) {
        this.context = context;
        this.comments = comments;
        this.newsId = newsId;
        this.replyListener = replyListener;
    }

    @NonNull
    public CommentViewHolder createCommentViewHolder( @NonNull ViewGroup parent , int viewType ) {
        View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.comments_item_layout , parent , false );

        return new CommentViewHolder( view );
    }

    /**
     * Fills a row from the comment at position; the vote click listeners capture that same
     * position and act on the list entry there when tapped.
     */
    public void bindComment( @NonNull CommentViewHolder holder , final int position ) {
        final Comment comment = comments.get( position );

//        bindAvatar
        bindAvatar( holder , comment );

//        bindUserName
        bindUserName( holder , comment );

//        bindCommentData
        holder.commentText.setText( comment.getText() );
        holder.date.setText( comment.getDate() );
        holder.likeCount.setText( String.valueOf( comment.getLikeCount() ) );
        holder.dislikeCount.setText( String.valueOf( comment.getDislikeCount() ) );

//        bindLikeButtons

        holder.likeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                // Voting needs a stored login token; without one, only a short toast is shown and
                // nothing is changed or sent.
                if ( !UserSession.hasStoredToken( context ) ) {
                    Toast.makeText( context , "برای ثبت لایک حتما باید ثبت نام کنید یا وارد حساب کاربری خود شوید" , Toast.LENGTH_SHORT ).show();
                } else {
                    toggleLike( holder.likeButton , holder.dislikeButton , position );
                }
            }
        } );

        holder.dislikeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                if ( !UserSession.hasStoredToken( context ) ) {
                    Toast.makeText( context , "برای ثبت دیسلاک حتما باید ثبت نام کنید یا وارد حساب کاربری خود شوید" , Toast.LENGTH_SHORT ).show();
                } else {
                    toggleDislike( holder.likeButton , holder.dislikeButton , position );
                }
            }
        } );

        // Tints are reset from the stored vote on each bind, so a recycled holder does not keep
        // the previous comment's colors.
        updateVoteColors( holder , comment );

//        bindReplies

        if ( replyListener == null ) {
            holder.replyButton.setVisibility( View.GONE );
        } else {
            holder.replyButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    replyListener.onReplyClick( comment );
                }
            } );
        }


        // A new layout manager and ReplyAdapter are made on each bind, backed directly by this
        // comment's reply list.
        LinearLayoutManager layoutManager = new LinearLayoutManager( context , LinearLayoutManager.VERTICAL , false );
        ReplyAdapter replyAdapter = new ReplyAdapter( context , comment.getReplies() );

        holder.repliesRecycler.setLayoutManager( layoutManager );
        holder.repliesRecycler.setAdapter( replyAdapter );

        // The link shows only for a comment with replies, also on a recycled holder.
        if ( comment.getReplies().size() == 0 ) {
            holder.moreReplies.setVisibility( View.GONE );
        } else {
            holder.moreReplies.setVisibility( View.VISIBLE );
        }

        holder.moreReplies.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The replies screen receives the news id and the comment id as extras, not the
                // Comment object.
                Intent in = new Intent( context , CommentRepliesActivity.class );

                in.putExtra( "NEWS_ID" , newsId );
                in.putExtra( "COMMENT_ID" , comment.getCommentId() );

                context.startActivity( in );
            }
        } );
    }

    @Override
    public void onBindViewHolder( @NonNull CommentViewHolder holder , int position ) {
        bindComment( holder , position );
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder( @NonNull ViewGroup parent , int viewType ) {
        return createCommentViewHolder( parent , viewType );
    }

    public class CommentViewHolder
            extends RecyclerView.ViewHolder {

        TextView userName;
        ImageView userImage;
        TextView date;
        ImageView likeButton;
        ImageView dislikeButton;
        TextView commentText;
        TextView likeCount;
        TextView dislikeCount;
        ImageView replyButton;
        RecyclerView repliesRecycler;
        TextView moreReplies;

        public CommentViewHolder( View itemView ) {
            super( itemView );

            // As an inner class, the holder uses the adapter's context to load fonts. Name, text
            // and link use one typeface; date and counts use the other.
            Typeface commentTypeface = Fonts.get_iran_sans_font( context );
            Typeface dateTypeface = Fonts.get_iran_sans_fa_num_font( context );

            userName = ( TextView ) itemView.findViewById( R.id.comments_item_user_name );
            userImage = ( ImageView ) itemView.findViewById( R.id.comments_item_user_image );
            date = ( TextView ) itemView.findViewById( R.id.comments_item_date );
            likeButton = ( ImageView ) itemView.findViewById( R.id.comments_item_like );
            dislikeButton = ( ImageView ) itemView.findViewById( R.id.comments_item_dislike );
            commentText = ( TextView ) itemView.findViewById( R.id.comments_item_comment );
            likeCount = ( TextView ) itemView.findViewById( R.id.comments_item_like_count );
            dislikeCount = ( TextView ) itemView.findViewById( R.id.comments_item_dislike_count );
            replyButton = ( ImageView ) itemView.findViewById( R.id.comments_item_reply );
            repliesRecycler = ( RecyclerView ) itemView.findViewById( R.id.comments_item_replies_recycler_view );
            moreReplies = ( TextView ) itemView.findViewById( R.id.comments_item_more_replies );

            userName.setTypeface( commentTypeface );
            date.setTypeface( dateTypeface );
            commentText.setTypeface( commentTypeface );
            likeCount.setTypeface( dateTypeface );
            dislikeCount.setTypeface( dateTypeface );
            moreReplies.setTypeface( commentTypeface );
        }
    }

    /**
     * Loads the author's image only when an author exists and its URL is neither null nor the
     * literal text "null". Otherwise the default drawable is set, which also replaces any image
     * left on a recycled holder. Memory and disk caches are skipped, so the image is fetched again
     * on every bind.
     */
    private void bindAvatar( CommentViewHolder holder , Comment comment ) {
        if ( comment.getAuthor() != null && comment.getAuthor().getImageUrl() != null && !comment.getAuthor().getImageUrl().equals( "null" ) ) {

            Glide.with( context ).load( comment.getAuthor().getImageUrl() ).skipMemoryCache( true ).diskCacheStrategy( DiskCacheStrategy.NONE ).centerCrop().into( holder.userImage );
        } else {
            holder.userImage.setImageResource( R.drawable.profile_photo );
        }
    }

    /**
     * Picks the first usable label: author name, then author username, then the fixed fallback
     * label. The literal text "null" counts as missing.
     */
    private void bindUserName( CommentViewHolder holder , Comment comment ) {
        if ( comment.getAuthor() != null ) {
            if ( !comment.getAuthor().getName().equals( "null" ) ) {
                holder.userName.setText( comment.getAuthor().getName() );
            } else if ( !comment.getAuthor().getUserName().equals( "null" ) ) {
                holder.userName.setText( comment.getAuthor().getUserName() );
            } else {
                holder.userName.setText( "کاربر مهمان" );
            }
        } else {
            // Without an author, "null" and "unknown" both show the guest label, as an author
            // without a name does.
            if ( !comment.getUserName().equals( "null" ) && !comment.getUserName().equals( "unknown" ) )
                holder.userName.setText( comment.getUserName() );
            else {
                holder.userName.setText( "کاربر مهمان" );
            }
        }
    }

    /**
     * Applies a like tap according to the comment's current vote. From 1, the vote is removed on
     * the server and locally, and likes drop by one, so 5 becomes 4. From -1, a like is sent and
     * likes rise, so 5 becomes 6. From 0, a like is sent, likes rise and dislikes drop, so 5 and 3
     * become 6 and 2. Any other vote value matches no case and leaves the model unchanged.
     */
    private void toggleLike( ImageView likeButton , ImageView dislikeButton , int position ) {
        Comment comment = comments.get( position );
        int colorId;

        switch ( comment.getUserVote() ) {
            case likeType:
                removeFeedback( comment.getCommentId() );

                comments.get( position ).setUserVote( -1 );
                comments.get( position ).setLikeCount( comments.get( position ).getLikeCount() - 1 );

                colorId = ContextCompat.getColor( context , android.R.color.transparent );

                likeButton.setColorFilter( colorId );
                break;

            case -1:
                sendFeedback( likeType , comment.getCommentId() );

                comments.get( position ).setUserVote( likeType );
                comments.get( position ).setLikeCount( comments.get( position ).getLikeCount() + 1 );

                colorId = ContextCompat.getColor( context , R.color.colorPrimary );

                likeButton.setColorFilter( colorId );
                break;

            case dislikeType:
                sendFeedback( likeType , comment.getCommentId() );

                comments.get( position ).setUserVote( likeType );
                comments.get( position ).setLikeCount( comments.get( position ).getLikeCount() + 1 );
                comments.get( position ).setDislikeCount( comments.get( position ).getDislikeCount() - 1 );

                colorId = ContextCompat.getColor( context , R.color.colorPrimary );

                likeButton.setColorFilter( colorId );
                break;
        }

        // Rebinding the row shows the new counts and reapplies the tints through updateVoteColors.
        notifyItemChanged( position );

        // The dislike tint is cleared in every case, because after a like tap the vote is 1 or -1,
        // never disliked.
        dislikeButton.setColorFilter( ContextCompat.getColor( context , android.R.color.transparent ) );
    }

    /**
     * Mirrors toggleLike for the dislike button. From 0, the vote is removed and dislikes drop by
     * one. From -1, a dislike is sent and dislikes rise. From 1, a dislike is sent, dislikes rise
     * and likes drop, so 5 likes and 3 dislikes become 4 and 4. A newly set dislike is tinted red.
     */
    private void toggleDislike( ImageView likeButton , ImageView dislikeButton , int position ) {
        Comment comment = comments.get( position );
        int colorId;

        switch ( comment.getUserVote() ) {
            case dislikeType:
                removeFeedback( comment.getCommentId() );

                comments.get( position ).setUserVote( -1 );
                comments.get( position ).setDislikeCount( comments.get( position ).getDislikeCount() - 1 );

                colorId = ContextCompat.getColor( context , android.R.color.transparent );

                dislikeButton.setColorFilter( colorId );
                break;

            case -1:
                sendFeedback( dislikeType , comment.getCommentId() );

                comments.get( position ).setUserVote( dislikeType );
                comments.get( position ).setDislikeCount( comments.get( position ).getDislikeCount() + 1 );

                colorId = ContextCompat.getColor( context , R.color.red );

                dislikeButton.setColorFilter( colorId );
                break;

            case likeType:

                sendFeedback( dislikeType , comment.getCommentId() );

                comments.get( position ).setUserVote( dislikeType );
                comments.get( position ).setDislikeCount( comments.get( position ).getDislikeCount() + 1 );
                comments.get( position ).setLikeCount( comments.get( position ).getLikeCount() - 1 );

                colorId = ContextCompat.getColor( context , R.color.red );

                dislikeButton.setColorFilter( colorId );
                break;
        }

        notifyItemChanged( position );

        // After a dislike tap the vote is 0 or -1, so the like tint is cleared.
        likeButton.setColorFilter( ContextCompat.getColor( context , android.R.color.transparent ) );
    }

    /**
     * Maps the vote to tints: -1 clears both buttons, 0 shows dislike in red, and 1 shows like in
     * the primary color. A tint is cleared by applying a transparent color filter. Any other value
     * leaves the current tints as they are.
     */
    private void updateVoteColors( CommentViewHolder holder , Comment comment ) {
        int colorId;

        switch ( comment.getUserVote() ) {
            case -1:
                colorId = ContextCompat.getColor( context , android.R.color.transparent );

                holder.dislikeButton.setColorFilter( colorId );
                holder.likeButton.setColorFilter( colorId );

                break;

            case dislikeType:
                colorId = ContextCompat.getColor( context , R.color.red );
                holder.dislikeButton.setColorFilter( colorId );

                colorId = ContextCompat.getColor( context , android.R.color.transparent );

                holder.likeButton.setColorFilter( colorId );
                break;

            case likeType:
                colorId = ContextCompat.getColor( context , R.color.colorPrimary );
                holder.likeButton.setColorFilter( colorId );

                colorId = ContextCompat.getColor( context , android.R.color.transparent );
                holder.dislikeButton.setColorFilter( colorId );
                break;
        }
    }

    /**
     * POSTs a JSON body holding only the vote type to the comment's feedbacks URL with the
     * session's auth headers, then records the vote in the local database.
     */
    private void sendFeedback( final int type , final String commentId ) {
        String url = Server.domain + Server.api + "/news/" + newsId + "/comments/" + commentId + "/feedbacks";

        JSONObject body = new JSONObject();
        try {
            body.put( "type" , type );
        } catch ( JSONException e ) {
            e.printStackTrace();
        }

        // A successful response is not read, since the caller has already changed the model.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse( JSONObject response ) {

            }
        };

        // Failures go to Server.errorHandler with this context; the local vote and counts are not
        // rolled back.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error ) {
                Server.errorHandler( context , error );
            }
        };

        JsonObjectRequest request = new JsonObjectRequest( Request.Method.POST , url , body , responseListener , errorListener ) {
            @Override
            public Map< String, String> getHeaders() {
                return UserSession.getAuthHeaders( context );
            }
        };

        addTaggedRequest( request , requestTag );

        // The local record is written right after the request is queued, without waiting for the
        // server's answer, and the database helper is closed after this one write.
        DatabaseController db = new DatabaseController( context );

        db.insertCommentFeedback( commentId , type );

        db.close();
    }

    /**
     * Sends DELETE to the same feedbacks URL with auth headers and removes the local record for
     * the comment; the response is read as a string and ignored.
     */
    private void removeFeedback( final String commentId ) {
        String url = Server.domain + Server.api + "/news/" + newsId + "/comments/" + commentId + "/feedbacks";

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse( String response ) {

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse( VolleyError error ) {
                Server.errorHandler( context , error );
            }
        };

        StringRequest request = new StringRequest( Request.Method.DELETE , url ,
                responseListener , errorListener ) {

            @Override
            public Map< String, String> getHeaders() {
                return UserSession.getAuthHeaders( context );
            }
        };

        addTaggedRequest( request , requestTag );

        DatabaseController db = new DatabaseController( context );

        db.deleteCommentFeedback( commentId );

        db.close();
    }

    /**
     * Tags the request and adds it to the shared queue, which sends it asynchronously.
     */
    private void addTaggedRequest( Request request , String tag ) {
        request.setTag( tag );

        getRequestQueue().add( request );
    }

    private void cancelRequests( String tag ) {
        getRequestQueue().cancelAll( tag );
    }

    /**
     * Builds the queue from the adapter's context the first time it is needed.
     */
    private RequestQueue getRequestQueue() {
        if ( requestQueue == null ) {
            requestQueue = Volley.newRequestQueue( context );
        }

        return requestQueue;
    }
}
