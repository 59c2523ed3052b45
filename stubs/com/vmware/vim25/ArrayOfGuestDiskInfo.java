// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfGuestDiskInfo {
    private GuestDiskInfo[] guestDiskInfo;

    public GuestDiskInfo[] getGuestDiskInfo() { return guestDiskInfo; }
    public void setGuestDiskInfo(GuestDiskInfo[] guestDiskInfo) { this.guestDiskInfo = guestDiskInfo; }
}
