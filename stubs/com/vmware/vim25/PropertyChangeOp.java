// Replaces the VMware VI SDK binding (vim25), which no registry serves: enumeration.
package com.vmware.vim25;

// The constant's name is its wire value (toString()).
public enum PropertyChangeOp {
    add, remove, assign;
}
