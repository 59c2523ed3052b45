// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Lacks key, numPortsAvailable, mtu and spec, which vim25 also has.
 */
public class HostVirtualSwitch {
    private String name;
    private int numPorts;
    private String[] portgroup;
    private String[] pnic;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getNumPorts() { return numPorts; }
    public void setNumPorts(int numPorts) { this.numPorts = numPorts; }

    public String[] getPortgroup() { return portgroup; }
    public void setPortgroup(String[] portgroup) { this.portgroup = portgroup; }

    public String[] getPnic() { return pnic; }
    public void setPnic(String[] pnic) { this.pnic = pnic; }
}
