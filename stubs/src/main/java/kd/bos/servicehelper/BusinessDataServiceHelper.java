/*
 * Stand-in for the platform's business data service: new objects from metadata and loads by
 * primary key from the embedded database.
 */
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return EntityStore.newObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * The object with its entry rows and references, or null when no object has that key.
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        if (pk == null) {
            return null;
        }
        List<DynamicObject> objs = EntityStore.load(EntityMetadataCache.getDataEntityType(entityName),
                Collections.singletonList(pk), true);
        return objs.isEmpty() ? null : objs.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }
}
