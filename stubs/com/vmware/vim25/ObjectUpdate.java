// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class ObjectUpdate {
    private ObjectUpdateKind kind;
    private ManagedObjectReference obj;
    private PropertyChange[] changeSet;

    public ObjectUpdateKind getKind() { return kind; }
    public void setKind(ObjectUpdateKind kind) { this.kind = kind; }

    public ManagedObjectReference getObj() { return obj; }
    public void setObj(ManagedObjectReference obj) { this.obj = obj; }

    public PropertyChange[] getChangeSet() { return changeSet; }
    public void setChangeSet(PropertyChange[] changeSet) { this.changeSet = changeSet; }
}
