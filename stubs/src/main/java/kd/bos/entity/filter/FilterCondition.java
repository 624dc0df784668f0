// Stand-in for the platform's saved filter condition (deserialised from JSON): rows of field, comparison, values and the logic joining each row to the ones before it.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }

    /** One condition, e.g. {"fieldName":"org","compareType":"in","value":[1,2],"logic":"and"}. */
    public static class SimpleFilterRow implements Serializable {
        private static final long serialVersionUID = 1L;

        private String fieldName;
        private String compareType = "=";
        private List<Object> value = new ArrayList<>();
        private String logic = "and";

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public List<Object> getValue() {
            return value;
        }

        public void setValue(List<Object> value) {
            this.value = value == null ? new ArrayList<>() : value;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }
    }
}
