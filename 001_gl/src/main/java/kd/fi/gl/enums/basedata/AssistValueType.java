package kd.fi.gl.enums.basedata;

/**
 * Value types of an assist (flex) field: base data, assistant data, or text typed in by hand.
 */
public enum AssistValueType {

    BASE_DATA("1"),
    ASSISTANT_DATA("2"),
    MANUAL_TXT("3");

    private final String value;

    AssistValueType(String value) {
        this.value = value;
    }

    /**
     * Only "3" gives true; a null or unknown type gives false rather than an exception.
     */
    public static boolean isManualTxt(String valueType) {
        return MANUAL_TXT.value.equals(valueType);
    }
}
