// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class PhysicalNic {
    private String key;
    private String device;
    private PhysicalNicLinkInfo linkSpeed;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public String getDevice() { return device; }
    public void setDevice(String device) { this.device = device; }

    public PhysicalNicLinkInfo getLinkSpeed() { return linkSpeed; }
    public void setLinkSpeed(PhysicalNicLinkInfo linkSpeed) { this.linkSpeed = linkSpeed; }
}
