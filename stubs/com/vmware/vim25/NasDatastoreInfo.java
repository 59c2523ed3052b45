// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class NasDatastoreInfo extends DatastoreInfo {
    private HostNasVolume nas;

    public HostNasVolume getNas() { return nas; }
    public void setNas(HostNasVolume nas) { this.nas = nas; }
}
