// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Declares name itself; vim25 inherits it.
 */
public class HostEventArgument {
    private String name;
    private ManagedObjectReference host;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public ManagedObjectReference getHost() { return host; }
    public void setHost(ManagedObjectReference host) { this.host = host; }
}
