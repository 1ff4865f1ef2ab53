/*
 * Stand-in for the host platform's bill type: an entity type with its entry types.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BillEntityType extends DynamicObjectType {

    private final Map<String, DynamicObjectType> allEntities = new LinkedHashMap<>();

    public BillEntityType(String name, String displayName) {
        super(name, displayName);
    }

    public Map<String, DynamicObjectType> getAllEntities() {
        return allEntities;
    }
}
