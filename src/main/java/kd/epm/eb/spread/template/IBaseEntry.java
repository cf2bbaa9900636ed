package kd.epm.eb.spread.template;

/**
 * Anything identified by an id, such as the model a report belongs to.
 */
public interface IBaseEntry {

    /**
     * A Long, so an entry may have a null id.
     */
    Long getId();
}
