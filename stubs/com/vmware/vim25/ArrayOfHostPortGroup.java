// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfHostPortGroup {
    private HostPortGroup[] hostPortGroup;

    public HostPortGroup[] getHostPortGroup() { return hostPortGroup; }
    public void setHostPortGroup(HostPortGroup[] hostPortGroup) { this.hostPortGroup = hostPortGroup; }
}
