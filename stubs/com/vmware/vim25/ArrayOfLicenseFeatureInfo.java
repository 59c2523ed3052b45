// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfLicenseFeatureInfo {
    private LicenseFeatureInfo[] licenseFeatureInfo;

    public LicenseFeatureInfo[] getLicenseFeatureInfo() { return licenseFeatureInfo; }
    public void setLicenseFeatureInfo(LicenseFeatureInfo[] licenseFeatureInfo) { this.licenseFeatureInfo = licenseFeatureInfo; }
}
