package kd.fi.gl.business.service.cf;

import java.util.Optional;

import kd.fi.gl.assistitem.IAccountingItemValueMapper;
import kd.fi.gl.assistitem.MerchantsValueMapper;
import kd.fi.gl.assistitem.SameFlexFieldValueMapper;
import kd.fi.gl.assistitem.SameValueSourceValueMapper;

/**
 * The settings allowed in the system parameter cfflexbyacct (a comma list of their codes or
 * names), each with its value mapper.
 */
public enum CashFlowFlexValueMapper {

    /** The same assist item. */
    SAME_FLEXFIELD("1", new SameFlexFieldValueMapper()),
    /** An item of the same base data. */
    SAME_VALUESOURCE("2", new SameValueSourceValueMapper()),
    /** Customer and supplier of the same business partner or internal company. */
    MERCHANTS("3", new MerchantsValueMapper());

    private final String code;
    private final IAccountingItemValueMapper mapper;

    CashFlowFlexValueMapper(String code, IAccountingItemValueMapper mapper) {
        this.code = code;
        // Each constant holds one mapper instance, shared by every caller.
        this.mapper = mapper;
    }

    public String getCode() {
        return code;
    }

    public IAccountingItemValueMapper getMapper() {
        return mapper;
    }

    /** The setting with this code or name (case ignored). */
    public static Optional<CashFlowFlexValueMapper> get(String settingName) {
        for (CashFlowFlexValueMapper m : values()) {
            // The code is compared exactly and the name ignoring case, so "2" and
            // "same_valuesource" both give SAME_VALUESOURCE. Surrounding spaces are not trimmed,
            // and null finds nothing.
            if (m.code.equals(settingName) || m.name().equalsIgnoreCase(settingName)) {
                return Optional.of(m);
            }
        }
        return Optional.empty();
    }
}
