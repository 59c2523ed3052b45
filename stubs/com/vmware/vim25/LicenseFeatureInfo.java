// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Lacks vim25's costUnit and featureDescription.
 */
public class LicenseFeatureInfo {
    private String key;
    private String featureName;
    private LicenseFeatureInfoState state;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public String getFeatureName() { return featureName; }
    public void setFeatureName(String featureName) { this.featureName = featureName; }

    public LicenseFeatureInfoState getState() { return state; }
    public void setState(LicenseFeatureInfoState state) { this.state = state; }
}
