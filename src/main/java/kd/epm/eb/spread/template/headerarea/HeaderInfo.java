/*
 * Immutable implementation of IHeaderInfo: the type and number are set once by the constructor and
 * only read back through the getters.
 */
package kd.epm.eb.spread.template.headerarea;

import java.io.Serializable;

public class HeaderInfo implements IHeaderInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String number;

    public HeaderInfo(String type, String number) {
        this.type = type;
        this.number = number;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
