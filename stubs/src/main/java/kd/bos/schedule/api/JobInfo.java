/*
 * Stand-in for the platform scheduler's job description.
 */
package kd.bos.schedule.api;

import java.util.Map;

/**
 * Holds a job's settings for dispatch; appId, jobType, runByUserId and canStop are stored, but
 * this stub has no getters for them.
 */
public class JobInfo {

    private String appId;

    private JobType jobType;

    private long runByUserId;

    private String name;

    private String id;

    private String taskClassname;

    private Boolean canStop;

    private Map<String, Object> params;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setCanStop(Boolean canStop) {
        this.canStop = canStop;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
