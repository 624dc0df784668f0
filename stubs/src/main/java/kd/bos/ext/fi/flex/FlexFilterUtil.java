// Stand-in for the platform extension's flex filter helper: which bank accounts an org's book may use as assist values.
package kd.bos.ext.fi.flex;

import java.util.List;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.ext.fi.gl.flexplugin.SourceType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class FlexFilterUtil {

    private static final String BANK_ACCOUNT = "bd_accountbanks";

    /** Whether the flex field's values come from the bank-account base data. */
    public static boolean isBankAccount(String valueSource) {
        return BANK_ACCOUNT.equalsIgnoreCase(valueSource);
    }

    /**
     * The bank accounts of the value source the org may use: those of the org as company (else by the base-data
     * rule), enabled ones only where the entity has an enable flag. null when the entity is not described.
     */
    public static FilterInfo getBankQFilter(long orgId, long bookTypeId, String valueSource, SourceType type,
                                            List<?> includeIds, List<?> excludeIds) {
        DataEntityPropertyCollection props;
        try {
            props = EntityMetadataCache.getDataEntityType(valueSource).getProperties();
        } catch (RuntimeException e) {
            return null;
        }
        QFilter f = props.containsKey("company") ? new QFilter("company", "=", orgId)
                : BaseDataServiceHelper.getBaseDataFilter(valueSource, orgId);
        if (props.containsKey("enable")) {
            f = f == null ? new QFilter("enable", "=", true) : f.and(new QFilter("enable", "=", true));
        }
        if (includeIds != null && !includeIds.isEmpty()) {
            f = f == null ? new QFilter("id", "in", includeIds) : f.and(new QFilter("id", "in", includeIds));
        }
        if (excludeIds != null && !excludeIds.isEmpty()) {
            f = f == null ? new QFilter("id", "not in", excludeIds) : f.and(new QFilter("id", "not in", excludeIds));
        }
        return new FilterInfo(f);
    }
}
