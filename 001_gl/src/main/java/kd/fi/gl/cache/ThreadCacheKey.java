package kd.fi.gl.cache;

/**
 * Keys of values the ledger module keeps in the per-thread cache.
 */
public class ThreadCacheKey {

    private static final String ACCT_ASSGRP_TO_ACC_ASSGRP = "gl_reciprocal_acctassgrp_to_accassgrp";

    private ThreadCacheKey() {
    }

    /**
     * Key of the map from (account master id, voucher entry assgrp id) to the assgrp id saved on
     * the reciprocal record.
     */
    public static String buildAcctAssgrpToAccAssgrpKey() {
        // Every call returns the same key, so all callers on a thread share one map.
        return ACCT_ASSGRP_TO_ACC_ASSGRP;
    }
}
