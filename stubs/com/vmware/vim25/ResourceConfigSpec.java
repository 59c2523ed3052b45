// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class ResourceConfigSpec {
    private ResourceAllocationInfo cpuAllocation;
    private ResourceAllocationInfo memoryAllocation;

    public ResourceAllocationInfo getCpuAllocation() { return cpuAllocation; }
    public void setCpuAllocation(ResourceAllocationInfo cpuAllocation) { this.cpuAllocation = cpuAllocation; }

    public ResourceAllocationInfo getMemoryAllocation() { return memoryAllocation; }
    public void setMemoryAllocation(ResourceAllocationInfo memoryAllocation) { this.memoryAllocation = memoryAllocation; }
}
