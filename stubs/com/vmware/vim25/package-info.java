// Replaces the VMware VI SDK binding (vim25), which no registry serves: the types, faults, port
// and locator the VMware code uses, with only the members it calls (plus setters for building values).
package com.vmware.vim25;
