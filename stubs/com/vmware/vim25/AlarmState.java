// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Has no key, acknowledged or eventKey members, which the vim25 AlarmState has alongside entity,
 * alarm, overallStatus and time.
 */
public class AlarmState {
    private ManagedEntityStatus overallStatus;
    private java.util.Calendar time;
    private ManagedObjectReference entity;
    private ManagedObjectReference alarm;

    public ManagedEntityStatus getOverallStatus() { return overallStatus; }
    public void setOverallStatus(ManagedEntityStatus overallStatus) { this.overallStatus = overallStatus; }

    public java.util.Calendar getTime() { return time; }
    public void setTime(java.util.Calendar time) { this.time = time; }

    public ManagedObjectReference getEntity() { return entity; }
    public void setEntity(ManagedObjectReference entity) { this.entity = entity; }

    public ManagedObjectReference getAlarm() { return alarm; }
    public void setAlarm(ManagedObjectReference alarm) { this.alarm = alarm; }
}
