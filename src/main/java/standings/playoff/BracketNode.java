package standings.playoff;

/**
 * A node of the knock-out tree; the root holds the final, its children the matches feeding it.
 */
public class BracketNode {
    private BracketNode left;
    private BracketNode right;
    /**
     * Null until setMatch is called, as are the children until set.
     */
    private Match match;

    public BracketNode getLeft() {
        return left;
    }

    public void setLeft(BracketNode left) {
        this.left = left;
    }

    public BracketNode getRight() {
        return right;
    }

    public void setRight(BracketNode right) {
        this.right = right;
    }

    public Match getMatch() {
        return match;
    }

    public void setMatch(Match match) {
        this.match = match;
    }
}
