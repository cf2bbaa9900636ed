package kd.epm.eb.common.permission;

/**
 * A member of a controlled dimension with neither permission gets false from both methods.
 */
public interface IMemberPermCache {
    /** True for a member with read and no write permission in a controlled dimension. */
    boolean isOnlyReadperm(String dimNumber, String memberNumber);

    /** True when the dimension is not controlled or the member has write permission. */
    boolean hasWritePerm(String dimNumber, String memberNumber);
}
