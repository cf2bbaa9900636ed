/*
 * Builds an in-memory copy of one model's dimension tree: the constructor first reads every
 * dimension, then each member entity once for all the dimensions sharing it, and only then the
 * views, whose members are copies of the already loaded ones with their own parent links. Parent
 * ids are gathered while rows are read and linked in a second pass, so row order does not matter.
 * After construction this class only reads the maps: lookups resolve a dimension by number, then a
 * member by number or id, and the range lookup walks the parent-child links.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.IBaseEntry;

/**
 * Loads a model's dimensions (epm_dimension), their members (each dimension's member entity) and
 * views (eb_dimensionview, eb_viewmember) once, when it is created.
 */
public class ModelCacheHelper implements IModelCacheHelper {
    /**
     * Member entity used when a non-preset dimension has no membermodel of its own.
     */
    private static final String USERDEFINED_MEMBER_ENTITY = "epm_userdefinedmembertree";

    private final Long modelId;
    /**
     * Keyed by dimension number in load order, which getDimensionList keeps; a repeated number
     * keeps the last dimension read.
     */
    private final Map<String, Dimension> dimensions = new LinkedHashMap<>();

    public ModelCacheHelper(Long modelId) {
        this.modelId = modelId;
        loadDimensions();
        // Must follow loadDimensions: views are matched to loaded dimensions and copy members from
        // their id maps, so running it first would find no dimensions and load no views.
        loadViews();
    }

    private QFilter modelFilter() {
        return new QFilter("model", "=", modelId);
    }

    private void loadDimensions() {
        // member entity -> its dimensions, so an entity shared by several dimensions is read once
        Map<String, List<Dimension>> byEntity = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.loadFromCache("epm_dimension",
                "id,number,name,model,membermodel", new QFilter[]{modelFilter()}).values()) {
            Dimension dim = new Dimension(row.getLong("id"), row.getString("number"), row.getString("name"));
            dimensions.put(dim.getNumber(), dim);
            String entity = row.getString("membermodel");
            if (StringUtils.isEmpty(entity)) {
                // Example: a preset dimension with no membermodel reads its enum's member tree
                // entity, while any other reads the user-defined entity.
                entity = dim.isPreset() ? SysDimensionEnum.valueOf(dim.getNumber()).getMemberTreemodel() : USERDEFINED_MEMBER_ENTITY;
            }
            byEntity.computeIfAbsent(entity, k -> new ArrayList<>()).add(dim);
        }
        for (Map.Entry<String, List<Dimension>> entry : byEntity.entrySet()) {
            List<Dimension> dims = entry.getValue();
            // Parents are linked only after all the entity's rows are read, since a child row can
            // come before its parent's row.
            Map<Dimension, Map<Long, Long>> parents = new HashMap<>();
            for (DynamicObject row : BusinessDataServiceHelper.loadFromCache(entry.getKey(),
                    "id,number,name,model,dimension,parent,use,datatype", new QFilter[]{modelFilter()}).values()) {
                Dimension dim = findDimension(dims, IDUtils.toLong(row.get("dimension")));
                if (dim == null) {
                    continue;
                }
                Member member = new Member(row.getLong("id"), row.getString("number"), row.getString("name"),
                        row.getString("use"), row.getString("datatype"));
                // A repeated member number keeps the last row in the number map, while both rows
                // stay reachable by id.
                dim.getMembers().put(member.getNumber(), member);
                dim.getMembersById().put(member.getId(), member);
                // The parent id may be null; linkParents then finds no parent and leaves a top
                // member.
                parents.computeIfAbsent(dim, k -> new HashMap<>()).put(member.getId(), IDUtils.toLong(row.get("parent")));
            }
            for (Map.Entry<Dimension, Map<Long, Long>> dimParents : parents.entrySet()) {
                linkParents(dimParents.getKey().getMembersById(), dimParents.getValue());
            }
        }
    }

    // A row without a dimension id belongs to the entity's only dimension, if it has one.
    private static Dimension findDimension(List<Dimension> dims, Long dimId) {
        if (IDUtils.isNull(dimId)) {
            return dims.size() == 1 ? dims.get(0) : null;
        }
        for (Dimension dim : dims) {
            if (dimId.equals(dim.getId())) {
                return dim;
            }
        }
        return null;
    }

    private void loadViews() {
        // Views name their dimension by id, so the dimensions are indexed by id here.
        Map<Long, Dimension> dimsById = new HashMap<>();
        for (Dimension dim : dimensions.values()) {
            dimsById.put(dim.getId(), dim);
        }
        Map<Long, View> views = new HashMap<>();
        Map<Long, Dimension> viewDims = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.loadFromCache("eb_dimensionview",
                "id,number,name,model,dimension,source", new QFilter[]{modelFilter()}).values()) {
            Dimension dim = dimsById.get(IDUtils.toLong(row.get("dimension")));
            if (dim == null) {
                continue;
            }
            View view = new View(row.getLong("id"), row.getString("number"), row.getString("name"));
            dim.getViews().put(view.getId(), view);
            views.put(view.getId(), view);
            viewDims.put(view.getId(), dim);
        }
        // With no views the eb_viewmember query is skipped, so its in filter never gets an empty
        // id list.
        if (views.isEmpty()) {
            return;
        }
        // view id -> (member id -> its copy in the view), and member id -> parent member id
        Map<Long, Map<Long, Member>> viewMembers = new HashMap<>();
        Map<Long, Map<Long, Long>> viewParents = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.loadFromCache("eb_viewmember", "id,view,memberid,parent",
                new QFilter[]{new QFilter("view", "in", new ArrayList<>(views.keySet()))}).values()) {
            Long viewId = IDUtils.toLong(row.get("view"));
            Dimension dim = viewDims.get(viewId);
            // Only a member already loaded for the view's dimension can join the view; other rows
            // are dropped.
            Member base = dim == null ? null : dim.getMembersById().get(IDUtils.toLong(row.get("memberid")));
            if (base == null) {
                continue;
            }
            // A fresh copy per view, so the parent links set below change neither the dimension's
            // hierarchy nor other views.
            Member member = base.copy();
            views.get(viewId).getMembers().put(member.getNumber(), member);
            viewMembers.computeIfAbsent(viewId, k -> new HashMap<>()).put(member.getId(), member);
            viewParents.computeIfAbsent(viewId, k -> new HashMap<>()).put(member.getId(), IDUtils.toLong(row.get("parent")));
        }
        for (Map.Entry<Long, Map<Long, Long>> entry : viewParents.entrySet()) {
            linkParents(viewMembers.get(entry.getKey()), entry.getValue());
        }
    }

    // member id -> parent member id; a parent that is not among the members leaves a top member
    private static void linkParents(Map<Long, Member> byId, Map<Long, Long> parents) {
        for (Map.Entry<Long, Long> link : parents.entrySet()) {
            Member parent = byId.get(link.getValue());
            // A self-link is skipped so no member becomes its own parent, which would make
            // getLongNumber recurse without end. Example: links {1->null, 2->1, 3->3} make 1 the
            // parent of 2 and leave 1 and 3 at the top.
            if (parent != null && !link.getKey().equals(link.getValue())) {
                byId.get(link.getKey()).setParent(parent);
            }
        }
    }

    @Override
    public IBaseEntry getModelobj() {
        // The model object is a lambda that yields only this cache's model id.
        return () -> modelId;
    }

    @Override
    public Dimension getDimension(String dimNumber) {
        return dimNumber == null ? null : dimensions.get(dimNumber);
    }

    @Override
    public List<Dimension> getDimensionList() {
        // A new list per call, so callers may change it without touching the cache; the Dimension
        // objects themselves are shared.
        return new ArrayList<>(dimensions.values());
    }

    @Override
    public Member getMember(String dimNumber, String memberNumber) {
        // A null view id selects the dimension's own hierarchy.
        return getMember(dimNumber, (Long) null, memberNumber);
    }

    @Override
    public Member getMember(String dimNumber, Long memberId) {
        Dimension dim = getDimension(dimNumber);
        return dim == null || memberId == null ? null : dim.getMembersById().get(memberId);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String memberNumber) {
        Dimension dim = getDimension(dimNumber);
        return dim == null || memberNumber == null ? null : dim.getMember(viewId, memberNumber);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String memberNumber, int range) {
        // Example with A over B and C, and B over D: 20 gives B, C; 30 gives A, B, C; 40 gives B,
        // D, C; 50 gives A, B, D, C; 60 gives D, C. An unknown member gives an empty list.
        Member member = getMember(dimNumber, viewId, memberNumber);
        if (member == null) {
            return new ArrayList<>(0);
        }
        List<Member> result = new ArrayList<>();
        if (range == RangeEnum.VALUE_20.getValue()) {
            result.addAll(member.getChildren());
        } else if (range == RangeEnum.VALUE_30.getValue()) {
            result.add(member);
            result.addAll(member.getChildren());
        } else if (range == RangeEnum.VALUE_40.getValue()) {
            result.addAll(member.getDescendants());
        } else if (range == RangeEnum.VALUE_50.getValue()) {
            result.addAll(member.getAllMembers());
        } else if (range == RangeEnum.VALUE_60.getValue()) {
            result.addAll(member.getLeaf());
        } else {
            // VALUE_10, and any other value: the member alone
            result.add(member);
        }
        return result;
    }

    @Override
    public List<Member> getMembers(String dimNumber) {
        Dimension dim = getDimension(dimNumber);
        // A copy in the dimension's load order; an unknown dimension gives an empty list, never
        // null.
        return dim == null ? new ArrayList<>(0) : new ArrayList<>(dim.getMembers().values());
    }
}
