/*
 * Stand-in for the platform's request context: the user logged in to this host process, shared
 * by all its threads.
 */
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RequestContext {

    private static volatile RequestContext current = new RequestContext(0L, null);

    private final long currUserId;

    private final String userName;

    private RequestContext(long currUserId, String userName) {
        this.currUserId = currUserId;
        this.userName = userName;
    }

    public static RequestContext get() {
        return current;
    }

    /**
     * Logs the bos_user with this id in; its name becomes the user name.
     */
    public static void login(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        current = new RequestContext(userId, user == null ? null : user.getString("name"));
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }
}
