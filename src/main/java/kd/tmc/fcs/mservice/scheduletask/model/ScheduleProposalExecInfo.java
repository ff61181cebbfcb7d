/*
 * Tracks the progress of one schedule scheme run and shares it through a distributed cache as JSON
 * keyed by scheme id. A writer updates plan-level totals through appendRecordTC, appendExecRecord
 * and setOperTCC, which also push the same increments into the current ScheduleExceOperInfo. The
 * writer then calls execInfoWriteCache to refresh the text and store it, and readers call
 * getInstance and getPercent. The current operation info must be set before any append call or
 * cache write, since those use it directly.
 */
package kd.tmc.fcs.mservice.scheduletask.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fcs.common.enums.ScheduleExecuteStatus;
import kd.tmc.fcs.mservice.scheduletask.util.ScheduleCacheHelper;

/**
 * 调度方案执行信息（完成进度）
 */
public class ScheduleProposalExecInfo implements Serializable {

    private static final Log LOGGER = LogFactory.getLog(ScheduleProposalExecInfo.class);

    /**
     * 调度方案ID
     */
    private long schemaId;

    //即今最新的维护单据执行状态
    private ScheduleExecuteStatus executeStatus;

    /**
     * 是否正常执行中
     */
    private boolean isProgress;
    /**
     * 当前执行的进度
     */
    private int percent;
    /**
     * 共计总操作数
     */
    private int operTC;
    /**
     * 当前已完成的操作数
     */
    private int operTCC;

    /**  计算情况
     * recordTC 总记录数
     * recordTSC 总成功数
     * recordTFC 总失败数
     */
    private int recordTC;

    private int recordTSC;

    private int recordTFC;

    // 当前执行的状态  比如， 正在执行的 xxx
    private String execDetails;

    // 当前操作的所有信息
    private ScheduleExceOperInfo exceOperInfo;

    /**
     * 最后更新时间
     */
    private Date lastUpdateDate;

    public ScheduleProposalExecInfo() {

    }
    /**
     * Starts as not in progress and stamps lastUpdateDate with the current time; getInstance
     * compares that date with today.
     */
    public ScheduleProposalExecInfo(long schemaId) {
        this.schemaId = schemaId;
        this.isProgress = false;
        this.lastUpdateDate = new Date();
    }

    /**
     * Returns null when nothing is cached, when the cached JSON cannot be read (the error is
     * logged), or when lastUpdateDate falls on a different day than today. Progress left over from
     * an earlier day is therefore treated as absent.
     */
    public static ScheduleProposalExecInfo getInstance(long schemaId) {
        String intellExecInfoStr = ScheduleCacheHelper.getDistributeCache().get(getCacheKey(schemaId));
        if (Objects.isNull(intellExecInfoStr)) {
            return null;
        }
        try {
            ScheduleProposalExecInfo intelSchemelExecInfo = SerializationUtils.fromJsonString(intellExecInfoStr, ScheduleProposalExecInfo.class);
            if (!DateUtils.isSameDay(intelSchemelExecInfo.getLastUpdateDate(), new Date())){
                return null;
            }
            return intelSchemelExecInfo;
        } catch (Exception e) {
            LOGGER.error(e);
            return null;
        }
    }

    /**
     * Rebuilds execDetails from the current operation before storing. It shows a preparing message
     * while no records have been fetched, and otherwise a running message with counts.
     */
    public static void execInfoWriteCache(ScheduleProposalExecInfo schemeInfo) {
        ScheduleExceOperInfo exceOperInfo = schemeInfo.getExceOperInfo();
        String executeDetails;
        if(exceOperInfo.getOperRTC() == 0) {
            executeDetails = String.format(ResManager.loadKDString("准备执行“%1$s”操作，数据准备中。", "ScheduleProposalExecInfo_1", "tmc-fcs-mservice"), exceOperInfo.getOperName());
        } else {
            // Processed counts can outrun the fetched total, so the larger figure is shown: 100
            // fetched with 80 succeeded and 30 failed reports 110.
            int totalCount = Math.max(exceOperInfo.getOperRTC(), exceOperInfo.getOperRTSC() + exceOperInfo.getOperRTFC());
            executeDetails = String.format(ResManager.loadKDString("正在执行“%1$s”操作，共获取%2$s条数据，目前成功%3$s条，失败%4$s条。", "ScheduleProposalExecInfo_2", "tmc-fcs-mservice"), exceOperInfo.getOperName(), totalCount, exceOperInfo.getOperRTSC(), exceOperInfo.getOperRTFC());
        }
        schemeInfo.setExecDetails(executeDetails);
        // Scheme ids of zero or below are never stored; a failed put logs the info and the error
        // without throwing.
        if (schemeInfo.getSchemaId()>0){
            try {
                ScheduleCacheHelper.getDistributeCache().put(getCacheKey(schemeInfo.getSchemaId()),SerializationUtils.toJsonString(schemeInfo));
            }catch (Exception e){
                LOGGER.info("schemeInfo: {}", schemeInfo);
                LOGGER.error(e);
            }

        }
    }

    public static void removeScheduleExecInfo(long schemaId) {
        ScheduleCacheHelper.getDistributeCache().remove(getCacheKey(schemaId));
    }

    /**
     * For scheme 42 the key is "iep_intell_42"; getInstance, execInfoWriteCache and
     * removeScheduleExecInfo all build keys through this method, so they hit the same entry.
     */
    public static String getCacheKey(long schemaId) {
        return "iep_intell_"+schemaId;
    }

    public long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(long schemaId) {
        this.schemaId = schemaId;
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

    public boolean isProgress() {
        return isProgress;
    }

    public void setProgress(boolean progress) {
        isProgress = progress;
    }

    /**
     * Recomputes percent only when both the operation count and the current operation's fetched
     * count are non-zero; otherwise it returns the last stored value. Each finished operation adds
     * a whole share, and the current operation adds its processed fraction of one share. With 4
     * operations, 1 done, 200 fetched and 100 processed, 1*100/4 = 25, plus 100*100/200/4 = 12.5
     * truncated to 12, gives 37.
     */
    public int getPercent() {
        if(getOperTC() != 0 && exceOperInfo.getOperRTC() != 0) {
            int operPercent = this.getOperTCC() * 100 / this.getOperTC(); // 已完成的业务百分比。
            int curOperPercent = (int)((exceOperInfo.getOperRTSC() + exceOperInfo.getOperRTFC()) * 100.0D / exceOperInfo.getOperRTC() / this.getOperTC());// 当前业务已完成百分比。
            this.percent = operPercent + curOperPercent;
        }
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getRecordTC() {
        return recordTC;
    }

    /**
     * Adds to both the scheme total and the current operation's fetched count, keeping the two in
     * step.
     */
    public void appendRecordTC(int recordTC) {
        this.recordTC += recordTC;
        this.exceOperInfo.setOperRTC(recordTC);
    }

    public int getRecordTSC() {
        return recordTSC;
    }

    public int getRecordTFC() {
        return recordTFC;
    }

    /**
     * Adds successes and failures to the scheme totals and forwards the same increments to the
     * current operation, whose setters also accumulate.
     */
    public void appendExecRecord(int successCount, int failCount){
        this.recordTSC += successCount;
        this.recordTFC += failCount;
        this.exceOperInfo.setOperRTSC(successCount);
        this.exceOperInfo.setOperRTFC(failCount);
    }

    public String getExecDetails() {
        return execDetails;
    }

    public void setExecDetails(String execDetails) {
        this.execDetails = execDetails;
    }

    public ScheduleExceOperInfo getExceOperInfo() {
        return exceOperInfo;
    }

    public void setExceOperInfo(ScheduleExceOperInfo exceOperInfo) {
        this.exceOperInfo = exceOperInfo;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateTime) {
        this.lastUpdateDate = lastUpdateTime;
    }

    public int getOperTC() {
        return operTC;
    }

    public void setOperTC(int operTC) {
        this.operTC = operTC;
    }

    public int getOperTCC() {
        return operTCC;
    }

    /**
     * Takes no argument: each call marks one more operation as finished, which raises the
     * completed share in getPercent.
     */
    public void setOperTCC() {
        this.operTCC ++;
    }

    @Override
    public String toString() {
        return "ScheduleExecInfo{" +
                "schemaId=" + schemaId +
                ", isProgress=" + isProgress +
                ", operTotC=" + operTC +
                ", operComC=" + operTCC +
                ", percent=" + percent +
                ", recordTotC=" + recordTC +
                ", recordSucC=" + recordTSC +
                ", recordFaiC=" + recordTFC +
                ", execDetails='" + execDetails + '\'' +
                ", lastUpdateDate=" + lastUpdateDate +
                '}';
    }
}
