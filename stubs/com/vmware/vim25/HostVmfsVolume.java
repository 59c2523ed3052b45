// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Extends nothing, so the name, type and capacity that vim25 inherits are absent.
 */
public class HostVmfsVolume {
    private int majorVersion;
    private HostScsiDiskPartition[] extent;
    private int blockSizeMb;
    private String version;
    private String uuid;

    public int getMajorVersion() { return majorVersion; }
    public void setMajorVersion(int majorVersion) { this.majorVersion = majorVersion; }

    public HostScsiDiskPartition[] getExtent() { return extent; }
    public void setExtent(HostScsiDiskPartition[] extent) { this.extent = extent; }

    public int getBlockSizeMb() { return blockSizeMb; }
    public void setBlockSizeMb(int blockSizeMb) { this.blockSizeMb = blockSizeMb; }

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
}
