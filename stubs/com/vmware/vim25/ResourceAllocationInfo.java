// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Extends nothing in this stub, unlike the real vim25 class, which extends DynamicData.
 */
public class ResourceAllocationInfo {
    private Long reservation;
    private Long limit;
    private SharesInfo shares;
    private Boolean expandableReservation;

    public Long getReservation() { return reservation; }
    public void setReservation(Long reservation) { this.reservation = reservation; }

    public Long getLimit() { return limit; }
    public void setLimit(Long limit) { this.limit = limit; }

    public SharesInfo getShares() { return shares; }
    public void setShares(SharesInfo shares) { this.shares = shares; }

    public Boolean getExpandableReservation() { return expandableReservation; }
    public void setExpandableReservation(Boolean expandableReservation) { this.expandableReservation = expandableReservation; }
}
