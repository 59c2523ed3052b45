// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Lacks key, required and service from vim25.
 */
public class HostFirewallRuleset {
    private String label;
    private boolean enabled;
    private HostFirewallRule[] rule;

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public HostFirewallRule[] getRule() { return rule; }
    public void setRule(HostFirewallRule[] rule) { this.rule = rule; }
}
