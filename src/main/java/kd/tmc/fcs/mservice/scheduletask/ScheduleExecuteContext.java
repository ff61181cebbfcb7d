/*
 * Immutable carrier for one scheduled run of intelligent schemes: it bundles the task ID, manual
 * or automatic trigger type, scheme execution info, target task execution IDs, summary log ID,
 * trace ID and start time. Every field is final and set once by the constructor, and the getters
 * only hand those values back, so the context cannot change after it is built.
 */
package kd.tmc.fcs.mservice.scheduletask;

import java.util.Date;
import java.util.List;

import kd.tmc.fcs.common.enums.ScheduleExecuteType;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleProposalExecInfo;

public class ScheduleExecuteContext {

    // 调度任务ID
    private final String taskId;
    // 调度执行类型
    private final ScheduleExecuteType type;
    // 智能方案执行信息
    private final ScheduleProposalExecInfo schemeExecInfo;
    // 标的任务执行ID列表
    private final List<Long> targetInfoList;
    //日志ID
    private final long sumLogId;
    // 链路ID
    private final String traceId;
    // 执行开始时间
    private final Date execstartdate;

    /**
     * Stores each argument exactly as passed, with no null checks or defensive copies, so callers
     * must supply complete values.
     */
    public ScheduleExecuteContext(String taskId, ScheduleExecuteType type, ScheduleProposalExecInfo schemeExecInfo, List<Long> targetInfoList, long sumLogId, String traceId, Date execstartdate) {
        this.taskId = taskId;
        this.type = type;
        this.schemeExecInfo = schemeExecInfo;
        this.targetInfoList = targetInfoList;
        this.sumLogId = sumLogId;
        this.traceId = traceId;
        this.execstartdate = execstartdate;
    }

    public String getTaskId() {
        return taskId;
    }

    public ScheduleExecuteType getType() {
        return type;
    }

    public ScheduleProposalExecInfo getSchemeExecInfo() {
        return schemeExecInfo;
    }

    /**
     * Returns the list instance given to the constructor, so changes made through it are visible
     * to every holder of this context.
     */
    public List<Long> getTargetInfoList() {
        return targetInfoList;
    }

    public long getSumLogId() {
        return sumLogId;
    }

    public String getTraceId() {
        return traceId;
    }

    public Date getExecstartdate() {
        return execstartdate;
    }
}
