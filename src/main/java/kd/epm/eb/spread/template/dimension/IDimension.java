/*
 * Anything that identifies a dimension by its number string.
 */
package kd.epm.eb.spread.template.dimension;

public interface IDimension {

    String getNumber();
}
