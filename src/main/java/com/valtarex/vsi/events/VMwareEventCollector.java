/*
 * Turns vSphere server-side notifications into VsiEvent objects handed to a VMwareEventObservable.
 * Setup logs in if needed, then registers two filters on the service's property collector: one on
 * an event history collector and one watching every VM's guest IP address and name. execute then
 * loops on waitForUpdates with the last returned version. It sends added events from the event
 * filter through processEvent, and VM modifications through processVmUpdate; both look up UUIDs
 * and IPs with one-off property queries. Repeated failures send an error event and trigger a
 * logout and full re-initialization; a recovered event follows once updates flow again, and
 * interrupt or cancellation ends the loop and tears the filters down.
 */
package com.valtarex.vsi.events;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.collection.VMwareDataCollector;
import com.valtarex.vsi.collection.VMwareDataCollectorFilters;
import com.valtarex.vsi.collection.VMwareHistoryCollector;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VMwareServiceManager;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.externals.VSIConstantsInterface.VsiEventType;
import com.valtarex.vsi.utils.Validation;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.Event;
import com.vmware.vim25.HostEventArgument;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyChangeOp;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RequestCanceled;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VmBeingHotMigratedEvent;
import com.vmware.vim25.VmBeingMigratedEvent;
import com.vmware.vim25.VmBeingRelocatedEvent;
import com.vmware.vim25.VmEventArgument;
import com.vmware.vim25.VmFailedMigrateEvent;
import com.vmware.vim25.VmFailedToPowerOffEvent;
import com.vmware.vim25.VmFailedToPowerOnEvent;
import com.vmware.vim25.VmFailedToResetEvent;
import com.vmware.vim25.VmFailedToSuspendEvent;
import com.vmware.vim25.VmMigratedEvent;
import com.vmware.vim25.VmRelocateFailedEvent;
import com.vmware.vim25.VmRelocatedEvent;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.axis.AxisFault;

public class VMwareEventCollector extends EventCollector {
    /* Key for tracing */
    private final static String TRACE_CONTEXT = "VSI-VMwareEventCollector::";
    /**
     * Number of consecutive failed waits after which execute sends an error event, stops full
     * error logging and re-initializes the collectors on every later pass.
     */
    private final static int MAX_ERRORS = 5;
    /**
     * Pause in milliseconds (30 seconds) taken after a remote failure once the error limit has
     * been reached, so a dead server is not polled in a tight loop.
     */
    private final static int SLEEP_TIME_AFTER_MAX_ERRORS = 30000;
    /**
     * Keyed by the simple class name of a vim25 Event subclass; processEvent ignores any event
     * whose class name is not a key, and createVsiEvent relies on that check because it calls
     * methods on the looked-up type.
     */
    private final static HashMap<String, VsiEventType> translationMap = new HashMap<String, VsiEventType>();
    static {
        translationMap.put("VmResettingEvent", VsiEventType.VM_RESETTING);
        translationMap.put("VmFailedToResetEvent", VsiEventType.VM_RESET_FAILED);
        translationMap.put("VmPoweredOnEvent", VsiEventType.VM_POWERED_ON);
        translationMap.put("VmFailedToPowerOnEvent", VsiEventType.VM_POWER_ON_FAILED);
        translationMap.put("VmPoweredOffEvent", VsiEventType.VM_POWERED_OFF);
        translationMap.put("VmFailedToPowerOffEvent", VsiEventType.VM_POWER_OFF_FAILED);
        translationMap.put("VmSuspendedEvent", VsiEventType.VM_SUSPENDED);
        translationMap.put("VmFailedToSuspendEvent", VsiEventType.VM_SUSPEND_FAILED);
        translationMap.put("VmBeingMigratedEvent", VsiEventType.VM_MIGRATING);
        translationMap.put("VmMigratedEvent", VsiEventType.VM_MIGRATED);
        translationMap.put("VmBeingHotMigratedEvent", VsiEventType.VM_HOT_MIGRATING);
        translationMap.put("VmFailedMigrateEvent", VsiEventType.VM_MIGRATE_FAILED);
        translationMap.put("VmReconfiguredEvent", VsiEventType.VM_CHANGED);
        translationMap.put("VmCreatedEvent", VsiEventType.VM_CREATED);
        translationMap.put("VmRemovedEvent", VsiEventType.VM_REMOVED);
        translationMap.put("VmBeingRelocatedEvent", VsiEventType.VM_RELOCATING);
        translationMap.put("VmRelocatedEvent", VsiEventType.VM_RELOCATED);
        translationMap.put("VmRelocateFailedEvent", VsiEventType.VM_RELOCATE_FAILED);
        translationMap.put("VmClonedEvent", VsiEventType.VM_CLONED);
        translationMap.put("VmDeployedEvent", VsiEventType.VM_DEPLOYED);

        translationMap.put("HostRemovedEvent", VsiEventType.HOST_REMOVED);
        translationMap.put("HostConnectedEvent", VsiEventType.HOST_CONNECTED);
        translationMap.put("HostAddedEvent", VsiEventType.HOST_ADDED);

    }

    /**
     * Source of the session, the service content and the port used for every remote call; it is
     * also told whether the collector is running.
     */
    private VMwareServiceManager srvMngr;
    private VMwareEventObservable observable;

    /**
     * Filter on the event history collector; execute compares each update's filter against this
     * reference to route it to processEvent.
     */
    private ManagedObjectReference eventFilterSpecRef = null;
    /**
     * Filter on the name and guest IP of all VMs; updates from it go to processVmUpdate.
     */
    private ManagedObjectReference vmFilterSpecRef = null;
    /**
     * Property collector shared by both filters; waitForUpdates is called on it, so updates from
     * either filter arrive in one UpdateSet.
     */
    private ManagedObjectReference propColl = null;
    private int startLatency = 0;
    /**
     * Event history collector created on the server; it is destroyed in clean together with both
     * filters.
     */
    ManagedObjectReference collector = null;
    /**
     * Connection details attached to every outgoing event; its unit name is overwritten per event,
     * first cleared in getNewVsiEvent and then set in createVsiEvent.
     */
    QueryObject queryObject;

    public VMwareEventCollector(VMwareServiceManager srvMngr, VMwareEventObservable observable)
            throws VsiException {
        this.srvMngr = srvMngr;
        this.observable = observable;
        // Setup happens at construction, so a failure to create a collector or filter surfaces as
        // a VsiException from the constructor.
        initCollector();
    }

    private void initCollector() throws VsiException {
        // verify that we are still logged in and try to recover if we are not
        if (!srvMngr.isLogin()) {
            Trace.logInfo(TRACE_CONTEXT + "execute", "Attempting to re-login to system");
            srvMngr.login();
            Trace.logInfo(TRACE_CONTEXT + "execute", "Re-login Succeeded");
        }
        // if we are logged in, start the collection
        if (srvMngr.isLogin()) {
            // Destroys any filters and collector left from a previous session before new ones are
            // created, so re-initialization does not stack duplicate server-side objects; on the
            // first call the references are null and the resulting failures are only logged.
            clean(true);
            // Both init methods below register their filters on this collector, so it must be
            // fetched first.
            propColl = srvMngr.getServiceContent().getPropertyCollector();
            initEventCollector();
            initVMCollector();
            initQueryObject();
        }
    }

    private void initQueryObject() throws VsiException {
        if (srvMngr != null) {
            // Built from the service manager's connection settings and shared by every event
            // produced afterwards.
            queryObject = new QueryObject(srvMngr.getType(), srvMngr.getPort(),
                    srvMngr.getIp(), srvMngr.getProtocol(), srvMngr.getUser(),
                    srvMngr.getPassword());
        } else {
            String error = "VMware Service Manager is null";
            Trace.logError(TRACE_CONTEXT + "initQueryObject", error);
            VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR);
            throw vsiException;
        }

    }

    private void initVMCollector() throws VsiException {
        Trace.logInfo(TRACE_CONTEXT + "initVMCollector", "Initializing VM Collector. ");
        // watch the IP address and name of all VMs
        PropertySpec vmSpec = VMwareDataCollectorFilters.getSimplePropertySpec("VirtualMachine",
                new String[] { "summary.guest.ipAddress", "name" });
        PropertyFilterSpec filterSpec = VMwareDataCollectorFilters.getAllVMsFilter(

        srvMngr.getServiceContent().getRootFolder(), new PropertySpec[] { vmSpec });
        try {
            // Registers the VM filter on the shared property collector; any exception is wrapped
            // into a VsiException with the general collection error code.
            vmFilterSpecRef = srvMngr.getVimPortType().createFilter(propColl, filterSpec, false);
        } catch (Exception ex) {
            String error = "Exception attempting to createFilter for VMs. ";
            Trace.logError(TRACE_CONTEXT + "initVMCollector", error, ex);
            VsiException vsiException = new VsiException(error + ex.getMessage(),
                    VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);
            throw vsiException;
        }
        if (vmFilterSpecRef == null) {
            String error = "Unable to create Filter for VMs.";
            Trace.logError(TRACE_CONTEXT + "initVMCollector", error);
            VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR);
            throw vsiException;
        }
    }

    private void initEventCollector() throws VsiException {
        Trace.logInfo(TRACE_CONTEXT + "initEventCollector", "Initializing Event Collector. ");
        VMwareHistoryCollector historyCollector = new VMwareHistoryCollector(srvMngr
                .getVimPortType(), srvMngr.getServiceContent());

        try {
            // Creates a server-side event history collector rooted at the inventory root folder,
            // so events from the whole inventory are covered.
            collector = historyCollector.createEventHistoryCollector(srvMngr.getServiceContent()
                    .getRootFolder(), VSIConstantsInterface.DEFAULT_MAX_HISTORY_RECORDS, null, true);
        } catch (Exception ex) {
            String error = "Exception attempting to createEventHistoryCollector. ";
            Trace.logError(TRACE_CONTEXT + "initEventCollector", error, ex);
            VsiException vsiException = new VsiException(error + ex.getMessage(),
                    VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);
            throw vsiException;
        }
        if (collector != null) {
            // The filter spec targets the history collector itself, so new events show up as
            // property changes on the collector object.
            PropertyFilterSpec spec = historyCollector.createFilterSpec(collector);
            try {
                eventFilterSpecRef = srvMngr.getVimPortType()
                        .createFilter(propColl, spec, true);
            } catch (Exception ex) {
                String error = "Exception attempting to createFilter for events. ";
                Trace.logError(TRACE_CONTEXT + "initEventCollector", error, ex);
                VsiException vsiException = new VsiException(error + ex.getMessage(),
                        VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);
                throw vsiException;
            }

            if (eventFilterSpecRef == null) {
                String error = "Unable to create Filter for events.";
                Trace.logError(TRACE_CONTEXT + "initEventCollector", error);
                VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR);
                throw vsiException;
            }
        } else {
            String error = "Unable to create Collector.";
            Trace.logError(TRACE_CONTEXT + "initEventCollector", error);
            VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR);
            throw vsiException;
        }
    }

    /**
     * Precondition: the event's class name must be a key of translationMap, as checked in
     * processEvent; an unknown class would give a null type and fail at the unit-owner lookup
     * below.
     */
    private VsiEvent createVsiEvent(Event event) {
        ManagedObjectReference vm = null;
        ManagedObjectReference host = null;
        VsiEventType eventType = translationMap.get(event.getClass().getSimpleName());
        VsiEvent vsiEvent = getNewVsiEvent();
        vsiEvent.setEventType(eventType);
        vsiEvent.setCreatedTime(event.getCreatedTime());
        vsiEvent.setMessage(event.getFullFormattedMessage());
        vsiEvent.setUserName(event.getUserName());
        // VM and host arguments may each be absent depending on the event kind; their UUIDs stay
        // empty strings in that case.
        VmEventArgument vmArg = event.getVm();
        String vmUuid = "";
        if (vmArg != null) {
            vsiEvent.setVmName(vmArg.getName());
            vmUuid = getEntityUuid(vmArg.getVm());
        }
        HostEventArgument hostArg = event.getHost();
        String hostUuid = "";
        if (hostArg != null) {
            vsiEvent.setHostName(hostArg.getName());
            hostUuid = getEntityUuid(hostArg.getHost());
        }

        if (srvMngr.getType() == VSIConstantsInterface.VMWARE_VIRTUAL_CENTER) {
            vsiEvent.setOwnerName("VirtualCenter " + srvMngr.getIp());
            vsiEvent.setOwnerAddress(srvMngr.getIp());
        } else {
            vsiEvent.setOwnerName(vsiEvent.getHostName());
            if (hostArg != null) {
                // Fetches only the console NIC IP path that interpretOcs looks for; the IP is
                // written onto the event, which then supplies the owner address.
                interpretOcs(vsiEvent, getObjectProperties(hostArg.getHost(), new String[] {
                        "config.network.consoleVnic[\"key-vim.host.VirtualNic-vswif0\"].spec.ip.ipAddress" }));
            }
            // If the event carries no host, no IP lookup happens and the owner address is whatever
            // the event's IP field already holds.
            vsiEvent.setOwnerAddress(vsiEvent.getIpAddress());
        }

        // set the unit name
        if ("VirtualMachine".equals(eventType.getUnitOwnerType())) {
            queryObject.setUnitName(vsiEvent.getVmName());
            vsiEvent.setUnitOwnerId(vmUuid);
        } else if ("HostSystem".equals(eventType.getUnitOwnerType())) {
            queryObject.setUnitName(vsiEvent.getHostName());
            vsiEvent.setUnitOwnerId(hostUuid);

        }

        return vsiEvent;
    }

    /**
     * destHost says which side the argument is: when true, the event's own host is the source and
     * the argument the destination; when false, the reverse. For example, a VmMigratedEvent on
     * host B with source host A gives from A to B.
     */
    private void updateForMigrationEvent(VsiEvent vsiEvent, HostEventArgument hostArg,
            boolean destHost) {
        // With no host argument, the from and to fields are left unset.
        if (hostArg != null) {
            String hostName = hostArg.getName();
            if (destHost) {
                vsiEvent.setFromHostName(vsiEvent.getHostName());
                vsiEvent.setToHostName(hostName);
            } else {
                vsiEvent.setToHostName(vsiEvent.getHostName());
                vsiEvent.setFromHostName(hostName);
            }
        }
    }

    /**
     * Events not listed in translationMap are dropped silently; listed ones are converted,
     * enriched by type, and always passed to the observable.
     */
    private void processEvent(Event event) {
        if (translationMap.containsKey(event.getClass().getSimpleName())) {
            VsiEvent vsiEvent = createVsiEvent(event);
            switch (vsiEvent.getEventType()) {
                case VM_RESET_FAILED:
                    VmFailedToResetEvent failedVmResetEvent = (VmFailedToResetEvent) event;
                    // getReason is dereferenced without a null check; an exception here propagates
                    // to execute, which logs it and drops this event.
                    vsiEvent.setReason(failedVmResetEvent.getReason().getLocalizedMessage());
                    break;
                case VM_POWER_ON_FAILED:
                    VmFailedToPowerOnEvent failedVmOnEvent = (VmFailedToPowerOnEvent) event;
                    vsiEvent.setReason(failedVmOnEvent.getReason().getLocalizedMessage());
                    break;
                case VM_POWER_OFF_FAILED:
                    VmFailedToPowerOffEvent failedVmOffEvent = (VmFailedToPowerOffEvent) event;
                    vsiEvent.setReason(failedVmOffEvent.getReason().getLocalizedMessage());
                    break;
                case VM_SUSPEND_FAILED:
                    VmFailedToSuspendEvent failedVmSuspendEvent = (VmFailedToSuspendEvent) event;
                    vsiEvent.setReason(failedVmSuspendEvent.getReason().getLocalizedMessage());
                    break;
                case VM_HOT_MIGRATING:
                    VmBeingHotMigratedEvent VmHotMigratingEvent = (VmBeingHotMigratedEvent) event;
                    // For being-migrated, being-relocated and failed events the argument is the
                    // destination host, so the event's own host becomes the source.
                    updateForMigrationEvent(vsiEvent, VmHotMigratingEvent.getDestHost(), true);
                    break;
                case VM_MIGRATE_FAILED:
                    VmFailedMigrateEvent failedVmMigrateEvent = (VmFailedMigrateEvent) event;
                    vsiEvent.setReason(failedVmMigrateEvent.getReason().getLocalizedMessage());
                    updateForMigrationEvent(vsiEvent, failedVmMigrateEvent.getDestHost(), true);
                    break;
                case VM_MIGRATING:
                    VmBeingMigratedEvent VmMigratingEvent = (VmBeingMigratedEvent) event;
                    updateForMigrationEvent(vsiEvent, VmMigratingEvent.getDestHost(), true);
                    break;
                case VM_MIGRATED:
                    VmMigratedEvent vmMigratedEvent = (VmMigratedEvent) event;
                    // A completed migration or relocation reports the source host, so the event's
                    // own host is taken as the destination.
                    updateForMigrationEvent(vsiEvent, vmMigratedEvent.getSourceHost(), false);
                    break;
                case VM_RELOCATE_FAILED:
                    VmRelocateFailedEvent failedVmRelocateEvent = (VmRelocateFailedEvent) event;
                    vsiEvent.setReason(failedVmRelocateEvent.getReason().getLocalizedMessage());
                    updateForMigrationEvent(vsiEvent, failedVmRelocateEvent.getDestHost(), true);
                    break;
                case VM_RELOCATING:
                    VmBeingRelocatedEvent VmRelocatingEvent = (VmBeingRelocatedEvent) event;
                    updateForMigrationEvent(vsiEvent, VmRelocatingEvent.getDestHost(), true);
                    break;
                case VM_RELOCATED:
                    VmRelocatedEvent vmRelocatedEvent = (VmRelocatedEvent) event;
                    updateForMigrationEvent(vsiEvent, vmRelocatedEvent.getSourceHost(), false);
                    break;
                default:
                    break;
            }

            observable.setEvent(vsiEvent);
        }

    }

    /**
     * Returns the host's hardware system UUID or the VM's config UUID, and an empty string for a
     * null entity, any other type, or a failed lookup.
     */
    private String getEntityUuid(ManagedObjectReference entity) {
        String uuid = "";
        if (entity != null) {
            ObjectContent[] ocs = null;
            if ("HostSystem".equalsIgnoreCase(entity.getType())) {
                ocs = getObjectProperties(entity,
                        new String[] { "hardware.systemInfo.uuid" });
            } else if ("VirtualMachine".equalsIgnoreCase(entity.getType())) {
                ocs = getObjectProperties(entity, new String[] { "config.uuid" });
            }
            if (Validation.isListValid(ocs)) {
                for (ObjectContent oc : ocs) {
                    DynamicProperty[] props = oc.getPropSet();
                    if (Validation.isListValid(props)) {
                        for (DynamicProperty prop : props) {
                            // Both names are accepted because one loop serves both entity types;
                            // if several matches came back, the last one wins.
                            if ("hardware.systemInfo.uuid".equals(prop.getName())
                                    || "config.uuid".equals(prop.getName())) {
                                uuid = (String) prop.getVal();
                            }
                        }
                    }
                }
            }
        }
        return uuid;
    }

    /**
     * Handles only modify updates for VirtualMachine objects from the VM filter; each change of
     * guest IP or name becomes its own event, and other property names are ignored.
     */
    private void processVmUpdate(ObjectUpdate update) {
        ManagedObjectReference vm = update.getObj();
        if ("VirtualMachine".equalsIgnoreCase(vm.getType())) {
            PropertyChange[] changes = update.getChangeSet();
            for (int k = 0; k < changes.length; k++) {
                PropertyChange propChange = changes[k];
                VsiEvent vsiEvent = getNewVsiEvent();
                if ("summary.guest.ipAddress".equals(propChange.getName())) {
                    String ip = (String) propChange.getVal();
                    // A null IP, for example when the guest tools stop reporting, produces no
                    // event.
                    if (ip != null) {
                        String vmName = "";
                        try {
                            // The name lookup failing is only logged, and the event still goes out
                            // with an empty VM name.
                            vmName = VMwareDataCollector.getManagedEntityName(srvMngr, vm);
                        } catch (VsiException ex) {
                            Trace.logError(TRACE_CONTEXT + "processVmUpdate",
                                    "Exception attempting to getManagedEntityName for VM. ", ex);
                        }
                        vsiEvent.setEventType(VsiEventType.VM_IP_CHANGED);
                        vsiEvent.setVmName(vmName);
                        vsiEvent.setUnitOwnerId(getEntityUuid(vm));
                        vsiEvent.setIpAddress(ip);
                        observable.setEvent(vsiEvent);
                    }
                } else if ("name".equals(propChange.getName())) {
                    String newName = (String) propChange.getVal();
                    if (newName != null) {
                        vsiEvent.setEventType(VsiEventType.VM_NAME_CHANGED);
                        vsiEvent.setUnitOwnerId(getEntityUuid(vm));
                        vsiEvent.setVmName(newName);
                        ObjectContent[] ocs = null;
                        // The current guest IP is fetched separately because a rename update
                        // carries only the name change.
                        ocs = getObjectProperties(vm, new String[] { "summary.guest.ipAddress" });
                        interpretOcs( vsiEvent, ocs);
                        // A rename without a UUID cannot be tied to a unit, so it is logged and
                        // not sent.
                        if ("".equals(vsiEvent.getUnitOwnerId())) {
                            Trace.logError(
                                    TRACE_CONTEXT + "processVmUpdate",
                                    "Unable to get valid UUID. VM_NAME_CHANGED Event for: " + newName
                                            + ", will not be sent.");
                        } else {
                            observable.setEvent(vsiEvent);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Copies an IP address from property results onto the event, choosing the property path by
     * each object's type; null or empty results leave the event unchanged.
     */
    private void interpretOcs(VsiEvent vsiEvent, ObjectContent[] ocs){
        if (Validation.isListValid(ocs)) {
            for (ObjectContent oc : ocs) {
                String objType = oc.getObj().getType();
                DynamicProperty[] props = oc.getPropSet();
                if (Validation.isListValid(props)) {
                    if ("HostSystem".equalsIgnoreCase(objType)) {
                        for (DynamicProperty prop : props) {
                            if ("config.network.consoleVnic[\"key-vim.host.VirtualNic-vswif0\"].spec.ip.ipAddress"
                                    .equals(prop.getName())) {
                                vsiEvent.setIpAddress((String) prop.getVal());
                            }
                        }
                    } else if ("VirtualMachine".equalsIgnoreCase(objType)) {
                        for (DynamicProperty prop : props) {
                            if ("summary.guest.ipAddress".equals(prop.getName())) {
                                vsiEvent.setIpAddress((String) prop.getVal());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a one-object, one-shot property query; null or empty property names set the all flag
     * so every property is returned. Never returns null: a null object, a failed query or no
     * result gives an empty array so callers can loop without checks.
     */
    private ObjectContent[] getObjectProperties(ManagedObjectReference mobj, String[] properties) {
        ObjectContent[] ocs = null;
        if (mobj == null) {
            Trace.logInfo(TRACE_CONTEXT + "getObjectProperties",
                    "ManagedObjectReference is null. Will return empty ObjectContent[] ");
            return new ObjectContent[0];
        }
        PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.setPropSet(new PropertySpec[] { new PropertySpec() });
        spec.getPropSet(0).setAll(new Boolean(properties == null || properties.length == 0));
        spec.getPropSet(0).setType(mobj.getType());
        spec.getPropSet(0).setPathSet(properties);
        spec.setObjectSet(new ObjectSpec[] { new ObjectSpec() });
        spec.getObjectSet(0).setObj(mobj);
        // skip is false so the object itself, not just objects reached from it, is included in the
        // result.
        spec.getObjectSet(0).setSkip(Boolean.FALSE);
        try {
            ocs = VMwareDataCollector.executePropertyFilter(srvMngr,
                    new PropertyFilterSpec[] { spec });
        } catch (VsiException ex) {
            ocs = null;
            Trace.logError(TRACE_CONTEXT + "getObjectProperties",
                    "Exception trying to retrive obj properties. Will return empty ObjectContent[] ");
        }
        if (ocs == null) {
            Trace.logInfo(TRACE_CONTEXT + "getObjectProperties",
                    "Nothing was retrived. Will return empty ObjectContent[] ");
            return new ObjectContent[0];
        }
        return ocs;
    }

    /**
     * Each destroy is tried on its own so one failure does not keep the others from being
     * attempted; the references are cleared afterwards either way so no stale reference is reused.
     */
    private void clean(boolean running) {
        try {
            srvMngr.getVimPortType().destroyPropertyFilter(vmFilterSpecRef);
        } catch (Exception ex) {
            Trace.logInfo(TRACE_CONTEXT + "clean", "Unable to clean vmFilterSpecRef");
        }

        try {
            srvMngr.getVimPortType().destroyPropertyFilter(eventFilterSpecRef);
        } catch (Exception ex) {
            Trace.logInfo(TRACE_CONTEXT + "clean", "Unable to clean eventFilterSpecRef");
        }
        try {
            srvMngr.getVimPortType().destroyCollector(collector);
        } catch (Exception ex) {
            Trace.logInfo(TRACE_CONTEXT + "clean", "Unable to clean collector");
        }
        vmFilterSpecRef = null;
        eventFilterSpecRef = null;
        collector = null;
        if (srvMngr != null) {
            // Reports the collector state: true when called during setup, false when execute
            // leaves its loop.
            srvMngr.setEventCollectorRunning(running);
        }

    }

    /**
     * Clears the shared query object's unit name first, so any caller wanting a unit name must set
     * it after this call, as createVsiEvent does.
     */
    private VsiEvent getNewVsiEvent() {
        VsiEvent event = new VsiEvent();

        queryObject.setUnitName("");
        event.setQueryObject(queryObject);
        // Defaults the creation time to now; createVsiEvent replaces it with the server-side event
        // time.
        event.setCreatedTime(Calendar.getInstance());
        return event;
    }

    private void sendTimeoutEvent() {
        VsiEvent event = getNewVsiEvent();
        event.setEventType(VsiEventType.EVENT_THREAD_TIMEOUT);
        observable.setEvent(event);
    }

    private void sendErrorEvent() {
        VsiEvent event = getNewVsiEvent();
        event.setEventType(VsiEventType.EVENT_THREAD_ERROR);
        observable.setEvent(event);
    }

    private void sendRecoveredEvent() {
        VsiEvent event = getNewVsiEvent();
        event.setEventType(VsiEventType.EVENT_THREAD_RECOVERED);
        observable.setEvent(event);
    }

    /**
     * Runs until interrupted or cancelled. Each pass waits for updates, counts consecutive
     * failures and dispatches results by filter. Example: five null results in a row bring
     * errorCount to 5; the next pass sends the error event and re-initializes. If that wait
     * succeeds, a recovered event is sent and the count returns to 0.
     */
    @Override
    public void execute() {
        // An empty version makes waitForUpdates return the full current state; later calls pass
        // the last version to get only what changed since.
        String version = "";
        boolean reached = false;
        int errorCount = 0;
        // True while errors are being logged in full; it goes false once the error limit is
        // reached, which switches remote failures to sleeping between retries.
        boolean trace = true;
        while (!reached) {
            UpdateSet updateset = null;
            try {
                // Thread.interrupted also clears the flag; breaking here still reaches
                // clean(false) after the loop.
                if (Thread.interrupted()) {
                    Trace.logInfo(TRACE_CONTEXT + "execute",
                            "Thread was interrupted, will exit gracefully.");
                    reached = true;
                    break;
                }

                // Equality rather than a range makes the error event go out once per failure
                // streak, not on every later pass.
                if (errorCount == MAX_ERRORS) {
                    // send warning/error event
                    sendErrorEvent();
                    trace = false;
                }

                // re-init the collectors
                if (errorCount >= MAX_ERRORS) {
                    try {
                        srvMngr.logout();
                        initCollector();
                        version = "";
                    } catch (VsiException vsie) {
                        Trace.logInfo(TRACE_CONTEXT + "execute",
                                "Re-init failed. Reason:" + vsie.toString());
                    }
                }

                // Blocks on the server until either filter reports a change.
                updateset = srvMngr.getVimPortType().waitForUpdates(propColl, version);
                if (updateset == null || updateset.getFilterSet() == null) {
                    Trace.logInfo(TRACE_CONTEXT + "execute", "waitForUpdates returned null values.");
                    errorCount++;
                    continue;
                }
                version = updateset.getVersion();
                // A success after a streak that reached the limit means the earlier error event
                // needs a matching recovered event.
                if (errorCount >= MAX_ERRORS) {
                    sendRecoveredEvent();
                }
            } catch (RequestCanceled ex) {
                Trace.logInfo(TRACE_CONTEXT + "execute",
                        "waitForUpdates was canceled, will exit gracefully.");
                reached = true;
                break;
            } catch (AxisFault af) {
                // A read timeout on the long-poll is treated as a normal idle period: a timeout
                // event is sent but the error count is untouched, so timeouts alone never trigger
                // re-initialization.
                if ("java.net.SocketTimeoutException: Read timed out".equalsIgnoreCase(af.getFaultString())) {
                    Trace.logInfo(
                            TRACE_CONTEXT + "execute",
                            "SocketTimeoutException attempting to waitForUpdates. Will NOT exit event collector thread. ");
                    // send warning/error event
                    sendTimeoutEvent();
                    continue;
                } else {
                    Trace.logError(TRACE_CONTEXT + "execute",
                            "AxisFault attempting to waitForUpdates.", af);
                    // Past the limit each further fault sleeps before retrying; an interrupt
                    // during the sleep ends the loop.
                    if (!trace) {
                        try {
                            Trace.logInfo(TRACE_CONTEXT + "execute", "Too many errors will sleep for " + SLEEP_TIME_AFTER_MAX_ERRORS + "ms.");
                            Thread.sleep(SLEEP_TIME_AFTER_MAX_ERRORS);
                        } catch (java.lang.InterruptedException ie) {
                            Trace.logInfo(TRACE_CONTEXT + "execute",
                                    "Thread was interrupted, will exit gracefully.");
                            reached = true;
                            break;
                        }
                    }
                    errorCount++;
                    continue;
                }
            } catch (RemoteException ex) {
                if (trace) {
                    Trace.logError(TRACE_CONTEXT + "execute",
                            "Exception attempting to waitForUpdates.", ex);
                } else {
                    try {
                        Trace.logInfo(TRACE_CONTEXT + "execute", "Too many errors will sleep for " + SLEEP_TIME_AFTER_MAX_ERRORS + "ms.");
                        Thread.sleep(SLEEP_TIME_AFTER_MAX_ERRORS);
                    } catch (java.lang.InterruptedException ie) {
                        Trace.logInfo(TRACE_CONTEXT + "execute",
                                "Thread was interrupted, will exit gracefully.");
                        reached = true;
                        break;
                    }
                }

                errorCount++;
                continue;
            }

            // reset error count when we successfully get updates
            errorCount = 0;
            trace = true;

            PropertyFilterUpdate[] filterUpdates = updateset.getFilterSet();
            for (int i = 0; i < filterUpdates.length; i++) {

                PropertyFilterUpdate filterUpdate = filterUpdates[i];
                // Filter references decide the handler; an update from any other filter is
                // ignored.
                if (eventFilterSpecRef.equals(filterUpdate.getFilter())) {
                    ObjectUpdate[] objSet = filterUpdate.getObjectSet();
                    for (int j = 0; j < objSet.length; j++) {
                        ObjectUpdate objUpdate = objSet[j];
                        // Event changes are accepted for modify, enter and leave kinds, and only
                        // add operations are read as new events.
                        if (objUpdate.getKind() == ObjectUpdateKind.modify
                                || objUpdate.getKind() == ObjectUpdateKind.enter
                                || objUpdate.getKind() == ObjectUpdateKind.leave) {
                            PropertyChange[] changes = objUpdate.getChangeSet();
                            for (int k = 0; k < changes.length; k++) {
                                PropertyChange propChange = changes[k];
                                if (propChange.getOp() == PropertyChangeOp.add) {
                                    try {
                                        processEvent((Event) propChange.getVal());
                                        
                                    } catch (Exception ex) {
                                        Trace.logInfo(TRACE_CONTEXT + "execute",
                                                "Could not process VMware Event. ");
                                    }
                                }
                            }
                        }
                    }
                } else if (vmFilterSpecRef.equals(filterUpdate.getFilter())) {
                    ObjectUpdate[] objSet = filterUpdate.getObjectSet();
                    for (int j = 0; j < objSet.length; j++) {
                        ObjectUpdate objUpdate = objSet[j];
                        // Only modify updates are handled, so the enter updates for every VM
                        // returned by a first, versionless wait produce no IP or name events.
                        if (objUpdate.getKind() == ObjectUpdateKind.modify) {
                            try {
                                processVmUpdate(objUpdate);
                            } catch (Exception ex) {
                                Trace.logInfo(TRACE_CONTEXT + "execute",
                                        "Could not process VMware VM Update. ");
                            }
                        }
                    }
                }
            }
        }
        // Destroys the server-side filters and collector and marks the collector as not running
        // once the loop exits.
        clean(false);
    }

}
