/*
 * Stand-in for the platform's log store: log entities live in the same embedded database as the
 * business data. update writes back the fields that the objects hold.
 */
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> objs) {
        EntityStore.save(objs);
    }

    public void update(List<DynamicObject> objs) {
        EntityStore.save(objs);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int start, int limit) {
        return EntityStore.query(entityName, selectFields, filters);
    }
}
