// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class HostFirewallRule {
    private String protocol;
    private int port;
    private Integer endPort;
    private HostFirewallRuleDirection direction;

    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }

    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }

    public Integer getEndPort() { return endPort; }
    public void setEndPort(Integer endPort) { this.endPort = endPort; }

    public HostFirewallRuleDirection getDirection() { return direction; }
    public void setDirection(HostFirewallRuleDirection direction) { this.direction = direction; }
}
