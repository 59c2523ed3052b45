// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Lacks vswitchName and policy.
 */
public class HostPortGroupSpec {
    private String name;
    private int vlanId;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getVlanId() { return vlanId; }
    public void setVlanId(int vlanId) { this.vlanId = vlanId; }
}
