// Stand-in for the event-accounting app's bill-to-voucher relation DTO: the relations found, as bill type, bill id and voucher id.
package kd.bos.ext.fi.ai.v2.fah.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BillToVchRelationDto implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Bill id to the ids of the vouchers made from it. */
    private final Map<Long, Set<Long>> billToVchMap = new LinkedHashMap<>();
    /** Bill id to its bill type (the bill's entity number). */
    private final Map<Long, String> billTypeMap = new LinkedHashMap<>();

    public void addRelation(String billType, long billId, long vchId) {
        billToVchMap.computeIfAbsent(billId, k -> new LinkedHashSet<>()).add(vchId);
        billTypeMap.put(billId, billType);
    }

    public Map<Long, Set<Long>> getBillToVchMap() {
        return billToVchMap;
    }

    @Override
    public String toString() {
        return "BillToVchRelationDto{billToVch=" + billToVchMap + ", billType=" + billTypeMap + '}';
    }
}
