// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfManagedObjectReference {
    private ManagedObjectReference[] managedObjectReference;

    public ManagedObjectReference[] getManagedObjectReference() { return managedObjectReference; }
    public void setManagedObjectReference(ManagedObjectReference[] managedObjectReference) { this.managedObjectReference = managedObjectReference; }
}
