// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfHostHostBusAdapter {
    private HostHostBusAdapter[] hostHostBusAdapter;

    public HostHostBusAdapter[] getHostHostBusAdapter() { return hostHostBusAdapter; }
    public void setHostHostBusAdapter(HostHostBusAdapter[] hostHostBusAdapter) { this.hostHostBusAdapter = hostHostBusAdapter; }
}
