// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Lacks deviceConfigId, which vim25 GuestNicInfo also has.
 */
public class GuestNicInfo {
    private String network;
    private String macAddress;
    private String[] ipAddress;
    private boolean connected;

    public String getNetwork() { return network; }
    public void setNetwork(String network) { this.network = network; }

    public String getMacAddress() { return macAddress; }
    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }

    public String[] getIpAddress() { return ipAddress; }
    public void setIpAddress(String[] ipAddress) { this.ipAddress = ipAddress; }

    public boolean isConnected() { return connected; }
    public void setConnected(boolean connected) { this.connected = connected; }
}
