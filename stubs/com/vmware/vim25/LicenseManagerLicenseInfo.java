// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Lacks licenseKey, costUnit and labels, which vim25 also has.
 */
public class LicenseManagerLicenseInfo {
    private String editionKey;
    private String name;
    private KeyAnyValue[] properties;
    private int total;
    private int used;

    public String getEditionKey() { return editionKey; }
    public void setEditionKey(String editionKey) { this.editionKey = editionKey; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public KeyAnyValue[] getProperties() { return properties; }
    public void setProperties(KeyAnyValue[] properties) { this.properties = properties; }

    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }

    public int getUsed() { return used; }
    public void setUsed(int used) { this.used = used; }
}
