/*
 * Gathers QFilter conditions in the order they are added, through chainable add calls, and hands
 * them to a query as an array; clear empties the builder so it can be reused.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects filters that are all to hold (an ORM filter array).
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>(8);

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    /**
     * Copies into a new array on each call, so later add or clear calls leave an array already
     * returned unchanged.
     */
    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public void clear() {
        filters.clear();
    }

    @Override
    public String toString() {
        return filters.toString();
    }
}
