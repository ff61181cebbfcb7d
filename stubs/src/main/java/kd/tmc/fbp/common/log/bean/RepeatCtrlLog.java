/*
 * Stand-in for the foundation library's repeat-control / access log bean, read from JSON by fastjson.
 */
package kd.tmc.fbp.common.log.bean;

public class RepeatCtrlLog {

    private Long repeatset;

    private String sourceBillType;

    private Long sourceBillId;

    private Long costTime;

    private long time;

    private String traceId;

    private String exception;

    private String logType;

    private String destBillType;

    private Long destBillId;

    private String checkresult;

    public Long getRepeatset() {
        return repeatset;
    }

    public void setRepeatset(Long repeatset) {
        this.repeatset = repeatset;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getCostTime() {
        return costTime;
    }

    public void setCostTime(Long costTime) {
        this.costTime = costTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getDestBillType() {
        return destBillType;
    }

    public void setDestBillType(String destBillType) {
        this.destBillType = destBillType;
    }

    public Long getDestBillId() {
        return destBillId;
    }

    public void setDestBillId(Long destBillId) {
        this.destBillId = destBillId;
    }

    public String getCheckresult() {
        return checkresult;
    }

    public void setCheckresult(String checkresult) {
        this.checkresult = checkresult;
    }
}
