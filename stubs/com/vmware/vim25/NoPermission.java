// Replaces the VMware VI SDK binding (vim25), which no registry serves: fault.
package com.vmware.vim25;

public class NoPermission extends SecurityError {
}
