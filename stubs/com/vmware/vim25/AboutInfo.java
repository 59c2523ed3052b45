// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Only apiType, fullName and version here; the vim25 AboutInfo also carries fields such as name,
 * vendor, build and apiVersion.
 */
public class AboutInfo {
    private String apiType;
    private String fullName;
    private String version;

    public String getApiType() { return apiType; }
    public void setApiType(String apiType) { this.apiType = apiType; }

    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
}
