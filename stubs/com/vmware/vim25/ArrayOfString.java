// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfString {
    private String[] string;

    public String[] getString() { return string; }
    public void setString(String[] string) { this.string = string; }
}
