// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Only ipAddress; vim25 also has dhcp and subnetMask.
 */
public class HostIpConfig {
    private String ipAddress;

    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
}
