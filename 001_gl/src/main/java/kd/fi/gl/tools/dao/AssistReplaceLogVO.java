/*
 * An immutable record of one reference rewrite. ReplaceLogDAO.insert reads its five values through
 * the getters into the log columns, in the same order they are declared here.
 */
package kd.fi.gl.tools.dao;

/**
 * One rewritten reference: in table/field, the row with key pk changed from removeId to replaceId.
 */
public class AssistReplaceLogVO {

    private final String tableName;
    private final String fieldName;
    /**
     * The ids are primitive longs, so a record cannot hold a null id. Passing a null Long to the
     * constructor fails with a NullPointerException when it is unboxed.
     */
    private final long pk;
    private final long removeId;
    private final long replaceId;

    public AssistReplaceLogVO(String tableName, String fieldName, long pk, long removeId, long replaceId) {
        this.tableName = tableName;
        this.fieldName = fieldName;
        this.pk = pk;
        this.removeId = removeId;
        this.replaceId = replaceId;
    }

    public String getTableName() {
        return tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public long getPk() {
        return pk;
    }

    public long getRemoveId() {
        return removeId;
    }

    public long getReplaceId() {
        return replaceId;
    }

    @Override
    public String toString() {
        // For example, table t_a, field fassid, pk 5, remove 9 and replace 3 render as
        // "t_a.fassid[5]: 9 -> 3".
        return tableName + "." + fieldName + "[" + pk + "]: " + removeId + " -> " + replaceId;
    }
}
