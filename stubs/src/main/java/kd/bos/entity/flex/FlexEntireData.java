// Stand-in for the platform's flex (assist group) combination: the flex field values of one assist group.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlexEntireData {

    public enum FlexFieldDataType { STRING, LONG }

    private List<FlexData> flexDatas = new ArrayList<>();

    public void setFlexDatas(List<FlexData> flexDatas) {
        this.flexDatas = flexDatas == null ? new ArrayList<>() : flexDatas;
    }

    /** The field values sorted by field, LONG values as Long, STRING values as text; empty values left out. */
    public Map<String, Object> toValueMap() {
        Map<String, Object> map = new TreeMap<>();
        for (FlexData d : flexDatas) {
            Object v = d.getNormalizedValue();
            if (d.getPropId() != null && v != null) {
                map.put(d.getPropId(), v);
            }
        }
        return map;
    }

    /** The combination as one key, equal for equal field values whatever their order: "f1:v1;f2:v2". */
    public String concatFlexData() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : toValueMap().entrySet()) {
            sb.append(sb.length() == 0 ? "" : ";").append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return concatFlexData();
    }

    public class FlexData {
        private FlexFieldDataType dbType = FlexFieldDataType.LONG;
        private Integer index = 0;
        private String propId;
        private Object value;

        public void setDbType(FlexFieldDataType dbType) {
            this.dbType = dbType;
        }

        public void setIndex(Integer index) {
            this.index = index;
        }

        public String getPropId() {
            return propId;
        }

        public void setPropId(String propId) {
            this.propId = propId;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        /** The value as its data type stores it: a Long (0 and blanks count as empty) or a text. */
        public Object getNormalizedValue() {
            if (value == null) {
                return null;
            }
            if (dbType == FlexFieldDataType.STRING) {
                String s = value.toString();
                return s.isEmpty() ? null : s;
            }
            String s = value.toString().trim();
            if (s.isEmpty()) {
                return null;
            }
            long l = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(s);
            return l == 0L ? null : l;
        }
    }
}
