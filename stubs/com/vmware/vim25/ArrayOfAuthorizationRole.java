// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfAuthorizationRole {
    private AuthorizationRole[] authorizationRole;

    public AuthorizationRole[] getAuthorizationRole() { return authorizationRole; }
    public void setAuthorizationRole(AuthorizationRole[] authorizationRole) { this.authorizationRole = authorizationRole; }
}
