/*
 * Stand-in for the foundation library's data helper, over the platform's data services.
 */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcDataServiceHelper {

    public static boolean exists(String entityName, QFilter[] filters) {
        return !QueryServiceHelper.query(entityName, "id", filters).isEmpty();
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /**
     * The objects that exist among the ids; missing ids are left out.
     */
    public static DynamicObject[] load(Object[] ids, MainEntityType type) {
        return EntityStore.load(type, Arrays.asList(ids), true).toArray(new DynamicObject[0]);
    }

    /**
     * The first object that passes the filters, or null.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id", filters);
        return rows.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(rows.get(0).get("id"), entityName);
    }
}
