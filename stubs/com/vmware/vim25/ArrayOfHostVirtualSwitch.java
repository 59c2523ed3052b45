// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfHostVirtualSwitch {
    private HostVirtualSwitch[] hostVirtualSwitch;

    public HostVirtualSwitch[] getHostVirtualSwitch() { return hostVirtualSwitch; }
    public void setHostVirtualSwitch(HostVirtualSwitch[] hostVirtualSwitch) { this.hostVirtualSwitch = hostVirtualSwitch; }
}
