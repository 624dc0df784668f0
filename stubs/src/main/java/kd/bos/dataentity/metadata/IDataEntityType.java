// Stand-in for the platform's data entity type description.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    /** The table that stores the entity. */
    String getAlias();

    DataEntityPropertyCollection getProperties();
}
