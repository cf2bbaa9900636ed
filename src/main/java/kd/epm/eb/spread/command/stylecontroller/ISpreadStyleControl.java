package kd.epm.eb.spread.command.stylecontroller;

/**
 * Sets cell styles on a dynamic (control) or fixed (controlFix) report.
 */
public interface ISpreadStyleControl {

    /**
     * Both methods are abstract, unlike in the lock interface, so every style controller must
     * implement both.
     */
    void control(SpreadStyleControlContext context);

    void controlFix(FixSpreadStyleControlContext context);
}
