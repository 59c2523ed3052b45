// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Lacks the binding's beginTime, so only an end bound exists.
 */
public class TaskFilterSpecByTime {
    private TaskFilterSpecTimeOption timeType;
    private java.util.Calendar endTime;

    public TaskFilterSpecTimeOption getTimeType() { return timeType; }
    public void setTimeType(TaskFilterSpecTimeOption timeType) { this.timeType = timeType; }

    public java.util.Calendar getEndTime() { return endTime; }
    public void setEndTime(java.util.Calendar endTime) { this.endTime = endTime; }
}
