/*
 * Stand-in for the platform scheduler's local runner: each dispatched job runs its task class on
 * a thread of its own. A job whose class cannot be loaded or whose task throws ends FAILED with
 * the reason; a stopped job is interrupted and ends ABORTED.
 */
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public class JobClient {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    private static final Map<String, Thread> THREADS = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> STOPPED = new ConcurrentHashMap<>();

    public static String dispatch(JobInfo jobInfo) {
        String taskId = UUID.randomUUID().toString();
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setStatus("RUNNING");
        TASKS.put(taskId, taskInfo);
        Thread thread = new Thread(() -> run(taskId, jobInfo, taskInfo), "task-" + jobInfo.getName());
        THREADS.put(taskId, thread);
        thread.start();
        return taskId;
    }

    private static void run(String taskId, JobInfo jobInfo, TaskInfo taskInfo) {
        String status = "COMPLETED";
        try {
            Class<AbstractTask> taskClass = TypesContainer.getOrRegister(jobInfo.getTaskClassname().trim());
            AbstractTask task = taskClass.getDeclaredConstructor().newInstance();
            task.taskId = taskId;
            task.execute(RequestContext.get(), jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams());
        } catch (Throwable e) {
            status = "FAILED";
            taskInfo.setFailureReason(String.valueOf(e));
        }
        taskInfo.setStatus(STOPPED.containsKey(taskId) ? "ABORTED" : status);
        THREADS.remove(taskId);
    }

    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    public static void stopTask(String taskId) {
        STOPPED.put(taskId, Boolean.TRUE);
        Thread thread = THREADS.get(taskId);
        if (thread != null) {
            thread.interrupt();
        }
    }
}
