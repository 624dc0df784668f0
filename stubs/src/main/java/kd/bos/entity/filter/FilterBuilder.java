// Stand-in for the platform's filter builder: turns a FilterCondition on an entity into one QFilter, rows joined left to right by their logic ("and"/"or").
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private ITimeService timeService;
    private IUserService userService;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setTimeService(ITimeService timeService) {
        this.timeService = timeService;
    }

    public void setUserService(IUserService userService) {
        this.userService = userService;
    }

    /** Builds the filter; a condition without rows lets every row pass. */
    public void buildFilter() {
        QFilter result = null;
        if (condition != null) {
            for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
                QFilter f = toQFilter(row);
                if (result == null) {
                    result = f;
                } else if ("or".equalsIgnoreCase(row.getLogic()) || "1".equals(row.getLogic())) {
                    result.or(f);
                } else {
                    result.and(f);
                }
            }
        }
        qFilter = result != null ? result : new QFilter("id", QCP.is_notnull, null);
    }

    public QFilter getQFilter() {
        if (qFilter == null) {
            buildFilter();
        }
        return qFilter;
    }

    private QFilter toQFilter(FilterCondition.SimpleFilterRow row) {
        String field = row.getFieldName();
        String head = field == null ? "" : field.split("\\.")[0].toLowerCase();
        if (entityType != null && entityType.getProperty(head) == null && entityType.getFields().get(head) == null) {
            throw new IllegalArgumentException("filter field '" + field + "' is not in entity " + entityType.getName());
        }
        String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
        List<Object> values = row.getValue();
        if (cp.equals("in") || cp.equals("not in")) {
            return new QFilter(field, cp, values);
        }
        if (cp.startsWith("is ")) {
            return new QFilter(field, cp, null);
        }
        return new QFilter(field, cp, values.isEmpty() ? null : values.get(0));
    }
}
