package kd.fi.gl.business.dao.recip;

/**
 * Access to reciprocal records (gl_acccurrent).
 */
public class AcccurrentDAO {
}
