// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfTaskInfo {
    private TaskInfo[] taskInfo;

    public TaskInfo[] getTaskInfo() { return taskInfo; }
    public void setTaskInfo(TaskInfo[] taskInfo) { this.taskInfo = taskInfo; }
}
