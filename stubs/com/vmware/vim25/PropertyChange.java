// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

public class PropertyChange {
    private String name;
    private PropertyChangeOp op;
    private Object val;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public PropertyChangeOp getOp() { return op; }
    public void setOp(PropertyChangeOp op) { this.op = op; }

    public Object getVal() { return val; }
    public void setVal(Object val) { this.val = val; }
}
