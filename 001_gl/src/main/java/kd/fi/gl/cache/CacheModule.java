package kd.fi.gl.cache;

/**
 * Cache regions of the ledger module; each one is a separate distributed cache.
 */
public enum CacheModule {

    /** 核销: progress and results of write-off runs, keyed by org and book type. */
    writeoff,

    /** 往来初始化结束: end-init period per account master, keyed by org, book type and account table. */
    reciEndInit,

    /** 报表 */
    report
}
