// Stand-in for the platform's sharding hint scope: all tables live in one database here, so a hint pins no shard and closing it releases nothing.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
