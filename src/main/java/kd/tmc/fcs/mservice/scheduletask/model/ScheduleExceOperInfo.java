/*
 * Holds the state of one business operation within a scheduled task: its identity, data filter,
 * dynamic parameters, batch settings, log ids and running record counts. The record counters only
 * grow, because their setters add to the stored value, so callers pass per-batch increments. The
 * appId, business and operation fields must be set before setParams, since they form both the
 * prefix stripped from parameter keys and the hash. Instances sort by seq so that a task's
 * operations run in order.
 */
package kd.tmc.fcs.mservice.scheduletask.model;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.tmc.fcs.common.enums.ScheduleExecuteStatus;
import kd.tmc.fcs.common.enums.ScheduleExecuteType;

/**
     * 调度层进程操作信息
 */
public class ScheduleExceOperInfo implements Comparable<ScheduleExceOperInfo> {
    private static final Log logger = LogFactory.getLog(ScheduleExceOperInfo.class);

    private Long schemaId;

    private ScheduleExecuteType executeType;
    // 任务类型
    private String taskType;
    // 业务组件唯一标识
    private String appId;
    // 业务对象
    private String bussiness;
    // 操作
    private String oper;
    // 业务操作名称
    private String operName;
    // 数据过滤条件
    @JsonIgnore
    private QFilter datafilter;
    // 启动任务的用户ID
    private Long creatorId;

    // 动态参数，键中已去掉业务唯一标识前缀
    @JsonIgnore
    private JSONObject params;

    private boolean issingle;

    // 每批数据的大小
    private int eachbatchsize;

    // 任务是否已停止运行
    private boolean isStopRuning;

    // 任务中业务操作的执行序号，用于排序
    private int seq;

    // 接收通知的用户
    private Long infoReceiver;

    private Long taskId;
    // 日志对象
    private long sumLogId;

    private long operLogId;

    //即今最新的维护单据执行状态
    private ScheduleExecuteStatus executeStatus;

    // 当前操作中已获取到的所有数据
    private int operRTC;

    // 当前操作成功的所有数据
    private int operRTSC;

    // 当前操作失败的所有数据
    private int operRTFC;

    // 当前执行的状态  比如， 正在执行的 xxx
    private String execDetails;

    public long getSumLogId() {
        return sumLogId;
    }

    public void setSumLogId(long sumLogId) {
        this.sumLogId = sumLogId;
    }

    public long getOperLogId() {
        return operLogId;
    }

    public void setOperLogId(long operLogId) {
        this.operLogId = operLogId;
    }

    public int getOperRTC() {
        return operRTC;
    }

    public void setOperRTC(int operRTC) {
        // Accumulates rather than replaces: after two calls of setOperRTC(50) the count is 100, so
        // pass only the number fetched in the latest batch.
        this.operRTC += operRTC;
    }

    public int getOperRTSC() {
        return operRTSC;
    }

    public void setOperRTSC(int operRTSC) {
        // Uses the same additive rule as setOperRTC, here for successes;
        // ScheduleProposalExecInfo.appendExecRecord feeds it once per batch.
        this.operRTSC += operRTSC;
    }

    public int getOperRTFC() {
        return operRTFC;
    }

    public void setOperRTFC(int operRTFC) {
        this.operRTFC += operRTFC;
    }

    public String getExecDetails() {
        return execDetails;
    }

    public void setExecDetails(String execDetails) {
        this.execDetails = execDetails;
    }

    public String getOperName() {
        return operName;
    }

    public void setOperName(String operName) {
        this.operName = operName;
    }

    public Long getSchemaId() {
        return schemaId;
    }

    public ScheduleExecuteType getExecuteType() {
        return executeType;
    }

    public void setExecuteType(ScheduleExecuteType executeType) {
        this.executeType = executeType;
    }

    public void setSchemaId(Long schemaId) {
        this.schemaId = schemaId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public QFilter getDatafilter() {
        return datafilter;
    }

    public void setDatafilter(QFilter datafilter) {
        this.datafilter = datafilter;
    }

    public String getBussiness() {
        return bussiness;
    }

    public void setBussiness(String bussiness) {
        this.bussiness = bussiness;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Long getInfoReceiver() {
        return infoReceiver;
    }

    public void setInfoReceiver(Long infoReceiver) {
        this.infoReceiver = infoReceiver;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public JSONObject getParams() {
        return params;
    }

    /**
     * Parses the argument's toString() as a JSON object and copies each entry with this
     * operation's unique key removed. For example, with appId "a", business "b" and oper "c", the
     * key "a-b-c-rate" becomes "rate".
     */
    public void setParams(Object paramObj) {
        if (Objects.nonNull(paramObj)) {
            String os = paramObj.toString();
            if (StringUtils.isNotEmpty(os)) {
                try {
                    // A null argument, empty text, an empty JSON object or text that fails to
                    // parse (logged) all leave params as they were; only a non-empty object
                    // replaces it.
                    JSONObject json = JSONObject.parseObject(os);
                    if (json != null && json.size() >0) {
                        this.params = new JSONObject();
                        String uniqueKey = DynamicParamModel.getUniqueKey(this.appId, this.bussiness, this.oper);
                        for (String param : json.keySet()) {
                            // replace removes the prefix wherever it appears in the key, and keys
                            // that become equal after stripping overwrite earlier ones.
                            this.params.put(param.replace(uniqueKey, ""), json.get(param));
                        }
                    }
                } catch (Throwable e) {
                    logger.error(e);
                }
            }
        }
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Hashes the same dash-joined key that setParams uses, so two infos for the same application,
     * business and operation give equal values.
     */
    public Integer getHash() {
        return DynamicParamModel.getUniqueKey(appId, bussiness, oper).hashCode();
    }


    public boolean isSingle() {
        return issingle;
    }

    public void setIssingle(boolean issingle) {
        this.issingle = issingle;
    }

    public int getEachbatchsize() {
        return eachbatchsize;
    }

    public void setEachbatchsize(int eachbatchsize) {
        this.eachbatchsize = eachbatchsize;
    }

    public boolean isStopRuning() {
        return isStopRuning;
    }

    public void setStopRuning(boolean isStopRuning) {
        this.isStopRuning = isStopRuning;
    }

    @Override
    public int compareTo(ScheduleExceOperInfo info) {
        return this.getSeq() - info.getSeq();
    }

    public ScheduleExecuteStatus getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(ScheduleExecuteStatus executeStatus) {
        if (ScheduleExecuteStatus.STOP == executeStatus) {
            this.executeStatus = executeStatus;
        } else if (ScheduleExecuteStatus.PROCESSING == this.executeStatus) {
            this.executeStatus = executeStatus;
        } else {
            this.executeStatus = executeStatus;
        }
    }
}
