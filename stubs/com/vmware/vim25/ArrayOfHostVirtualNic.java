// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfHostVirtualNic {
    private HostVirtualNic[] hostVirtualNic;

    public HostVirtualNic[] getHostVirtualNic() { return hostVirtualNic; }
    public void setHostVirtualNic(HostVirtualNic[] hostVirtualNic) { this.hostVirtualNic = hostVirtualNic; }
}
