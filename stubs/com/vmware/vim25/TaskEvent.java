// Replaces the VMware VI SDK binding (vim25), which no registry serves: event.
package com.vmware.vim25;

public class TaskEvent extends Event {
    private TaskInfo info;

    public TaskInfo getInfo() { return info; }
    public void setInfo(TaskInfo info) { this.info = info; }
}
