// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Lacks waitForHeartbeat, which the vim25 AutoStartPowerInfo also carries.
 */
public class AutoStartPowerInfo {
    private ManagedObjectReference key;
    private String startAction;
    private String stopAction;
    private int startDelay;
    private int stopDelay;
    private int startOrder;

    public ManagedObjectReference getKey() { return key; }
    public void setKey(ManagedObjectReference key) { this.key = key; }

    public String getStartAction() { return startAction; }
    public void setStartAction(String startAction) { this.startAction = startAction; }

    public String getStopAction() { return stopAction; }
    public void setStopAction(String stopAction) { this.stopAction = stopAction; }

    public int getStartDelay() { return startDelay; }
    public void setStartDelay(int startDelay) { this.startDelay = startDelay; }

    public int getStopDelay() { return stopDelay; }
    public void setStopDelay(int stopDelay) { this.stopDelay = stopDelay; }

    public int getStartOrder() { return startOrder; }
    public void setStartOrder(int startOrder) { this.startOrder = startOrder; }
}
