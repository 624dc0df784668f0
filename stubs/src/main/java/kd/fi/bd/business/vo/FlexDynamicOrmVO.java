// Stand-in for the base-data module's flex query plan: the entity type to query, the flex filters and the flex select fields.
package kd.fi.bd.business.vo;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FlexDynamicOrmVO {
    private final MainEntityType mainEntityType;
    private final List<QFilter> filters;
    private final List<String> selectFields;

    public FlexDynamicOrmVO(MainEntityType mainEntityType, List<QFilter> filters, List<String> selectFields) {
        this.mainEntityType = mainEntityType;
        this.filters = filters;
        this.selectFields = selectFields;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    /** One filter per flex field (never null). */
    public List<QFilter> getFilters() {
        return filters;
    }

    /** One select per flex field, aliased to the flex field name (never null). */
    public List<String> getSelectFields() {
        return selectFields;
    }
}
