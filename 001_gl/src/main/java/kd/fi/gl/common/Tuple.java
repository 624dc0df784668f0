/*
 * Serializable two-value holder whose public final fields are read directly; it has no equals or
 * hashCode of its own, so two tuples match only by identity.
 */
package kd.fi.gl.common;

import java.io.Serializable;

/**
 * An immutable pair.
 */
public class Tuple<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final A item1;
    public final B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <A, B> Tuple<A, B> create(A item1, B item2) {
        return new Tuple<>(item1, item2);
    }

    @Override
    public String toString() {
        return "(" + item1 + ", " + item2 + ")";
    }
}
