/*
 * Collects QFilter conditions in insertion order and hands them out as the array that query
 * helpers take.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public void add(String property, String op, Object value) {
        filters.add(new QFilter(property, op, value));
    }

    public void add(QFilter filter) {
        // Null filters are skipped, so optional conditions can be passed straight through.
        if (filter != null) {
            filters.add(filter);
        }
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
