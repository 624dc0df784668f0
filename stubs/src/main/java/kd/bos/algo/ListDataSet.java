// Stand-in for the platform's algo DataSet implementation: rows held in a list, a cursor over them.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

final class ListDataSet implements DataSet {
    private final RowMeta meta;
    private List<Object[]> rows;
    private int pos;

    ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The rows not yet read. */
    List<Object[]> rest() {
        return pos == 0 ? rows : rows.subList(pos, rows.size());
    }

    static List<Object[]> rowsOf(DataSet ds) {
        if (ds instanceof ListDataSet) {
            return ((ListDataSet) ds).rest();
        }
        List<Object[]> out = new ArrayList<>();
        for (DataSet c = ds.copy(); c.hasNext(); ) {
            out.add(c.next().values);
        }
        return out;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (pos >= rows.size()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return ListDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return ListDataSet.this.next();
            }
        };
    }

    @Override
    public boolean isEmpty() {
        return pos >= rows.size();
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(meta, rest());
    }

    @Override
    public DataSet union(DataSet other) {
        RowMeta om = other.getRowMeta();
        List<Object[]> mine = rest();
        List<Object[]> theirs = rowsOf(other);
        if (meta.getFieldCount() == 0 && mine.isEmpty()) {
            return new ListDataSet(om, theirs);
        }
        if (om.getFieldCount() == 0 && theirs.isEmpty()) {
            return copy();
        }
        int n = meta.getFieldCount();
        if (om.getFieldCount() != n) {
            throw new IllegalArgumentException("union of DataSets with " + n + " and " + om.getFieldCount() + " fields");
        }
        List<Object[]> out = new ArrayList<>(mine.size() + theirs.size());
        out.addAll(mine);
        DataType[] types = meta.getDataTypes();
        for (Object[] r : theirs) {
            Object[] c = new Object[n];
            for (int i = 0; i < n; i++) {
                c[i] = Values.convert(types[i], r[i]);
            }
            out.add(c);
        }
        return new ListDataSet(meta, out);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type == null ? JoinType.INNER : type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.LEFT);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = null;
        for (String piece : fields == null ? new String[0] : fields) {
            for (String part : (piece == null ? "" : piece).split(",")) {
                String[] words = part.trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                boolean desc = words.length > 1 && words[words.length - 1].equalsIgnoreCase("desc");
                boolean hasDir = words.length > 1 && (desc || words[words.length - 1].equalsIgnoreCase("asc"));
                String name = hasDir ? part.trim().substring(0, part.trim().length() - words[words.length - 1].length()).trim()
                        : part.trim();
                int idx = meta.indexOf(name);
                if (idx < 0) {
                    if (meta.getFieldCount() == 0) {
                        return copy();
                    }
                    meta.require(name);
                }
                Comparator<Object[]> c = (a, b) -> Values.compareNullsFirst(a[idx], b[idx]);
                if (desc) {
                    c = c.reversed();
                }
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
        }
        List<Object[]> out = new ArrayList<>(rest());
        if (cmp != null) {
            out.sort(cmp);
        }
        return new ListDataSet(meta, out);
    }

    @Override
    public DataSet filter(String expression) {
        Expr e = Expr.parse(expression, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (Boolean.TRUE.equals(e.eval(r))) {
                out.add(r);
            }
        }
        return new ListDataSet(meta, out);
    }

    @Override
    public DataSet select(String... items) {
        List<Expr.Item> list = Expr.parseItems(items, meta);
        Field[] fields = new Field[list.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(list.get(i).name, list.get(i).expr.type);
        }
        List<Object[]> src = rest();
        List<Object[]> out = new ArrayList<>(src.size());
        for (Object[] r : src) {
            Object[] c = new Object[fields.length];
            for (int i = 0; i < c.length; i++) {
                c[i] = list.get(i).expr.eval(r);
            }
            out.add(c);
        }
        return new ListDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        Expr e = Expr.parse(expression, meta);
        int n = meta.getFieldCount();
        Field[] fields = new Field[n + 1];
        for (int i = 0; i < n; i++) {
            fields[i] = meta.field(i);
        }
        fields[n] = new Field(alias, e.type);
        List<Object[]> src = rest();
        List<Object[]> out = new ArrayList<>(src.size());
        for (Object[] r : src) {
            Object[] c = new Object[n + 1];
            System.arraycopy(r, 0, c, 0, n);
            c[n] = e.eval(r);
            out.add(c);
        }
        return new ListDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            List<Object> k = new ArrayList<>(r.length);
            for (Object v : r) {
                k.add(Values.key(v));
            }
            if (seen.add(k)) {
                out.add(r);
            }
        }
        return new ListDataSet(meta, out);
    }

    @Override
    public DataSet removeFields(String... names) {
        Set<Integer> drop = new HashSet<>();
        for (String name : names) {
            int i = meta.indexOf(name);
            if (i >= 0) {
                drop.add(i);
            }
        }
        int n = meta.getFieldCount();
        int[] keep = new int[n - drop.size()];
        Field[] fields = new Field[keep.length];
        for (int i = 0, k = 0; i < n; i++) {
            if (!drop.contains(i)) {
                keep[k] = i;
                fields[k++] = meta.field(i);
            }
        }
        List<Object[]> src = rest();
        List<Object[]> out = new ArrayList<>(src.size());
        for (Object[] r : src) {
            Object[] c = new Object[keep.length];
            for (int i = 0; i < keep.length; i++) {
                c[i] = r[keep[i]];
            }
            out.add(c);
        }
        return new ListDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet limit(int start, int length) {
        List<Object[]> src = rest();
        int from = Math.min(Math.max(start, 0), src.size());
        int to = Math.min(from + Math.max(length, 0), src.size());
        return new ListDataSet(meta, new ArrayList<>(src.subList(from, to)));
    }

    @Override
    public int count(String field, boolean distinct) {
        List<Object[]> src = rest();
        if (field == null || field.trim().isEmpty() || field.trim().equals("*")) {
            return distinct ? distinct().count(null, false) : src.size();
        }
        int idx = meta.require(field);
        Set<Object> seen = new HashSet<>();
        int count = 0;
        for (Object[] r : src) {
            if (r[idx] != null && (!distinct || seen.add(Values.key(r[idx])))) {
                count++;
            }
        }
        return count;
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        CachedDataSet cached = new CachedDataSet(meta, Collections.unmodifiableList(new ArrayList<>(rest())));
        Algo.register(cached);
        return cached;
    }

    @Override
    public void close() {
        rows = Collections.emptyList();
        pos = 0;
    }

    @Override
    public String toString() {
        return "DataSet" + java.util.Arrays.toString(meta.getFieldNames()) + " rows=" + (rows.size() - pos);
    }
}
