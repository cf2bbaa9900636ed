package kd.epm.eb.spread.template.dimension;

public interface IDimensionMember {

    /**
     * The member number; getScope says which related members it stands for.
     */
    String getNumber();

    /**
     * The range taken from this member (a RangeEnum value: 10 the member itself, 20 its children, ...).
     */
    int getScope();
}
