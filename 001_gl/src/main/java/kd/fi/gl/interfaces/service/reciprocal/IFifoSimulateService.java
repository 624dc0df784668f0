package kd.fi.gl.interfaces.service.reciprocal;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.fi.gl.business.service.reciprocal.baldeduct.FiFoSimulateParam;
import kd.fi.gl.business.vo.reciprocal.AccountFlexVO;
import kd.fi.gl.business.vo.reciprocal.AgeRangeVO;

/**
 * FIFO balance-deduction simulation: the open items making up an account's balance at a booked
 * date, newest first, per currency and assist value.
 */
public interface IFifoSimulateService {

    /** The open items aged into the given ranges (AgingSumarryResult layout). */
    DataSet executeSimulateSumResult(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps, List<AgeRangeVO> rangeVOs);

    /** The open items (AgingDetailResult layout). */
    DataSet executeSimulateDetailResult(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps);

    /** The open items of the given assist groups; the flex fields are the account's check items. */
    DataSet executeSimulateDetailResult(FiFoSimulateParam fifoParam, Set<Long> assgrpIds);
}
