package kd.fi.gl.constant;

/**
 * Constants shared across the ledger module.
 */
public class GLConstants {
    /**
     * Period ids are shaped like {@code <yyyy><nnn>} (2024003 is period 3 of 2024); dividing by this and multiplying back
     * gives the base of the period's year, below every period id of that year.
     */
    public static final long TYPE_PERIOD_L = 1000L;
}
