package kd.epm.eb.ebBusiness.template.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.epm.eb.spread.template.IBaseEntry;

/**
 * A row of a template entry: a dimension and a member placed on the template.
 */
public abstract class BaseEntry implements IBaseEntry, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private int seq;
    private String dataEntityNumber;
    private Dimension dimension;
    private Member member;
    private TemplateModel template;

    /**
     * The owning template is kept by reference and is serialized along with the entry.
     */
    public BaseEntry(TemplateModel template) {
        this.template = template;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setDataEntityNumber(String dataEntityNumber) {
        this.dataEntityNumber = dataEntityNumber;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    /**
     * A row of this entry's entity holding the entry's own included fields.
     */
    public DynamicObject convert2SimpleDynamicObject() {
        // The row type comes from dataEntityNumber, which must be set before this call.
        DynamicObject dyna = new DynamicObject(new DynamicObjectType(dataEntityNumber));
        // Subclasses may widen isIncludeField, but only id and seq are set here.
        if (isIncludeField("id")) {
            dyna.set("id", id);
        }
        if (isIncludeField("seq")) {
            dyna.set("seq", seq);
        }
        return dyna;
    }

    /**
     * Whether a field belongs to this entry's simple form; the base entry has id and seq.
     */
    protected boolean isIncludeField(Object key) {
        // The key is compared as text, so a key that is not a String never matches.
        return "id".equals(key) || "seq".equals(key);
    }
}
