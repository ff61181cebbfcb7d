/*
 * Stands in for another app's scheduled job: it waits the seconds that its param "seconds" gives
 * (0 when unset) and ends early, as ABORTED, when the scheduler stops it.
 */
package kd.bos.host;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class WaitTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Object seconds = map.get("seconds");
        try {
            TimeUnit.SECONDS.sleep(seconds == null ? 0L : Long.parseLong(seconds.toString()));
        } catch (InterruptedException e) {
            throw new KDException("stopped", e);
        }
    }
}
