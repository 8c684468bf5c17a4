/*
 * Receives the comment whose reply button was tapped in a comment row.
 */
package news.comment;

public interface CommentReplyListener {
    void onReplyClick(Comment comment);
}
