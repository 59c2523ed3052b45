// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfEventDescriptionEventDetail {
    private EventDescriptionEventDetail[] eventDescriptionEventDetail;

    public EventDescriptionEventDetail[] getEventDescriptionEventDetail() { return eventDescriptionEventDetail; }
    public void setEventDescriptionEventDetail(EventDescriptionEventDetail[] eventDescriptionEventDetail) { this.eventDescriptionEventDetail = eventDescriptionEventDetail; }
}
