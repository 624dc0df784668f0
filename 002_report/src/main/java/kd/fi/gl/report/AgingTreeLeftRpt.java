/*
 * Builds the account tree on the left of the aging schedule report. query first stores a
 * multi-organization parameter object, which getAccountCollection and its helpers then read for
 * child organizations, book type, account table and end period. Accounts are narrowed in stages:
 * the master ids chosen by the user or by reciprocal schemes, then those with balance rows in
 * gl_balance, then those valid at the booked date, optionally widened to every superior account
 * and capped by level. createAccountTree turns the result into a flat tree with every account
 * directly under one root node.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 账龄表左侧科目树数据查询
 */
public class AgingTreeLeftRpt extends AbstractReportTreeDataPlugin {
    // 辅助该插件类的多组织参数类
    private MulOrgQPRpt qParam;
    /**
     * The %s slot takes the account name field chosen by a system parameter, aliased as name.
     */
    private static final String ACCT_SELECT_FIELD = "id,%s name,number,masterid,accounttype,accounttype.parent parent,accounttype.name typename,accounttype.level level";

    /**
     * 查询科目并构建科目树
     */
    public List<TreeNode> query(ReportQueryParam param, String selectedObj) throws Throwable {
        // Must run before getAccountCollection, which reads qParam for child organizations and the
        // first organization.
        qParam = new MulOrgQPRpt(param.getFilter(), "gl_rpt_agingschedule");
        DynamicObjectCollection acctCol = getAccountCollection(param);
        return createAccountTree(acctCol);
    }


    public DynamicObjectCollection getAccountCollection(ReportQueryParam param) throws Exception {
        FilterInfo filter = param.getFilter();
        // 有效科目的主数据ID
        Set<Long> acctIdSet = filterValidAcctId(filter, qParam);
        // 科目表
        Long accountTableId = filter.getLong("accounttable");
        String currencyId = filter.getString("currency");

        QFilter orgFilter = new QFilter("org", "in", qParam.getChildOrg());
        QFilter booktypeFilter = new QFilter("booktype", "=", filter.getLong("booktype"));
        QFilter accounttableFilter = new QFilter("accounttable", "=", accountTableId);
        QFilter currencyFilter = null;

        // For allcurrency, basecurrency and reportcurrency currencyFilter stays null; any other
        // value is parsed as a numeric currency id.
        if (!"allcurrency".equals(currencyId) && !"basecurrency".equals(currencyId) && !"reportcurrency".equals(currencyId)) {
            currencyFilter = new QFilter("currency", "=", Long.valueOf(currencyId));
        }
        Set<Long> acctMasterIdCheckSet = new HashSet<Long>(8);
        QFilter acctCheckFilter = new QFilter("id", "in", acctIdSet);
        // Maps the ids returned by filterValidAcctId to the masterid of each matching
        // bd_accountview row.
        try (DataSet accds = QueryServiceHelper.queryDataSet("AgingTreeLeftRpt.getAccountCollection", "bd_accountview", "masterid", acctCheckFilter.toArray(), null)) {
            while (accds.hasNext()) {
                acctMasterIdCheckSet.add(accds.next().getLong("masterid"));
            }
        }

        Set<Long> existBalAcctMasterId = new HashSet<Long>(acctMasterIdCheckSet.size());
        List<QFilter> balFilter = new ArrayList<>(6);
        balFilter.add(orgFilter);
        balFilter.add(booktypeFilter);
        balFilter.add(accounttableFilter);
        balFilter.add(currencyFilter);
        balFilter.add(new QFilter("account","in",acctMasterIdCheckSet));
        // Collects account.id from balance rows of the child organizations, so only accounts with
        // balance data go on.
        try (DataSet accds = QueryServiceHelper.queryDataSet("AgingTreeLeftRpt.getAccountCollection", "gl_balance", "account.id id", balFilter.toArray(new QFilter[0]), null)) {
            while (accds.hasNext()) {
                existBalAcctMasterId.add(accds.next().getLong("id"));
            }
        }



        boolean showLeafAccount = filter.getBoolean("showleafaccount");
        Date bookeddate = filter.getDate("bookeddate");

        //过滤出存在余额的科目
        QFilter balAcctFilter = new QFilter("masterid","in",existBalAcctMasterId);
        // Restricts the balance accounts to those the account reference filter accepts for the
        // booked date.
        balAcctFilter.and(BalanceTransferUtils.getAccountRefFilter(bookeddate));
        Pair<Set<Long>,Set<String>> pair = Pair.of(new HashSet<>(existBalAcctMasterId.size()), new HashSet<>(acctMasterIdCheckSet.size()));
        try (DataSet accds = QueryServiceHelper.queryDataSet("AgingTreeLeftRpt.getAccountCollection", "bd_accountview", "id, longnumber", balAcctFilter.toArray(), null)) {
            while (accds.hasNext()) {
                Row row = accds.next();
                pair.getLeft().add(row.getLong("id"));
                // Long numbers are needed only in non-leaf mode, where they are expanded into
                // superior account numbers.
                if (!showLeafAccount){
                    pair.getRight().add(row.getString("longnumber"));
                }
            }
        }

        // Uses the parentOrg value from the common filter as the organization for the account
        // query, or 0 when it is absent.
        long orgId = Optional.ofNullable(filter.getCommFilter())
                .map(x -> x.get("parentOrg"))
                .map(x -> Long.parseLong(x.getValue().toString()))
                .orElse(0L);

        QFilter filters = BalanceTransferUtils.getAccountRefFilter(bookeddate);

        if(showLeafAccount){
            filters.and(new QFilter("id", "in", pair.getLeft()));
        } else {
            // Every underscore-separated segment of a long number becomes a number to match, e.g.
            // "A_B" yields "A" and "B", which pulls in each superior account.
            Set<String> superNumbers = new HashSet<>(16);
            pair.getRight().forEach(v -> {
                superNumbers.addAll(Arrays.asList(v.split("_")));
            });
            // 按长编码拆出的各级科目编码查询，包含所有上级科目
            filters.and(new QFilter("number", "in", superNumbers));
        }

        Set<Long> acctIds = AccountUtils.queryAccountIds(orgId, accountTableId, Collections.singletonList(filters));
        QFilter acctF = new QFilter("id", "in", acctIds);
        // Only the non-leaf tree is cut at the chosen account level; leaf mode returns exactly the
        // accounts with balances.
        if (!showLeafAccount) {
            // 生成树的过程，控制显示层数
            acctF.and(new QFilter("level", "<=", filter.getInt("accountlevel")));
        }
        String accountNameField = GLUtil.getAcctNameBySysParam(qParam.getOrgs().get(0));
        String selectFields = String.format(ACCT_SELECT_FIELD, accountNameField);
        // Results are sorted by number, which sets the order of nodes in the tree.
        return QueryServiceHelper.query(this.getClass().getName() + ".getAccount", "bd_accountview", selectFields, acctF.toArray(), "number");
    }

    /**
     * 查询符合科目及核算项条件的科目主数据ID
     */
    private Set<Long> filterValidAcctId(FilterInfo filter, MulOrgQPRpt qParam) {
        QFilter validAcctFilter = setAccountFilter(filter, qParam);
        List<FilterItemInfo> items = filter.getFlexFilterItems();
        // 核算项有输入值
        if (items.size() > 0) {
            Set<String> flexFields = new HashSet<>(items.size());
            for (FilterItemInfo filterItemInfo : items) {
                flexFields.add(filterItemInfo.getPropName());
            }
            validAcctFilter.and("checkitementry.asstactitem.flexfield", "in", flexFields);
            validAcctFilter.and("checkitementry.enaccheck", "=", "1");
        }


        Set<Long> acctIdSet = new HashSet<>(8);
        // A limit of -1 and the distinct flag return each qualifying master id once with no row
        // cap.
        try (DataSet ds = ORM.create().queryDataSet(
                this.getClass().getName(),
                "bd_accountview", "masterid",
                validAcctFilter.toArray(), "",
                -1, WithDistinctable.get())) {
            while (ds.hasNext()) {
                acctIdSet.add(ds.next().getLong("masterid"));
            }
        }
        return acctIdSet;
    }

    private QFilter setAccountFilter(FilterInfo filter, MulOrgQPRpt qParam) {
        DynamicObjectCollection accountColl = filter.getDynamicObjectCollection("account");
        Set<Object> accountPkSet = new HashSet<Object>();

        if (accountColl != null && !accountColl.isEmpty()) {
            for (DynamicObject account : accountColl) {
                accountPkSet.add(account.getPkValue());
            }
        }

        // Expands the selected accounts to the full set of master ids for bd_accountview.
        Set<Object> idSet = ReportUtils.getAllMasterIdSet("bd_accountview", accountPkSet);
        // 用户没有填写会计科目则基于往来核销方案进行核算
        if (idSet.isEmpty()) {
            // 根据选择的往来核销方案获取其科目信息
            List<ReciprocalScheme> recpScheme = ReciprocalUtils.loadRcpSchemes(filter);
            recpScheme.forEach(x -> idSet.addAll(x.getAccountList()));

            // 往来初始化数据的科目集合
            IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);
            Set<Long> initAcct = new HashSet<>(8);
            // 按截止期间查询往来结束初始化的科目
            try (DataSet endInitDataSet = reciprocalService.queryCurEndInitDataSet(qParam.getChildOrg(), Collections.singleton(qParam.getBookType()), qParam.getAccountTable(), qParam.getEndPeriod(), null)) {
                endInitDataSet.forEach(x -> initAcct.add(x.getLong("masterid")));
            }

            // 仅保留已结束往来初始化的科目
            idSet.retainAll(initAcct);
        }

        return new QFilter("masterid", "in", idSet);
    }
    /**
     * 构建科目树：根节点下挂接按编号去重的科目节点
     */
    private List<TreeNode> createAccountTree(DynamicObjectCollection accounts) {
        // Nodes are appended in input order with the root first, and every account node points at
        // the root id "0".
        List<TreeNode> treeList = new ArrayList<>();

        String rootNode = "0";// 会计科目根节点
        TreeNode node = createTreeNode(null, rootNode, ResManager.loadKDString("科目","AgingTreeLeftRpt_0", "fi-gl-report", new Object[0]), true);
        treeList.add(node);

        int i = 0;
        boolean isOpen = true;
        Set<String> numList = new HashSet<>();

        for (DynamicObject acct : accounts) {
            // The first account node added keeps isOpen true; from the second loop pass on it is
            // false.
            if (i != 0){
                isOpen = false; // 仅展开根节点和第一个科目节点
            }
            String number = acct.getString("number");
            // 按科目编号去重
            if (numList.contains(number)){
                continue;
            }
            numList.add(number);
            String acctName = acct.getString("name");
            // 会计科目名称节点
            TreeNode acctNode = new TreeNode(rootNode, acct.getString("masterid"), number + " " + acctName);
            acctNode.setIsOpened(isOpen);
            treeList.add(acctNode);
            i = 1;
        }
        return treeList;
    }

    // 创建节点信息
    private TreeNode createTreeNode(String parentId, String id, String text, boolean isOpen) {
        TreeNode node = new TreeNode(parentId, id, text);
        node.setIsOpened(isOpen);
        return node;
    }

}
