package kd.fi.gl.util.voucher;

import java.util.Collection;

import kd.bos.xdb.hint.ShardingHintContext;

/**
 * Sharding hints for voucher queries.
 */
public class VoucherHintBuilder {

    private VoucherHintBuilder() {
    }

    /** A hint scope limiting voucher queries to the shards of these voucher ids (one database: none to pin). */
    public static ShardingHintContext buildPKHint(Collection<Long> voucherIds) {
        // An empty context whatever the ids, so no shard is pinned.
        return new ShardingHintContext();
    }
}
