package kd.epm.eb.spread.command.lockcontroller;

/**
 * Locks cells of a dynamic (control) or fixed (controlfix) report; a controller implements the
 * one it supports.
 */
public interface ISpreadLockControl {

    /**
     * Both default to doing nothing, so a controller run on the report kind it doesn't support
     * leaves the cells as they are.
     */
    default void control(SpreadLockContext context) {
    }

    default void controlfix(FixSpreadLockContext context) {
    }
}
