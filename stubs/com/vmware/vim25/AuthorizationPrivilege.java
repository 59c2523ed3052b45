// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Lacks onParent, which vim25 also has.
 */
public class AuthorizationPrivilege {
    private String privId;
    private String name;
    private String privGroupName;

    public String getPrivId() { return privId; }
    public void setPrivId(String privId) { this.privId = privId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPrivGroupName() { return privGroupName; }
    public void setPrivGroupName(String privGroupName) { this.privGroupName = privGroupName; }
}
