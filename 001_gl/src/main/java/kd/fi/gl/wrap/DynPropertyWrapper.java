/*
 * Reads property values of a DynamicObject by name. The constructor maps each property name of the
 * object's type to its ordinal, and later reads look up that ordinal, fetch the value by index and
 * cache it per name.
 */
package kd.fi.gl.wrap;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 动态属性 包装类
 */
public class DynPropertyWrapper {

    /** 动态对象 */
    private DynamicObject dynamicObject;

    /** 属性名称与属性下标的对应关系 */
    private Map<String, Integer> propertyNameToIndexMap;

    /** 属性名称与属性值的对应关系 */
    private Map<String, Object> propertyNameToValueMap;

    public DynPropertyWrapper(DynamicObject accountDyn) {
        this.dynamicObject = accountDyn;
        this.propertyNameToIndexMap = new HashMap<>(8);
        // Later properties with the same name overwrite earlier entries in the map.
        this.dynamicObject.getDynamicObjectType().getProperties().forEach(property -> {
            this.propertyNameToIndexMap.put(property.getName(), property.getOrdinal());
        });
        this.propertyNameToValueMap = new HashMap<>(8);
    }

    /** 返回 动态对象 */
    public DynamicObject getDynamicObject() {
        return this.dynamicObject;
    }

    /** 通过属性名称获取属性下标 */
    public int getPropertyIndex(String propertyName) {
        // Unknown names yield -1, which getValueByPropertyName treats as absent.
        return this.propertyNameToIndexMap.getOrDefault(propertyName, -1);
    }

    /** 通过属性名称获取属性值 */
    public Object getValueByPropertyName(String propertyName) {
        // containsKey, not a null check, so a cached null value is returned without reading the
        // object again.
        if (this.propertyNameToValueMap.containsKey(propertyName)) {
            return this.propertyNameToValueMap.get(propertyName);
        }
        int propertyIndex = this.getPropertyIndex(propertyName);
        if (propertyIndex != -1) {
            Object value = this.dynamicObject.get(propertyIndex);
            this.propertyNameToValueMap.put(propertyName , value);
            return value;
        }

        // Reached only when the name is neither cached nor a property of the object's type.
        throw new KDBizException(String.format(ResManager.loadKDString("当前动态对象不存在%s属性。", "AccountProperty_0", "fi-gl-common"), propertyName));
    }

}
