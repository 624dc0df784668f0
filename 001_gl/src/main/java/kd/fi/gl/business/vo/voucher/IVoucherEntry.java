package kd.fi.gl.business.vo.voucher;

/**
 * A voucher entry whose properties can be set by name, e.g. set("assgrp_id", 1001L).
 */
public interface IVoucherEntry {

    /**
     * Sets one property per call.
     */
    void set(String propertyName, Object value);
}
