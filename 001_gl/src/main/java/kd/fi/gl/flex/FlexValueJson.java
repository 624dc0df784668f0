package kd.fi.gl.flex;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * The value of an assist group: a JSON object from flex field to value, e.g.
 * {"f000001":1001,"f000002":"text"}. Whole numbers are read as Long, because they are ids of
 * base data.
 */
public class FlexValueJson {

    private final Map<String, Object> valueMap = new HashMap<>(8);

    /**
     * A null or blank text gives an empty value map.
     */
    public FlexValueJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        JSONObject jsonObject = JSONObject.parseObject(json);
        // A parse result of null also leaves the map empty, not an error.
        if (jsonObject == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            Object value = entry.getValue();
            // Small whole numbers are widened so every id is a Long, since Long.equals(Integer) is
            // false. Longs stay as they are, and decimals and strings are kept as parsed.
            if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                value = ((Number) value).longValue();
            }
            valueMap.put(entry.getKey(), value);
        }
    }

    /**
     * The parsed values; the map may be changed by the caller.
     */
    public Map<String, Object> getValueMap() {
        return valueMap;
    }
}
