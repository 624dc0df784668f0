/*
 * Finds bill-to-voucher relations in three ways: by voucher ids, by bill type plus bill ids, or by
 * entity plus voucher ids. Each lookup returns one DTO.
 */
package kd.fi.gl.interfaces.service.dap;

import java.util.Set;

import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;

/**
 * Bill-to-voucher relations kept by event accounting.
 */
public interface IDAPService {

    BillToVchRelationDto getBillToVchRelationDtoByVchIDSet(Set<Long> vchIDSet);

    BillToVchRelationDto getBillToVchReDtoByBillTypeAndIds(String busBillType, Set<Long> billApiIdSet);

    BillToVchRelationDto getBillToVchReDtoByBillTypeVchIDSet(String entityID, Set<Long> vchIDSet);
}
