// Replaces the VMware VI SDK binding (vim25), which no registry serves: managed object reference.
package com.vmware.vim25;

public class ManagedObjectReference {
    private String type;
    private String _value;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String get_value() { return _value; }
    public void set_value(String _value) { this._value = _value; }

    public boolean equals(Object o) {
        if (!(o instanceof ManagedObjectReference)) {
            return false;
        }
        ManagedObjectReference m = (ManagedObjectReference) o;
        return java.util.Objects.equals(type, m.type) && java.util.Objects.equals(_value, m._value);
    }

    public int hashCode() { return java.util.Objects.hash(type, _value); }

    /**
     * toString returns only the _value here, whereas the Axis-generated vim25 class keeps Object's
     * default toString.
     */
    public String toString() { return _value; }
}
