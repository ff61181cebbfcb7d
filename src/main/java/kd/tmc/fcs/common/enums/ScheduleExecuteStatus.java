/*
 * The state of a schedule proposal run, of one of its tasks or operations, and of a processed
 * bill; getStatus() is the text stored in the status columns of the schedule logs.
 */
package kd.tmc.fcs.common.enums;

/**
 * 调度执行状态
 */
public enum ScheduleExecuteStatus {
    // 执行中
    PROCESSING("processing"),
    // 成功
    SUCCESS("success"),
    // 失败
    FAIL("fail"),
    // 中止
    STOP("stop");

    private final String status;

    ScheduleExecuteStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
