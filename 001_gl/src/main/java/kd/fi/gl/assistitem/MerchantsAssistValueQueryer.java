/*
 * Finds the master id of an enabled base-data record of a given entity, visible to a use
 * organization, that is linked to a business partner or an internal company. Both public lookups
 * go through queryInternal. It returns an empty Optional for an id of zero or below or when
 * nothing matches, and otherwise the first row's master-id field.
 */
package kd.fi.gl.assistitem;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.util.MasterBaseDataUtils;

public class MerchantsAssistValueQueryer {

    /**
     * 基础资料实体名
     */
    private final String entityName;
    /**
     * 使用组织
     */
    private final Long useOrgId;

    /**
     * 实体对应的 masterId 字段 or id
     */
    private final String masterIdField;

    private static final String INTERNAL_COMPANY = "internal_company";

    private static final String BIZPARTNER = "bizpartner";

    public MerchantsAssistValueQueryer(String entityName, long useOrgId) {
        this.entityName = entityName;
        this.useOrgId = useOrgId;
        String masterIdField = MasterBaseDataUtils.getMasterIdField(entityName);
        // Falls back to the plain id field when the entity has no master id field, so a blank
        // result gives "id".
        this.masterIdField = StringUtils.isBlank(masterIdField)
                ? "id"
                : masterIdField;
    }

    /**
     * 根据客商
     *
     * @param bizPartnerId 客商id
     * @return 结果
     */
    public Optional<Long> queryByBizPartner(long bizPartnerId) {
        return queryInternal(BIZPARTNER, bizPartnerId);
    }

    /**
     * 根据关联业务组织
     *
     * @param internalCompanyId 关联业务组织id
     * @return 结果
     */
    public Optional<Long> queryByInternalCompanyId(long internalCompanyId) {
        return queryInternal(INTERNAL_COMPANY, internalCompanyId);
    }

    private Optional<Long> queryInternal(String filterProperty, long filterId) {
        // Ids of zero or below are rejected before any query runs, so a lookup with id 0 returns
        // an empty Optional at once.
        if (filterId <= 0) {
            return Optional.empty();
        }
        QFilterBuilder filterBuilder = QFilterBuilder.create("enable", "=", Boolean.TRUE)
                .add(filterProperty, "=", filterId);
        DynamicObjectCollection baseDataDyn = BaseDataServiceHelper.queryBaseData(entityName, useOrgId,
                filterBuilder.buildSingleFilter(), masterIdField);
        // When several records match, only the first row of the returned collection is used.
        return baseDataDyn.isEmpty()
                ? Optional.empty()
                : Optional.of(baseDataDyn.get(0).getLong(masterIdField));
    }
}
