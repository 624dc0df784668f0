/*
 * An immutable value for one account version: the constructor sets all five fields once and the
 * getters only read them back.
 */
package kd.fi.gl.report.subsidiary;

import java.io.Serializable;

/**
 * One account version as the subsidiary ledger shows it; dc is 1 for debit, -1 for credit.
 */
public class SubsidiaryAccount implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final Long masterid;
    private final String number;
    private final String name;
    /**
     * Stored as given. The constructor does not check that it is 1 or -1, so any other int passes
     * through unchanged to getDc.
     */
    private final int dc;

    public SubsidiaryAccount(Long id, Long masterid, String number, String name, int dc) {
        this.id = id;
        this.masterid = masterid;
        this.number = number;
        this.name = name;
        this.dc = dc;
    }

    public Long getId() {
        return id;
    }

    public Long getMasterid() {
        return masterid;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getDc() {
        return dc;
    }
}
