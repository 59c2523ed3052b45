// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfVirtualDevice {
    private VirtualDevice[] virtualDevice;

    public VirtualDevice[] getVirtualDevice() { return virtualDevice; }
    public void setVirtualDevice(VirtualDevice[] virtualDevice) { this.virtualDevice = virtualDevice; }
}
