// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class HostSystemResourceInfo {
    private String key;
    private HostSystemResourceInfo[] child;
    private ResourceConfigSpec config;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public HostSystemResourceInfo[] getChild() { return child; }
    public void setChild(HostSystemResourceInfo[] child) { this.child = child; }

    public ResourceConfigSpec getConfig() { return config; }
    public void setConfig(ResourceConfigSpec config) { this.config = config; }
}
