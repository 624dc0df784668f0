// Stand-in for the platform's multi-language text bridge: a text with its resource id.
package kd.bos.dataentity.resource.promptenum;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceID;
    private final String system;

    public MultiLangEnumBridge(String description, String resourceID, String system) {
        this.description = description;
        this.resourceID = resourceID;
        this.system = system;
    }

    /**
     * Gives the description itself here; the platform loads the resource's localized text.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, system);
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
