// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class PropertyFilterUpdate {
    private ManagedObjectReference filter;
    private ObjectUpdate[] objectSet;

    public ManagedObjectReference getFilter() { return filter; }
    public void setFilter(ManagedObjectReference filter) { this.filter = filter; }

    public ObjectUpdate[] getObjectSet() { return objectSet; }
    public void setObjectSet(ObjectUpdate[] objectSet) { this.objectSet = objectSet; }
}
