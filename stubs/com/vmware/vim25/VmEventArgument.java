// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class VmEventArgument {
    private String name;
    private ManagedObjectReference vm;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public ManagedObjectReference getVm() { return vm; }
    public void setVm(ManagedObjectReference vm) { this.vm = vm; }
}
