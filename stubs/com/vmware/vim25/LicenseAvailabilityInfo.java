// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class LicenseAvailabilityInfo {
    private LicenseFeatureInfo feature;
    private int available;
    private int total;

    public LicenseFeatureInfo getFeature() { return feature; }
    public void setFeature(LicenseFeatureInfo feature) { this.feature = feature; }

    public int getAvailable() { return available; }
    public void setAvailable(int available) { this.available = available; }

    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }
}
