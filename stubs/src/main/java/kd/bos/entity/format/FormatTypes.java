// Stand-in for the platform's format kinds.
package kd.bos.entity.format;

public enum FormatTypes {
    Currency, Number, Date
}
