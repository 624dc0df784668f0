// Stand-in for the platform's form data model: an in-memory model over one data entity and its entry rows.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface IDataModel {

    /** A model over the given data entity (e.g. a new gl_voucher with its "entries"). */
    static IDataModel create(DynamicObject dataEntity) {
        return new EntityDataModel(dataEntity);
    }

    DynamicObject getDataEntity();

    /** A head field's value (a multi-select field gives its DynamicObjectCollection). */
    Object getValue(String name);

    /** The value of a field of the entry that declares it, on the given row. */
    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    DynamicObject getEntryRowEntity(String entryName, int row);

    DynamicObjectCollection getEntryEntity(String entryName);

    int getEntryCurrentRowIndex(String entryName);

    void setEntryCurrentRowIndex(String entryName, int row);

    final class EntityDataModel implements IDataModel {
        private final DynamicObject dataEntity;
        private final Map<String, Integer> currentRows = new HashMap<>();

        EntityDataModel(DynamicObject dataEntity) {
            this.dataEntity = dataEntity;
        }

        @Override
        public DynamicObject getDataEntity() {
            return dataEntity;
        }

        @Override
        public Object getValue(String name) {
            return dataEntity.get(name);
        }

        @Override
        public Object getValue(String name, int row) {
            return rowOf(name, row).get(name);
        }

        /**
         * This sets the value directly and raises no propertyChanged event for form plug-ins,
         * unlike the platform's model, whose setValue does.
         */
        @Override
        public void setValue(String name, Object value) {
            set(dataEntity, name, value);
        }

        @Override
        public void setValue(String name, Object value, int row) {
            set(rowOf(name, row), name, value);
        }

        @Override
        public DynamicObject getEntryRowEntity(String entryName, int row) {
            return getEntryEntity(entryName).get(row);
        }

        @Override
        public DynamicObjectCollection getEntryEntity(String entryName) {
            return dataEntity.getDynamicObjectCollection(entryName);
        }

        @Override
        public int getEntryCurrentRowIndex(String entryName) {
            return currentRows.getOrDefault(entryName, 0);
        }

        @Override
        public void setEntryCurrentRowIndex(String entryName, int row) {
            currentRows.put(entryName, row);
        }

        /** The row of the entry declaring the field. */
        private DynamicObject rowOf(String name, int row) {
            for (IDataEntityProperty p : dataEntity.getDynamicObjectType().getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                if (dp.isEntry() && dp.getItemType().getProperty(name) != null) {
                    return dataEntity.getDynamicObjectCollection(dp.getName()).get(row);
                }
            }
            throw new IllegalArgumentException("no entry of " + dataEntity.getDynamicObjectType().getName()
                    + " has the field '" + name + "'");
        }

        /** A blank text put into a non-text field clears it, as a form does. */
        private static void set(DynamicObject target, String name, Object value) {
            DynamicProperty p = target.getDynamicObjectType().getProperty(name);
            if (value instanceof String && ((String) value).trim().isEmpty() && p != null
                    && p.getKind() != DynamicProperty.Kind.STRING && p.getKind() != DynamicProperty.Kind.MULTILANG) {
                value = null;
            }
            target.set(name, value);
        }
    }
}
