/*
 * Reads the real-time write-off switch from the bill parameters as a string flag.
 */
package kd.fi.gl.business.service.common;

import kd.fi.bd.util.BillParamUtil;

public class BillParamService {

    /**
     * 是否开启实时作废冲销参数
     * @return true 开启
     */
    public static boolean isEnableRealTimeWriteOff() {
        String paramValue = BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.realtimeWriteOff.enable", "false");
        // Only the exact lowercase "true" enables it; any other value, such as "True", counts as
        // disabled.
        return "true".equals(paramValue);
    }

}
