// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class PhysicalNicIpHint {
    private String ipSubnet;

    public String getIpSubnet() { return ipSubnet; }
    public void setIpSubnet(String ipSubnet) { this.ipSubnet = ipSubnet; }
}
