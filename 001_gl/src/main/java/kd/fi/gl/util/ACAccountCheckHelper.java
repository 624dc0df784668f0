package kd.fi.gl.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;

/**
 * Helpers of the account check report.
 */
public class ACAccountCheckHelper {

    /**
     * Adds one column per flex filter item (the report's accountancy types), keyed by its flex field,
     * captioned with the assist type's name and showing the name of its value source's data. No
     * filter, no columns.
     */
    public static void createAccountancyTypeColumns(List<AbstractReportColumn> columns, FilterInfo filter) {
        if (filter == null) {
            return;
        }
        // Columns follow the filter's flex item order and are appended after those already in the
        // list.
        String[] fields = filter.getFlexFilterItems().stream().map(FilterItemInfo::getPropName).toArray(String[]::new);
        // One lookup for all fields instead of one per field.
        Map<String, FlexProperty> props = FlexUtils.batchGetFlexProperty(fields);
        for (String field : fields) {
            FlexProperty prop = props.get(field);
            ReportColumn column = new ReportColumn();
            column.setFieldKey(field);
            // Without a property or a name, the field key becomes the caption, and the column gets
            // no entity id.
            column.setCaption(new LocaleString(prop == null || prop.getName() == null ? field : prop.getName()));
            column.setFieldType("basedata");
            column.setEntityId(prop == null ? null : prop.getValueSource());
            column.setDisplayProp("name");
            columns.add(column);
        }
    }
}
