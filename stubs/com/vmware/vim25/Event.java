// Replaces the VMware VI SDK binding (vim25), which no registry serves: event.
package com.vmware.vim25;

/**
 * Holds six fields; vim25 Event also has key, datacenter, computeResource, ds, net and changeTag,
 * which are absent here.
 */
public class Event {
    private int chainId;
    private java.util.Calendar createdTime;
    private String fullFormattedMessage;
    private String userName;
    private VmEventArgument vm;
    private HostEventArgument host;

    public int getChainId() { return chainId; }
    public void setChainId(int chainId) { this.chainId = chainId; }

    public java.util.Calendar getCreatedTime() { return createdTime; }
    public void setCreatedTime(java.util.Calendar createdTime) { this.createdTime = createdTime; }

    public String getFullFormattedMessage() { return fullFormattedMessage; }
    public void setFullFormattedMessage(String fullFormattedMessage) { this.fullFormattedMessage = fullFormattedMessage; }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public VmEventArgument getVm() { return vm; }
    public void setVm(VmEventArgument vm) { this.vm = vm; }

    public HostEventArgument getHost() { return host; }
    public void setHost(HostEventArgument host) { this.host = host; }
}
