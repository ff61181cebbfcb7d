/*
 * Stand-in for the platform's save service: writes the objects to the embedded database.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objs) {
        EntityStore.save(Arrays.asList(objs));
        return objs;
    }
}
