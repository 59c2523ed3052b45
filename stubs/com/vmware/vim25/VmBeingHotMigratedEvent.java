// Replaces the VMware VI SDK binding (vim25), which no registry serves: event.
package com.vmware.vim25;

public class VmBeingHotMigratedEvent extends Event {
    private HostEventArgument destHost;

    public HostEventArgument getDestHost() { return destHost; }
    public void setDestHost(HostEventArgument destHost) { this.destHost = destHost; }
}
