/*
 * A metric dimension member, identified by its number string.
 */
package kd.epm.eb.spread.template.metric;

public interface IMetricDimMmeber {

    String getNumber();
}
