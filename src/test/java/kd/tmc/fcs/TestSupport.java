/*
 * Test helpers that create records through the save service and log a freshly saved user into the
 * request context.
 */
package kd.tmc.fcs;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data: records saved the way the host saves them, and a logged-in user.
 */
public class TestSupport {

    /**
     * fieldValues alternates field name and value, so save("bos_user", "name", "x") sets one
     * field; the saved record is returned carrying its key.
     */
    public static DynamicObject save(String entityName, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static long login(String name) {
        long userId = (Long) save("bos_user", "name", name).getPkValue();
        RequestContext.login(userId);
        return userId;
    }
}
