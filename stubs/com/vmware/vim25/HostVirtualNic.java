// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Only spec; vim25 also has device, portgroup and key.
 */
public class HostVirtualNic {
    private HostVirtualNicSpec spec;

    public HostVirtualNicSpec getSpec() { return spec; }
    public void setSpec(HostVirtualNicSpec spec) { this.spec = spec; }
}
