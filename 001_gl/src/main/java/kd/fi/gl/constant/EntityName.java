/*
 * Maps general-ledger and shared base-data concepts to the entity or table name strings that code
 * passes around. It also keeps one fixed group of base-data entities that the detail ledger needs,
 * and isDetailEntity is the single method, testing membership in that group. Several names match
 * strings declared elsewhere, such as AccCurrent.ENTITY and CashFlowItem.ENTITY, so a change must
 * keep them equal.
 */
package kd.fi.gl.constant;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Final, so it cannot be subclassed. It has no declared constructor, and all its members are
 * static.
 */
public final class EntityName {

    /**
     * Balance, account balance and initial balance are three distinct entity names, not aliases.
     */
    public static final String GL_BALANCE = "gl_balance";
    public static final String GL_ACCTBALANCE = "gl_acctbalance";
    public static final String GL_INITBALANCE = "gl_initbalance";
    public static final String CLOSE_INIT = "gl_endinit";          // 反结账时临时表

    public static final String BILL_ACCRISKSET = "gl_bill_accriskset";  //科目计提风险set比较表完成控制单

    public static final String BALANCE_LOG = "gl_balance_log";

    public static final String CASHFLOW_LOG = "gl_cashflow_log";

    public static final String CASHFLOWITEM = "gl_cashflowitem";
    public static final String VOUCHERTYPE = "gl_vouchertype";
    /**
     * Equals AccCurrent.ENTITY. ACCURENT_INIT names the initial-data counterpart.
     */
    public static final String ACCURENT = "gl_acccurrent";
    public static final String ACCURENT_INIT = "gl_initacccurrent";
    public static final String RECIPROTAL_INIT_STATE = "gl_reci_init_state";// 往来初始化状态
    public static final String GL_UNACCCURRENT_STATUS = "gl_unacccurrent_status";// 往来未达
    public static final String RECIPROCAL_SCHEME = "gl_reciprocal_scheme";
    public static final String RECIPROCAL_LOG = "gl_reciprocal_log";

    public static final String MultColAccount_Scheme = "gl_multcol_scheme"; // 多栏切换方案

    public static final String GL_CLOSE_STATE = "gl_closestate"; // 关账单引入单据名称


    public static final String BD_ASSTACTTYPE = "bd_asstacttype";
    public static final String GL_FIELD_AUTO_FILL = "gl_fieldautofill"; // 基础资料与辅助项匹配映射关系基础资料GL_FIELD_AUTO_FILL

    public static final String GL_VOUCHER_ARGS = "gl_voucherargs"; // 凭证参数设置

    public static final String GL_ACCOUNTBOOK = "gl_accountbook"; // 账簿表

    public static final String GL_VOUCHERRELATION = "gl_voucherrelation"; // 凭证关系

    public static final String GL_VOUCHER = "gl_voucher"; // 凭证 view 只查询使用

    public static final String GL_AUTOTRANS = "gl_autotrans"; // 自动结转方案设置

    public static final String GL_VOUCHERAMORT = "gl_voucheramortacheme"; // 凭证摊销方案表

    public static final String GL_ADJUST = "gl_adjustexchangerate"; // 调汇方案表

    public static final String GL_TRASNSPL = "gl_transplprogram"; // 损益结转方案表

    public static final String BD_PERIOD = "bd_period"; // 会计期间

    public static final String BD_ACCOUNT_VIEW = "bd_accountview"; // 会计科目视图

    public static final String GL_ACCOUNT_MAPPING = "gl_accountmapping"; // 科目映射

    public static final String BD_ACCOUNT_TABLE = "bd_accounttable";   // 科目方案

    public static final String GL_ASSGRPDEFVAL = "gl_assgrpdefval"; // 维度组合默认值设置

    public static final String GL_ASSGRPFILTER = "gl_assgrpfilter";

    public static final String GL_CASHFLOW = "gl_cashflow";

    public final static String GL_INITCASHFLOW = "gl_initcashflow";

    public final static String GL_INITCASHFLOWASSGRP = "gl_initcashflowassgrp";

    public static final String GL_FINALPROCESS_ASSGRP = "gl_finalprocess_assgrp";

    public static final String BD_CURRENCY = "bd_currency"; // 币别

    public static final String BD_MEASUREUNITS = "bd_measureunits";   // 计量

    public static final String GL_VOUCHER_BREAKPOINT = "gl_voucherbreakpoint"; // 凭证断号

    public static final String GL_OPENED_PERIOD = "gl_openedperiod";

	public static final String GL_TEMPLATE_VOUCHER = "gl_templatevoucher"; // 自定义摊销模板

	public static final String BD_ACCOUNTBOOKSTYPE = "bd_accountbookstype";

	public static final String BD_ACCOUNTTYPE = "bd_accounttype";

	public static final String BOS_ORG_STRUCTURE = "bos_org_structure";

	public static final String BOS_ORG = "bos_org";

	public static final String BD_CUSTOMER = "bd_customer";

	public static final String BD_SUPPLIER = "bd_supplier";

	public static final String BD_BIZPARTNER = "bd_bizpartner";

	public static final String BOS_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";

	public static final String BOS_ADMINORG = "bos_adminorg";

	public static final String BOS_COSTCENTER = "bos_costcenter";

	public static final String BD_ADMINDIVISION = "bd_admindivision";

	public static final String ER_EXPENSEITEM = "er_expenseitemedit";

	/**
	 * 明细账需要的静态资料实体
	 */
	public static final Set<String> ALL_DETAIL_ENTITY = Sets.newHashSet(
			BOS_ORG, BOS_ADMINORG, BOS_COSTCENTER, BOS_ASSISTANTDATA_DETAIL, BD_ADMINDIVISION, ER_EXPENSEITEM);

    /**
     * GL_ASSIST, GL_ASSIST_BD and GL_ASSIST_TXT are three separate names sharing the gl_assist
     * stem.
     */
    public final static String GL_ASSIST = "gl_assist"; // 辅助项数据

    public final static String GL_ASSIST_BD = "gl_assist_bd";

    public final static String GL_ASSIST_TXT = "gl_assist_txt";

    /**
     * The only name here with a t_ prefix instead of gl_ or bd_; keep it exactly as written.
     */
    public final static String RPT_AUX_SUBLEDGER = "t_rpt_aux_subledger";

    public static final String RPT_SUBLEDGER = "gl_rpt_subsidiaryledger";

    public static final String VOUCHER_REF_TRACKER = "gl_voucher_ref_tracker"; // 凭证引用跟踪表

    public final static String GL_VOUCHER_RULECONDITION = "gl_voucher_rulecondition"; // 凭证规则条件枚举

    public final static String GL_VOUCHER_REF = "gl_voucher_ref";

    public final static String BD_ACCOUNTINGSYS_VIEW = "bd_accountingsysviewsch"; // 会计体系视图

	public final static String GL_ANTI_POST_INFO = "gl_antipost_info"; // 反审核、反提交、反过账的审批/提交意见

	public final static String GL_USER_OP_RECORD = "gl_user_operation_record";

	/**
	 * Membership in the HashSet is an exact, case-sensitive match. "bos_org" gives true, "BOS_ORG"
	 * and "bd_customer" give false, and null gives false because no null was added.
	 * Sets.newHashSet returns a mutable set, so anything added to or removed from
	 * ALL_DETAIL_ENTITY at run time changes this answer.
	 */
	public static boolean isDetailEntity(String entityName) {
		return ALL_DETAIL_ENTITY.contains(entityName);
	}

}
