// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfElementDescription {
    private ElementDescription[] elementDescription;

    public ElementDescription[] getElementDescription() { return elementDescription; }
    public void setElementDescription(ElementDescription[] elementDescription) { this.elementDescription = elementDescription; }
}
