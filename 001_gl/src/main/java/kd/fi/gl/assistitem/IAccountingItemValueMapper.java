package kd.fi.gl.assistitem;

import java.util.Map;

/**
 * One way of mapping assist values of the original items to target items.
 */
public interface IAccountingItemValueMapper {

    /** Mappers run in ascending priority. */
    int priority();

    /** The values of the target items this mapper could map (a subset of the targets; never null). */
    Map<String, Object> mapping(AssgrpMappingParam param);
}
