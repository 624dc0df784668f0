/*
 * Collects the string keys of general-ledger parameters in one place, covering vouchers, reports,
 * reciprocal accounts, amortization, account age and balance functions. Each constant is only a
 * key, so editing one changes which stored setting a lookup addresses. Most keys start with fi.gl,
 * a few with kd.fi.gl or prop.fi.gl. The prefix is part of the key string and must be kept exactly
 * as written.
 */
package kd.fi.gl.constant;

/**
 * Holds only public static final strings and no methods, acting purely as a key table.
 */
public class BillParamConstant {
    /**
     * Unlike the rest, this holds an identifier value rather than a parameter key. It is not
     * derived from any other constant here.
     */
    public static final String GL_APP_ID = "83bfebc8000017ac";
    public static final String CLEAR_BALANCE_LOG_SIZE = "fi.gl.reserve.balancelog.size";
    public static final String VOUCHER_ASYNC_THRESHOLD = "fi.gl.voucher.async.threshold";// 异步任务阈值
    public static final String NOTICE_BATCH_SIZE = "kd.fi.gl.notice.batchsize";
    public static final String VOUCHER_VALIDATE_MSG_LENGTH = "fi.gl.voucher.validate.msglength";
    public static final String VOUCHER_VALIDATE_CACHE_SIZE = "fi.gl.voucher.validate.cacheSize";
    /**
     * This key is a full class path followed by a field name, not a dotted fi.gl setting name.
     */
    public static final String EXT_MAX_ENTRY_SIZE = "kd.fi.gl.formplugin.voucher.VoucherPrint.EXT_MAX_ENTRY_SIZE";
    /**
     * Differs from ACNOTICE_UPGRADE_MAX_BATCH below only by the ".opdesc" segment. The two are
     * separate settings and cannot be swapped.
     */
    public static final String ACNOTICE_UPGRADE_MAXBATCH = "prop.fi.gl.acnotice.opdesc.upgrade.maxbatch";// 暂估通知单单目描述更新,每批次处理数量
    public static final String VOUCHER_FLEX_ALWAYS_CHECK = "fi.gl.voucher.flex.alwaysCheckAvailable";
    /**
     * Same key string as ReportConfiguration.SUBSIDIARY_LEFT_GROUP_LIMIT, whose item passes
     * 100000, so both constants address one stored value.
     */
    public static final String REPORT_GROUP_SIZE_LIMIT = "fi.gl.report.subsidiary.groupsizelimit";// 科目明细账组块大小
    public static final String RECAL_ALL = "fi.gl.recal.all"; // 需要重算时的标记
    /**
     * The three entryredundant keys share a prefix: start id, batch count and task count. The
     * comments tie batch ids and task ids to the two counts.
     */
    public static final String VOUCHER_INIT_START_ID = "fi.gl.voucher.entryredundant.initstartid";// 初始值
    public static final String VOUCHER_BATCH_ID_COUNT = "fi.gl.voucher.entryredundant.batchidcnt";// 批次计数，按此计数生成id
    public static final String VOUCHER_TASK_ID_COUNT = "fi.gl.voucher.entryredundant.taskidcnt";// 任务计数，按此计数生成taskId
    public static final String ASSIST_BALANCE_CACHE_VALIDATE = "fi.gl.report.assistbalance.multitreecache.validate.enable";
    public static final String VOUCHER_SELECT_ALL_ROWS = "fi.gl.voucher.query.isOnlyPK4SelectedAllRows";
    public static final String SERVICE_BALANCE_LIMIT = "fi.gl.service.balance.limit";// 余额查询接口查询条数限制
    public static final String ACNOTICE_UPGRADE_MAX_BATCH = "prop.fi.gl.acnotice.upgrade.maxbatch";
    public static final String RECIPROCAL_REPAIR_BATCH = "fi.gl.reciprocal.repair.batch";// 往来状态恢复，每批次处理数量
    public static final String ENABLE_ASYNC_TOTAL_CAL = "fi.gl.report.acaccountcheck.enableasynctotalcal";
    /**
     * Uses the kd.fi.gl prefix, while ENABLE_ASYNC_TOTAL_CAL and AC_ACCT_CHECK_VOUCHER_LIMIT of
     * the same acaccountcheck area use fi.gl.
     */
    public static final String AC_ACCOUNT_CHECK_SIZE_LIMIT = "kd.fi.gl.report.acaccountcheck.groupsizelimit";// 核算交叉核对查询，组块大小限制
    public static final String EXIFIELD_PERFIX = "fi.gl.extfield.prefix";
    public static final String WRITE_OFF_MONTHS = "fi.gl.writeOff.months";
    public static final String REALTIME_WRITE_OFF_ENABLE = "fi.gl.realtimeWriteOff.enable";
    public static final String VOUCHER_CHECK_PRICE = "fi.gl.voucher.checkPrice";
    public static final String VOUCHER_CHECK_LOG = "fi.gl.voucher.checklog";
    public static final String AC_ACCT_CHECK_VOUCHER_LIMIT = "fi.gl.report.acaccountcheck.voucherlimit";// 查询凭证限制
    public static final String ASSIST_DETAIL_LIMIT = "fi.gl.report.assistdetail.limit";// 核算交叉核对，辅助明细查询限制
    public static final String AMORT_GENVOU_NEW = "fi.gl.amort.genvch.new";
    public static final String BILL_MODEL_SPLIT_PAGE = "billmodel.splitpage";
    public static final String ACCOUNT_BANK_TRANS_ID = "fi.gl.voucher.import.accountBankTransId.enable";// 银行对账日志ID精确匹配
    public static final String ENTRY_REDUNDANT_IS_CANCEL = "fi.gl.voucher.entryredundant.iscancel";// 出块结果,是否撤销
    /**
     * producelmt and consumelmt are separate keys, so producer and consumer batch sizes are set
     * independently. beginid picks the id the scan starts from.
     */
    public static final String ENTRY_CHECK_PRODUCE_LIMIT = "fi.gl.voucher.entrycheck.producelmt";// 每批次生产的分录数
    public static final String ENTRY_CHECK_CONSUME_LIMIT = "fi.gl.voucher.entrycheck.consumelmt";// 每批次消费的分录数
    public static final String ENTRY_CHECK_BEGIN_ID = "fi.gl.voucher.entrycheck.beginid";// 起始查询ID
    public static final String REPORT_ASSIST_BALANCE_LIMIT = "fi.gl.report.assistactbal.balancelimit";// 辅助项余额查询限制
    public static final String REPORT_ASSIST_BALANCE_SHOW_SIZE = "fi.gl.report.assistbalance.showsize";// 辅助余额表展示结果
    public static final String REPORT_SUB_TOTAL_TO_LERANCE = "fi.gl.report.assistbalance.subtotaltolerance";// 辅助余额表是否合计转换精度
    public static final String ASSIST_BALANCE_TRANS_VIRTUALORG = "fi.gl.report.assistbalance.trans.virtualorg";// 辅助余额表虚拟段组织转化
    public static final String REPORT_ASSIST_BAL_BATCH_LIMIT = "fi.gl.report.assistbal.batchlimit";// 辅助余额表通过批处理查询时，第一次查询的最大节点数
    public static final String REPORT_ASSIST_BAL_CACHE = "fi.gl.report.assistbalance.aggegatecache.enable";// 辅助余额表缓存
    /**
     * The five newauxsubledger keys share a prefix. AUXSUBLEDGER_VOUCHER_LIMIT further down is a
     * different, older setting with its own key.
     */
    public static final String NEW_AUXSUBLEDGER_VOUCHER_LIMIT = "fi.gl.report.newauxsubledger.voucherlimit";// 新-辅助明细账查询限制
    public static final String NEW_AUXSUBLEDGER_BATCH_LIMIT = "fi.gl.report.newauxsubledger.batchlimit";// 新-辅助明细账批量查询数
    public static final String NEW_AUXSUBLEDGER_PERBATCH_LIMIT = "fi.gl.report.newauxsubledger.perbatchlimit";// 新-辅助明细账单批量查询零散数
    public static final String NEW_AUXSUBLEDGER_CURPERBATCH_LIMIT = "fi.gl.report.newauxsubledger.curperbatchlimit";// 新-辅助明细账，当批次需要核算组件的辅助项的零散数量上线
    public static final String NEW_AUXSUBLEDGER_BATCHORGCOUNT = "fi.gl.report.newauxsubledger.batch.orgcount";// 新-辅助明细账批量查询核算组织数量
    /**
     * Keyed under accbalance.org, distinct from the fi.gl.report.accbal prefix used by
     * ReportConfiguration's account-balance items.
     */
    public static final String REPORT_ACCT_BALANCE_SPLIT_SIZE = "fi.gl.report.accbalance.org.splitsize";// 余额表按核算组织分段查询阈值
    public static final String AUXSUBLEDGER_VOUCHER_LIMIT = "fi.gl.report.auxsubledger.voucherlimit";// 旧-辅助明细账查询限制
    public static final String SUBLEDGER_VOUCHER_LIMIT = "fi.gl.report.subledger.voucherlimit";// 旧-多维度核算分析账查询限制
    public static final String SUBLEDGER_ENABLE_ASYNC_TOTAL_CAL = "fi.gl.report.subledger.enableasynctotalcal";// 多维度核算分析账远程异步合计计算开关
    public static final String SUBLEDGER_VOUCHER_DISPLAY_LIMIT = "fi.gl.report.subledger.voucherdisplaylimit";// 旧-多维度核算分析账插值上线阈值
    public static final String REPORT_SUBSIDIARY_VOUCHER_LIMIT = "fi.gl.report.subsidiary.voucherlimit";// 旧-明细账查询限制
    public static final String CUSTOM_AMORT_UPGRADE_MAX_BATCH = "prop.fi.gl.customamort.upgrade.maxbatch";// 自定义摊销升级批量配置
    /**
     * The breakpoint start id works with two counts: one for vouchers handled per batch and one
     * for rows written to the database per update.
     */
    public static final String VOUCHER_BREAK_POINT_INIT_START_ID = "fi.gl.voucherbreakpoint.initstartid";// 初始值
    public static final String VOUCHER_BREAK_POINT_BATCH = "fi.gl.voucherbreakpoint.batchidscnt";//插入凭证断号记录，每批次处理的凭证数量
    public static final String VOUCHER_BREAK_POINT_UPDATE_BATCH = "fi.gl.voucherbreakpoint.update.batchidscnt";//插入凭证断号记录，更新数据库的批量
    public static final String KEY_ENABLE_BAL_QUERY = "fi.gl.voucher.query.balQuery.enable";
    public static final String KEY_ENABLE_FIRST_PAGE_QUERY = "fi.gl.voucher.query.firstPageQuery.enable";
    /**
     * Same key as ReportConfiguration.ENABLE_ACC_BAL_QUERY, which passes false.
     */
    public static final String KEY_ENABLE_ACCT_QUERY = "fi.gl.balance.enableacctbalquery";
	public static final String BALANCE_INTERFACE_CHECK_PERM = "fi.gl.service.getbalance.checkpermission";
	public static final String REPORT_ASSIST_FILTER_LIMIT = "fi.gl.report.assist.filter.limit";
    public static final String ASSISTWRAP_SIZE_LIMIT = "fi.gl.cache.assistwrap.size";
    public static final String ACCT_QUERY_SIZE_LIMIT = "fi.gl.default_split_size_acct";
	public static final String ACCT_CACHE_NUMBER = "fi.gl.acct_cache_number";
	public static final String AGING_SERVICE_QUERY_LIMIT = "fi.gl.aging.service.query.limit";// 科目账龄接口查询限制
	public static final String CHANGE_ENDPERIOD = "fi.gl.bal.changed_endperiod";
//  启用科目表分级控制 参数录入的,科目:启用级次
	public static final String LEVEL_FILTER = "fi.gl.report.account.level.filter";
	public static final String VCH_IMAGE_REVIEW_ENABLE = "fi.gl.ImageReviewDemarcationPoint";// 凭证影像关闭审核事务点
	public static final String VOUCHER_AGAINST_NOT_REPEAT = "fi.gl.opplugin.voucher.repeatagainst";

	/**
	 * Another kd.fi.gl key, spelled as a package path followed by a setting name.
	 */
	public static final String AUTO_TRANS_ASSGRP_PARSER_SIZE = "kd.fi.gl.finalprocessing.autotrans.assgrpparsersize";
	public static final String ACCT_ASSIST_JOIN_BALANCE = "fi.gl.acct.assistjoinbal";
    public static final String MECHANISM_BOOKED_DATE_ENABLE = "fi.gl.voucher.mechanism_booked_date_enable";
	public static final String BALANCE_UNZIP_PERIOD = "fi.gl.mservice.unzipbalance.period";
	public static final String KEY_ENABLE_EXPIREDATE_BEFORE_BIZDATE = "fi.gl.voucher.expiredatebeforebizdate";

	public static final String VOUCHER_ANTI_POST_ENABLE = "fi.gl.voucher.antipost.enable";// 凭证审批反过账控制开关

	/**
	 * The account-age float-formula keys come as size threshold, batch size and batch count.
	 * ACCT_FLOAT_FORMULA_SIZE is the separate threshold for balance-function formulas.
	 */
	public static final String ACCTAGE_FLOAT_FORMULA_SIZE = "fi.gl.acctage.float.formula.size";// 科目账龄浮动公式超过多少的公式过滤掉

	public static final String ACCTAGE_FLOAT_FORMULA_BATCH_SIZE = "fi.gl.acctage.float.formula.batch.size";// 每个批次查询的科目账龄公式数量

	public static final String ACCTAGE_FLOAT_FORMULA_BATCH = "fi.gl.acctage.float.formula.batch";// 查询批次

	public static final String ACCT_FLOAT_FORMULA_SIZE = "fi.gl.acct.float.formula.size";// 余额函数浮动公式超过多少的公式过滤掉

	public static final String ACCT_FUNCTION_RESULT_SIZE = "fi.gl.acct.function.result.size";// 一次取数最大值

	/**
	 * Separate from the size keys above, this one chooses a scheme rather than a number.
	 */
	public static final String ACCTAGE_FLOAT_SMALL_MEMORY = "fi.gl.acctage.float.small.memory"; // 浮动公式是否使用小内存方案

}
