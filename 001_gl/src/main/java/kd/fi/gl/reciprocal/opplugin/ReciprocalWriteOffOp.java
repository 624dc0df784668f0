/*
 * Runs the manual reciprocal write-off for one org and book type. It reads the org, book type,
 * account table, account masters and record ids from the option's variables, groups the masters
 * under the scheme each one loads, restricts every scheme to the given records and the book's
 * current period, and then runs all schemes in one ReciprocalEngine call. On failure the result
 * carries the exception message or the message cached for the org and book type.
 */
package kd.fi.gl.reciprocal.opplugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.reciprocal.ReciprocalEngine;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;

/**
 * Operation reciprocal_writeoff of gl_reci_autowriteoff, as ReciprocalUtils.preciseWriteOff starts it:
 * each chosen account master's scheme for manual write-off runs on the chosen records only, up to
 * the book's current period.
 */
public class ReciprocalWriteOffOp implements OperationServiceHelper.OperationHandler {

    @Override
    public OperationResult execute(String entity, DynamicObject[] dataEntities, OperateOption option) {
        Long org = Long.valueOf(option.getVariableValue("org"));
        Long bookType = Long.valueOf(option.getVariableValue("booktype"));
        Long accountTable = Long.valueOf(option.getVariableValue("accounttable"));
        // The account masters and record ids arrive as Base64-serialized objects inside string
        // variables.
        List<Long> acctMasterIds = SerializationUtils.deSerializeFromBase64(option.getVariableValue("accountmater"));
        Set<Long> reciIds = SerializationUtils.deSerializeFromBase64(option.getVariableValue("reciIds"));
        long period = AccSysUtil.getBookFromAccSys(org, bookType).getCurPeriodId();
        // Insertion order keeps the schemes in the order their first master appears.
        Map<Long, ReciprocalScheme> schemes = new LinkedHashMap<>();
        for (Long acctMasterId : acctMasterIds) {
            ReciprocalScheme loaded = ReciprocalUtils.loadRcpScheme(org, accountTable, acctMasterId, 0L);
            // A master with no scheme is left out of the run.
            if (loaded == null) {
                continue;
            }
            // Masters that share a scheme id are added to one scheme's account list. The settings
            // below are re-applied on each loop with the same values.
            ReciprocalScheme scheme = schemes.computeIfAbsent(loaded.getId(), id -> loaded);
            scheme.getAccountList().add(acctMasterId);
            scheme.setOrg(org);
            scheme.setBookType(bookType);
            scheme.setAccountTableId(accountTable);
            scheme.setQueryEndPeriodId(period);
            scheme.setWriteOffType(Integer.parseInt(option.getVariableValue("autoByPage")));
            scheme.setManualWriteoff(Boolean.parseBoolean(option.getVariableValue("manualWriteoff")));
            scheme.setReciprocalIdList(reciIds);
        }
        OperationResult result = new OperationResult();
        try {
            // The engine's result decides success. An exception here becomes a failed result that
            // carries its message.
            result.setSuccess(new ReciprocalEngine(new ArrayList<>(schemes.values()), RequestContext.get()).call());
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
        if (!result.isSuccess()) {
            // The cache key joins org and book type with no separator, e.g. org 100 and book type
            // 200 give "100200errMsg".
            result.setMessage(CacheHelper.getDistributeCache(CacheModule.writeoff).get(org + "" + bookType + "errMsg"));
        }
        return result;
    }
}
