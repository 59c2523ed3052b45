// Replaces the VMware VI SDK binding (vim25), which no registry serves: event.
package com.vmware.vim25;

/**
 * Extends Event directly here, where in the vSphere API it extends VmRelocateSpecEvent.
 */
public class VmRelocateFailedEvent extends Event {
    private LocalizedMethodFault reason;
    private HostEventArgument destHost;

    public LocalizedMethodFault getReason() { return reason; }
    public void setReason(LocalizedMethodFault reason) { this.reason = reason; }

    public HostEventArgument getDestHost() { return destHost; }
    public void setDestHost(HostEventArgument destHost) { this.destHost = destHost; }
}
