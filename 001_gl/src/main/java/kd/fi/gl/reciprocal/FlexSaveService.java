package kd.fi.gl.reciprocal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.flex.FlexService;

/**
 * Saves assist-group combinations in batches to a flex table.
 */
public class FlexSaveService {

    /**
     * Finds or creates each combination in the table the type names (e.g. T_GL_ASSIST) and returns
     * the ids by the combination's key, {@link FlexEntireData#concatFlexData()}.
     */
    public static Map<String, Long> batchSaveFlexData(MainEntityType flexType, List<FlexEntireData> flexEntireDatas) {
        // An empty list gives an empty map.
        Map<String, Long> ids = new HashMap<>(flexEntireDatas.size());
        for (FlexEntireData data : flexEntireDatas) {
            String key = data.concatFlexData();
            // Combinations with equal keys are saved once and share one id, so duplicates in the
            // list cost no extra save.
            if (!ids.containsKey(key)) {
                ids.put(key, FlexService.saveFlexData(flexType, data));
            }
        }
        return ids;
    }
}
