/*
 * Serializable record of the member number a page-view dimension is set to; the number is fixed at
 * construction, while the leaf flag defaults to true and can be changed later.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;

/**
 * The member a page-view dimension is set to.
 */
public class PageViewDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private boolean isleaf = true;

    public PageViewDimMember(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }
}
