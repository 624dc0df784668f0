/*
 * String keys under which the row converters read lookup data from a report query's
 * custom-parameter map, so whatever fills that map and the readers must use the same constant.
 */
package kd.fi.gl.report.export.constant;

/**
 * 上下文 KEY 定义
 * 
 */
public class ContextKey {
	
	public static final String ROW_META = "rowMeta";
	
	public static final String FILTER_INFO = "filterInfo";

	/**
	 * Holds a list of row field names; converters copy each named value into the flex tuples and
	 * the group key in list order.
	 */
	public static final String FLEX_FIELD_NAMES = "flexFieldNames";
	
	public static final String ACCOUNT_NAME_FIELD = "accountNameField";
	
	/**
	 * Maps period id to SubsidiaryPeriod, from which converters take the period year.
	 */
	public static final String PERIOD_MAP = "periodMap";
	
	public static final String COLINDEX_MAP = "colIndexMap";
	
	public static final String ORG_ACCOUNTDC_MAP = "orgAccountdcMap";
	
	public static final String ORGNAME_MAP = "orgnameMap";
	
	/**
	 * Maps org id to the local currency id that converters set as a row's base currency.
	 */
	public static final String ORG_CURLOCAL_MAP = "orgCurLocalMap";
	
	public static final String ORG_BOOKSTARTPERIOD_MAP = "orgBookStartPeriodMap";
	
	/**
	 * Holds a Tuple of two maps keyed by voucher type id: item1 gives the prefix joined to the
	 * voucher number, item2 the type number used in the voucher sort key.
	 */
	public static final String VOUCHERTYPE_MAP = "vouchertypeMap";
	
	public static final String DOWNLOAD_URL = "downloadUrl";
	
	public static final String TOTAL_COUNT = "totalCount";

	public static final String TOTAL_SUBTOTAL = "totalSubtotal";
	
	public static final String QPARAM = "qParam";
	
	public static final String NAME_CTRL_DATE = "nameCtrlDate";
	
	public static final String COM_ASSIST_COUNT = "comAssistCount";
	
	public static final String CUS_VOUCHER_FIELDS = "cusVoucherFields";

	public static final String FINAL_DATASET_BATCH = "finalDataSetBatch";
	
	public static final String FINAL_FIELDS = "finalFields";

	public static final String BIND_DESCASSGRP = "bindDescAssgrp";
	
	public static final String COM_ASSIST_KEYS = "comAssistKeys";
	
	public static final String BAL_COM_ASSIST = "balComAssist";
	
	public static final String ASSIST_FILTER_ENTRIES = "assistFilterEntries";
	
	public static final String BEGIN_VOUCHER_DESC = "beginVoucherDesc";
	
	public static final String PERIOD_VOUCHER_DESC = "periodVoucherDesc";
	
	public static final String YEAR_VOUCHER_DESC = "yearVoucherDesc";

}
