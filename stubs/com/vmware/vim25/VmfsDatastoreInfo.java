// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class VmfsDatastoreInfo extends DatastoreInfo {
    private HostVmfsVolume vmfs;

    public HostVmfsVolume getVmfs() { return vmfs; }
    public void setVmfs(HostVmfsVolume vmfs) { this.vmfs = vmfs; }
}
