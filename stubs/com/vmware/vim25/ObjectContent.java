// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class ObjectContent {
    private ManagedObjectReference obj;
    private DynamicProperty[] propSet;

    public ManagedObjectReference getObj() { return obj; }
    public void setObj(ManagedObjectReference obj) { this.obj = obj; }

    public DynamicProperty[] getPropSet() { return propSet; }
    public DynamicProperty getPropSet(int i) { return propSet[i]; }
    public void setPropSet(DynamicProperty[] propSet) { this.propSet = propSet; }
}
