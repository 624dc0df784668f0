/*
 * Holds one mapping request: the original item-to-value map, the target items and the use org id.
 * The getters are protected, so only same-package or subclass code reads them, and toString
 * supplies the text the helper logs.
 */
package kd.fi.gl.assistitem;

import java.util.Map;
import java.util.Set;

public class AssgrpMappingParam {

    /**
     * 原核算项目和值
     */
    private final Map<String, Object> originalFlexToValue;
    /**
     * 目标核算项目s
     */
    private final Set<String> targetFlexs;

    /**
     * 使用组织ID
     */
    private final long useOrgId;

    /**
     * The map and set are stored as given, not copied, so later changes by the caller show through
     * these getters.
     */
    public AssgrpMappingParam(Map<String, Object> originalFlexToValue, Set<String> targetFlexs, long useOrgId) {
        this.originalFlexToValue = originalFlexToValue;
        this.targetFlexs = targetFlexs;
        this.useOrgId = useOrgId;
    }

    protected Map<String, Object> getOriginalFlexToValue() {
        return originalFlexToValue;
    }

    protected Set<String> getTargetFlexs() {
        return targetFlexs;
    }

    protected long getUseOrgId() {
        return useOrgId;
    }

    @Override
    public String toString() {
        return "AssgrpMappingParam{" +
                "originalFlexToValue=" + originalFlexToValue +
                ", targetFlexs=" + targetFlexs +
                ", useOrgId=" + useOrgId +
                '}';
    }
}
