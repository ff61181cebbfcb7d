/*
 * How a schedule proposal run was started: by hand ("1", as the scheduler's "type" parameter
 * gives it) or by the scheduler's own timing ("0"). The value is stored in fcs_schedule_log.type.
 */
package kd.tmc.fcs.common.enums;

/**
 * 调度执行类型
 */
public enum ScheduleExecuteType {
    // 手动执行
    MANUAL("1"),
    // 自动执行
    AUTO("0");

    private final String value;

    ScheduleExecuteType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
