// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class LicenseUsageInfo {
    private boolean sourceAvailable;
    private LicenseSource source;
    private LicenseFeatureInfo[] featureInfo;
    private LicenseReservationInfo[] reservationInfo;

    public boolean isSourceAvailable() { return sourceAvailable; }
    public void setSourceAvailable(boolean sourceAvailable) { this.sourceAvailable = sourceAvailable; }

    public LicenseSource getSource() { return source; }
    public void setSource(LicenseSource source) { this.source = source; }

    public LicenseFeatureInfo[] getFeatureInfo() { return featureInfo; }
    public void setFeatureInfo(LicenseFeatureInfo[] featureInfo) { this.featureInfo = featureInfo; }

    public LicenseReservationInfo[] getReservationInfo() { return reservationInfo; }
    public void setReservationInfo(LicenseReservationInfo[] reservationInfo) { this.reservationInfo = reservationInfo; }
}
