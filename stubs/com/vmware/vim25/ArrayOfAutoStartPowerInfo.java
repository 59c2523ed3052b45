// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfAutoStartPowerInfo {
    private AutoStartPowerInfo[] autoStartPowerInfo;

    public AutoStartPowerInfo[] getAutoStartPowerInfo() { return autoStartPowerInfo; }
    public void setAutoStartPowerInfo(AutoStartPowerInfo[] autoStartPowerInfo) { this.autoStartPowerInfo = autoStartPowerInfo; }
}
