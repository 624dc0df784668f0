// Stand-in for the platform's operation log entry (business app, object, time, keyword, localized name and description).
package kd.bos.log.api;

import java.util.Date;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {
    private static final long serialVersionUID = 1L;

    private String keyWord;

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public String getKeyWord() {
        return keyWord;
    }

    /** The operation's name: the key plus its localized text. */
    public void setOpName(String opKey, MultiLangEnumBridge name) {
        this.opName = name == null ? opKey : name.loadKDString();
    }

    /** The description text formatted with the given values (%s / %1$s placeholders). */
    public void setOpDesc(MultiLangEnumBridge desc, String[] args) {
        String text = desc.loadKDString();
        this.opDescription = args == null || args.length == 0 ? text : String.format(text, (Object[]) args);
    }
}
