package kd.epm.eb.spread.template.headerarea;

/**
 * One header of an area's row or column header block: a dimension (type "Dimension") or a
 * dimension property shown beside it.
 */
public interface IHeaderInfo {

    String getType();

    /**
     * For a "Dimension" header, the number of that dimension.
     */
    String getNumber();
}
