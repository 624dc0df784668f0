// Stand-in for the platform's algo value handling: conversion, comparison and hashing keys of DataSet column values.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

final class Values {
    private Values() {
    }

    /** Brings a value to the column type; a value that does not convert is kept as it is. */
    static Object convert(DataType t, Object v) {
        if (v == null || t == null) {
            return v;
        }
        try {
            if (t == DataType.LongType) {
                return v instanceof Long ? v : (v instanceof Number || v instanceof String ? toLong(v) : v);
            } else if (t == DataType.IntegerType) {
                return v instanceof Integer ? v : (v instanceof Number || v instanceof String ? toInteger(v) : v);
            } else if (t instanceof kd.bos.algo.datatype.BigDecimalType) {
                return v instanceof BigDecimal ? v : (v instanceof Number || v instanceof String ? toBigDecimal(v) : v);
            } else if (t == DataType.StringType) {
                return v instanceof Number || v instanceof Boolean || v instanceof Character ? toStr(v) : v;
            } else if (t == DataType.BooleanType) {
                return v instanceof Boolean ? v : (v instanceof Number || v instanceof String ? toBoolean(v) : v);
            } else if (t == DataType.DateType || t == DataType.TimestampType) {
                return t == DataType.TimestampType && v instanceof Date ? v : toDate(v);
            }
        } catch (RuntimeException e) {
            return v;
        }
        return v;
    }

    private static String trimmed(Object v) {
        String s = v.toString().trim();
        return s.isEmpty() ? null : s;
    }

    static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).longValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = trimmed(v);
        return s == null ? null : new BigDecimal(s).longValue();
    }

    static Integer toInteger(Object v) {
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = trimmed(v);
        return s == null ? null : new BigDecimal(s);
    }

    static String toStr(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toBigDecimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        if (s.isEmpty() || "0".equals(s) || "false".equalsIgnoreCase(s)) {
            return false;
        }
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return true;
        }
        throw new IllegalArgumentException("not a boolean: " + s);
    }

    static Date toDate(Object v) {
        if (v == null || v.getClass() == Date.class) {
            return (Date) v;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.length() == 10) {
            return new Date(java.sql.Date.valueOf(s).getTime());
        }
        return new Date(java.sql.Timestamp.valueOf(s).getTime());
    }

    static boolean isIntegral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    /** Orders two non-null values: numbers by value, dates by time, booleans, else as text. */
    static int compare(Object a, Object b) {
        if (isIntegral(a) && isIntegral(b)) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return Long.compare(toDate(a).getTime(), toDate(b).getTime());
            } catch (RuntimeException e) {
                return toStr(a).compareTo(toStr(b));
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            try {
                return Boolean.compare(toBoolean(a), toBoolean(b));
            } catch (RuntimeException e) {
                return toStr(a).compareTo(toStr(b));
            }
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toBigDecimal(a).compareTo(toBigDecimal(b));
            } catch (RuntimeException e) {
                return toStr(a).compareTo(toStr(b));
            }
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            @SuppressWarnings("unchecked")
            Comparable<Object> c = (Comparable<Object>) a;
            return c.compareTo(b);
        }
        return toStr(a).compareTo(toStr(b));
    }

    /** Null-safe order for sorting: nulls come first. */
    static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    /** A hashing key under which equal values (1, 1L, 1.00) meet; used by join, group, distinct and in. */
    static Object key(Object v) {
        if (v == null || v instanceof Long || v instanceof String || v instanceof Boolean) {
            return v;
        }
        if (isIntegral(v)) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            BigDecimal s = toBigDecimal(v).stripTrailingZeros();
            if (s.scale() <= 0 && s.precision() - s.scale() < 19) {
                return s.longValue();
            }
            return s;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    /** Sum, difference, product or quotient: whole numbers stay Long, otherwise BigDecimal. */
    static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op != '/' && isIntegral(a) && isIntegral(b)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return op == '+' ? x + y : op == '-' ? x - y : x * y;
        }
        BigDecimal x = toBigDecimal(a);
        BigDecimal y = toBigDecimal(b);
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            default: return x.divide(y, MathContext.DECIMAL128);
        }
    }
}
