// Stand-in for the platform's application log entry: the common fields of an operation log record.
package kd.bos.log.api;

import java.io.Serializable;
import java.util.Date;

public class AppLogInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String bizAppID;
    protected String bizObjID;
    protected Date opTime;
    protected String opName;
    protected String opDescription;

    public String getBizAppID() {
        return bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public Date getOpTime() {
        return opTime;
    }

    public String getOpName() {
        return opName;
    }

    public String getOpDescription() {
        return opDescription;
    }
}
