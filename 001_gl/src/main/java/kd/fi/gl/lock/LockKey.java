package kd.fi.gl.lock;

/**
 * Kinds of book-level locks; two locks of the same org and book type exclude each other only
 * when their key is the same.
 */
public enum LockKey {

    /** 往来核销 */
    Reciprocal
}
