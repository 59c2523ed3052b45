// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class PropertySpec {
    private String type;
    private String[] pathSet;
    private Boolean all;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String[] getPathSet() { return pathSet; }
    public void setPathSet(String[] pathSet) { this.pathSet = pathSet; }

    public Boolean getAll() { return all; }
    public void setAll(Boolean all) { this.all = all; }
}
