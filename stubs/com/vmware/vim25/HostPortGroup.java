// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Lacks port, vswitch and computedPolicy.
 */
public class HostPortGroup {
    private String key;
    private HostPortGroupSpec spec;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public HostPortGroupSpec getSpec() { return spec; }
    public void setSpec(HostPortGroupSpec spec) { this.spec = spec; }
}
