// Stand-in for the platform extension's old-to-new account mapping of an account-table switch.
package kd.bos.ext.fi.accountref;

import java.io.Serializable;
import java.util.Map;

public class AccountRef implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<Long, Long> oldAndNewAccountRef;

    public AccountRef(Map<Long, Long> oldAndNewAccountRef) {
        this.oldAndNewAccountRef = oldAndNewAccountRef;
    }

    /** Old account -&gt; new account (several old accounts may map to one new one). */
    public Map<Long, Long> getOldAndNewAccountRef() {
        return oldAndNewAccountRef;
    }
}
