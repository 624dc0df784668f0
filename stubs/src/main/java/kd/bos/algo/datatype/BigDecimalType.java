// Stand-in for the platform's algo decimal column type (DataType.BigDecimalType is an instance of it).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
    public BigDecimalType() {
        super("BigDecimal");
    }
}
