// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfClusterDrsMigration {
    private ClusterDrsMigration[] clusterDrsMigration;

    public ClusterDrsMigration[] getClusterDrsMigration() { return clusterDrsMigration; }
    public void setClusterDrsMigration(ClusterDrsMigration[] clusterDrsMigration) { this.clusterDrsMigration = clusterDrsMigration; }
}
