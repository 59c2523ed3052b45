// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Lacks vim25's key, bus, status and driver.
 */
public class HostHostBusAdapter {
    private String model;
    private String device;

    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }

    public String getDevice() { return device; }
    public void setDevice(String device) { this.device = device; }
}
