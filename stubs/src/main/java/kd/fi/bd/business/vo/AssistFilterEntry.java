// Stand-in for the base-data module's assist (flex) filter entry: a flex field, its wanted values and its value source.
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class AssistFilterEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String flexField;
    private final Set<Object> values;
    private final String valueSource;
    private final String valueType;

    /** values: the wanted values (empty = any value, but the dimension must be present). */
    public AssistFilterEntry(String flexField, Set<Object> values, String valueSource, String valueType) {
        this.flexField = flexField;
        this.values = values == null ? new LinkedHashSet<>() : new LinkedHashSet<>(values);
        this.valueSource = valueSource;
        this.valueType = valueType;
    }

    public String getFlexField() {
        return flexField;
    }

    public Set<Object> getValues() {
        return values;
    }
}
