// Stand-in for the platform's algo DataSet: an in-memory row set read like a cursor, with relational operations.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    @Override
    Iterator<Row> iterator();

    boolean isEmpty();

    /** An independent set over the rows not yet read; reading it does not move this cursor. */
    DataSet copy();

    /** Rows of this set followed by those of the other, matched by position; names come from this set. */
    DataSet union(DataSet other);

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);

    GroupbyDataSet groupBy(String[] fields);

    /** Each piece is "field", "field asc" or "field desc", surrounding blanks allowed. */
    DataSet orderBy(String[] fields);

    DataSet filter(String expression);

    /** Items are "field", "expr alias" or "expr as alias". */
    DataSet select(String... items);

    DataSet addField(String expression, String alias);

    DataSet distinct();

    DataSet removeFields(String... fields);

    DataSet limit(int start, int length);

    int count(String field, boolean distinct);

    CachedDataSet cache(CacheHint hint);

    @Override
    void close();
}
