/*
 * Holds one dimension's members, indexed by number and by id, and its views; ModelCacheHelper
 * fills these maps through the package-private getters, and getMember then resolves a number in
 * the dimension's own hierarchy or in one view's.
 */
package kd.epm.eb.common.cache.impl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

public class Dimension extends BaseCache {
    /**
     * Keyed by number in load order; membersById holds the same member objects keyed by id.
     */
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<Long, Member> membersById = new HashMap<>();
    private final Map<Long, View> views = new HashMap<>();

    public Dimension(Long id, String number, String name) {
        super(id, number, name);
    }

    /** True when the number is one of the SysDimensionEnum numbers. */
    public boolean isPreset() {
        for (SysDimensionEnum e : SysDimensionEnum.values()) {
            if (e.getNumber().equals(getNumber())) {
                return true;
            }
        }
        return false;
    }

    /** The member in that view's hierarchy; a null (or 0) view id means the dimension's own. */
    public Member getMember(Long viewId, String number) {
        if (IDUtils.isNull(viewId)) {
            return members.get(number);
        }
        View view = views.get(viewId);
        // An unknown view id gives null rather than falling back to the dimension's own members.
        return view == null ? null : view.getMembers().get(number);
    }

    Map<String, Member> getMembers() {
        return members;
    }

    Map<Long, Member> getMembersById() {
        return membersById;
    }

    Map<Long, View> getViews() {
        return views;
    }
}
