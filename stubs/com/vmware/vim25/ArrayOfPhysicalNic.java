// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfPhysicalNic {
    private PhysicalNic[] physicalNic;

    public PhysicalNic[] getPhysicalNic() { return physicalNic; }
    public void setPhysicalNic(PhysicalNic[] physicalNic) { this.physicalNic = physicalNic; }
}
