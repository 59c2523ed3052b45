// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class PropertyFilterSpec {
    private PropertySpec[] propSet;
    private ObjectSpec[] objectSet;

    public PropertySpec[] getPropSet() { return propSet; }
    public PropertySpec getPropSet(int i) { return propSet[i]; }
    public void setPropSet(PropertySpec[] propSet) { this.propSet = propSet; }

    public ObjectSpec[] getObjectSet() { return objectSet; }
    public ObjectSpec getObjectSet(int i) { return objectSet[i]; }
    public void setObjectSet(ObjectSpec[] objectSet) { this.objectSet = objectSet; }
}
