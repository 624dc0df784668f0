/*
 * Extends the daily report query parameters with cash-flow options read from the report filter,
 * and turns assist (flex) filters into ids that cash-flow queries can use. The constructor copies
 * the flags and flex filter values into assistMap. It then builds the ORM info for gl_cashflow and
 * precomputes the master ids of cash-flow items whose assist types cover every filtered flex
 * field. getAssgrpIds joins gl_assist_bd rows per flex field into matching assist group ids.
 * getCashflowItems resolves matching items for the parent organization and widens the search to
 * child organizations when any exist.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.business.service.PeriodService;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.FlexUtils;

import org.apache.commons.lang3.tuple.Triple;

public class CashFlowQueryParam extends DailyRptQueryParam {

	private int itemLevel;
	/**
	 * Maps a flex field name to the selected assist value ids, keeping insertion order, so the
	 * first field starts the join in queryAssistGroupSet. A null or empty set filters on the field
	 * without restricting its values.
	 */
	private Map<String, Set<Long>> assistMap = new LinkedHashMap<String, Set<Long>>(16);
	private boolean isQueryByPeriod;
	private boolean isQueryFromInit;//是否查询初始化
	private boolean isUnShowInsideCf;// 是否过滤内部现金流量项目
	private boolean isOnlyShowInsideCf; // 只显示内部现金流量项目
	private boolean noZeroAmount;// 数据为零不显示
	private Map<String, List<Object>> comassistMap;
	private Triple<MainEntityType, List<QFilter>, List<String>> cashflowOrmInfo;
	private Set<Long> cashFlowItemIdsByAssistType;

	public CashFlowQueryParam() {
	}

	public CashFlowQueryParam(FilterInfo filterInfo, String entityId, ReportQueryParam param) {
		super(filterInfo, entityId);
		this.isQueryByPeriod = filterInfo.getBoolean("isquerybyperiod");
		this.isUnShowInsideCf = filterInfo.getBoolean("unshowinsidecf");
		this.isOnlyShowInsideCf = filterInfo.getBoolean("onlyshowinsidecf");
		this.itemLevel = filterInfo.getInt("itemlevel");
		this.noZeroAmount = filterInfo.getBoolean("nodisplayforzero");

		List<FilterItemInfo> items = filterInfo.getFlexFilterItems();
		for (FilterItemInfo filterItemInfo : items) {
			String propName = filterItemInfo.getPropName();
			Set<Long> value = (Set<Long>) filterItemInfo.getValue();
			this.assistMap.put(propName, value);
		}

		// Must run after assistMap is filled, because initCashFlowItemIdsByAssistType reads it
		// along with the period and organizations from the superclass.
		cashflowOrmInfo = FlexUtils.buildDynamicORMAssistOnBalance(param, "gl_cashflow", false);
		initCashFlowItemIdsByAssistType();
	}

	public int getItemLevel() {
		return itemLevel;
	}

	public void setItemLevel(int itemLevel) {
		this.itemLevel = itemLevel;
	}

	public boolean isQueryByPeriod() {
		return isQueryByPeriod;
	}

	public void setQueryByPeriod(boolean queryByPeriod) {
		isQueryByPeriod = queryByPeriod;
	}

	public boolean isUnShowInsideCf() {
		return isUnShowInsideCf;
	}

	public void setUnShowInsideCf(boolean isUnShowInsideCf) {
		this.isUnShowInsideCf = isUnShowInsideCf;
	}

	@Override
	public boolean isNoZeroAmount() {
		return noZeroAmount;
	}

	/**
	 * Returns null, not an empty set, when assist display is off or assistMap is empty. Otherwise
	 * it returns the group ids whose rows match every flex filter.
	 */
	public Set<Long> getAssgrpIds() {
		Set<Long> result = new HashSet<>();
		if (isShowAssist() && !assistMap.isEmpty()) {
			try (DataSet dataSet = queryAssistGroupSet()) {
				for (Row row : dataSet) {
					result.add(row.getLong("assisthg"));
				}
			}

			// 如果查询条件没有填写辅助属性，应该能查询到全部数据。
			// 所以默认为有一个hg=0的辅助项
			boolean hasvalue = false;
			for (Map.Entry<String, Set<Long>> entry : assistMap.entrySet()) {
				Set<Long> value = entry.getValue();
				if (value != null && value.size() > 0) {
					hasvalue = true;
					break;
				}
			}
			if (!hasvalue) {
				result.add(0L);
			}

			return result;
		}
		return null;
	}

	/**
	 * Requires a non-empty assistMap because it reads dsList.get(0); getAssgrpIds checks this
	 * before calling.
	 */
	private DataSet queryAssistGroupSet() {
		List<DataSet> dsList = new ArrayList<DataSet>(assistMap.size());
		for (Map.Entry<String, Set<Long>> entry : assistMap.entrySet()) {
			Set<Long> value = entry.getValue();
			DataSet ds = queryAssistSet(entry.getKey(), value);
			dsList.add(ds);
		}
		DataSet ds = dsList.get(0);
		List<String> fieldList = new ArrayList<>();
		fieldList.add("assisthg");
		fieldList.add("assval");
		if (dsList.size() >= 2) {
			// Each pass inner-joins the running result with the next field's set on assisthg, so
			// only groups present for every field survive. With fields A, B and C the output
			// columns become assisthg, assval, assval1 and assval2. Both inputs are closed once
			// the joined set is built.
			for (int i = 1; i < dsList.size(); i++) {
				List<String> list = new ArrayList<>();
				list.add("assval assval" + i);
				DataSet left = ds;
				ds = ds.join(dsList.get(i), JoinType.INNER)
						.on("assisthg", "assisthg")
						.select(fieldList.toArray(new String[0]), list.toArray(new String[0]))
						.finish();
				left.close();
				dsList.get(i).close();
				fieldList.add("assval" + i);
			}
		}
		return ds;
	}

	private DataSet queryAssistSet(String ffield, Set<Long> assval) {
		String fields = "hg assisthg,asstype,assval";
		ArrayList<QFilter> qfList = new ArrayList<>();
		QFilter qFilter = new QFilter("asstype", "=", ffield);
		qfList.add(qFilter);
		if (assval != null && assval.size() > 0) {
			qFilter = new QFilter("assval", "in", assval);
			qfList.add(qFilter);
		}
		// Rows with assval 0 are always excluded, even when no value set narrows the query.
		qFilter = new QFilter("assval", "!=", 0);
		qfList.add(qFilter);

		return QueryServiceHelper.queryDataSet(this.getClass().getName() + "gl_assist_bd", "gl_assist_bd",
				fields, qfList.toArray(new QFilter[0]), null);
	}

	/**
	 * When querying by period, both this method and getPeriodEndIdByQueryType resolve to
	 * getStartPeriod(); otherwise they use the superclass's period ids.
	 */
	public long getPeriodIdByQueryType() {
		return this.isQueryByPeriod ? getStartPeriod() : this.getPeriodId();
	}

	public long getPeriodEndIdByQueryType() {
		return this.isQueryByPeriod ? getStartPeriod() : this.getPeriodEndId();
	}

	public boolean isQueryFromInit() {
		return isQueryFromInit;
	}

	public void setQueryFromInit(boolean queryFromInit) {
		isQueryFromInit = queryFromInit;
	}

	public Map<String, List<Object>> getComassistMap() {
		return comassistMap;
	}

	public void setComassistMap(Map<String, List<Object>> comassistMap) {
		this.comassistMap = comassistMap;
	}

	public boolean isOnlyShowInsideCf() {
		return isOnlyShowInsideCf;
	}

	public void setOnlyShowInsideCf(boolean onlyShowInsideCf) {
		isOnlyShowInsideCf = onlyShowInsideCf;
	}

	@Override
	public List<String> getCommonAssistKeys() {
		// Returns an empty list instead of the inherited keys when common assist display is off.
		if (!isShowComassist() ) {
			return new ArrayList<String>();
		}
		return super.getCommonAssistKeys();
	}

	public Set<Long> getCashFlowItemIdsByAssistType() {
		return cashFlowItemIdsByAssistType;
	}

	/**
	 * Computes the set only once: a non-null field returns at once. With no flex filter the result
	 * is an immutable empty set, so callers cannot add to it.
	 */
	private void initCashFlowItemIdsByAssistType() {
		if (this.cashFlowItemIdsByAssistType != null) {
			return;
		}

		if (this.assistMap == null || this.assistMap.isEmpty()) {
			this.cashFlowItemIdsByAssistType = Collections.emptySet();
			return;
		}

		this.cashFlowItemIdsByAssistType = new HashSet<>(32);

		Set<String> flex = this.assistMap.keySet();
		Date periodEndDate = PeriodService.loadSingle(getPeriodEndIdByQueryType()).getEndDate();
		// Selects only leaf, assist-enabled items from the base data visible to the first
		// organization that are valid at the end period date (start on or before it, end strictly
		// after it). getOrgs() must be non-empty.
		QFilterBuilder itemFilter = new QFilterBuilder().add(BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", getOrgs().get(0)))
				.addEqual("isleaf", Boolean.TRUE).addEqual("isassist", Boolean.TRUE)
				.add("startdate", "<=", periodEndDate).add("enddate", ">", periodEndDate);
		try (DataSet ds = QueryServiceHelper.queryDataSet("CashFlowQueryParam", "gl_cashflowitem",
				"masterid,assistentry.asstypeid.flexfield flexfield", itemFilter.toArray(new QFilter[0]),
				"masterid")) {
			// Rows arrive sorted by masterid, one per assist type, so consecutive rows are
			// grouped. When masterid changes, the previous item is kept if its flex fields include
			// every filtered field, and 0 marks that no group has started. For example, with
			// filter {A, B}, item 7 with A, B and C is kept, while item 8 with only A is dropped.
			long masterid = 0L;
			Set<String> flexfields = new HashSet<>(5);
			for (Row row : ds) {
				if (masterid != row.getLong("masterid")) {
					if (masterid != 0 && flexfields.containsAll(flex)) {
						this.cashFlowItemIdsByAssistType.add(masterid);
					}
					masterid = row.getLong("masterid");
					flexfields.clear();
				}
				flexfields.add(row.getString("flexfield"));

			}
			// Flushes the last group, because the loop never sees a masterid change after it.
			if (masterid != 0 && flexfields.containsAll(flex)) {
				this.cashFlowItemIdsByAssistType.add(masterid);
			}
		}

	}

	public Triple<MainEntityType, List<QFilter>, List<String>> getCashflowOrmInfo() {
		return cashflowOrmInfo;
	}

	/**
	 * Returns null with no flex filter and an empty set when no item of the parent organization
	 * matches. Otherwise it returns the master ids of the matching items.
	 */
	public Set<Long> getCashflowItems() {

		if (assistMap == null || assistMap.isEmpty()) {
			return null;
		}

		Set<String> flex = assistMap.keySet();

		Set<Long> cashflowMasterIds = new HashSet<>(32);

		//本组织
		Set<Long> allCfitemIds = CashFlowItemHelper.getAllCfitemIdsByOrg(getPorg(), getOrgViewId(), getPeriodEndIdByQueryType(), false, false);
		Map<Long, String> cashflowIds = getCashflowItemsByIds(allCfitemIds, flex, null);
		if(CollectionUtils.isEmpty(cashflowIds)) {
			return cashflowMasterIds;
		}

		// When the parent organization has children, the items fetched with the child flag set are
		// added only if their long number starts with the long number of an item already matched
		// for the parent.
		if (isVirtualOrg()) {
			 allCfitemIds = CashFlowItemHelper.getAllCfitemIdsByOrg(getPorg(), getOrgViewId(), getPeriodEndIdByQueryType(), true, false);
			 cashflowIds.putAll(getCashflowItemsByIds(allCfitemIds, flex, cashflowIds.values().stream().collect(Collectors.toSet())));
		}

		DynamicObjectCollection coll = QueryServiceHelper.query("gl_cashflowitem", "masterid",
				new QFilter[] { new QFilter("id", "in", cashflowIds.keySet()) });

		coll.forEach(e -> cashflowMasterIds.add(e.getLong("masterid")));

		return cashflowMasterIds;
	}

	private Map<Long, String> getCashflowItemsByIds(Set<Long> allCfitemIds, Set<String> flex, Set<String> longNums) {
		Map<Long, String> cashflowIds = new HashMap<>(32);

		try (DataSet ds = QueryServiceHelper.queryDataSet("CashFlowQueryParam", "gl_cashflowitem",
				"id,longnumber,assistentry.asstypeid.flexfield flexfield",
				new QFilter[] { new QFilter("id", "in", allCfitemIds),
						new QFilter("isleaf", "=", true),
						new QFilter("isassist", "=", true) },
				"id");){

			// Uses the same consecutive-row grouping as initCashFlowItemIdsByAssistType, keyed by
			// item id and remembering each item's long number. When longNums is null, no prefix
			// check applies.
			long id = 0L;
			String longNum = "";
			Set<String> flexfields = new HashSet<>(5);
			for (Row row : ds) {
				if (id != row.getLong("id")) {
					if (id != 0 && flexfields.containsAll(flex)) {
						String finalLongNum = longNum;
						if (longNums == null || longNums.stream().anyMatch(x -> finalLongNum.startsWith(x))) {
							cashflowIds.put(id, longNum);
						}
					}
					id = row.getLong("id");
					longNum = row.getString("longnumber");
					flexfields.clear();
				}
				flexfields.add(row.getString("flexfield"));

			}
			if (id != 0 && flexfields.containsAll(flex)) {
				String finalLongNum = longNum;
				if (longNums == null || longNums.stream().anyMatch(x -> finalLongNum.startsWith(x))) {
					cashflowIds.put(id, longNum);
				}
			}
		}
		return cashflowIds;
	}

	/**
	 * True when AccSysUtil finds at least one child organization of the parent under the current
	 * organization view.
	 */
	private boolean isVirtualOrg() {
		Set<Long> orgParent = new HashSet<>();
		orgParent.add(getPorg());
		Set<Long> childOrgId = AccSysUtil.getChildOrgId("10", getOrgViewId(), orgParent, false);

		if (!CollectionUtils.isEmpty(childOrgId)) {
			return true;
		}
		return false;
	}

}
