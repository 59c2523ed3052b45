// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Only url here; vim25 also has name, freeSpace and maxFileSize.
 */
public class DatastoreInfo {
    private String url;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
