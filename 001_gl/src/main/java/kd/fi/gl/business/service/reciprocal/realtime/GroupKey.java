/*
 * Immutable hash key pairing an assist group id with FOR or LOCAL, so the foreign and local
 * amounts of the same group sit under separate keys in one map.
 */
package kd.fi.gl.business.service.reciprocal.realtime;

import java.util.Objects;

/**
 * Key of an assist group and the amount kind (foreign or local currency) within a BaseKey.
 */
public class GroupKey {

    public enum CurrencyType {
        FOR, LOCAL
    }

    private final Long assgrp;

    private final CurrencyType currencyType;

    /**
     * Private, so of is the only way to build one.
     */
    private GroupKey(Long assgrp, CurrencyType currencyType) {
        this.assgrp = assgrp;
        this.currencyType = currencyType;
    }

    public static GroupKey of(Long assgrp, CurrencyType currencyType) {
        return new GroupKey(assgrp, currencyType);
    }

    public Long getAssgrp() {
        return assgrp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GroupKey)) {
            return false;
        }
        GroupKey other = (GroupKey) o;
        // The enum is compared by identity; a null assgrp equals only another null.
        return Objects.equals(assgrp, other.assgrp) && currencyType == other.currencyType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(assgrp, currencyType);
    }

    @Override
    public String toString() {
        // Gives e.g. 7-FOR for assist group 7 in foreign currency.
        return assgrp + "-" + currencyType;
    }
}
