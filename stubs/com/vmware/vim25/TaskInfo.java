// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Only these members exist; the binding's TaskInfo also has key, task, entity, progress and
 * result, which this stub leaves out.
 */
public class TaskInfo {
    private TaskInfoState state;
    private String descriptionId;
    private String entityName;
    private java.util.Calendar queueTime;
    private java.util.Calendar startTime;
    private java.util.Calendar completeTime;
    private LocalizedMethodFault error;
    private TaskReason reason;

    public TaskInfoState getState() { return state; }
    public void setState(TaskInfoState state) { this.state = state; }

    public String getDescriptionId() { return descriptionId; }
    public void setDescriptionId(String descriptionId) { this.descriptionId = descriptionId; }

    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }

    public java.util.Calendar getQueueTime() { return queueTime; }
    public void setQueueTime(java.util.Calendar queueTime) { this.queueTime = queueTime; }

    public java.util.Calendar getStartTime() { return startTime; }
    public void setStartTime(java.util.Calendar startTime) { this.startTime = startTime; }

    public java.util.Calendar getCompleteTime() { return completeTime; }
    public void setCompleteTime(java.util.Calendar completeTime) { this.completeTime = completeTime; }

    public LocalizedMethodFault getError() { return error; }
    public void setError(LocalizedMethodFault error) { this.error = error; }

    public TaskReason getReason() { return reason; }
    public void setReason(TaskReason reason) { this.reason = reason; }
}
