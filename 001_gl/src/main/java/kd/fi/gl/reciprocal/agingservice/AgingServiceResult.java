package kd.fi.gl.reciprocal.agingservice;

import java.io.Serializable;
import java.util.List;

/**
 * Aging rows of the aging API: the column names and one value array per row in that order.
 */
public class AgingServiceResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> fields;
    private final List<Object[]> rows;

    /**
     * Both lists are kept as given; each row array holds one value per entry of fields, in the
     * same order.
     */
    public AgingServiceResult(List<String> fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
