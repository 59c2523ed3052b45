// Replaces the VMware VI SDK binding (vim25), which no registry serves: the port, with the calls the code makes.
package com.vmware.vim25;

import java.rmi.RemoteException;

/**
 * Every method here declares only RemoteException, while the Axis-generated port also lists the
 * vim25 faults each call can raise; those faults extend AxisFault, itself a RemoteException, so
 * callers catching RemoteException still receive them.
 */
public interface VimPortType {
    ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RemoteException;
    UserSession login(ManagedObjectReference _this, String userName, String password, String locale) throws RemoteException;
    void logout(ManagedObjectReference _this) throws RemoteException;
    void cancelWaitForUpdates(ManagedObjectReference _this) throws RemoteException;
    ObjectContent[] retrieveProperties(ManagedObjectReference _this, PropertyFilterSpec[] specSet) throws RemoteException;
    ManagedObjectReference createFilter(ManagedObjectReference _this, PropertyFilterSpec spec, boolean partialUpdates) throws RemoteException;
    void destroyPropertyFilter(ManagedObjectReference _this) throws RemoteException;
    UpdateSet waitForUpdates(ManagedObjectReference _this, String version) throws RemoteException;
    ManagedObjectReference createCollectorForEvents(ManagedObjectReference _this, EventFilterSpec filter) throws RemoteException;
    ManagedObjectReference createCollectorForTasks(ManagedObjectReference _this, TaskFilterSpec filter) throws RemoteException;
    void setCollectorPageSize(ManagedObjectReference _this, int maxCount) throws RemoteException;
    void destroyCollector(ManagedObjectReference _this) throws RemoteException;
    ManagedObjectReference findByUuid(ManagedObjectReference _this, ManagedObjectReference datacenter, String uuid, boolean vmSearch, Boolean instanceUuid) throws RemoteException;
    ManagedObjectReference findChild(ManagedObjectReference _this, ManagedObjectReference entity, String name) throws RemoteException;
    String acquireCloneTicket(ManagedObjectReference _this) throws RemoteException;
    PhysicalNicHintInfo[] queryNetworkHint(ManagedObjectReference _this, String[] device) throws RemoteException;
    LicenseUsageInfo queryLicenseUsage(ManagedObjectReference _this, ManagedObjectReference host) throws RemoteException;
    LicenseAvailabilityInfo[] queryLicenseSourceAvailability(ManagedObjectReference _this, ManagedObjectReference host) throws RemoteException;
    LicenseAssignmentManagerLicenseAssignment[] queryAssignedLicenses(ManagedObjectReference _this, String entityId) throws RemoteException;
    ManagedObjectReference powerOnVM_Task(ManagedObjectReference _this, ManagedObjectReference host) throws RemoteException;
    ManagedObjectReference powerOffVM_Task(ManagedObjectReference _this) throws RemoteException;
    ManagedObjectReference suspendVM_Task(ManagedObjectReference _this) throws RemoteException;
    ManagedObjectReference resetVM_Task(ManagedObjectReference _this) throws RemoteException;
    ManagedObjectReference rebootHost_Task(ManagedObjectReference _this, boolean force) throws RemoteException;
    ManagedObjectReference reconfigVM_Task(ManagedObjectReference _this, VirtualMachineConfigSpec spec) throws RemoteException;
}
