// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class UpdateSet {
    private String version;
    private PropertyFilterUpdate[] filterSet;

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }

    public PropertyFilterUpdate[] getFilterSet() { return filterSet; }
    public void setFilterSet(PropertyFilterUpdate[] filterSet) { this.filterSet = filterSet; }
}
