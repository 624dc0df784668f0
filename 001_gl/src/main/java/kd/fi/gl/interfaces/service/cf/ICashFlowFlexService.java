package kd.fi.gl.interfaces.service.cf;

import java.util.List;

import kd.fi.gl.assistitem.IAccountingItemValueMapper;

/**
 * Cash-flow assist values taken from the account's assist values (system parameter cfflexbyacct).
 */
public interface ICashFlowFlexService {

    /**
     * Whether the org takes its cash-flow assist values from the account's assist values.
     */
    boolean isGetFromAccountFlexValueEnable(long orgId);

    /** The mappers configured for the org, in ascending priority. */
    List<IAccountingItemValueMapper> getMappers(long orgId);
}
