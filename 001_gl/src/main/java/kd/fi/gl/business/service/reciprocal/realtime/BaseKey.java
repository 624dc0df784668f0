/*
 * Value key for hash maps and sets: two instances with equal account and currency ids, nulls
 * included, are equal and hash alike, so a freshly built key finds the stored entry.
 */
package kd.fi.gl.business.service.reciprocal.realtime;

import java.util.Objects;

/**
 * Key of an account master id and a currency.
 */
public class BaseKey {

    private final Long acctId;

    private final Long currencyId;

    public BaseKey(Long acctId, Long currencyId) {
        this.acctId = acctId;
        this.currencyId = currencyId;
    }

    public static BaseKey of(Long acctId, Long currencyId) {
        return new BaseKey(acctId, currencyId);
    }

    public Long getAcctId() {
        return acctId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BaseKey)) {
            return false;
        }
        BaseKey other = (BaseKey) o;
        // Objects.equals lets either id be null, so two keys with both ids null are equal.
        return Objects.equals(acctId, other.acctId) && Objects.equals(currencyId, other.currencyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(acctId, currencyId);
    }

    @Override
    public String toString() {
        // Prints as acctId-currencyId, e.g. 5-1 for account 5 and currency 1; a null id prints as
        // null.
        return acctId + "-" + currencyId;
    }
}
