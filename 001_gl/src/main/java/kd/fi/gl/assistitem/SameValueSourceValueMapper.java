package kd.fi.gl.assistitem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.entity.flex.FlexProperty;
import kd.bos.util.StringUtils;
import kd.fi.gl.util.FlexUtils;

/**
 * A target item takes the value of an original item whose values come from the same base data
 * (e.g. two customer items); with several such items the one with the smallest flex field wins.
 */
public class SameValueSourceValueMapper implements IAccountingItemValueMapper {

    @Override
    public int priority() {
        // Runs after the same-field mapper (10), before the merchants mapper (30).
        return 20;
    }

    @Override
    public Map<String, Object> mapping(AssgrpMappingParam param) {
        Map<String, Object> result = new HashMap<>(8);
        // A TreeMap orders sources by field name, so the smallest one wins.
        Map<String, Object> original = new TreeMap<>(param.getOriginalFlexToValue());
        // No source values or no targets: nothing to map.
        if (original.isEmpty() || param.getTargetFlexs().isEmpty()) {
            return result;
        }
        Set<String> fields = new HashSet<>(original.keySet());
        fields.addAll(param.getTargetFlexs());
        Map<String, FlexProperty> props = FlexUtils.batchGetFlexProperty(fields.toArray(new String[0]));
        for (String target : param.getTargetFlexs()) {
            FlexProperty targetProp = props.get(target);
            // A target without a value source cannot match any source.
            if (targetProp == null || StringUtils.isBlank(targetProp.getValueSource())) {
                continue;
            }
            for (Map.Entry<String, Object> source : original.entrySet()) {
                FlexProperty sourceProp = props.get(source.getKey());
                if (source.getValue() != null && sourceProp != null
                        && targetProp.getValueSource().equalsIgnoreCase(sourceProp.getValueSource())) {
                    result.put(target, source.getValue());
                    break;
                }
            }
        }
        return result;
    }
}
