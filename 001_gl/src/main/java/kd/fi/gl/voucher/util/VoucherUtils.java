package kd.fi.gl.voucher.util;

/**
 * Voucher helpers; its class name keys voucher queries.
 */
public class VoucherUtils {

    /**
     * Not instantiable; callers use the class itself.
     */
    private VoucherUtils() {
    }
}
