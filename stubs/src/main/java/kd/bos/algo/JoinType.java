// Stand-in for the platform's algo join kind.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
