// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class VirtualDisk extends VirtualDevice {
    private long capacityInKB;

    public long getCapacityInKB() { return capacityInKB; }
    public void setCapacityInKB(long capacityInKB) { this.capacityInKB = capacityInKB; }
}
