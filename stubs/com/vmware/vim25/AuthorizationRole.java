// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class AuthorizationRole {
    private int roleId;
    private String name;
    private Description info;
    private boolean system;
    private String[] privilege;

    public int getRoleId() { return roleId; }
    public void setRoleId(int roleId) { this.roleId = roleId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Description getInfo() { return info; }
    public void setInfo(Description info) { this.info = info; }

    public boolean isSystem() { return system; }
    public void setSystem(boolean system) { this.system = system; }

    public String[] getPrivilege() { return privilege; }
    public String getPrivilege(int i) { return privilege[i]; }
    /**
     * The Axis-generated class also has an indexed setPrivilege(int, String), which this stub
     * lacks.
     */
    public void setPrivilege(String[] privilege) { this.privilege = privilege; }
}
