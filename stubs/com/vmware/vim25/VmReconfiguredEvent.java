// Replaces the VMware VI SDK binding (vim25), which no registry serves: event.
package com.vmware.vim25;

/**
 * Extends Event directly and has no configSpec, where in the vSphere API it extends VmEvent and
 * carries the applied configSpec.
 */
public class VmReconfiguredEvent extends Event {
}
