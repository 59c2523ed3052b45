// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Lacks vim25's entityId and scope.
 */
public class LicenseAssignmentManagerLicenseAssignment {
    private LicenseManagerLicenseInfo assignedLicense;

    public LicenseManagerLicenseInfo getAssignedLicense() { return assignedLicense; }
    public void setAssignedLicense(LicenseManagerLicenseInfo assignedLicense) { this.assignedLicense = assignedLicense; }
}
