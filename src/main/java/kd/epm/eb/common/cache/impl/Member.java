package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * A member in one hierarchy: the dimension's own, or a view's. A member that is in views too has
 * one instance per hierarchy, each with its own parent and children.
 */
public class Member extends BaseCache {
    private final String auditTrailUse;
    private final String datatype;
    /**
     * Null for a top member.
     */
    private Member parent;
    private final List<Member> children = new ArrayList<>();

    public Member(Long id, String number, String name, String auditTrailUse, String datatype) {
        super(id, number, name);
        this.auditTrailUse = auditTrailUse;
        this.datatype = datatype;
    }

    /** A copy of the member's data without its place in a hierarchy (for a view). */
    Member copy() {
        // Parent and children are left out, so linking the copy into a view never changes the
        // dimension's hierarchy.
        return new Member(getId(), getNumber(), getName(), auditTrailUse, datatype);
    }

    void setParent(Member parent) {
        this.parent = parent;
        // Also adds this member to the parent's children. The parent must not be null, and a
        // second call adds the member twice.
        parent.children.add(this);
    }

    List<Member> getChildren() {
        return children;
    }

    /** Numbers from the top of the hierarchy down to this member, joined with "!". */
    public String getLongNumber() {
        // Example: top T, child A, grandchild B gives "T!A!B". This is recursive, so parents must
        // not form a cycle.
        return parent == null ? getNumber() : parent.getLongNumber() + "!" + getNumber();
    }

    public boolean isLeaf() {
        // A leaf only in this hierarchy; the same member may have children in another view.
        return children.isEmpty();
    }

    /** The leaf descendants (not the member itself). */
    public List<Member> getLeaf() {
        List<Member> result = new ArrayList<>();
        for (Member m : getDescendants()) {
            if (m.isLeaf()) {
                result.add(m);
            }
        }
        return result;
    }

    /** The member and all its descendants. */
    public List<Member> getAllMembers() {
        List<Member> result = new ArrayList<>();
        result.add(this);
        result.addAll(getDescendants());
        return result;
    }

    /**
     * Depth first, each child before its own descendants. The member itself is not included.
     */
    List<Member> getDescendants() {
        List<Member> result = new ArrayList<>();
        for (Member child : children) {
            result.add(child);
            result.addAll(child.getDescendants());
        }
        return result;
    }

    /** The field "use" of an AuditTrail member. */
    public String getAuditTrailUse() {
        return auditTrailUse;
    }

    /** The field "datatype" of a Metric member (MetricDataTypeEnum index). */
    public String getDatatype() {
        return datatype;
    }
}
