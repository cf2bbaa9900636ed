/*
 * Converts the view-point dimension rows of a template to and from platform dynamic objects.
 * genDynamicObjectCollection writes one entry as a single-row collection, taking the dimension id,
 * member id and a sequence number from a shared counter. loadDynaObject works in two passes. It
 * first builds entries with their dimensions and empty member shells, grouping member ids by
 * member entity. It then fills each member's id, name and number, from the per-thread cache when
 * it holds a map, or else from one batched load per member entity.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

@SuppressWarnings("all")
public class ViewPointDimensionEntry extends BaseEntry implements ILoader<DynamicObjectCollection, List<ViewPointDimensionEntry>, TemplateModel>{

	private static final long serialVersionUID = 1L;
	
	

	public ViewPointDimensionEntry(TemplateModel template) {
		super(template);
		// Binds the entry to the view-point member sub-entry, so objects it converts take that
		// entity type.
		this.setDataEntityNumber("eb_templateentity_bg.viewpointmembentry");
	}
	
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer){
		DynamicObject dyna = this.convert2SimpleDynamicObject();
		DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
		dyna.set("viewdimension", this.getDimension().getId());
		dyna.set("viewmembid", this.getMember().getId());
		// The counter is shared by the caller, so entries written in turn with one incrementer get
		// consecutive seq values, e.g. 0, 1, 2.
		dyna.set("seq", incrementer.getAndIncrement());
		coll.add(dyna);
		return coll;
	}

	@Override
	public List<ViewPointDimensionEntry> loadDynaObject(DynamicObjectCollection dynaObjects,
			Supplier<TemplateModel> obj) {
		 List<ViewPointDimensionEntry> entries = new ArrayList<ViewPointDimensionEntry>();
		 // Groups member ids by member entity number so that each entity type needs one lookup;
		 // insertion order follows the order in which the types first appear in the rows.
		 Map<String, List<Long>> memberEntityMap = new LinkedHashMap<String,List<Long>>();
		 Map<Long, ViewPointDimensionEntry> viewPointDimEntityMap = new LinkedHashMap<Long, ViewPointDimensionEntry>();
		 for(DynamicObject o : dynaObjects){
			 ViewPointDimensionEntry entry = new ViewPointDimensionEntry(obj.get());
			 entry.setId(o.getLong("id"));
			 entry.setSeq(o.getInt("seq"));
			 Dimension d = new Dimension();
			 DynamicObject dyna = o.getDynamicObject("viewdimension");
			 d.loadSimpleDynamicObject(dyna);
			 d.setDataEntityNumber(dyna.getDataEntityType().getName());
			 d.setMemberEntityNumber(dyna.getString("membermodel"));
			 d.setFieldmapped(dyna.getString("fieldmapped"));
			 entry.setDimension(d);
			 if(!memberEntityMap.containsKey(d.getMemberEntityNumber())){
				 memberEntityMap.put(d.getMemberEntityNumber(), new ArrayList<Long>());
			 }
			 memberEntityMap.get(d.getMemberEntityNumber()).add(o.getLong("viewmembid"));
			 Member m = new Member();
			 m.setDimension(d);
			 m.setDataEntityNumber(d.getMemberEntityNumber());
			 entry.setMember(m);
			 entries.add(entry);
			 // The key is the member id alone, so if two rows share a member id, the second pass
			 // finds only the later entry and fills only its member.
			 viewPointDimEntityMap.put(o.getLong("viewmembid"), entry);
		 }
		 String entryMember="";
		 String selectFields = "id,name,number";
		 Map<String, DynamicObject> map = (Map<String, DynamicObject>) ThreadCache.get("dim-mem-viewpoint");
		 for(Map.Entry<String, List<Long>> entryMemberEntry : memberEntityMap.entrySet()){
			 entryMember = entryMemberEntry.getKey();
			 List<Long> viewMembIdList = entryMemberEntry.getValue();
			 Collection<DynamicObject> dyEntryMemberCol = null;
			 QFilter filterEntryMember = new QFilter("id", "in", viewMembIdList);
			 // Thread-cache keys are the member entity number, "|" and the member id; on this path
			 // ids of 0 are not looked up.
			 if (map!=null){
				 dyEntryMemberCol = new DynamicObjectCollection();
				 for(Long memId: viewMembIdList){
					 if (memId!=0){
						 dyEntryMemberCol.add(map.get(entryMember+"|"+memId));
					 }     
				 } 
			 }else {
				 dyEntryMemberCol = BusinessDataServiceHelper.loadFromCache(entryMember, selectFields, filterEntryMember.toArray()).values();	 
			 }			 
			 // Matches each loaded member to its entry by id and copies the id, name and number
			 // into the member shell built in the first pass.
			 for(DynamicObject item: dyEntryMemberCol){
				 Long entryMemberId = item.getLong("id");
				 ViewPointDimensionEntry entry = viewPointDimEntityMap.get(entryMemberId);
				 Member m = entry.getMember();
				 m.loadSimpleDynamicObject(item);
				 m.setDataEntityNumber(entry.getDimension().getMemberEntityNumber());
			 }			 
		 }
		 return entries;
	}
	
	/**
	 * Widens the base class test so that the member and dimension keys also count as included
	 * fields.
	 */
	protected  boolean isIncludeField(Object key) {
		return  super.isIncludeField(key) || "member".equals(key) || "dimension".equals(key);
	};
	
}
