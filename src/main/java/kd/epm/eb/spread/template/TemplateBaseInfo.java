package kd.epm.eb.spread.template;

import java.io.Serializable;

/**
 * Head data of a template: its id, business model, type (1 = dynamic, anything else = fixed) and
 * the variable base its report variables are read from.
 */
public class TemplateBaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed fields, so these ids may be null until they are set.
     */
    private Long id;
    private Long bizModel;
    /**
     * A primitive int that defaults to 0, which the report plug-in treats as a fixed template.
     */
    private int templatetype;
    private Long varBase;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBizModel() {
        return bizModel;
    }

    public void setBizModel(Long bizModel) {
        this.bizModel = bizModel;
    }

    public int getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(int templatetype) {
        this.templatetype = templatetype;
    }

    public Long getVarBase() {
        return varBase;
    }

    public void setVarBase(Long varBase) {
        this.varBase = varBase;
    }
}
