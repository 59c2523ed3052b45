// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * No level field, unlike the binding's SharesInfo.
 */
public class SharesInfo {
    private int shares;

    public int getShares() { return shares; }
    public void setShares(int shares) { this.shares = shares; }
}
