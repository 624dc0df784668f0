// Stand-in for the base-data module's join kinds of flex queries.
package kd.fi.bd.enums;

public enum OrmJoinType {
    /** Rows must have every flex dimension asked for (inner join). */
    FORCE_INNER
}
