// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class LicenseServerSource extends LicenseSource {
    private String licenseServer;

    public String getLicenseServer() { return licenseServer; }
    public void setLicenseServer(String licenseServer) { this.licenseServer = licenseServer; }
}
