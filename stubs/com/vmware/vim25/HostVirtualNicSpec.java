// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Only ip; vim25 also has mac and portgroup.
 */
public class HostVirtualNicSpec {
    private HostIpConfig ip;

    public HostIpConfig getIp() { return ip; }
    public void setIp(HostIpConfig ip) { this.ip = ip; }
}
