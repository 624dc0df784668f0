// Stand-in for the platform extension's account-table switch mapping (old table, new table, old -> new accounts).
package kd.bos.ext.fi.accountref;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AccountTableRef implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long oldAccountTableId;
    private final Long newAccountTableId;
    private final AccountRef accountRef;

    /** oldToNew maps old account keys (ids or master ids, as the builder chose) to new ones. */
    public AccountTableRef(Long oldAccountTableId, Long newAccountTableId, Map<Long, Long> oldToNew) {
        this.oldAccountTableId = oldAccountTableId;
        this.newAccountTableId = newAccountTableId;
        this.accountRef = new AccountRef(new LinkedHashMap<>(oldToNew));
    }

    /** The new account of an old one, or null when it is not mapped. */
    public Long getNewAccountId(Long oldAccountId) {
        return accountRef.getOldAndNewAccountRef().get(oldAccountId);
    }

    /** Every old account mapped to the new one (empty, never null). */
    public Set<Long> getOldAccountIds(Long newAccountId) {
        Set<Long> olds = new HashSet<>();
        for (Map.Entry<Long, Long> e : accountRef.getOldAndNewAccountRef().entrySet()) {
            if (e.getValue() != null && e.getValue().equals(newAccountId)) {
                olds.add(e.getKey());
            }
        }
        return olds;
    }

    public Long getOldAccountTableId() {
        return oldAccountTableId;
    }

    public Long getNewAccountTableId() {
        return newAccountTableId;
    }

    public AccountRef getAccountRef() {
        return accountRef;
    }
}
