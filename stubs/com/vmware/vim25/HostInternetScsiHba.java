// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class HostInternetScsiHba extends HostHostBusAdapter {
    private String iScsiName;

    public String getIScsiName() { return iScsiName; }
    public void setIScsiName(String iScsiName) { this.iScsiName = iScsiName; }
}
