/*
 * Stand-in for the remote scheduler: its jobs run on the same runner as local ones (JobClient).
 */
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;

public class ScheduleServiceHelper {

    public static String dispatch(JobInfo jobInfo) {
        return JobClient.dispatch(jobInfo);
    }

    public static TaskInfo queryTask(String taskId) {
        return JobClient.queryTask(taskId);
    }

    public static void stopTask(String taskId) {
        JobClient.stopTask(taskId);
    }
}
