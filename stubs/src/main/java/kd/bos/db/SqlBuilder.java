// Stand-in for the platform's SQL builder: collects SQL text and its bound parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            Collections.addAll(params, values);
        }
        return this;
    }

    /** Appends {@code text} then {@code in (?,?,...)} over the values (an empty list matches nothing). */
    public SqlBuilder appendIn(String text, Collection<?> values) {
        sql.append(text);
        if (values == null || values.isEmpty()) {
            sql.append(" in (null)");
            return this;
        }
        StringBuilder marks = new StringBuilder(" in (");
        int i = 0;
        for (Object v : values) {
            marks.append(i++ == 0 ? "?" : ",?");
            params.add(v);
        }
        sql.append(marks).append(')');
        return this;
    }

    public SqlBuilder appendIn(String text, Object[] values) {
        return appendIn(text, values == null ? null : Arrays.asList(values));
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + (params.isEmpty() ? "" : " " + params);
    }
}
