/*
 * Stand-in for the platform scheduler's task base class: the runner sets taskId before execute.
 */
package kd.bos.schedule.executor;

import kd.bos.schedule.api.Task;

public abstract class AbstractTask implements Task {

    protected String taskId;
}
