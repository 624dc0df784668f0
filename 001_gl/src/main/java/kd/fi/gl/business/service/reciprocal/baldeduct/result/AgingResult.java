/*
 * Base for ageing result builders. A subclass supplies the column layout in buildRowMeta,
 * initialize turns it into row metadata and a dataset builder, add takes records one at a time,
 * and getAgingResult produces the dataset. The accounting-dimension list, expiry date and the
 * expiry-date and same-currency switches are shared settings that subclasses read while building
 * rows.
 */
package kd.fi.gl.business.service.reciprocal.baldeduct.result;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.business.vo.reciprocal.AccountFlexVO;
import kd.fi.gl.reciprocal.RcpWriteOffUtils;
import kd.fi.gl.reciprocal.ReciprocalRecord;

/**
 * 账龄分析结果构造
 *
 */
public abstract class AgingResult {

    /**
     * 数据构造者
     */
    protected DataSetBuilder dsBuilder;
    /**
     * 元数据
     */
    protected RowMeta rowMeta;
    /**
     * 核算维度信息
     */
    protected List<AccountFlexVO> acctFlexVOs;
    /**
     * 到期日
     */
    protected Date expiredate;
    /**
     * 账龄条件中是否包含到期日计算条件
     */
    protected boolean showByExpireDate;
    /**
     * 是否同币种取数
     */
    protected boolean isSynCurrency;

    /**
     * Turns expiry-date mode off, so no expiry date is required, then initializes straight away.
     */
    public AgingResult(List<AccountFlexVO> accountFlexVOS) {
        this(accountFlexVOS, false, null, false);
        initialize();
    }

    public AgingResult(List<AccountFlexVO> accountFlexVOS, boolean showByExpireDate, Date expiredate,
                       boolean isSynCurrency) {
        // A null dimension list becomes an empty list, so subclasses can loop over it without
        // checks.
        this.acctFlexVOs = Objects.isNull(accountFlexVOS) ? new ArrayList<>(0) : accountFlexVOS;
        this.expiredate = expiredate;
        this.showByExpireDate = showByExpireDate;
        // Expiry-date mode needs a non-null expiry date; a null one throws NullPointerException
        // carrying the localized message.
        if (this.showByExpireDate) {
            Preconditions.checkNotNull(expiredate, ResManager.loadKDString("到期日不能为空。",
                    "AgingResult_0", "fi-gl-common", new Object[0]));
            this.expiredate = expiredate;
        }
        this.isSynCurrency = isSynCurrency;
    }

    /**
     * Must run only after every field that buildRowMeta reads has been set. The four-argument
     * constructor does not call it, so subclasses call it once their own fields are assigned.
     */
    protected void initialize() {
        rowMeta = buildRowMeta();
        dsBuilder = RcpWriteOffUtils.dataSetBuilder(rowMeta);
    }

    protected abstract RowMeta buildRowMeta();

    public abstract void add(ReciprocalRecord unWriteOffVO);

    public abstract DataSet getAgingResult();

    protected RowMeta getRowMeta() {
        return rowMeta;
    }

}
