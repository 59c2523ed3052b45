package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VMwareServiceManager;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.utils.Validation;
import com.vmware.vim25.AlarmState;
import com.vmware.vim25.ArrayOfAlarmState;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.LocalDatastoreInfo;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VmfsDatastoreInfo;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The super class for VMware collectors. Provides the basic fields and methods for the VMware collector classes.
 */
public abstract class VMwareEntityCollector {
    /**
     * The Trace context for this class
     */
    private final static String TRACE_CONTEXT = "VSI-VMwareEntityCollector::";

    protected QueryWrapper queryWrapper;

    protected VMwareServiceManager srvMngr;

    protected QueryObject queryObject;

    protected VimPortType _service;

    protected ServiceContent _sic;

    protected ManagedObjectReference mngObjRef;

    protected String collectorType = "";

    /**
     * mngObjRef is not set here; a subclass must assign it before getEvents, getTasks or getAlarms
     * run, since all three query against it. The service manager must be a VMwareServiceManager or
     * the cast fails.
     */
    public VMwareEntityCollector(QueryWrapper qw) {
        queryWrapper = qw;
        srvMngr = (VMwareServiceManager) qw.getServiceManager();
        queryObject = qw.getQueryObject();
        _service = srvMngr.getVimPortType();
        _sic = srvMngr.getServiceContent();
    }

    /**
     * Clean the collector: set all member variables to null. To be used before disconnect so we reduce memory
     * requirements.
     */
    public void clean() {
        // After this call the collection methods cannot be used, since they dereference these
        // fields. mngObjRef and collectorType are left as they are.
        queryWrapper = null;
        srvMngr = null;
        queryObject = null;
        _service = null;
        _sic = null;
    }

    /**
     * Constructs and returns a data object based on collecting connection and server data.
     * 
     * @return <code>QueryObject</code> A key-value pairs object containing the builds the targeted information.
     * @throws VsiException
     *             if the data cannot be collected
     */
    public abstract QueryObject collectData() throws VsiException;

    /**
     * Returns the status data for the collected entity
     * 
     * @return <code>QueryObject</code> A key-value pairs object containing the builds the targeted status
     *         information.
     * @throws VsiException
     *             if the status cannot be collected
     */
    public abstract QueryObject getStatus() throws VsiException;

    /**
     * returns a string constructed from stored data that is relevant to a datastore configuration. The format of the
     * string depends on the type of datastore: local, NFS or VMFS.
     * 
     * @param propertyMap
     *            A object containing a list of key-value pairs with basic information for the Datastore entity. This
     *            should contain some information regarding the type of datastore entity that is collected. The "info"
     *            field is removed from propertyMap and used to build the string.
     * @return A string containing the device path for the configured Datastore entity.
     */
    protected String getDeviceForDatastore(PropertyMap propertyMap) {
        String device = "";
        // extract information from "info" field depending on in object type
        DatastoreInfo info = (DatastoreInfo) propertyMap.removeProperty("info");
        if (info != null) {
            if (info instanceof VmfsDatastoreInfo) {
                // its a VMFS type
                Trace.logInfo(TRACE_CONTEXT + "getDeviceForDatastore", "Found VmfsDatastoreInfo");
                VmfsDatastoreInfo vmfsInfo = (VmfsDatastoreInfo) info;
                int version = vmfsInfo.getVmfs().getMajorVersion();
                // The type value is replaced by itself with the VMFS major version appended, so a
                // type of "VMFS" with major version 5 becomes "VMFS5".
                String type = (String) propertyMap.removeProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_TYPE
                        .getKey());
                // Update datastore type with VMFS version information
                propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_TYPE.getKey(),
                        (type + version));

                StringBuilder devices = new StringBuilder();
                HostScsiDiskPartition[] hostScsiDiskPartitionList = vmfsInfo.getVmfs().getExtent();
                if (Validation.isListValid(hostScsiDiskPartitionList)) {
                    // Extents are joined as "disk:partition" each followed by a space, so two
                    // extents give for example "disk1:1 disk2:3 " with a trailing space; an empty
                    // or null extent list gives an empty string.
                    for (HostScsiDiskPartition hostScsiDiskPartition : hostScsiDiskPartitionList) {
                        // each iteration is for one extent partition
                        devices.append(hostScsiDiskPartition.getDiskName() + ":"
                                + hostScsiDiskPartition.getPartition() + " ");
                    }
                } else {
                    Trace.logError(TRACE_CONTEXT + "getDeviceForDatastore", "HostScsiDiskPartition list is null");
                }
                device = devices.toString();
            } else if (info instanceof NasDatastoreInfo) {
                // its a NFS type
                Trace.logInfo(TRACE_CONTEXT + "getDeviceForDatastore", "Found NasDatastoreInfo");
                NasDatastoreInfo nasInfo = (NasDatastoreInfo) info;
                // The NFS device is built as "remoteHost:remotePath".
                device = nasInfo.getNas().getRemoteHost() + ":" + nasInfo.getNas().getRemotePath();
            } else if (info instanceof LocalDatastoreInfo) {
                // its a Local type
                Trace.logInfo(TRACE_CONTEXT + "getDeviceForDatastore", "Found LocalDatastoreInfo");
                LocalDatastoreInfo localInfo = (LocalDatastoreInfo) info;
                device = localInfo.getPath();
            } else {
                Trace.logError(TRACE_CONTEXT + "getDeviceForDatastore", "Unknown DatastoreInfo type");
            }
        } else {
            Trace.logError(TRACE_CONTEXT + "getDeviceForDatastore", "No DatastoreInfo");
        }
        return device;
    }

    /**
     * Processes ObjectContent[] from a PropertyCollector response.
     * 
     * @param ocs
     *            Object Content array
     * @return PropertyMap by reference with a list of key-value pairs with detailed information for entities collected
     *         using the ObjectContent array.
     */
    protected PropertyMap processObjectContents(ObjectContent[] ocs) throws VsiException {

        PropertyMap propertyMap = new PropertyMap();

        ArrayList<PropertyMap> hostList = new ArrayList<PropertyMap>();
        ArrayList<PropertyMap> datastoreList = new ArrayList<PropertyMap>();
        ArrayList<PropertyMap> networkList = new ArrayList<PropertyMap>();
        ArrayList<PropertyMap> vmslist = new ArrayList<PropertyMap>();

        if (ocs != null) {
            Trace.logInfo(TRACE_CONTEXT + "processOcsContents", "About to process ObjectContent[] ");

            for (ObjectContent oc : ocs) {
                String objType = oc.getObj().getType();

                // Type names are compared ignoring case; objects of any other type are logged and
                // dropped.
                if ("HostSystem".equalsIgnoreCase(objType)) {
                    hostList.add(VMwarePropertiesInterpreter.interpretESXHostSystemInfo(oc));

                }
                else if ("Datastore".equalsIgnoreCase(objType)) {
                    datastoreList.add(VMwarePropertiesInterpreter.interpretDatastoreInfo(oc));

                }
                else if ("Network".equalsIgnoreCase(objType)) {
                    networkList.add(VMwarePropertiesInterpreter.interpretNetworkInfo(oc));
                }
                else if ("VirtualMachine".equalsIgnoreCase(objType)) {
                    // Only virtual machines are checked for a null interpretation; the other three
                    // lists take whatever the interpreter returns.
                    PropertyMap vmObj = VMwarePropertiesInterpreter.interpretVMInfo(oc);
                    if (vmObj != null) {
                        vmslist.add(vmObj);
                    }
                }
                else {
                    Trace.logInfo(TRACE_CONTEXT + "processOcsContents", "Received unexpected type: " + objType);
                }
            }

            // The four list keys are set only when ocs is non-null; a null array returns a map
            // with none of them, so callers must allow for missing keys. An array with no matching
            // objects still yields all four keys with empty lists.
            propertyMap.setProperty("HOSTSYSTEM", hostList);
            propertyMap.setProperty("DATASTORE", datastoreList);
            propertyMap.setProperty("NETWORK", networkList);
            propertyMap.setProperty("VIRTUALMACHINE", vmslist);
        }
        else {
            Trace.logInfo(TRACE_CONTEXT + "processOcsContents", "ObjectContent array is null.");
        }

        return propertyMap;
    }

    /**
     * Returns a list of events for the caller entity.
     * 
     * @return An ArrayList with the events found for this collector. May return un empty list but not null.
     * @throws VsiException
     *             if the event history collector cannot be created
     */
    protected ArrayList getEvents() throws VsiException {
        // collectorType appears here only in trace messages; it stays empty unless a subclass sets
        // it.
        Trace.logInfo(TRACE_CONTEXT + "getEvents", collectorType + " about to get events");
        // Approach is data from the caller is used to set date filter return object array
        Calendar calendar = null;
        // get caller data
        if (queryObject.getPropertyMap().containsKey(VSIConstantsInterface.KeyNamesEnum.EVENT_TIME.getKey())) {
            Object obj = queryObject.getProperty(VSIConstantsInterface.KeyNamesEnum.EVENT_TIME.getKey());
            if (obj != null && obj instanceof Calendar) {
                calendar = (Calendar) obj;
                Trace.logInfo(TRACE_CONTEXT + "getEvents", "Found calendar for starting date: "
                        + (calendar.getTime().toString()));
            }
            else {
                Trace.logInfo(TRACE_CONTEXT + "getEvents",
                        "Found EVENT_TIME key, but no calendar was found for starting date.");
            }
        }
        else {
            Trace.logInfo(TRACE_CONTEXT + "getEvents", "No calendar was found for starting date.");
        }

        VMwareHistoryCollector historyCollector = new VMwareHistoryCollector(_service, _sic);
        ManagedObjectReference collector = null;
        boolean children = false;
        // Child entities are requested for the event query only for a service manager of type 100;
        // the task query has no such flag.
        if (srvMngr.getType() == VSIConstantsInterface.VMWARE_ESX_SERVER) {
            children = true;
        }
        collector = historyCollector.createEventHistoryCollector(mngObjRef, VSIConstantsInterface.DEFAULT_MAX_HISTORY_RECORDS, calendar, children);

        if (collector == null) {
            String error = "Unable to create EventHistoryCollector. ";
            Trace.logError(TRACE_CONTEXT + "getEvents", error);
            VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR);
            throw vsiException;
        }
        // The filter spec is built on the collector just created, and the collector is destroyed
        // only after its history has been read, since the read goes through it.
        PropertyFilterSpec filterSpec = historyCollector.createFilterSpec(collector);
        ArrayList list = historyCollector.getEventHistory(filterSpec);
        historyCollector.destroyEventHistoryCollector();

        // clean variables
        historyCollector = null;
        filterSpec = null;
        collector = null;
        return list;
    }

    /**
     * Returns a list of tasks for the caller entity.
     * 
     * @return An ArrayList with the tasks found for this collector. May return an empty list but not null.
     * @throws VsiException
     *             if the task history collector cannot be created
     */
    protected ArrayList getTasks() throws VsiException {
        Trace.logInfo(TRACE_CONTEXT + "getTasks", collectorType + " about to get tasks");
        // Approach is data from the caller is used to set date filter on object array
        Calendar calendar = null;
        // get caller data
        if (queryObject.getPropertyMap().containsKey(VSIConstantsInterface.KeyNamesEnum.TASK_QUEUE_TIME.getKey())) {
            Object obj = queryObject.getProperty(VSIConstantsInterface.KeyNamesEnum.TASK_QUEUE_TIME.getKey());
            if (obj != null && obj instanceof Calendar) {
                calendar = (Calendar) obj;
                Trace.logInfo(TRACE_CONTEXT + "getTasks", "Found calendar for starting queue date: "
                        + (calendar.getTime().toString()));
            }
            else {
                Trace.logInfo(TRACE_CONTEXT + "getTasks",
                        "Found TASK_QUEUE_TIME key, but no calendar was found for starting queue date.");
            }
        }
        else {
            Trace.logInfo(TRACE_CONTEXT + "getTasks", "No calendar was found for starting queue date.");
        }

        VMwareHistoryCollector historyCollector = new VMwareHistoryCollector(_service, _sic);
        ManagedObjectReference collector = null;
        collector = historyCollector.createTaskHistoryCollector(mngObjRef, VSIConstantsInterface.DEFAULT_MAX_HISTORY_RECORDS, calendar);

        if (collector == null) {
            String error = "Unable to create TaskHistoryCollector. ";
            Trace.logError(TRACE_CONTEXT + "getTasks", error);
            VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR);
            throw vsiException;
        }
        PropertyFilterSpec filterSpec = historyCollector.createFilterSpec(collector);
        ArrayList list = historyCollector.getTaskHistory(filterSpec);
        // Destroyed only after the task history has been read through the filter spec built on
        // this collector.
        historyCollector.destroyTaskHistoryCollector();

        // clean variables
        historyCollector = null;
        filterSpec = null;
        collector = null;

        return list;
    }

    /**
     * Returns a list of alarm definitions or triggered alarms for the collected entity.
     * 
     * @param type
     *            Alarm type: Definition or Triggered
     * @return List of Alarms, as a Properties Map. May return an empty list but not null.
     */
    public ArrayList getAlarms(VSIConstantsInterface.CollectionTopicsEnum type) throws VsiException {
        Trace.logInfo(TRACE_CONTEXT + "getAlarms", collectorType + " about to get alarms of type: " + type);
        ArrayList alarmList = new ArrayList();

        // default property filter is for Defined Alarms
        String alarmsType = "";
        boolean yellowAndRedOnly = false;

        // Only the definition and triggered topics are accepted; any other topic throws before any
        // server call is made.
        if (type == VSIConstantsInterface.CollectionTopicsEnum.TOPIC_ALARMS_DEFINITION) {
            alarmsType = "declaredAlarmState";
        }
        else if (type == VSIConstantsInterface.CollectionTopicsEnum.TOPIC_ALARMS_TRIGGERED) {
            alarmsType = "triggeredAlarmState";
            yellowAndRedOnly = true;
        }
        else {
            String error = "Wrong Alarm type requested.";
            Trace.logError(TRACE_CONTEXT + "getAlarms", error);
            VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR);
            throw vsiException;
        }

        // properties: Defined Alarms or Triggered Alarms                  
        AlarmState[] alarmStates = new AlarmState[0];
        PropertyFilterSpec[] pfconfig = new PropertyFilterSpec[1];
        pfconfig[0] = VMwareDataCollectorFilters.getSimpleFilter(mngObjRef, new String[] { alarmsType });

        ObjectContent[] alarmContents = VMwareDataCollector.executePropertyFilter(srvMngr, pfconfig);
        // processa ObjectContent: as propriedades solicitadas estão lá!
        if (Validation.isListValid(alarmContents)) {
            // while alaContents list is expected to have more than one object, only the first one will be considered, since we requested only one property.
            try {
                // Only the first object and its first property are read, because the filter asks
                // for a single property on a single object. Any failure here, such as a missing
                // property or a value of another type, is logged and leaves alarmStates as the
                // empty array, so an empty list is returned rather than an exception.
                ArrayOfAlarmState aoas = (ArrayOfAlarmState) alarmContents[0].getPropSet(0).getVal();
                alarmStates = aoas.getAlarmState(); // there is only one array for all results
            }
            catch (Exception e) {
                Trace.logError(TRACE_CONTEXT + "getAlarms", "No alarm states found. Will return an empty list", e);
            }
        }
        else {
            Trace.logInfo(TRACE_CONTEXT + "getAlarms", "Alarm States were not retrived");
        }

        if (Validation.isListValid(alarmStates)) {
            // for each alarm get its properties: ALARM_STATUS, ALARM_TRIGGERED_TIME, ALARM_TRIGGERED_OBJECT,
            // ALARM_DEFINED_IN, ALARM_NAME, ALARM_DESCRIPTION
            for (AlarmState alarmState : alarmStates) {
                ManagedEntityStatus alarmStatus = alarmState.getOverallStatus();
                // For triggered alarms only red and yellow states are kept; for declared alarms
                // every state passes, whatever its status.
                if (!yellowAndRedOnly || ManagedEntityStatus.red.equals(alarmStatus)
                        || ManagedEntityStatus.yellow.equals(alarmStatus)) {
                    PropertyMap propertyMap = new PropertyMap();
                    propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.ALARM_STATUS.getKey(),
                            alarmStatus.toString());
                    propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.ALARM_TRIGGERED_TIME.getKey(),
                            alarmState.getTime());

                    String triggeredObjectName = VMwareDataCollector.getManagedEntityName(srvMngr, alarmState
                            .getEntity());
                    propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.ALARM_TRIGGERED_OBJECT.getKey(),
                            triggeredObjectName);

                    // get the alarm info for this alarm state
                    PropertyFilterSpec alarmfilter = VMwareDataCollectorFilters.getSimpleFilter(alarmState.getAlarm(),
                            VMwareDataCollectorFilters.ALARM_FILTER);

                    // Each kept alarm state costs separate server round trips: one for the
                    // triggered entity name, one for the alarm info, and one more when
                    // "info.entity" is present. The number of calls grows with the number of alarm
                    // states.
                    ObjectContent[] objectContents = VMwareDataCollector.executePropertyFilter(srvMngr,
                            new PropertyFilterSpec[] { alarmfilter });
                    for (ObjectContent oc : objectContents) {
                        DynamicProperty[] dProps = oc.getPropSet();
                        if (Validation.isListValid(dProps)) {
                            for (DynamicProperty dProp : dProps) {
                                String propName = dProp.getName();

                                if ("info.entity".equalsIgnoreCase(propName)) {
                                    ManagedObjectReference entity = (ManagedObjectReference) dProp.getVal();
                                    propertyMap.setProperty(
                                            VSIConstantsInterface.KeyNamesEnum.ALARM_DEFINED_IN.getKey(),
                                            VMwareDataCollector.getManagedEntityName(srvMngr, entity));
                                }
                                else if ("info.name".equalsIgnoreCase(propName)) {
                                    propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.ALARM_NAME.getKey(),
                                            dProp.getVal().toString());
                                }
                                else if ("info.description".equalsIgnoreCase(propName)) {
                                    propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.ALARM_DESCRIPTION
                                            .getKey(), dProp.getVal().toString());
                                }
                            }
                        }
                        else {
                            Trace.logError(TRACE_CONTEXT + "getAlarms", "No alarm found.");
                        }
                    }
                    // The map is added even when the alarm info yields no properties, so
                    // ALARM_NAME, ALARM_DESCRIPTION and ALARM_DEFINED_IN may be absent from an
                    // entry.
                    alarmList.add(propertyMap);
                }
            }
            Trace.logInfo(TRACE_CONTEXT + "getAlarms", "A total of " + alarmList.size() + " Alarms were collected.");
        }
        else {
            Trace.logInfo(TRACE_CONTEXT + "getAlarms", "No alarm states found. Will return an empty list");
        }

        // clean variables
        alarmStates = null;
        alarmContents = null;

        return alarmList;
    }
}
