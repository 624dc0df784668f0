// Stand-in for the platform's "distinct rows" switch of ORM queries.
package kd.bos.orm.query;

public interface Distinctable {
    boolean distinct();
}
