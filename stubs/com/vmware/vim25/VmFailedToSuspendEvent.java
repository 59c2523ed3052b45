// Replaces the VMware VI SDK binding (vim25), which no registry serves: event.
package com.vmware.vim25;

/**
 * Extends Event directly here, where in the vSphere API it extends VmEvent.
 */
public class VmFailedToSuspendEvent extends Event {
    private LocalizedMethodFault reason;

    public LocalizedMethodFault getReason() { return reason; }
    public void setReason(LocalizedMethodFault reason) { this.reason = reason; }
}
