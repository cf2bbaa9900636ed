/*
 * Serves as a hash key for a dimension and member number pair: equality and hash use both fields
 * and accept nulls, so an instance built afresh from member text finds the equal one stored in
 * relation maps and sets.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.Objects;

/**
 * A member of a dimension, as a relation names it.
 */
public class RelationMember {
    private final String dimNumber;
    private final String memberNumber;

    public RelationMember(String dimNumber, String memberNumber) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RelationMember)) {
            return false;
        }
        RelationMember other = (RelationMember) o;
        return Objects.equals(dimNumber, other.dimNumber) && Objects.equals(memberNumber, other.memberNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimNumber, memberNumber);
    }
}
