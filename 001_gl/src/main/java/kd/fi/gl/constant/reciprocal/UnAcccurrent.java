package kd.fi.gl.constant.reciprocal;

/**
 * Entity, table and field names of the open items kept for real-time write-off (gl_unacccurrent).
 */
public class UnAcccurrent {
    public static final String ENTITY = "gl_unacccurrent";
    /**
     * New open-item ids are generated against this table.
     */
    public static final String Table = "t_gl_unacccurrent";
    public static final String ISORIGINPOINT = "isoriginpoint";
}
