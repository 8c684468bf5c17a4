/*
 * Lists the replies of one comment, each as a single text line made of name, colon and reply text,
 * with the part after the name drawn in the reply color. CommentAdapter creates one per bound
 * comment over that comment's replies list, so rows read that list directly and its size sets the
 * item count.
 */
package news.comment;

import Utils.Fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalneren.capitan.R;

import java.util.ArrayList;

public class ReplyAdapter
        extends RecyclerView.Adapter<ReplyAdapter.ReplyViewHolder> {

    private Context context;
    private ArrayList<Comment> replies;

    public ReplyAdapter( Context context , ArrayList<Comment> replies ) {
        this.context = context;
        this.replies = replies;
    }

    /**
     * Follows the same order as CommentAdapter's name rule. It starts from the fallback label and
     * uses the author's name, or else the author's username, when that is not the literal "null".
     * Without an author, it uses the comment's userName unless that is "null" or "unknown".
     */
    private String getDisplayName( Comment comment ) {
        String displayName = "کاربر مهمان";

        if ( comment.getAuthor() != null ) {
            if ( !comment.getAuthor().getName().equals( "null" ) ) {
                displayName = comment.getAuthor().getName();
            } else if ( !comment.getAuthor().getUserName().equals( "null" ) ) {
                displayName = comment.getAuthor().getUserName();
            }
        } else {
            if ( !comment.getUserName().equals( "null" ) && !comment.getUserName().equals( "unknown" ) )
                displayName = comment.getUserName();
        }

        return displayName;
    }

    public void bindReply( @NonNull ReplyViewHolder holder , final int position ) {
        Comment reply = replies.get( position );

        String commentContent = getDisplayName( reply ) + " : " + reply.getText();

        Spannable content = new SpannableString( commentContent );

        // The span starts two characters past the name, skipping the space and colon, so the color
        // covers the space after the colon and the text. For name "Ali" and text "hi", the line
        // "Ali : hi" has length 8 and the span runs from 5 to 8.
        content.setSpan( new ForegroundColorSpan( ContextCompat.getColor( context , R.color.reply_text_color ) ) , getDisplayName( reply ).length() + 2 , content.length() , 0 );

        holder.contentText.setText( content );
    }

    @NonNull
    public ReplyViewHolder createReplyViewHolder( @NonNull ViewGroup parent , int viewType ) {
        // Inflates with the adapter's context rather than the parent's.
        View view = LayoutInflater.from( context ).inflate( R.layout.reply_item_layout , parent , false );

        return new ReplyViewHolder( view );
    }

    @Override
    public void onBindViewHolder( @NonNull ReplyViewHolder holder , int position ) {
        bindReply( holder , position );
    }

    class ReplyViewHolder
            extends RecyclerView.ViewHolder {

        TextView contentText;

        public ReplyViewHolder( View itemView ) {
            super( itemView );

            // Finds the single text view once per holder and sets its font from the adapter's
            // context.
            contentText = ( TextView ) itemView.findViewById( R.id.reply_item_content );

            Typeface typeface = Fonts.get_iran_sans_font( context );

            contentText.setTypeface( typeface );
        }
    }

    @Override
    public int getItemCount() {
        return replies.size();
    }

    @NonNull
    @Override
    public ReplyViewHolder onCreateViewHolder( @NonNull ViewGroup parent , int viewType ) {
        return createReplyViewHolder( parent , viewType );
    }
}
