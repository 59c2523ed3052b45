// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class VirtualMachineConfigSpec {
    private String name;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
