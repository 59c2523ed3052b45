// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfAuthorizationPrivilege {
    private AuthorizationPrivilege[] authorizationPrivilege;

    public AuthorizationPrivilege[] getAuthorizationPrivilege() { return authorizationPrivilege; }
    public void setAuthorizationPrivilege(AuthorizationPrivilege[] authorizationPrivilege) { this.authorizationPrivilege = authorizationPrivilege; }
}
