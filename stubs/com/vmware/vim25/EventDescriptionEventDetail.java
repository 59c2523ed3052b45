// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class EventDescriptionEventDetail {
    private String key;
    private String category;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
}
