/*
 * Stand-in for the platform scheduler's job types.
 */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
