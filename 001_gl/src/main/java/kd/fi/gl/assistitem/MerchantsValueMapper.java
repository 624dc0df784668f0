/*
 * Returns an empty map when there are no original values or no targets. Otherwise it reads the
 * flex properties of all fields involved in one batch. For each target whose value source is a
 * customer or supplier entity, it tries the customer or supplier originals in field-name order and
 * keeps the first one that resolves to a target record.
 */
package kd.fi.gl.assistitem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.MasterBaseDataUtils;

/**
 * Customer and supplier items: a target customer (or supplier) item takes the customer (or
 * supplier) of the same business partner, else of the same internal company, as an original
 * customer or supplier item's value.
 */
public class MerchantsValueMapper implements IAccountingItemValueMapper {

    /**
     * merchantEntity lowercases a value source before checking it against this list, so the case
     * of the configured value source does not matter.
     */
    private static final List<String> MERCHANTS = Arrays.asList("bd_customer", "bd_supplier");

    @Override
    public int priority() {
        // Mappers run in ascending priority, so this one comes after SameFlexFieldValueMapper (10)
        // and SameValueSourceValueMapper (20).
        return 30;
    }

    @Override
    public Map<String, Object> mapping(AssgrpMappingParam param) {
        Map<String, Object> result = new HashMap<>(8);
        // The TreeMap orders originals by field name, so when several originals could map, the
        // smallest name is tried first. For example, with customer items f1 and f2, f1 wins if its
        // lookup succeeds.
        Map<String, Object> original = new TreeMap<>(param.getOriginalFlexToValue());
        if (original.isEmpty() || param.getTargetFlexs().isEmpty()) {
            return result;
        }
        // Originals and targets are merged so that a single batch call returns the properties of
        // both.
        Set<String> fields = new HashSet<>(original.keySet());
        fields.addAll(param.getTargetFlexs());
        Map<String, FlexProperty> props = FlexUtils.batchGetFlexProperty(fields.toArray(new String[0]));
        for (String target : param.getTargetFlexs()) {
            String targetEntity = merchantEntity(props.get(target));
            if (targetEntity == null) {
                continue;
            }
            // Each target gets one queryer, bound to the target entity and the use org, and it is
            // reused for all originals.
            MerchantsAssistValueQueryer queryer = new MerchantsAssistValueQueryer(targetEntity, param.getUseOrgId());
            for (Map.Entry<String, Object> source : original.entrySet()) {
                String sourceEntity = merchantEntity(props.get(source.getKey()));
                // Values that are not numbers are skipped because the value is used as the source
                // record's master id.
                if (sourceEntity == null || !(source.getValue() instanceof Number)) {
                    continue;
                }
                Optional<Long> value = mapOne(sourceEntity, ((Number) source.getValue()).longValue(), queryer);
                if (value.isPresent()) {
                    result.put(target, value.get());
                    // The first original that maps decides the value, and the remaining originals
                    // are not tried.
                    break;
                }
            }
        }
        return result;
    }

    private static String merchantEntity(FlexProperty prop) {
        if (prop == null || prop.getValueSource() == null) {
            return null;
        }
        String source = prop.getValueSource().toLowerCase();
        return MERCHANTS.contains(source) ? source : null;
    }

    /** The target record of the source record's business partner, else of its internal company. */
    private static Optional<Long> mapOne(String sourceEntity, long sourceValue, MerchantsAssistValueQueryer queryer) {
        // Source rows are looked up by the entity's master-id field. For each row, the business
        // partner is tried before the internal company.
        String masterIdField = MasterBaseDataUtils.getMasterIdField(sourceEntity);
        DynamicObjectCollection rows = QueryServiceHelper.query(sourceEntity, "bizpartner, internal_company",
                new QFilter[]{new QFilter(masterIdField, "=", sourceValue)});
        for (DynamicObject row : rows) {
            Optional<Long> byPartner = queryer.queryByBizPartner(row.getLong("bizpartner"));
            if (byPartner.isPresent()) {
                return byPartner;
            }
            Optional<Long> byCompany = queryer.queryByInternalCompanyId(row.getLong("internal_company"));
            if (byCompany.isPresent()) {
                return byCompany;
            }
        }
        return Optional.empty();
    }
}
