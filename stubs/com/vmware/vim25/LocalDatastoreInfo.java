// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class LocalDatastoreInfo extends DatastoreInfo {
    private String path;

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
}
