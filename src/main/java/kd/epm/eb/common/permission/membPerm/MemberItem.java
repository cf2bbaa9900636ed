/*
 * Immutable member reference: an include flag, an id and a number, all fixed at construction.
 */
package kd.epm.eb.common.permission.membPerm;

public class MemberItem {
    // false leaves the item out of DimMemberPermChecker.check (the callers pass true)
    private final boolean include;
    private final Long id;
    private final String number;

    public MemberItem(boolean include, Long id, String number) {
        this.include = include;
        this.id = id;
        this.number = number;
    }

    public boolean isInclude() {
        return include;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        // Shows the number with the id in parentheses, e.g. number A with id 5 prints A(5); a null
        // part prints as null.
        return number + "(" + id + ")";
    }
}
