// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class ObjectSpec {
    private ManagedObjectReference obj;
    private Boolean skip;
    private SelectionSpec[] selectSet;

    public ManagedObjectReference getObj() { return obj; }
    public void setObj(ManagedObjectReference obj) { this.obj = obj; }

    public Boolean getSkip() { return skip; }
    public void setSkip(Boolean skip) { this.skip = skip; }

    public SelectionSpec[] getSelectSet() { return selectSet; }
    public void setSelectSet(SelectionSpec[] selectSet) { this.selectSet = selectSet; }
}
