/*
 * Declares the general-ledger report settings as shared static configuration items. Each item is
 * built from a dotted key, a value and a short English description. The key prefixes group them by
 * report: subledger, subsidiary, accbal, balance and export. Holding one item per key lets callers
 * share a single object instead of repeating key strings and values.
 */
package kd.fi.gl.configuration;

/**
 * Has only static final items and no instance state, so everything here is reached through the
 * fields.
 */
public class ReportConfiguration {

    /**
     * Passes false. Its key sits under the same subledger prefix as SL_OP_VCH_ENTRY_MAX_SIZE and
     * SL_ENABLE_NEW_LEVEL_CONTROL.
     */
    public static final ConfigurationItem<Boolean> SL_NO_FILTER_SELECT_NONE_ACC =
        new MutableConfigurationItem<>("fi.gl.report.subledger.noFilter", false, "");

    /**
     * Uses the same key string as BillParamConstant.KEY_ENABLE_ACCT_QUERY, so both constants name
     * one setting and a rename must change both.
     */
    public static final ConfigurationItem<Boolean> ENABLE_ACC_BAL_QUERY =
            new MutableConfigurationItem<>("fi.gl.balance.enableacctbalquery", false, "enable acccount-balance query");

    /**
     * 根据账簿分组传入对账明细分录，强制性分段处理明细分录数据
     */
    public static final ConfigurationItem<Integer> SL_OP_VCH_ENTRY_MAX_SIZE =
        new MutableConfigurationItem<>("fi.gl.report.subledger.opVchEntryMaxSize", 5000, "max size op voucher entry max size.");

	/**
     * 使用新的分段限制，避免先分段再过滤科目体系上无效的凭证
     */
    public static final ConfigurationItem<Boolean> SL_ENABLE_NEW_LEVEL_CONTROL =
        new MutableConfigurationItem<>("fi.gl.report.subledger.enableNewLevelControl", true, "query left group on fuzzy");

	/**
	 * Boolean.valueOf(false) boxes to the same Boolean that the plain false literals of the SL_
	 * items autobox to.
	 */
	public static final ConfigurationItem<Boolean> SUBSIDIARY_LEFT_ACCURATE_QUERY = new MutableConfigurationItem<>(
			"fi.gl.report.subsidiary.leftaccuratequery", Boolean.valueOf(false), "query left group on fuzzy");

	/**
	 * Its key equals BillParamConstant.REPORT_GROUP_SIZE_LIMIT, so both constants address one
	 * stored value. The value passed here is 100000.
	 */
	public static final ConfigurationItem<Integer> SUBSIDIARY_LEFT_GROUP_LIMIT = new MutableConfigurationItem<>(
			"fi.gl.report.subsidiary.groupsizelimit", Integer.valueOf(100000), "left group limit to display.");

	/**
	 * Passes 1, far below the 10000 passed for SUBSIDIARY_BATCH_THRESHOLD. They are separate keys
	 * and can be tuned apart.
	 */
	public static final ConfigurationItem<Integer> SUBSIDIARY_ROW_SIZE_PER_BATCH = new MutableConfigurationItem<>(
			"fi.gl.report.subsidiary.rowSizePerBatch", Integer.valueOf(1), "row size per batch.");

	public static final ConfigurationItem<Integer> SUBSIDIARY_BATCH_THRESHOLD = new MutableConfigurationItem<>(
			"fi.gl.report.subsidiary.batchThreshold", Integer.valueOf(10000), "batch threshold of query.");

	/**
	 * Per its description, 100000 caps output for a single group. The export item below passes ten
	 * times that, 1000000, for all groups together.
	 */
	public static final ConfigurationItem<Integer> SUBSIDIARY_DISPLAY_LIMIT = new MutableConfigurationItem<>(
			"fi.gl.report.subsidiary.displayLimit", Integer.valueOf(100000),
			"leaf data output limit of single group on query.");

	/**
	 * The key ends in exportLimit, distinct from EXPORT_FILE_LIMIT's
	 * fi.gl.report.export.filelimit, though both pass 1000000.
	 */
	public static final ConfigurationItem<Integer> SUBSIDIARY_EXPORT_LIMIT = new MutableConfigurationItem<>(
			"fi.gl.report.subsidiary.exportLimit", Integer.valueOf(1000000),
			"leaf data output limit of all group summary on export all.");

	/**
	 * Passes the same 1000000 as the export limit, but under its own printLimit key.
	 */
	public static final ConfigurationItem<Integer> SUBSIDIARY_PRINT_LIMIT = new MutableConfigurationItem<>(
			"fi.gl.report.subsidiary.printLimit", Integer.valueOf(1000000), "batch threshold of query.");

	// 科目余额表
	/**
	 * 科目余额表插值上限值
	 */
	public static final ConfigurationItem<Integer> ACCBAL_DISPLAY_LIMIT = new MutableConfigurationItem<>(
			"fi.gl.report.accbal.displayLimit", Integer.valueOf(100000), "output row limit on a query.");

	/**
	 * 查询最大批次数
	 */
	public static final ConfigurationItem<Integer> ACCBAL_BATCHES_LIMIT = new MutableConfigurationItem<>(
			"fi.gl.report.accbal.batchesLimit", Integer.valueOf(100000), "batch size limit on a query.");

	/**
	 * 批量查询损益期末分组块上限
	 */
	public static final ConfigurationItem<Integer> ACCBAL_PL_GROUP_LIMIT = new MutableConfigurationItem<>(
			"fi.gl.report.accbal.plGroupLimit", Integer.valueOf(100000), "pl group size limit on a batch query.");

	/**
	 * 跟踪账簿
	 */
	public static final ConfigurationItem<String> ACCBAL_TRACE_ACTION = new MutableConfigurationItem<>(
			"fi.gl.report.accbal.traceaction", "", "traced actions on query.");

	/**
	 * 禁用批量查询策略
	 */
	public static final ConfigurationItem<String> ACCBAL_DISABLE_BATCH_STRATEGY = new MutableConfigurationItem<>(
			"fi.gl.report.accbal.disabledStrategy", "", "traced actions on query.");

	// 报表导出文件分页大小
	public static final ConfigurationItem<Integer> EXPORT_FILE_LIMIT = new MutableConfigurationItem<>(
			"fi.gl.report.export.filelimit", 1000000, "row max count on single export file.");

}
