// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class EventFilterSpecByEntity {
    private ManagedObjectReference entity;
    private EventFilterSpecRecursionOption recursion;

    public ManagedObjectReference getEntity() { return entity; }
    public void setEntity(ManagedObjectReference entity) { this.entity = entity; }

    public EventFilterSpecRecursionOption getRecursion() { return recursion; }
    public void setRecursion(EventFilterSpecRecursionOption recursion) { this.recursion = recursion; }
}
