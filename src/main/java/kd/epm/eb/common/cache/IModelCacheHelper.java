package kd.epm.eb.common.cache;

import java.util.List;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.spread.template.IBaseEntry;

/**
 * The dimensions, members and views of one model. A null or 0 view id means the dimension's own
 * hierarchy; lookups of unknown dimensions or members give null (or an empty list).
 */
public interface IModelCacheHelper {
    IBaseEntry getModelobj();

    Dimension getDimension(String dimNumber);

    List<Dimension> getDimensionList();

    /**
     * Looks in the dimension's own hierarchy, not a view.
     */
    Member getMember(String dimNumber, String memberNumber);

    /**
     * Ids are looked up in the dimension's own hierarchy only.
     */
    Member getMember(String dimNumber, Long memberId);

    Member getMember(String dimNumber, Long viewId, String memberNumber);

    /** The members a RangeEnum value selects around the member, in that view's hierarchy. */
    List<Member> getMember(String dimNumber, Long viewId, String memberNumber, int range);

    /**
     * The own-hierarchy members in load order, as a new list.
     */
    List<Member> getMembers(String dimNumber);
}
