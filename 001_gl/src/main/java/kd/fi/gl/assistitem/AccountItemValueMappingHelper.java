/*
 * Maps original accounting item values onto a set of target items by asking each mapper registered
 * for the use organization in turn. Each mapper is passed only the targets that are still
 * unmapped. Results gather in one map, and the loop stops once every target has a value or the
 * mappers run out.
 */
package kd.fi.gl.assistitem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.cf.ICashFlowFlexService;

public class AccountItemValueMappingHelper {

    private AccountItemValueMappingHelper() {
    }

    protected static ICashFlowFlexService getFlexService() {
        return GLServiceFactory.getService(ICashFlowFlexService.class);
    }

    private static final Log extLogger = ExtLogFactory.getLog(AccountItemValueMappingHelper.class, "[AccountItemValueMappingHelper]");


    /**
     * <pre>
     *     核算项目值映射。
     *     <b>注意：</b>
     *     如果返回map 的个数 != 目标项目的个数，说明有匹配的不全
     * </pre>
     * @param param 入参
     * @return 目标核算项目的值
     */
    public static Map<String, Object> getMappingValue(AssgrpMappingParam param) {
        extLogger.info("getMappingValue params = {}", param);
        // Working copy, so removing mapped targets leaves the caller's set unchanged.
        Set<String> tempFlexs = new HashSet<>(param.getTargetFlexs());
        Map<String, Object> targetFlexToValue = new HashMap<>(tempFlexs.size());
        List<IAccountingItemValueMapper> mappers = getFlexService().getMappers(param.getUseOrgId());
        for (IAccountingItemValueMapper mapper : mappers) {
            // 只要目标已经全部映射完，就没必要继续执行下去了
            if (tempFlexs.isEmpty()){
              return targetFlexToValue;
            }
            targetFlexToValue.putAll(mapper.mapping(new AssgrpMappingParam(
                    param.getOriginalFlexToValue(), tempFlexs, param.getUseOrgId()
            )));
            // Example: for targets {a, b}, if the first mapper returns a, the next mapper is asked
            // only for {b}; a mapper that returns nothing leaves the remaining set as it was.
            tempFlexs.removeAll(targetFlexToValue.keySet());
        }
        extLogger.info("getMappingValue result = {}", targetFlexToValue);
        return targetFlexToValue;
    }

}
