// Stand-in for the platform's algo column data type: the type constants the DataSet columns carry.
package kd.bos.algo;

public abstract class DataType {
    public static final DataType LongType = new Simple("Long");
    public static final DataType IntegerType = new Simple("Integer");
    public static final DataType StringType = new Simple("String");
    public static final DataType BigDecimalType = new kd.bos.algo.datatype.BigDecimalType();
    public static final DataType DateType = new Simple("Date");
    public static final DataType TimestampType = new Simple("Timestamp");
    public static final DataType BooleanType = new Simple("Boolean");

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    private static final class Simple extends DataType {
        Simple(String name) {
            super(name);
        }
    }
}
