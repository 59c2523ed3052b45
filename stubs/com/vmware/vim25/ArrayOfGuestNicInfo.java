// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfGuestNicInfo {
    private GuestNicInfo[] guestNicInfo;

    public GuestNicInfo[] getGuestNicInfo() { return guestNicInfo; }
    public void setGuestNicInfo(GuestNicInfo[] guestNicInfo) { this.guestNicInfo = guestNicInfo; }
}
