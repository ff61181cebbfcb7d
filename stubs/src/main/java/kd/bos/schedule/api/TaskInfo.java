/*
 * Stand-in for the platform scheduler's task state: RUNNING until it ends as COMPLETED, FAILED
 * (with the reason) or ABORTED.
 */
package kd.bos.schedule.api;

public class TaskInfo {

    private volatile String status;

    private volatile String failureReason;

    private volatile String data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public String getData() {
        return data;
    }

    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status) || "ABORTED".equals(status);
    }
}
