// Replaces the VMware VI SDK binding (vim25), which no registry serves: event.
package com.vmware.vim25;

/**
 * Extends Event directly here, where in the vSphere API it extends VmEvent.
 */
public class VmMigratedEvent extends Event {
    private HostEventArgument sourceHost;

    public HostEventArgument getSourceHost() { return sourceHost; }
    public void setSourceHost(HostEventArgument sourceHost) { this.sourceHost = sourceHost; }
}
