// Stand-in for the platform's filter comparison operators.
package kd.bos.orm.query;

/**
 * Holds only three of the platform's operators.
 */
public final class QCP {
    public static final String equals = "=";
    public static final String less_equals = "<=";
    public static final String is_notnull = "is not null";

    private QCP() {
    }
}
