/*
 * Names the entity key and field keys of the gl_acccurrent records, and inherits the shared ID,
 * ORG, PERIOD and similar keys from GLField.
 */
package kd.fi.gl.constant;

public class AccCurrent extends GLField {
    /**
     * Same string as EntityName.ACCURENT. It is declared without final, so code can reassign it at
     * run time, unlike the final field keys below.
     */
    public static String ENTITY = "gl_acccurrent";
    public static final String MASTERID = "masterid";
    /**
     * Also a non-final static, so reads see the last value assigned.
     */
    public static String LOCALCURRENCY = "localcurrency"; // 本位币类型
    public static final String AMOUNTFOR = "amountfor";
    public static final String AMOUNT = "amount";
    public static final String AMOUNTBALFOR = "amountbalfor";
    public static final String AMOUNTBAL = "amountbal";
    public static final String BIZDATE = "bizdate";
    public static final String EXPIREDATE = "expiredate";
    public static final String BIZNUM = "biznum";
    public static final String DESCRIPTION = "description";
    public static final String VOUCHERID = "voucherid";
    public static final String VOUCHERENTRY = "voucherentry";
    public static final String STATUS = "status";
    public static final String SOURCETYPE = "sourcetype";

    public static final String EFFECTIVEDATE = "effectivedate";
    public static final String UNEFFECTIVEDATE = "uneffectivedate";
    public static final String ENTRYDC = "entrydc";
    public static final String BOOKEDDATE = "bookeddate";
}
