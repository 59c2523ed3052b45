// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class TaskFilterSpecByEntity {
    private ManagedObjectReference entity;
    private TaskFilterSpecRecursionOption recursion;

    public ManagedObjectReference getEntity() { return entity; }
    public void setEntity(ManagedObjectReference entity) { this.entity = entity; }

    public TaskFilterSpecRecursionOption getRecursion() { return recursion; }
    public void setRecursion(TaskFilterSpecRecursionOption recursion) { this.recursion = recursion; }
}
