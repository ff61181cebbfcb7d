/*
 * Stand-in for the platform scheduler's task interface.
 */
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public interface Task {

    void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
