/*
 * Holds one news comment (its id, poster name, text, like and dislike counts, the current user's
 * vote, dates, an optional author and its own nested replies) and can pass it through an Android
 * Parcel. writeToParcel and the Parcel constructor are a pair that must write and read the same
 * fields in the same order. Replies travel as a typed list rebuilt through CREATOR, so a whole
 * reply tree is copied in one pass.
 */
package news.comment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Comment
        implements Parcelable {

    private String commentId;
    private String userName;
    private String text;
    private int likeCount;
    private int dislikeCount;
    // -1 = no vote, 0 = disliked, 1 = liked
    private int userVote = -1;
    private String date;
    private User author;
    private String sentAt;
    private String editedAt;

    /**
     * Starts as an empty list, so a comment made with the no-argument constructor reports zero
     * replies when its size is read instead of having no list.
     */
    private ArrayList<Comment> replies = new ArrayList<>();

    public Comment() {

    }

    public String getCommentId() {
        return commentId;
    }

    public void setLikeCount( int likeCount ) {
        this.likeCount = likeCount;
    }

    public void setCommentId( String commentId ) {
        this.commentId = commentId;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to that list show up here.
     */
    public void setReplies( ArrayList<Comment> replies ) {
        this.replies = replies;
    }

    public void setAuthor( User author ) {
        this.author = author;
    }

    public String getUserName() {
        return userName;
    }

    public void setDislikeCount( int dislikeCount ) {
        this.dislikeCount = dislikeCount;
    }

    public void setUserName( String userName ) {
        this.userName = userName;
    }

    public String getText() {
        return text;
    }

    public void setUserVote( int userVote ) {
        this.userVote = userVote;
    }

    public void setText( String text ) {
        this.text = text;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setDate( String date ) {
        this.date = date;
    }

    public int describeContents() {
        return 0;
    }

    public int getDislikeCount() {
        return dislikeCount;
    }

    public void setSentAt( String sentAt ) {
        this.sentAt = sentAt;
    }

    public int getUserVote() {
        return userVote;
    }

    public void setEditedAt( String editedAt ) {
        this.editedAt = editedAt;
    }

    public String getDate() {
        return date;
    }

    public User getAuthor() {
        return author;
    }

    public String getSentAt() {
        return sentAt;
    }

    public String getEditedAt() {
        return editedAt;
    }

    public ArrayList<Comment> getReplies() {
        return replies;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; Parcel values carry no names, so
     * a field moved or added on one side only shifts every later read.
     */
    protected Comment( Parcel in ) {
        commentId = in.readString();
        userName = in.readString();
        text = in.readString();
        likeCount = in.readInt();
        dislikeCount = in.readInt();
        userVote = in.readInt();
        date = in.readString();
        // The author is read with User's class loader so its nested Parcelable class can be found
        // and rebuilt.
        author = in.readParcelable( User.class.getClassLoader() );
        sentAt = in.readString();
        editedAt = in.readString();
        // Each reply is rebuilt by this same constructor through CREATOR, so any nesting depth
        // that was written comes back.
        replies = in.createTypedArrayList( CREATOR );
    }

    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( commentId );
        dest.writeString( userName );
        dest.writeString( text );
        dest.writeInt( likeCount );
        dest.writeInt( dislikeCount );
        dest.writeInt( userVote );
        dest.writeString( date );
        dest.writeParcelable( author, flags );
        dest.writeString( sentAt );
        dest.writeString( editedAt );
        dest.writeTypedList( replies );
    }

    /**
     * Android uses this to rebuild comments from a Parcel, and the constructor above uses it for
     * the reply list.
     */
    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel( Parcel in ) {
            return new Comment( in );
        }

        @Override
        public Comment[] newArray( int size ) {
            return new Comment[size];
        }
    };
}
