/*
 * Stand-in for the host platform's entity service: the fields of an entity are the properties its
 * metadata declares.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public final class SWCEntityServiceHelper {

    private SWCEntityServiceHelper() {
    }

    public static List<String> getAllFields(DynamicObjectType entityType) {
        return new ArrayList<>(entityType.getProperties().keySet());
    }

    public static String getSelectProperties(String entityName) {
        List<String> fields = getAllFields(EntityMetadataCache.getDataEntityType(entityName));
        fields.add(0, "id");
        return String.join(",", fields);
    }
}
