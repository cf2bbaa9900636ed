package kd.epm.eb.common.bgmddatalock;

/**
 * Member arrays are indexed by the slots of BgmdDataLockUtils.getControlDimNumberMap().
 */
public interface IBgmdDataLockCache {
    /** True when some lock row matches the members. */
    boolean isDataLock(String[] members);

    /** True when no lock row matches the members of slots 0-3 (the account is not looked at). */
    boolean checkUnLockByHeadDimension(String[] members);
}
