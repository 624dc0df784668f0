package kd.fi.gl.accountref.constant;

/**
 * One balance row handled by an account-table switch, identified by its id in its table.
 */
public abstract class AbstractBalData implements Cloneable {

    /**
     * Null until the row is read from or written to its table.
     */
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** A shallow copy of this row (dates and amounts are shared, so set new ones instead of changing them). */
    public AbstractBalData copy() {
        try {
            // Object.clone copies every field, subclass fields included, so the copy keeps this
            // row's id.
            return (AbstractBalData) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
