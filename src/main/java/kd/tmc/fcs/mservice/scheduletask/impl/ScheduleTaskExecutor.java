/*
 * Runs the sub-tasks of one schedule proposal one after another, each as a real-time job, and
 * stops at the first sub-task that does not finish as COMPLETED. For each task row it builds a
 * JobInfo from the row's schejob and parameter JSON, then dispatches it through JobClient when the
 * task class resolves locally, or through ScheduleServiceHelper when it does not. It then adds a
 * PROCESSING row to the schedule log, saves it, and polls every five seconds until the task ends
 * or a manual stop flag appears. The final status is written back to that row, a detail log record
 * is inserted, and a failure triggers an error message. The schLog field is shared by all these
 * steps and is replaced by a freshly loaded copy before results are written.
 */
package kd.tmc.fcs.mservice.scheduletask.impl;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.Task;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fcs.common.enums.ScheduleExecuteStatus;
import kd.tmc.fcs.mservice.scheduletask.MessageService;
import kd.tmc.fcs.mservice.scheduletask.util.ScheduleExecuteUtil;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 定时任务方案子任务执行器
 */
public class ScheduleTaskExecutor {

    private static final Log logger = LogFactory.getLog(ScheduleTaskExecutor.class);

    /**
     * Used only to tag log messages.
     */
    private String mainTaskId;

    /**
     * The schedule proposal: its taskentry rows are the sub-tasks, its id keys the manual-stop
     * flag and the detail log, and executor.id gives the run-as user.
     */
    private DynamicObject sch;

    /**
     * Reassigned whenever results are written, because the log is reloaded first; every later save
     * writes the whole object held here.
     */
    private DynamicObject schLog;

    /**
     * Seconds between status polls, and also between retries of a failed wait.
     */
    private static final int WAIT_STEP_SECOND = 5;

    /**
     * How many times a wait that throws is attempted before the task is marked FAILED.
     */
    private static final int WAIT_RETRY_TIMES = 3;

    public ScheduleTaskExecutor(String mainTaskId, DynamicObject sch, DynamicObject schLog) {
        this.mainTaskId = mainTaskId;
        this.sch = sch;
        // The cleared rows are not saved here; the clearing is persisted by the first save in
        // dispatch, so this run's log lists only its own tasks.
        schLog.getDynamicObjectCollection("entryentity").clear();
        this.schLog = schLog;
    }

    public void execute() {
        logger.info("mainTask {} start main task {}", this.mainTaskId, this.sch.getPkValue());
        DynamicObjectCollection taskEntity = sch.getDynamicObjectCollection("taskentry");
        // 依次执行子任务
        for (DynamicObject task : taskEntity) {
            // Each task is waited on until it ends before the next one is dispatched, so tasks
            // never overlap.
            boolean res = executeTask(task);

            // 若子任务执行失败，不执行下一个子任务
            if (!res) {
                DynamicObject scheJob = task.getDynamicObject("schejob");
                logger.error("mainTask {} fail by task {}", this.mainTaskId, scheJob.getString("classname"));
                return;
            }
        }
        logger.info("mainTask {} end main task {}", this.mainTaskId, this.sch.getPkValue());
    }

    /**
     * Any exception while building, dispatching or waiting is logged and turned into false, which
     * stops the whole sequence in execute.
     */
    private boolean executeTask(DynamicObject task) {
        try {
            JobInfo runtimeJob = createRuntimeJob(task);
            boolean localJob = isLocalJob(runtimeJob);
            String taskId = dispatch(task, localJob, runtimeJob);
            return waitTaskWithTimes(localJob, taskId);
        } catch (Exception e) {
            logger.error("task unexpected fail", e);
            return false;
        }
    }

    /**
     * Retries only when waiting throws; a normal false result, meaning the task ended without
     * completing, is returned at once. With 3 attempts, failures on attempts 0 and 1 each sleep 5
     * s, and a failure on attempt 2 marks the log FAILED and returns false.
     */
    private boolean waitTaskWithTimes(boolean isLocalJob, String taskId) throws InterruptedException {
        int tryTime = 0;
        while (tryTime < WAIT_RETRY_TIMES) {
            try {
                return this.waitForTaskFinish(isLocalJob, taskId);
            } catch (Exception e) {
                logger.error("waitTaskFinish error", e);
                // 最后一次也出错就失败，记录日志
                if (tryTime == WAIT_RETRY_TIMES - 1) {
                    // The last entry row is taken as this task's row because dispatch appends one
                    // row per task and tasks run in sequence.
                    schLog = BusinessDataServiceHelper.loadSingle(schLog.getPkValue(), "fcs_schedule_log");
                    DynamicObjectCollection logEntry = schLog.getDynamicObjectCollection("entryentity");
                    if (null != logEntry && logEntry.size() > 0) {
                        TaskInfo taskInfo = new TaskInfo();
                        taskInfo.setStatus("FAILED");
                        String failureReason = ExceptionUtils.getStackTrace(e);
                        // A trace longer than 2000 characters keeps its first 1996 characters plus
                        // "...", so a 5000-character trace is stored as 1999 characters.
                        failureReason = failureReason.length() > 2000 ? failureReason.substring(0, 1996) + "..." : failureReason;
                        taskInfo.setFailureReason(failureReason);
                        DynamicObject taskLog = logEntry.get(logEntry.size() - 1);
                        saveTaskResultLog(taskLog, taskInfo);
                    }
                    return false;
                }
                TimeUnit.SECONDS.sleep(WAIT_STEP_SECOND);
                tryTime++;
            }
        }
        return false;
    }

    /**
     * Has no timeout: it returns only when the queried or synthesized TaskInfo reports the task
     * has ended. A null query result just means poll again.
     */
    private boolean waitForTaskFinish(boolean isLocalJob, String taskId) throws InterruptedException {
        // 查询任务状态
        TaskInfo taskInfo;
        while (true) {
            // 判断任务是否人工中止
            boolean isManualStop = "stop".equals(ScheduleExecuteUtil.getSchemaFlag(sch.getLong("id")));
            if (isManualStop) {
                this.stopTask(isLocalJob, taskId);
                logger.info("schedule proposal is stop by manual");
                // A TaskInfo is built locally with ABORTED status, so a stopped task is recorded
                // like any other result.
                taskInfo = new TaskInfo();
                taskInfo.setStatus("ABORTED");
                taskInfo.setFailureReason(ResManager.loadKDString("中止执行", "ScheduleTaskExecutor_0", "tmc-fcs-mservice"));
            } else {
                TimeUnit.SECONDS.sleep(WAIT_STEP_SECOND);
                taskInfo = this.queryTask(isLocalJob, taskId);
                if (taskInfo == null) {
                    continue;
                }
                String data = taskInfo.getData();
                if (StringUtils.isNotBlank(data)) {
                    logger.info("taskId {} return data {}", taskId, data);
                }
            }

            if (taskInfo.isTaskEnd()) {
                logger.info("taskId {} end by status {}, failReason {}", taskId, taskInfo.getStatus(),
                        taskInfo.getFailureReason()
                );
                // Rows are matched by task id. If there are duplicates, the last one is updated.
                // If none matches, nothing is written, but the status is still returned.
                schLog = BusinessDataServiceHelper.loadSingle(schLog.getPkValue(), "fcs_schedule_log");
                List<DynamicObject> taskList = schLog.getDynamicObjectCollection("entryentity").stream()
                        .filter(t -> taskId.equals(t.getString("taskid"))).collect(Collectors.toList());
                if (!taskList.isEmpty()) {
                    if (taskList.size() > 1) {
                        logger.warn("find two same task {}", taskInfo);
                    }
                    DynamicObject taskObj = taskList.get(taskList.size() - 1);
                    saveTaskResultLog(taskObj, taskInfo);
                }
                // Only COMPLETED, in any letter case, counts as success.
                return StringUtils.equalsIgnoreCase(taskInfo.getStatus(), "COMPLETED");
            }
        }
    }

    /**
     * Maps COMPLETED to SUCCESS, ABORTED to STOP and every other status to FAIL; the switch
     * compares exact strings. The given row must belong to this.schLog, because only this.schLog
     * is saved.
     */
    private void saveTaskResultLog(DynamicObject log, TaskInfo taskInfo) {
        String execStatus;
        switch (taskInfo.getStatus()) {
            case "COMPLETED":
                execStatus = ScheduleExecuteStatus.SUCCESS.getStatus();
                break;
            case "ABORTED":
                execStatus = ScheduleExecuteStatus.STOP.getStatus();
                break;
            default:
                execStatus = ScheduleExecuteStatus.FAIL.getStatus();
                break;
        }
        log.set("executestatus", execStatus);
        log.set("endtime", new Date());
        String failureReason = taskInfo.getFailureReason();
        // A blank failure reason leaves any existing executedetails unchanged.
        if (StringUtils.isNotBlank(failureReason)) {
            failureReason = failureReason.length() > 2000 ? failureReason.substring(0, 1996) + "..." : failureReason;
            log.set("executedetails", failureReason);
        }

        // Saves the whole log document, which persists the row change made above.
        OperationServiceHelper.executeOperate("save", "fcs_schedule_log", new DynamicObject[]{this.schLog}, OperateOption.create());

        // 执行明细日志
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("fcs_scheduledetailnew_log");
        if (this.sch != null) {
            detail.set("schedule", this.sch.getLong("id"));
            DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache(this.sch.getLong("id"),
                    "fcs_schedule_proposal", "name");
            detail.set("schedulename", task != null ? task.getString("name") : "");
        }
        DynamicObject creator = schLog.getDynamicObject("creator");
        detail.set("creator", creator != null ? creator.get("id") : 0L);
        detail.set("username", creator != null ? creator.getString("name") : "");
        // The detail record holds only SUCCESS or FAIL, so a manually stopped task appears there
        // as FAIL even though its log row says STOP.
        detail.set("result",
                execStatus.equals(ScheduleExecuteStatus.SUCCESS.getStatus()) ? ScheduleExecuteStatus.SUCCESS.getStatus()
                        : ScheduleExecuteStatus.FAIL.getStatus());
        detail.set("taskname", log.get("taskname"));
        detail.set("exception", log.get("executedetails"));
        Date currentTime = DateUtils.getCurrentTime();
        detail.set("opdate", currentTime);
        detail.set("executetime", currentTime);
        detail.set("lastexectime", currentTime);
        detail.set("taskid", log.get("taskid"));
        detail.set("opersumlogid", this.schLog.getPkValue());
        LogORM.create().insert(Collections.singletonList(detail));

        // A message is sent only for FAIL, never for a manual STOP.
        if (execStatus.equals(ScheduleExecuteStatus.FAIL.getStatus())) {
            MessageService.sendScheduleTaskErrorMessage(sch, log);
        }

    }

    /**
     * A new random id is used every time, so each dispatch creates a separate job.
     */
    private JobInfo createRuntimeJob(DynamicObject task) {
        DynamicObject scheJob = task.getDynamicObject("schejob");

        // 获取定时任务编码-任务类路径
        String className = scheJob.getString("classname");
        // 获取定时任务编码-入参
        String paramStr = task.getString("paramcontent_tag");

        // 创建执行job
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(scheJob.getString("appid"));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(sch.getLong("executor.id"));
        jobInfo.setName(task.getString("taskname"));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(className);
        jobInfo.setCanStop(Boolean.TRUE);
        if (StringUtils.isNotBlank(paramStr)) {
            Map<String, Object> paramMap = SerializationUtils.fromJsonString(paramStr, Map.class);
            // Keys that start with "---" are stored without that prefix; for example "---orgId":5
            // is passed to the job as "orgId":5. If both forms of a key exist, the one iterated
            // later wins.
            Map<String, Object> checkMap = new HashMap<>(paramMap.size() * 2);
            String preKey = "---";
            for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                String realKey = entry.getKey().startsWith(preKey) ? entry.getKey().substring(preKey.length()) : entry.getKey();
                checkMap.put(realKey, entry.getValue());
            }
            jobInfo.setParams(checkMap);
        }
        logger.info("create execute job {} class {} param {}", jobInfo.getId(), className, paramStr);
        return jobInfo;
    }

    private boolean isLocalJob(JobInfo jobInfo) {
        try {
            // Any exception, including a null class name failing at trim, is treated as "not
            // local", so the job goes to the remote scheduler.
            Class<Task> taskClass = TypesContainer.getOrRegister(jobInfo.getTaskClassname().trim());
            return null != taskClass;
        } catch (Exception e) {
            return false;
        }
    }

    private String dispatch(DynamicObject task, boolean isLocalJob, JobInfo jobInfo) {
        String taskId;
        if (isLocalJob) {
            // The returned id belongs to whichever scheduler was used, which is why queryTask and
            // stopTask must take the same branch.
            taskId = JobClient.dispatch(jobInfo);
        } else {
            taskId = ScheduleServiceHelper.dispatch(jobInfo);
        }

        DynamicObjectCollection logEntry = schLog.getDynamicObjectCollection("entryentity");
        DynamicObject taskLog = logEntry.addNew();
        taskLog.set("seq", task.get("seq"));
        taskLog.set("taskid", taskId);
        taskLog.set("schejobid", task.getString("schejob.id"));
        taskLog.set("taskname", jobInfo.getName());
        taskLog.set("executestatus", ScheduleExecuteStatus.PROCESSING.getStatus());
        taskLog.set("starttime", new Date());
        // The row is saved right away so that the reloads in the wait methods can find it by its
        // task id.
        OperationServiceHelper.executeOperate("save", "fcs_schedule_log", new DynamicObject[]{this.schLog}, OperateOption.create());

        return taskId;
    }

    private TaskInfo queryTask(boolean isLocalJob, String taskId) {
        if (isLocalJob) {
            return JobClient.queryTask(taskId);
        } else {
            return ScheduleServiceHelper.queryTask(taskId);
        }
    }

    private void stopTask(boolean isLocalJob, String taskId) {
        if (isLocalJob) {
            JobClient.stopTask(taskId);
        } else {
            ScheduleServiceHelper.stopTask(taskId);
        }
    }

}
