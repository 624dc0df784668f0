package kd.fi.gl.enums;

/**
 * Kinds of batches of a batched assist-balance query; a batch row holds the kind's name in its first
 * column.
 */
public enum AssistBalBatchQueryType {
    /**
     * Matched by name, so a rename changes what batch rows must hold.
     */
    ORG
}
