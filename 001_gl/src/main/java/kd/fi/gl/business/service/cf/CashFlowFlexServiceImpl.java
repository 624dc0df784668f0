/*
 * Turns the organization's cfflexbyacct system parameter, a comma-separated list of names, into
 * cash flow account flex value mappers. getSystemParamSettings parses the list and caches it per
 * thread and organization, and both the enable check and getMappers read through it.
 */
package kd.fi.gl.business.service.cf;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.util.StringUtils;
import kd.fi.gl.assistitem.IAccountingItemValueMapper;
import kd.fi.gl.interfaces.service.cf.ICashFlowFlexService;
import kd.fi.gl.util.SystemParamHelper;

public class CashFlowFlexServiceImpl implements ICashFlowFlexService {

    @Override
    public boolean isGetFromAccountFlexValueEnable(long orgId) {
        // Counts as enabled as soon as one non-empty token exists, even if no token later resolves
        // to a mapper.
        return !getSystemParamSettings(orgId).isEmpty();
    }

    @Override
    public List<IAccountingItemValueMapper> getMappers(long orgId) {
        List<String> settings = getSystemParamSettings(orgId);
        // Names that CashFlowFlexValueMapper.get cannot resolve are dropped, and the rest are
        // ordered by ascending priority.
        return settings.stream().map(CashFlowFlexValueMapper::get)
                .filter(Optional::isPresent)
                .map(x -> x.get().getMapper())
                .sorted(Comparator.comparing(IAccountingItemValueMapper::priority))
                .collect(Collectors.toList());
    }

    protected List<String> getSystemParamSettings(long orgId) {
        return ThreadCache.get("CashFlowFlexServiceImpl_getSystemParamSetting_" + orgId, () -> {
            Object paramVal = SystemParamHelper.getObjectParam("cfflexbyacct", orgId);
            if (paramVal == null) {
                return Collections.emptyList();
            }

            String paramValStr = paramVal.toString();
            if (StringUtils.isBlank(paramValStr)) {
                return Collections.emptyList();
            }

            // Tokens are trimmed and empty ones dropped, so " a, ,b" yields [a, b].
            return Arrays.stream(paramValStr.split(","))
                    .map(String::trim)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());
        });
    }
}
