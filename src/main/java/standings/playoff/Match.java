package standings.playoff;

import java.util.ArrayList;

import Predict.Fixture;

/**
 * One knock-out tie: one or two legs, the node ids of the two ties feeding it and of its parent.
 */
public class Match {
    /**
     * The id that children and parent in other matches refer to.
     */
    private String nodeId;
    private Fixture firstLeg;
    // null for a single-match tie
    private Fixture secondLeg;
    /**
     * Node ids of the ties feeding this one, not the Match objects.
     */
    private ArrayList<String> children;
    private String parent;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Fixture getFirstLeg() {
        return firstLeg;
    }

    public void setFirstLeg(Fixture firstLeg) {
        this.firstLeg = firstLeg;
    }

    public Fixture getSecondLeg() {
        return secondLeg;
    }

    public void setSecondLeg(Fixture secondLeg) {
        this.secondLeg = secondLeg;
    }

    public ArrayList<String> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<String> children) {
        this.children = children;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }
}
