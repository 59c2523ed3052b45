// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class PhysicalNicLinkInfo {
    private int speedMb;
    private boolean duplex;

    public int getSpeedMb() { return speedMb; }
    public void setSpeedMb(int speedMb) { this.speedMb = speedMb; }

    public boolean isDuplex() { return duplex; }
    public void setDuplex(boolean duplex) { this.duplex = duplex; }
}
