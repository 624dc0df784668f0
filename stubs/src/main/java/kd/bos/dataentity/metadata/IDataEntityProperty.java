// Stand-in for the platform's entity property description (name, column alias, position).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The column that stores the property ("" for entries). */
    String getAlias();

    int getOrdinal();
}
