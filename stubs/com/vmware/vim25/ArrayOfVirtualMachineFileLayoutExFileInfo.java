// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfVirtualMachineFileLayoutExFileInfo {
    private VirtualMachineFileLayoutExFileInfo[] virtualMachineFileLayoutExFileInfo;

    public VirtualMachineFileLayoutExFileInfo[] getVirtualMachineFileLayoutExFileInfo() { return virtualMachineFileLayoutExFileInfo; }
    public void setVirtualMachineFileLayoutExFileInfo(VirtualMachineFileLayoutExFileInfo[] virtualMachineFileLayoutExFileInfo) { this.virtualMachineFileLayoutExFileInfo = virtualMachineFileLayoutExFileInfo; }
}
