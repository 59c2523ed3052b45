// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Lacks the fault member the binding's class holds.
 */
public class LocalizedMethodFault {
    private String localizedMessage;

    public String getLocalizedMessage() { return localizedMessage; }
    public void setLocalizedMessage(String localizedMessage) { this.localizedMessage = localizedMessage; }
}
