/*
 * A leaf VirtualObject for one virtual machine that adds four string fields to the inherited ones:
 * host key, guest id, guest name and server name. Each starts as "" and cleanup() puts it back to
 * "". Only setGuestName converts null; the other setters store whatever they are given.
 */
package com.valtarex.vsi.common;

/**
 * A virtual machine, a leaf VirtualObject kept by its HostSystem under getID(). The host key
 * links it to its host; the server name is the Hyper-V host computer that runs it.
 * String fields default to "", and the guest name is never null.
 */
public class VirtualMachine extends VirtualObject
{
    /**
     * HyperVDiscovery fills this with the host's display name, and the System Center path uses the
     * VMM host name.
     */
    private String hostKey = "";

    private String guestId = "";

    private String guestName = "";

    /**
     * On a Hyper-V host this holds the host's Msvm Name (its id). On the System Center path it
     * holds the same host name as hostKey.
     */
    private String serverName = "";

    public VirtualMachine()
    {
        super();
    }

    public String getHostKey()
    {
        return hostKey;
    }

    public void setHostKey(String hostKey)
    {
        this.hostKey = hostKey;
    }

    public String getGuestId()
    {
        return guestId;
    }

    public void setGuestId(String guestId)
    {
        this.guestId = guestId;
    }

    public String getGuestName()
    {
        return guestName;
    }

    public void setGuestName(String guestName)
    {
        // HyperVDiscovery passes the guest OS name here. A null becomes "", so toString and
        // callers comparing the name need no null check.
        this.guestName = (guestName == null) ? "" : guestName;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    public void cleanup()
    {
        // The parent cleanup runs first, then the machine's own fields are reset.
        super.cleanup();
        // These are the same values the fields start with, so a cleaned machine matches a freshly
        // built one apart from whatever the parent cleanup leaves.
        hostKey = "";
        guestId = "";
        guestName = "";
        serverName = "";
    }

    public String toString()
    {
        // The parent's text comes first, and this class's four fields are appended after it.
        return super.toString() + " HostKey=" + hostKey + " GuestId=" + guestId + " GuestName=" + guestName
                + " ServerName=" + serverName;
    }
}
