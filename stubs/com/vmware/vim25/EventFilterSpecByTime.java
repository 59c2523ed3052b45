// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Lacks beginTime, which vim25 also has.
 */
public class EventFilterSpecByTime {
    private java.util.Calendar endTime;

    public java.util.Calendar getEndTime() { return endTime; }
    public void setEndTime(java.util.Calendar endTime) { this.endTime = endTime; }
}
