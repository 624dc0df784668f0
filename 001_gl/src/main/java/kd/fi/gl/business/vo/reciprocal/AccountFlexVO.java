package kd.fi.gl.business.vo.reciprocal;

import java.util.Set;

/**
 * One flex (assist) field of an account and the values to keep; an empty set keeps every value.
 */
public class AccountFlexVO {

    private final String flexField;
    private final Set<Long> values;

    public AccountFlexVO(String flexField, Set<Long> values) {
        this.flexField = flexField;
        // The set is kept as given, not copied, so the caller's later changes show here.
        this.values = values;
    }

    public String getFlexField() {
        return flexField;
    }

    public Set<Long> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return flexField + "=" + values;
    }
}
