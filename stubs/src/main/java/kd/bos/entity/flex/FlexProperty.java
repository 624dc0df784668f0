// Stand-in for the platform's flex property: one assist type (flex field) and where its values come from.
package kd.bos.entity.flex;

import java.io.Serializable;

public class FlexProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String flexField;
    private String name;
    private String valueSource;
    private String valueType;
    private int index;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFlexField() {
        return flexField;
    }

    public void setFlexField(String flexField) {
        this.flexField = flexField;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The entity holding the values (e.g. bd_customer). */
    public String getValueSource() {
        return valueSource;
    }

    public void setValueSource(String valueSource) {
        this.valueSource = valueSource;
    }

    /** How values are entered (base data, assistant data, manual text ...). */
    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return flexField;
    }
}
