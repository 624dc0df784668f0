// Stand-in for the base-data module's QFilter list builder.
package kd.fi.bd.util.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFilterBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFilterBuilder() {
    }

    public static QFilterBuilder create(String field, String cp, Object value) {
        return new QFilterBuilder().add(field, cp, value);
    }

    /** Adds the filter; null is ignored. */
    public QFilterBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFilterBuilder add(String field, String cp, Object value) {
        return add(new QFilter(field, cp, value));
    }

    public QFilterBuilder addEqual(String field, Object value) {
        return add(new QFilter(field, "=", value));
    }

    /** The conditions as an array (to be ANDed by the consumer). */
    public QFilter[] toArray(QFilter[] a) {
        return filters.toArray(a);
    }

    /** All conditions ANDed into one new filter (the collected filters are left unchanged). */
    public QFilter buildSingleFilter() {
        if (filters.size() == 1) {
            return filters.get(0);
        }
        QFilter all = new QFilter("id", "is not null", null);
        for (QFilter f : filters) {
            all.and(f);
        }
        return all;
    }
}
