/*
 * Copies the value of each target that is also an original item, for example originals {f1: 5} and
 * targets [f1, f2] give {f1: 5}.
 */
package kd.fi.gl.assistitem;

import java.util.HashMap;
import java.util.Map;

/**
 * A target item that is also an original item takes its value.
 */
public class SameFlexFieldValueMapper implements IAccountingItemValueMapper {

    @Override
    public int priority() {
        return 10;
    }

    @Override
    public Map<String, Object> mapping(AssgrpMappingParam param) {
        Map<String, Object> result = new HashMap<>(8);
        Map<String, Object> original = param.getOriginalFlexToValue();
        for (String target : param.getTargetFlexs()) {
            Object value = original.get(target);
            // Null values are left out, so that target remains open for mappers with a higher
            // priority.
            if (value != null) {
                result.put(target, value);
            }
        }
        return result;
    }
}
