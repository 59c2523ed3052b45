// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class TaskFilterSpec {
    private TaskFilterSpecByEntity entity;
    private TaskFilterSpecByTime time;

    public TaskFilterSpecByEntity getEntity() { return entity; }
    public void setEntity(TaskFilterSpecByEntity entity) { this.entity = entity; }

    public TaskFilterSpecByTime getTime() { return time; }
    public void setTime(TaskFilterSpecByTime time) { this.time = time; }
}
