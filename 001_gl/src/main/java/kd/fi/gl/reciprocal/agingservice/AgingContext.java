package kd.fi.gl.reciprocal.agingservice;

import java.util.Map;

import kd.fi.gl.reciprocal.agingservice.util.AgingApiUtil;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;

/**
 * One aging API query: its parameter and the requested assist fields with their values.
 */
public class AgingContext {

    private final AgingQueryParam queryParam;
    private final Map<String, AssistVO> assistVoMap;

    public AgingContext(AgingQueryParam queryParam) {
        this.queryParam = queryParam;
        // The assist map is built once here, from the parameter as it stands now. Later changes to
        // the parameter do not reach it.
        this.assistVoMap = AgingApiUtil.getAssistVoMap(queryParam);
    }

    public AgingQueryParam getQueryParam() {
        return queryParam;
    }

    public Map<String, AssistVO> getAssistVoMap() {
        return assistVoMap;
    }
}
