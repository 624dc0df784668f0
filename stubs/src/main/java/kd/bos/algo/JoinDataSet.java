// Stand-in for the platform's algo join step: join(right[, type]).on(l, r)[.on(..)].select(left[, right]).finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
    private final ListDataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(ListDataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    /** Adds a key pair: a left field equal to a right field. */
    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        return select(leftFields, new String[0]);
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftItems = leftFields;
        this.rightItems = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Expr.Item> li = Expr.parseItems(leftItems != null ? leftItems : lm.getFieldNames(), lm);
        List<Expr.Item> ri = Expr.parseItems(rightItems != null ? rightItems
                : (leftItems != null ? new String[0] : rm.getFieldNames()), rm);
        int[] lk = new int[keys.size()];
        int[] rk = new int[keys.size()];
        for (int i = 0; i < lk.length; i++) {
            lk[i] = lm.require(keys.get(i)[0]);
            rk[i] = rm.require(keys.get(i)[1]);
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : ListDataSet.rowsOf(right)) {
            List<Object> k = key(r, rk);
            if (k != null) {
                index.computeIfAbsent(k, x -> new ArrayList<>(1)).add(r);
            }
        }
        Field[] fields = new Field[li.size() + ri.size()];
        for (int i = 0; i < li.size(); i++) {
            fields[i] = new Field(li.get(i).name, li.get(i).expr.type);
        }
        for (int i = 0; i < ri.size(); i++) {
            fields[li.size() + i] = new Field(ri.get(i).name, ri.get(i).expr.type);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rest()) {
            List<Object> k = key(l, lk);
            List<Object[]> matches = k == null ? null : index.get(k);
            if (matches == null || matches.isEmpty()) {
                if (type == JoinType.LEFT) {
                    out.add(row(li, ri, l, null));
                }
                continue;
            }
            for (Object[] r : matches) {
                out.add(row(li, ri, l, r));
            }
        }
        return new ListDataSet(new RowMeta(fields), out);
    }

    private static List<Object> key(Object[] r, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            if (r[i] == null) {
                return null;
            }
            k.add(Values.key(r[i]));
        }
        return k;
    }

    private static Object[] row(List<Expr.Item> li, List<Expr.Item> ri, Object[] l, Object[] r) {
        Object[] c = new Object[li.size() + ri.size()];
        for (int i = 0; i < li.size(); i++) {
            c[i] = li.get(i).expr.eval(l);
        }
        if (r != null) {
            for (int i = 0; i < ri.size(); i++) {
                c[li.size() + i] = ri.get(i).expr.eval(r);
            }
        }
        return c;
    }
}
