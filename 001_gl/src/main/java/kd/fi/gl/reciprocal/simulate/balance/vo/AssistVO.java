/*
 * Holds one assist (flex) dimension for reciprocal balance simulation. It keeps the flex field
 * key, its display attributes, the chosen assist value ids, the accounts it applies to, and, per
 * account master id, the accounting organizations to balance. Chained setters return the same
 * instance, so callers can build it fluently. The account and organization collections grow in
 * place through the add methods rather than being rebuilt.
 */
package kd.fi.gl.reciprocal.simulate.balance.vo;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AssistVO {
    private String flexField;
    private String name;
    private String valueSource;
    private String dispprop;
    private Set<Long> assValue;
    private Set<Long> accountIds;

    /**
     * <p>key:科目主表id; value:需要平衡的核算组织</p>
     */
    private Map<Long, Set<Long>> amongOrg = new HashMap<>(8);

    /**
     * The shorter constructors default name, value source and display property to empty strings.
     * This one also starts with an empty, mutable assist value set, so later additions do not hit
     * null.
     */
    public AssistVO(String flexField) {
        this(flexField, "", "", "", Sets.newHashSet());
    }

    public AssistVO(String flexField, Set<Long> assValue) {
        this(flexField, "", "", "", assValue);
    }

    public AssistVO(String flexField, String name, String valueSource, String dispprop, Set<Long> assValue) {
        this.flexField = flexField;
        this.name = name;
        this.valueSource = valueSource;
        this.dispprop = dispprop;
        this.assValue = assValue;
    }

    public String getFlexField() {
        return flexField;
    }

    public AssistVO setFlexField(String flexField) {
        this.flexField = flexField;
        return this;
    }

    public String getName() {
        return name;
    }

    public AssistVO setName(String name) {
        this.name = name;
        return this;
    }

    public String getValueSource() {
        return valueSource;
    }

    public void setValueSource(String valueSource) {
        this.valueSource = valueSource;
    }

    public String getDispprop() {
        return dispprop;
    }

    public AssistVO setDispprop(String dispprop) {
        this.dispprop = dispprop;
        return this;
    }

    public Set<Long> getAssValue() {
        return assValue;
    }

    public AssistVO setAssValue(Set<Long> assValue) {
        this.assValue = assValue;
        return this;
    }

    public Map<Long, Set<Long>> getAmongOrg() {
        return amongOrg;
    }

    /**
     * Replaces any organization set already stored for this account master id and holds the
     * caller's set itself; addAmongOrg merges instead.
     */
    public AssistVO setAmongOrg(Long acctMasterId, Set<Long> amongOrg) {
        this.amongOrg.put(acctMasterId, amongOrg);
        return this;
    }

    /**
     * Creates the organization set for an account master on first use, so calls for master 100
     * with orgs 1 and then 2 leave {100=[1, 2]}.
     */
    public AssistVO addAmongOrg(Long acctMasterId, Long amongOrg) {
        this.amongOrg.computeIfAbsent(acctMasterId, x -> new HashSet<>(8)).add(amongOrg);
        return this;
    }

    public AssistVO addAmongOrg(Long acctMasterId, Set<Long> amongOrg) {
        this.amongOrg.computeIfAbsent(acctMasterId, x -> new HashSet<>(8)).addAll(amongOrg);
        return this;
    }

    /**
     * Created lazily on first access, so hasAccount and addAccount never see null; toString reads
     * the field directly and prints null until then.
     */
    public Set<Long> getAccountIds() {
        if (Objects.isNull(accountIds)) {
            this.accountIds = new HashSet<>(8);
        }
        return accountIds;
    }

    public boolean hasAccount(Long accountId) {
        return getAccountIds().contains(accountId);
    }

    public AssistVO addAccount(Long accountId) {
        getAccountIds().add(accountId);
        return this;
    }

    @Override
    public String toString() {
        return "AssistVO{" +
                "flexField='" + flexField + '\'' +
                ", name='" + name + '\'' +
                ", valueSource='" + valueSource + '\'' +
                ", dispprop='" + dispprop + '\'' +
                ", assValue=" + assValue +
                ", accountIds=" + accountIds +
                ", amongOrg=" + amongOrg +
                '}';
    }
}
