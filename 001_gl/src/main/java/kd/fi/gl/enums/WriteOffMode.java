package kd.fi.gl.enums;

/**
 * 核销方式 of a reciprocal write-off scheme. The scheme stores the constant's name.
 */
public enum WriteOffMode {

    /** 按顺序核销: records are matched one by one in the scheme's order. */
    ORDER,

    /** 余额核销: open balances are matched first in, first out. */
    BALANCE
}
