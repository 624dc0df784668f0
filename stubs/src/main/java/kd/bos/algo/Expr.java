// Stand-in for the platform's algo expression language (filter/select/addField/join select): comparisons, and/or/not, in, is null, + - * /, abs().
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class Expr {
    interface Node {
        Object eval(Object[] row);
    }

    final Node node;
    final DataType type;
    /** The column name as written, when the expression is a bare column. */
    final String column;
    /** Tuple width for a parenthesised list "(a,b)", else 0. */
    final int tuple;
    final boolean constant;

    private Expr(Node node, DataType type, String column, int tuple, boolean constant) {
        this.node = node;
        this.type = type;
        this.column = column;
        this.tuple = tuple;
        this.constant = constant;
    }

    Object eval(Object[] row) {
        return node.eval(row);
    }

    /** A select item: the output name and its expression. */
    static final class Item {
        final String name;
        final Expr expr;

        Item(String name, Expr expr) {
            this.name = name;
            this.expr = expr;
        }
    }

    static Expr parse(String text, RowMeta meta) {
        List<Tok> toks = tokenize(text);
        Parser p = new Parser(toks, meta, text);
        Expr e = p.parseOr();
        p.expectEnd();
        return e;
    }

    /** Parses select items; each element may hold several items separated by top-level commas. */
    static List<Item> parseItems(String[] items, RowMeta meta) {
        List<Item> out = new ArrayList<>();
        if (items == null) {
            return out;
        }
        for (String item : items) {
            if (item == null) {
                continue;
            }
            for (String piece : splitTopLevel(item)) {
                if (!piece.trim().isEmpty()) {
                    out.add(parseItem(piece.trim(), meta));
                }
            }
        }
        return out;
    }

    static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    private static Item parseItem(String text, RowMeta meta) {
        List<Tok> toks = tokenize(text);
        String alias = null;
        int n = toks.size();
        if (n >= 3 && toks.get(n - 1).kind == 'I' && toks.get(n - 2).isKw("as")) {
            alias = toks.get(n - 1).text;
            toks = toks.subList(0, n - 2);
        } else if (n >= 2 && toks.get(n - 1).kind == 'I' && toks.get(n - 2).endsValue()) {
            alias = toks.get(n - 1).text;
            toks = toks.subList(0, n - 1);
        }
        Parser p = new Parser(toks, meta, text);
        Expr e = p.parseOr();
        p.expectEnd();
        String name = alias != null ? alias
                : e.column != null ? e.column
                : text.substring(0, toks.get(toks.size() - 1).end).trim();
        return new Item(name, e);
    }

    // ---- tokens ----

    private static final Set<String> COMPARISONS = new HashSet<>(Arrays.asList(
            "=", "==", "!=", "<>", "<", "<=", ">", ">="));

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "and", "or", "not", "in", "is", "null", "true", "false", "as"));

    private static final class Tok {
        final char kind; // N number, S string, I identifier, K keyword, O operator
        final String text;
        final int end;

        Tok(char kind, String text, int end) {
            this.kind = kind;
            this.text = text;
            this.end = end;
        }

        boolean isKw(String k) {
            return kind == 'K' && text.equals(k);
        }

        boolean isOp(String o) {
            return kind == 'O' && text.equals(o);
        }

        boolean endsValue() {
            return kind == 'N' || kind == 'S' || kind == 'I' || isOp(")")
                    || isKw("null") || isKw("true") || isKw("false");
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private static List<Tok> tokenize(String s) {
        List<Tok> toks = new ArrayList<>();
        int i = 0;
        int len = s.length();
        while (i < len) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < len && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                while (j < len && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                toks.add(new Tok('N', s.substring(i, j), j));
                i = j;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= len) {
                        throw new IllegalArgumentException("unclosed string in expression: " + s);
                    }
                    char d = s.charAt(j);
                    if (d == '\'') {
                        if (j + 1 < len && s.charAt(j + 1) == '\'') {
                            sb.append('\'');
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(d);
                    j++;
                }
                toks.add(new Tok('S', sb.toString(), j + 1));
                i = j + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < len && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
                String w = s.substring(i, j);
                String lw = w.toLowerCase(Locale.ROOT);
                toks.add(KEYWORDS.contains(lw) ? new Tok('K', lw, j) : new Tok('I', w, j));
                i = j;
            } else {
                String two = i + 1 < len ? s.substring(i, i + 2) : "";
                if (two.equals("!=") || two.equals("<>") || two.equals(">=") || two.equals("<=") || two.equals("==")) {
                    toks.add(new Tok('O', two, i + 2));
                    i += 2;
                } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                    toks.add(new Tok('O', String.valueOf(c), i + 1));
                    i++;
                } else {
                    throw new IllegalArgumentException("unexpected '" + c + "' in expression: " + s);
                }
            }
        }
        return toks;
    }

    // ---- parser ----

    private static final class Parser {
        private final List<Tok> toks;
        private final RowMeta meta;
        private final String text;
        private int p;

        Parser(List<Tok> toks, RowMeta meta, String text) {
            this.toks = toks;
            this.meta = meta;
            this.text = text;
        }

        private Tok peek() {
            return p < toks.size() ? toks.get(p) : null;
        }

        private boolean kw(String k) {
            Tok t = peek();
            if (t != null && t.isKw(k)) {
                p++;
                return true;
            }
            return false;
        }

        private boolean op(String o) {
            Tok t = peek();
            if (t != null && t.isOp(o)) {
                p++;
                return true;
            }
            return false;
        }

        private RuntimeException error(String what) {
            Tok t = peek();
            return new IllegalArgumentException(what + (t == null ? " at end" : " at '" + t + "'") + " in expression: " + text);
        }

        private void expect(String o) {
            if (!op(o)) {
                throw error("expected '" + o + "'");
            }
        }

        void expectEnd() {
            if (peek() != null) {
                throw error("unexpected token");
            }
        }

        Expr parseOr() {
            Expr left = parseAnd();
            while (kw("or")) {
                Node a = left.node;
                Node b = parseAnd().node;
                left = bool(r -> {
                    Object x = a.eval(r);
                    if (Boolean.TRUE.equals(x)) {
                        return true;
                    }
                    Object y = b.eval(r);
                    if (Boolean.TRUE.equals(y)) {
                        return true;
                    }
                    return x == null || y == null ? null : Boolean.FALSE;
                });
            }
            return left;
        }

        private Expr parseAnd() {
            Expr left = parseNot();
            while (kw("and")) {
                Node a = left.node;
                Node b = parseNot().node;
                left = bool(r -> {
                    Object x = a.eval(r);
                    if (Boolean.FALSE.equals(x)) {
                        return false;
                    }
                    Object y = b.eval(r);
                    if (Boolean.FALSE.equals(y)) {
                        return false;
                    }
                    return x == null || y == null ? null : Boolean.TRUE;
                });
            }
            return left;
        }

        private Expr parseNot() {
            if (kw("not")) {
                Node a = parseNot().node;
                return bool(r -> {
                    Object x = a.eval(r);
                    return x == null ? null : !Values.toBoolean(x);
                });
            }
            return parseCmp();
        }

        private Expr parseCmp() {
            Expr left = parseAdd();
            Tok t = peek();
            if (t == null) {
                return left;
            }
            if (t.kind == 'O' && COMPARISONS.contains(t.text)) {
                p++;
                Expr right = parseAdd();
                return compare(t.text, left.node, right.node);
            }
            if (kw("is")) {
                boolean not = kw("not");
                if (!kw("null")) {
                    throw error("expected null");
                }
                Node a = left.node;
                return bool(r -> (a.eval(r) == null) != not);
            }
            boolean not = false;
            if (t.isKw("not") && p + 1 < toks.size() && toks.get(p + 1).isKw("in")) {
                p++;
                not = true;
            }
            if (kw("in")) {
                return in(left, not);
            }
            return left;
        }

        private Expr compare(String o, Node a, Node b) {
            final int kind = o.equals("=") || o.equals("==") ? 0 : o.equals("!=") || o.equals("<>") ? 1
                    : o.equals("<") ? 2 : o.equals("<=") ? 3 : o.equals(">") ? 4 : 5;
            return bool(r -> {
                Object x = a.eval(r);
                Object y = b.eval(r);
                if (x == null || y == null) {
                    return null;
                }
                int c = Values.compare(x, y);
                switch (kind) {
                    case 0: return c == 0;
                    case 1: return c != 0;
                    case 2: return c < 0;
                    case 3: return c <= 0;
                    case 4: return c > 0;
                    default: return c >= 0;
                }
            });
        }

        private Expr in(Expr left, boolean not) {
            expect("(");
            List<Expr> items = new ArrayList<>();
            if (!op(")")) {
                do {
                    items.add(parseOr());
                } while (op(","));
                expect(")");
            }
            Node a = left.node;
            boolean tuple = left.tuple > 0;
            boolean allConst = items.stream().allMatch(e -> e.constant);
            if (allConst) {
                Set<Object> set = new HashSet<>();
                for (Expr e : items) {
                    Object k = keyOf(e.eval(null), tuple);
                    if (k != null) {
                        set.add(k);
                    }
                }
                return bool(r -> {
                    Object k = keyOf(a.eval(r), tuple);
                    return k == null ? null : set.contains(k) != not;
                });
            }
            List<Node> nodes = new ArrayList<>();
            items.forEach(e -> nodes.add(e.node));
            return bool(r -> {
                Object k = keyOf(a.eval(r), tuple);
                if (k == null) {
                    return null;
                }
                for (Node n : nodes) {
                    if (k.equals(keyOf(n.eval(r), tuple))) {
                        return !not;
                    }
                }
                return not;
            });
        }

        /** Key of a scalar or tuple value; null when it (or any tuple member) is null. */
        private static Object keyOf(Object v, boolean tuple) {
            if (!tuple) {
                return Values.key(v);
            }
            if (!(v instanceof Object[])) {
                return null;
            }
            Object[] arr = (Object[]) v;
            List<Object> k = new ArrayList<>(arr.length);
            for (Object o : arr) {
                if (o == null) {
                    return null;
                }
                k.add(Values.key(o));
            }
            return k;
        }

        private Expr parseAdd() {
            Expr left = parseMul();
            while (true) {
                char o = op("+") ? '+' : op("-") ? '-' : 0;
                if (o == 0) {
                    return left;
                }
                left = arith(o, left, parseMul());
            }
        }

        private Expr parseMul() {
            Expr left = parseUnary();
            while (true) {
                char o = op("*") ? '*' : op("/") ? '/' : 0;
                if (o == 0) {
                    return left;
                }
                left = arith(o, left, parseUnary());
            }
        }

        private Expr arith(char o, Expr l, Expr r) {
            Node a = l.node;
            Node b = r.node;
            boolean whole = o != '/' && isWhole(l.type) && isWhole(r.type);
            return new Expr(row -> Values.arith(o, a.eval(row), b.eval(row)),
                    whole ? DataType.LongType : DataType.BigDecimalType, null, 0, l.constant && r.constant);
        }

        private static boolean isWhole(DataType t) {
            return t == DataType.LongType || t == DataType.IntegerType;
        }

        private Expr parseUnary() {
            if (op("-")) {
                Expr e = parseUnary();
                Node a = e.node;
                return new Expr(r -> negate(a.eval(r)), e.type, null, 0, e.constant);
            }
            op("+");
            return parsePrimary();
        }

        private static Object negate(Object v) {
            if (v == null) {
                return null;
            }
            if (Values.isIntegral(v)) {
                return -((Number) v).longValue();
            }
            return Values.toBigDecimal(v).negate();
        }

        private Expr parsePrimary() {
            Tok t = peek();
            if (t == null) {
                throw error("expected a value");
            }
            p++;
            switch (t.kind) {
                case 'N': {
                    Object v;
                    if (t.text.indexOf('.') < 0 && t.text.length() < 19) {
                        v = Long.parseLong(t.text);
                    } else {
                        v = new BigDecimal(t.text);
                    }
                    return literal(v, v instanceof Long ? DataType.LongType : DataType.BigDecimalType);
                }
                case 'S':
                    return literal(t.text, DataType.StringType);
                case 'K':
                    if (t.text.equals("true") || t.text.equals("false")) {
                        return literal(Boolean.valueOf(t.text), DataType.BooleanType);
                    }
                    if (t.text.equals("null")) {
                        return literal(null, DataType.StringType);
                    }
                    p--;
                    throw error("unexpected keyword");
                case 'I':
                    if (op("(")) {
                        return function(t.text);
                    }
                    final int idx = meta.indexOf(t.text);
                    if (idx < 0 && meta.getFieldCount() == 0) {
                        // a set without columns (the empty DataSet) has no rows: any name reads as null
                        return new Expr(r -> null, DataType.StringType, t.text, 0, false);
                    }
                    if (idx < 0) {
                        p--;
                        throw error("unknown field '" + t.text + "' (fields: " + String.join(",", meta.getFieldNames()) + ")");
                    }
                    return new Expr(r -> r[idx], meta.getDataType(idx), t.text, 0, false);
                default:
                    if (t.isOp("(")) {
                        Expr first = parseOr();
                        if (op(")")) {
                            return first;
                        }
                        List<Expr> list = new ArrayList<>();
                        list.add(first);
                        while (op(",")) {
                            list.add(parseOr());
                        }
                        expect(")");
                        Node[] nodes = list.stream().map(e -> e.node).toArray(Node[]::new);
                        boolean c = list.stream().allMatch(e -> e.constant);
                        return new Expr(r -> {
                            Object[] out = new Object[nodes.length];
                            for (int i = 0; i < nodes.length; i++) {
                                out[i] = nodes[i].eval(r);
                            }
                            return out;
                        }, DataType.StringType, null, nodes.length, c);
                    }
                    p--;
                    throw error("unexpected token");
            }
        }

        private Expr function(String name) {
            if (!name.equalsIgnoreCase("abs")) {
                throw error("unsupported function " + name + "()");
            }
            Expr arg = parseOr();
            expect(")");
            Node a = arg.node;
            return new Expr(r -> {
                Object v = a.eval(r);
                if (v == null) {
                    return null;
                }
                if (v instanceof Integer) {
                    return Math.abs((Integer) v);
                }
                if (Values.isIntegral(v)) {
                    return Math.abs(((Number) v).longValue());
                }
                return Values.toBigDecimal(v).abs();
            }, arg.type, null, 0, arg.constant);
        }

        private static Expr literal(Object v, DataType type) {
            return new Expr(r -> v, type, null, 0, true);
        }

        private static Expr bool(Node n) {
            return new Expr(n, DataType.BooleanType, null, 0, false);
        }
    }
}
