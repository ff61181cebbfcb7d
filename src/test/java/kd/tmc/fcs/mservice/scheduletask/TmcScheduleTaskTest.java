/*
 * Builds schedule proposals, starts TmcScheduleTask through JobClient as a manual run ("type" 1)
 * on one proposal id, and waits for the task to end. It then checks the summary log entries,
 * detail logs, operation summary logs, failure messages and cached progress. Scheduled-job
 * proposals chain sch_job records, while voucher proposals run operations over saved bills. The
 * last test drives VchBatchExecute directly with the stop flag already set.
 */
package kd.tmc.fcs.mservice.scheduletask;

import static kd.tmc.fcs.TestSupport.login;
import static kd.tmc.fcs.TestSupport.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.WaitTask;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.MessageCenterServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fcs.common.constant.ScheduleProposalConstant;
import kd.tmc.fcs.common.enums.ScheduleExecuteStatus;
import kd.tmc.fcs.common.enums.ScheduleExecuteType;
import kd.tmc.fcs.mservice.scheduletask.dao.ScheduleSchemaExecLogDao;
import kd.tmc.fcs.mservice.scheduletask.impl.VchBatchExecute;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleExceOperInfo;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleProposalExecInfo;
import kd.tmc.fcs.mservice.scheduletask.util.ScheduleExecuteUtil;

/**
 * Schedule proposals run through TmcScheduleTask, dispatched as the scheduler dispatches it.
 */
class TmcScheduleTaskTest {

    /**
     * Set as the executor of every proposal, so a failure message is addressed to this user.
     */
    private static long userId;

    @BeforeAll
    static void logIn() {
        userId = login("scheduler");
    }

    /**
     * A proposal whose task rows are given as {schejob id or null, paramcontent_tag, bizapp,
     * bussiness, oper, eachbatchsize}.
     */
    private static long proposal(String taskType, Object[]... rows) {
        // Task names follow the entry size after addNew (task-1, task-2 and so on); rows of two
        // elements leave the operation fields unset.
        DynamicObject sch = BusinessDataServiceHelper.newDynamicObject("fcs_schedule_proposal");
        sch.set("name", "proposal-" + taskType);
        sch.set("tasktype", taskType);
        sch.set("executor", userId);
        DynamicObjectCollection entry = sch.getDynamicObjectCollection("taskentry");
        for (Object[] row : rows) {
            DynamicObject task = entry.addNew();
            task.set("taskname", "task-" + entry.size());
            task.set("schejob", row[0]);
            task.set("paramcontent_tag", row[1]);
            if (row.length > 2) {
                task.set("bizapp", row[2]);
                task.set("bussiness", row[3]);
                task.set("oper", row[4]);
                task.set("eachbatchsize", row[5]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{sch});
        return (Long) sch.getPkValue();
    }

    /**
     * Saves a sch_job of the given class under app fcs and returns its id with a parameter text
     * holding the seconds, the shape proposal() expects for a scheduled-job row.
     */
    private static Object[] job(String className, long seconds) {
        return new Object[]{save("sch_job", "classname", className, "appid", "fcs").getPkValue(), "{\"---seconds\":" + seconds + "}"};
    }

    /**
     * Type "1" is the value of ScheduleExecuteType.MANUAL, and intellSchemaidList is a JSON array
     * of objects with Id. Returns the dispatched task's id.
     */
    private static String start(long proposalId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName("tmc schedule task");
        jobInfo.setTaskClassname(TmcScheduleTask.class.getName());
        Map<String, Object> params = new HashMap<>();
        params.put("type", "1");
        params.put("intellSchemaidList", "[{\"Id\":" + proposalId + "}]");
        jobInfo.setParams(params);
        return JobClient.dispatch(jobInfo);
    }

    /**
     * Polls every 100 ms with no time limit, then requires the task to be COMPLETED; the tests
     * expect this even for runs whose jobs fail or are stopped.
     */
    private static void await(String taskId) throws InterruptedException {
        while (!JobClient.queryTask(taskId).isTaskEnd()) {
            Thread.sleep(100);
        }
        assertEquals("COMPLETED", JobClient.queryTask(taskId).getStatus());
    }

    /**
     * One row per log entry of every summary log of the proposal, with the task id, status and
     * details.
     */
    private static DynamicObjectCollection logRows(long proposalId) {
        return QueryServiceHelper.query("fcs_schedule_log", "entryentity.taskid,entryentity.executestatus,entryentity.executedetails",
                new QFilter("schedule.id", "=", proposalId).toArray());
    }

    /**
     * Each detail log as "opname billnumber result", e.g. "audit PAY-C2 fail".
     */
    private static List<String> details(long proposalId) {
        List<String> results = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fcs_scheduledetailnew_log", "srcbillnumber,opname,result",
                new QFilter("schedule", "=", proposalId).toArray())) {
            results.add(row.getString("opname") + " " + row.getString("srcbillnumber") + " " + row.getString("result"));
        }
        return results;
    }

    @Test
    void scheduledJobsRunOneAfterAnother() throws InterruptedException {
        // Jobs waiting 0 and 1 seconds run in turn; both entries and both detail rows end success.
        long id = proposal(ScheduleProposalConstant.TASKTYPE_SCHEDULE, job(WaitTask.class.getName(), 0), job(WaitTask.class.getName(), 1));
        await(start(id));
        DynamicObjectCollection rows = logRows(id);
        assertEquals(2, rows.size());
        for (DynamicObject row : rows) {
            assertEquals("success", row.getString("entryentity.executestatus"));
        }
        assertEquals(2, QueryServiceHelper.query("fcs_scheduledetailnew_log", "result",
                new QFilter("schedule", "=", id).and(new QFilter("result", "=", "success")).toArray()).size());
    }

    @Test
    void chainStopsAtAJobThatCannotBeLoaded() throws InterruptedException {
        int sent = MessageCenterServiceHelper.getSentMessages().size();
        // The first job's class cannot be found, so only its entry is written, as fail with the
        // class name in the details; the second job never starts. Exactly one message is sent,
        // naming the proposal and task-1.
        long id = proposal(ScheduleProposalConstant.TASKTYPE_SCHEDULE, job("kd.host.NoSuchJob", 0), job(WaitTask.class.getName(), 0));
        await(start(id));
        DynamicObjectCollection rows = logRows(id);
        assertEquals(1, rows.size());
        assertEquals("fail", rows.get(0).getString("entryentity.executestatus"));
        assertTrue(rows.get(0).getString("entryentity.executedetails").contains("kd.host.NoSuchJob"));
        List<String> messages = MessageCenterServiceHelper.getSentMessages();
        assertEquals(sent + 1, messages.size());
        assertTrue(messages.get(sent).contains("proposal-schedule") && messages.get(sent).contains("task-1"));
    }

    @Test
    void manualStopAbortsTheRunningJob() throws InterruptedException {
        // A 60-second job is running when, after two seconds, the stop flag goes into the fcs app
        // cache under the proposal's key. The entry ends stop, the job's scheduler task ends
        // ABORTED, and the second job gets no entry.
        long id = proposal(ScheduleProposalConstant.TASKTYPE_SCHEDULE, job(WaitTask.class.getName(), 60), job(WaitTask.class.getName(), 0));
        String taskId = start(id);
        Thread.sleep(2000);
        AppCache.get("fcs").put(ScheduleExecuteUtil.getCacheKey(id), "stop");
        await(taskId);
        DynamicObjectCollection rows = logRows(id);
        assertEquals(1, rows.size());
        assertEquals("stop", rows.get(0).getString("entryentity.executestatus"));
        assertEquals("ABORTED", JobClient.queryTask(rows.get(0).getString("entryentity.taskid")).getStatus());
    }

    @Test
    void voucherProposalRunsEachOperationOverTheBills() throws InterruptedException {
        // Bill numbers take the count of existing bills, so from an empty table they are PAY-B0,
        // PAY-B1 and PAY-C2; all have org 100.
        for (String status : new String[]{"B", "B", "C"}) {
            save("bd_paybill", "billno", "PAY-" + status + QueryServiceHelper.query("bd_paybill", "id", null).size(), "org", 100L,
                    "billstatus", status);
        }
        // Audit runs in batches of 2 ({B0, B1}, then {C2}); generatevoucher, with 0, runs all
        // three bills in one batch.
        long id = proposal(ScheduleProposalConstant.TASKTYPE_GENVOUCHER,
                new Object[]{null, null, "cas", "bd_paybill", "audit", 2},
                new Object[]{null, null, "cas", "bd_paybill", "generatevoucher", 0});
        // a run of the same proposal that was left processing
        Object staleLogId = ScheduleSchemaExecLogDao.insertExceSumLog(BusinessDataServiceHelper.loadSingle(id, "fcs_schedule_proposal"),
                new Date(), "stale", ScheduleExecuteType.AUTO).getPkValue();
        await(start(id));
        // The earlier run left PROCESSING is expected to be failed by the new run: its result is
        // failure and its entry is fail, with the fixed timeout detail text.
        for (DynamicObject row : QueryServiceHelper.query("fcs_schedule_log", "result,entryentity.executestatus,entryentity.executedetails",
                new QFilter("id", "=", staleLogId).toArray())) {
            assertEquals("failure fail 超时自动退出。", row.getString("result") + " " + row.getString("entryentity.executestatus")
                    + " " + row.getString("entryentity.executedetails"));
        }

        DynamicObjectCollection opers = QueryServiceHelper.query("fcs_scheduleopersum_log",
                "oper,execstatus,billqty,successbillqty,failbillqty", new QFilter("schedule", "=", id).toArray());
        // Audit fails PAY-C2, so its log is fail with 3 fetched, 2 succeeded and 1 failed.
        // Generatevoucher then succeeds on all 3, so a failed operation does not stop the next
        // one.
        assertEquals(2, opers.size());
        for (DynamicObject oper : opers) {
            boolean audit = "audit".equals(oper.getString("oper"));
            assertEquals(audit ? "fail" : "success", oper.getString("execstatus"));
            assertEquals(3, oper.getInt("billqty"));
            assertEquals(audit ? 2 : 3, oper.getInt("successbillqty"));
            assertEquals(audit ? 1 : 0, oper.getInt("failbillqty"));
        }
        List<String> details = details(id);
        // Six detail rows: one per bill for each of the two operations.
        assertEquals(6, details.size());
        assertTrue(details.contains("audit PAY-C2 fail") && details.contains("audit PAY-B0 success"));
        assertTrue(details.contains("generatevoucher PAY-C2 success") && details.contains("generatevoucher PAY-B1 success"));

        DynamicObjectCollection rows = QueryServiceHelper.query("fcs_schedule_log", "entryentity.executestatus",
                new QFilter("schedule.id", "=", id).and(new QFilter("id", "!=", staleLogId)).toArray());
        // The audit entry comes first as fail, then the voucher entry as success.
        assertEquals("fail", rows.get(0).getString("entryentity.executestatus"));
        assertEquals("success", rows.get(1).getString("entryentity.executestatus"));
        // The cached progress ends at 100 percent, marked FAIL because one operation failed, and
        // no longer in progress.
        ScheduleProposalExecInfo execInfo = ScheduleProposalExecInfo.getInstance(id);
        assertEquals(100, execInfo.getPercent());
        assertEquals(ScheduleExecuteStatus.FAIL, execInfo.getExecuteStatus());
        assertFalse(execInfo.isProgress());
    }

    @Test
    void voucherOperationStoppedByHandEndsBeforeItsFirstBatch() {
        // One operation over bos_user in batches of 1. The objects below are built the way
        // ScheduleExecPlan builds them, except that no target list is given.
        long id = proposal(ScheduleProposalConstant.TASKTYPE_GENVOUCHER, new Object[]{null, null, "bos", "bos_user", "audit", 1});
        DynamicObject sch = BusinessDataServiceHelper.loadSingle(id, "fcs_schedule_proposal");
        long sumLogId = (Long) ScheduleSchemaExecLogDao.insertExceSumLog(sch, new Date(), "manual", ScheduleExecuteType.MANUAL).getPkValue();
        ScheduleExceOperInfo operInfo = new ScheduleExceOperInfo();
        operInfo.setSchemaId(id);
        operInfo.setExecuteType(ScheduleExecuteType.MANUAL);
        operInfo.setBussiness("bos_user");
        operInfo.setOper("audit");
        operInfo.setTaskId(sch.getDynamicObjectCollection("taskentry").get(0).getLong("id"));
        operInfo.setSumLogId(sumLogId);
        operInfo.setOperLogId(ScheduleSchemaExecLogDao.insertOperSumLog(id, sumLogId, null, operInfo, 0, " "));
        ScheduleProposalExecInfo execInfo = new ScheduleProposalExecInfo(id);
        execInfo.setOperTC(1);
        execInfo.setExceOperInfo(operInfo);
        // The stop flag is set before doExecute, so the operation is expected to end STOP with no
        // detail log written.
        AppCache.get("fcs").put(ScheduleExecuteUtil.getCacheKey(id), "stop");

        new VchBatchExecute(new ScheduleExecuteContext("manual", ScheduleExecuteType.MANUAL, execInfo, null, sumLogId, "trace",
                new Date())).doExecute();
        // Both the operation log and the proposal entry read stop, and the entry's details open
        // with the manual-stop text.
        assertEquals("stop", QueryServiceHelper.query("fcs_scheduleopersum_log", "execstatus",
                new QFilter("id", "=", operInfo.getOperLogId()).toArray()).get(0).getString("execstatus"));
        DynamicObject row = logRows(id).get(0);
        assertEquals("stop", row.getString("entryentity.executestatus"));
        assertTrue(row.getString("entryentity.executedetails").startsWith("该方案已手动中止执行。"));
        assertEquals(0, details(id).size());
    }
}
