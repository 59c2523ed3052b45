// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfHostFirewallRuleset {
    private HostFirewallRuleset[] hostFirewallRuleset;

    public HostFirewallRuleset[] getHostFirewallRuleset() { return hostFirewallRuleset; }
    public void setHostFirewallRuleset(HostFirewallRuleset[] hostFirewallRuleset) { this.hostFirewallRuleset = hostFirewallRuleset; }
}
