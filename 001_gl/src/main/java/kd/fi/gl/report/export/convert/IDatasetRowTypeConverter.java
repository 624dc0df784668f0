package kd.fi.gl.report.export.convert;

import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;

/**
 * Turns one DataSet row into a typed report row.
 */
public interface IDatasetRowTypeConverter<T> {

    /**
     * One overload takes a Context, the other the report's query parameters; the row is the same.
     */
    T convertTo(Context ctx, Row row);

    T convertTo(ReportQueryParam param, Row row);
}
