// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfEvent {
    private Event[] event;

    public Event[] getEvent() { return event; }
    public void setEvent(Event[] event) { this.event = event; }
}
