/*
 * Runs the schedule proposals of one scheduler call, in order. For each proposal it clears an old
 * stop flag, opens the run's summary log, fails the runs of the same proposal left PROCESSING,
 * and then runs the proposal by its task type: a chain of scheduled jobs through
 * ScheduleTaskExecutor, or one voucher operation after another through VchBatchExecute, with the
 * run's progress kept in ScheduleProposalExecInfo. A stopped operation ends the run; at the end the
 * progress is closed with STOP, FAIL (any operation failed) or SUCCESS.
 */
package kd.tmc.fcs.mservice.scheduletask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fcs.common.constant.ScheduleProposalConstant;
import kd.tmc.fcs.common.enums.ScheduleExecuteStatus;
import kd.tmc.fcs.common.enums.ScheduleExecuteType;
import kd.tmc.fcs.mservice.scheduletask.dao.ScheduleSchemaExecLogDao;
import kd.tmc.fcs.mservice.scheduletask.impl.ScheduleTaskExecutor;
import kd.tmc.fcs.mservice.scheduletask.impl.VchBatchExecute;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleExceOperInfo;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleProposalExecInfo;
import kd.tmc.fcs.mservice.scheduletask.util.ScheduleExecuteUtil;

/**
 * 调度方案执行计划
 */
public class ScheduleExecPlan {

    private static final Log logger = LogFactory.getLog(ScheduleExecPlan.class);

    private final List<Long> schemaIds;

    private final String taskId;

    private final ScheduleExecuteType type;

    public ScheduleExecPlan(List<Long> schemaIds, String taskId, ScheduleExecuteType type) {
        this.schemaIds = schemaIds;
        this.taskId = taskId;
        this.type = type;
    }

    public void scheduleExecute() {
        for (Long schemaId : schemaIds) {
            DynamicObject sch = BusinessDataServiceHelper.loadSingle(schemaId, "fcs_schedule_proposal");
            if (sch == null) {
                logger.warn("schedule proposal {} not found", schemaId);
                continue;
            }
            ScheduleExecuteUtil.removeStopFlag(schemaId);
            Date execstartdate = new Date();
            DynamicObject schLog = ScheduleSchemaExecLogDao.insertExceSumLog(sch, execstartdate, taskId, type);
            long sumLogId = (Long) schLog.getPkValue();
            ScheduleSchemaExecLogDao.updateAllProcessingSchemaFail(schemaId, sumLogId);
            String taskType = sch.getString("tasktype");
            if (ScheduleProposalConstant.TASKTYPE_SCHEDULE.equals(taskType)) {
                new ScheduleTaskExecutor(taskId, sch, schLog).execute();
            } else if (ScheduleProposalConstant.TASKTYPE_GENVOUCHER.equals(taskType)) {
                executeVoucher(sch, sumLogId, execstartdate);
            } else {
                logger.warn("schedule proposal {} has unknown task type {}", schemaId, taskType);
            }
        }
    }

    /**
     * Runs the proposal's operations in seq order; operTCC counts the operations finished before
     * the current one.
     */
    private void executeVoucher(DynamicObject sch, long sumLogId, Date execstartdate) {
        long schemaId = sch.getLong("id");
        List<DynamicObject> rows = new ArrayList<>(sch.getDynamicObjectCollection("taskentry"));
        rows.sort(Comparator.comparingInt(row -> row.getInt("seq")));
        List<Long> targetInfoList = new ArrayList<>(rows.size());
        rows.forEach(row -> targetInfoList.add(row.getLong("id")));
        ScheduleProposalExecInfo execInfo = new ScheduleProposalExecInfo(schemaId);
        execInfo.setOperTC(rows.size());
        execInfo.setProgress(true);
        execInfo.setExecuteStatus(ScheduleExecuteStatus.PROCESSING);
        String traceId = UUID.randomUUID().toString();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (i > 0) {
                execInfo.setOperTCC();
            }
            ScheduleExceOperInfo operInfo = new ScheduleExceOperInfo();
            operInfo.setSchemaId(schemaId);
            operInfo.setExecuteType(type);
            operInfo.setTaskType(sch.getString("tasktype"));
            operInfo.setAppId(row.getString("bizapp"));
            operInfo.setBussiness(row.getString("bussiness"));
            operInfo.setOper(row.getString("oper"));
            operInfo.setOperName(row.getString("taskname"));
            operInfo.setEachbatchsize(row.getInt("eachbatchsize"));
            operInfo.setSeq(row.getInt("seq"));
            // The parameter keys carry the operation's unique key, so appId, business and oper
            // are set first.
            operInfo.setParams(row.getString("paramcontent_tag"));
            operInfo.setTaskId(row.getLong("id"));
            operInfo.setSumLogId(sumLogId);
            operInfo.setCreatorId(RequestContext.get().getCurrUserId());
            operInfo.setExecuteStatus(ScheduleExecuteStatus.PROCESSING);
            operInfo.setOperLogId(ScheduleSchemaExecLogDao.insertOperSumLog(schemaId, sumLogId, new Date(), operInfo, 0, " "));
            execInfo.setExceOperInfo(operInfo);
            new VchBatchExecute(new ScheduleExecuteContext(taskId, type, execInfo, targetInfoList, sumLogId, traceId,
                    execstartdate)).doExecute();
            if (operInfo.isStopRuning()) {
                logger.info("schedule proposal {} stopped at operation {}", schemaId, operInfo.getOper());
                break;
            }
            if (ScheduleExecuteStatus.FAIL == operInfo.getExecuteStatus()) {
                execInfo.setExecuteStatus(ScheduleExecuteStatus.FAIL);
            }
        }
        // Closes the run's progress: STOP as isStopExcute set it, FAIL when an operation failed,
        // else SUCCESS. A proposal without operations wrote no progress.
        if (execInfo.getExceOperInfo() != null) {
            if (ScheduleExecuteStatus.PROCESSING == execInfo.getExecuteStatus()) {
                execInfo.setExecuteStatus(ScheduleExecuteStatus.SUCCESS);
            }
            execInfo.setProgress(false);
            ScheduleProposalExecInfo.execInfoWriteCache(execInfo);
        }
    }
}
