/*
 * Forwards bill-to-voucher relation queries to the DapQueryDataService business service of the
 * fi/ai application through DispatchServiceHelper, and casts each reply to BillToVchRelationDto.
 * The three methods differ only in the remote method name and its arguments. Each one logs any
 * failure and turns it into the same localized KDBizException.
 */
package kd.fi.gl.business.service.dap;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.gl.interfaces.service.dap.IDAPService;

public class DAPServiceImpl implements IDAPService {

    private static final Log logger = LogFactory.getLog(DAPServiceImpl.class);

    @Override
    public BillToVchRelationDto getBillToVchRelationDtoByVchIDSet(Set<Long> vchIDSet) {
        try {
            // The Object array is the remote call's argument list, so its order and types must
            // match the remote method's signature.
            return (BillToVchRelationDto)DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getBillToVchRelationDtoByVchIDSet", new Object[]{vchIDSet});
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString("调用事件会计服务异常，请联系管理员排查。", "DAPServiceImpl_0", "fi-gl-common", new Object[0]));
        }
    }

    @Override
    public BillToVchRelationDto getBillToVchReDtoByBillTypeAndIds(String busBillType, Set<Long> billApiIdSet) {
        try {
            return (BillToVchRelationDto)DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getBillToVchReDtoByBillTypeAndIds", new Object[]{busBillType, billApiIdSet});
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString("调用事件会计服务异常，请联系管理员排查。", "DAPServiceImpl_0", "fi-gl-common", new Object[0]));
        }
    }

    @Override
    public BillToVchRelationDto getBillToVchReDtoByBillTypeVchIDSet(String entityID, Set<Long> vchIDSet) {
        try {
            return (BillToVchRelationDto)DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getBillToVchReDtoByBillTypeVchIDSet", new Object[]{entityID, vchIDSet});
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString("调用事件会计服务异常，请联系管理员排查。", "DAPServiceImpl_0", "fi-gl-common", new Object[0]));
        }
    }
}
