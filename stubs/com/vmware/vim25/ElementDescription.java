// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class ElementDescription extends Description {
    private String key;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
}
