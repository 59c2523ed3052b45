// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * vim25 also has userName, category, type, eventTypeId and maxCount, absent here.
 */
public class EventFilterSpec {
    private Boolean disableFullMessage;
    private EventFilterSpecByEntity entity;
    private EventFilterSpecByTime time;

    public Boolean getDisableFullMessage() { return disableFullMessage; }
    public void setDisableFullMessage(Boolean disableFullMessage) { this.disableFullMessage = disableFullMessage; }

    public EventFilterSpecByEntity getEntity() { return entity; }
    public void setEntity(EventFilterSpecByEntity entity) { this.entity = entity; }

    public EventFilterSpecByTime getTime() { return time; }
    public void setTime(EventFilterSpecByTime time) { this.time = time; }
}
