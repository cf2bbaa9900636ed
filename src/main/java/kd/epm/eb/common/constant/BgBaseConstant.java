/*
 * Holds the shared "epm" database route; the class cannot be instantiated.
 */
package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

public class BgBaseConstant {
    public static final DBRoute epm = new DBRoute("epm");

    private BgBaseConstant() {
    }
}
