// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class PhysicalNicHintInfo {
    private String device;
    private PhysicalNicIpHint[] subnet;

    public String getDevice() { return device; }
    public void setDevice(String device) { this.device = device; }

    public PhysicalNicIpHint[] getSubnet() { return subnet; }
    public void setSubnet(PhysicalNicIpHint[] subnet) { this.subnet = subnet; }
}
