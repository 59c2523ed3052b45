/*
 * Collects inventory and status data from a vCenter root folder and stores every result in the
 * shared queryObject property map under fixed keys. The constructor resolves the root folder
 * reference, and each later query starts from that reference. collectData turns the requested
 * topics into calls to private collectors. An empty topic list or TOPIC_HARDWARE_ALL runs the
 * datacenter, cluster, host, resource pool and VM collectors in that order. Each collector runs a
 * property query through VMwareDataCollector.executePropertyFilter with srvMngr, turns the
 * returned ObjectContent items into PropertyMap entries, and stores a list under one key.
 * getStatus and getStatusWithChildren write integer status codes, and isValidVirtualMachine keeps
 * templates out of the VM counts.
 */
package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.externals.VSIConstantsInterface.CollectionTopicsEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;
import com.valtarex.vsi.utils.Validation;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;

import java.util.ArrayList;

/**
 * Relies on mngObjRef, queryObject, queryWrapper, srvMngr, _sic and collectorType, which it uses
 * but does not declare. Every method here writes into the same queryObject, so one collectData run
 * that lists several topics builds a single result holding all of their keys.
 */
public class VMwareVCCollector extends VMwareEntityCollector {

    /**
     * Prefix for every Trace call in this class, so each log line names both this collector and
     * the method that wrote it.
     */
    private static final String TRACE_CONTEXT = "VSI-VMwareVCCollector::";

    /**
     * The constructor reads _sic and queryObject only after super(qw) returns, so they are
     * expected to be set up by the parent constructor.
     */
    public VMwareVCCollector(QueryWrapper qw) throws VsiException {
        super(qw);

        // The root folder becomes the starting point of every recursive filter below. When it is
        // null, the constructor logs and throws VSI_COLLECTION_ENTITY_NOT_FOUND, so no instance is
        // ever built without a root reference.
        mngObjRef = _sic.getRootFolder();

        if (mngObjRef == null) {
            String error = "Did not find Root Folder in VMware System with Query Object: "
                           + queryObject.toString();
            Trace.logError(TRACE_CONTEXT + "VMwareVCCollector", error);
            VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_ENTITY_NOT_FOUND);
            throw vsiException;
        }

        // Stores the same trace prefix as the collector type, so the type label and the log prefix
        // are one string.
        collectorType = TRACE_CONTEXT;
    }

    /*
     * Method to collect and return all data requested according to the topic
     */
    @Override
    public QueryObject collectData() throws VsiException {
        // Works through the topics in list order and returns the queryObject the collectors
        // filled. A topic that appears twice runs its collector twice, which repeats every server
        // query for that topic.
        Trace.logInfo(TRACE_CONTEXT + "collectData", "About to collectData.");

        // The clear and add calls below act on whatever list getTopics returned, so the topic list
        // held by queryWrapper may be rewritten by this call.
        ArrayList<CollectionTopicsEnum> topics = queryWrapper.getTopics();

        // if nothing was specified, then collect everything
        if (topics.isEmpty() || topics.contains(CollectionTopicsEnum.TOPIC_HARDWARE_ALL)) {
            Trace.logInfo(TRACE_CONTEXT + "collectData",
                    "Topic list was empty or contained TOPIC_HARDWARE_ALL. Will collect all.");
            // Example: topics [TOPIC_CLUSTERS, TOPIC_HARDWARE_ALL] become [TOPIC_HARDWARE_ALL], so
            // clusters are collected once, inside the ALL case, and not twice. Any TOPIC_EVENTS,
            // TOPIC_TASKS or alarm topic listed next to ALL is dropped here and is not collected.
            topics.clear(); // removes anything from Query if present
            topics.add(CollectionTopicsEnum.TOPIC_HARDWARE_ALL); // in case it had nothing in it, make
                                                     // sure it has TOPIC_HARDWARE_ALL
        }

        for (CollectionTopicsEnum i : topics) {
            switch (i) {
            // Each of the five collectors runs its own queries and writes its own key, so none of
            // them reads another's output. The order only decides the order of calls to the
            // server.
            case TOPIC_HARDWARE_ALL:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_HARDWARE_ALL requested");
                getDatacenterInfo();
                getClustersInfo();
                getHostedHostsInfo();
                getResourcePoolsInfo();
                getHostedVmsInfo();
                break;
            case TOPIC_DATACENTERS:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_DATACENTERS requested");
                getDatacenterInfo();
                break;
            case TOPIC_CLUSTERS:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_CLUSTERS requested");
                getClustersInfo();
                break;
            case TOPIC_HOSTED_HOSTS:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_HOSTED_HOSTS requested");
                getHostedHostsInfo();
                break;
            case TOPIC_RESOURCE_POOLS:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_RESOURCE_POOLS requested");
                getResourcePoolsInfo();
                break;
            case TOPIC_HOSTED_VIRTUAL_MACHINES:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_HOSTED_VIRTUAL_MACHINES requested");
                getHostedVmsInfo();
                break;
            // Events, tasks and alarms come from getEvents, getTasks and getAlarms, which are not
            // declared in this class. Their return values are stored as they are, under keys that
            // contain spaces.
            case TOPIC_EVENTS:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_EVENTS requested");
                queryObject.getPropertyMap().setProperty("EVENTS", getEvents());
                break;
            case TOPIC_TASKS:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_TASKS requested");
                queryObject.getPropertyMap().setProperty("TASKS", getTasks());
                break;
            case TOPIC_ALARMS_DEFINITION:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_ALARMS_DEFINITION requested");
                // getAlarms gets the topic itself, so one method serves both the definition topic
                // and the triggered topic, and the topic decides which result it builds.
                queryObject.getPropertyMap().setProperty("ALARMS DEFINITION", getAlarms(i));
                break;
            case TOPIC_ALARMS_TRIGGERED:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_ALARMS_TRIGGERED requested");
                queryObject.getPropertyMap().setProperty("ALARMS TRIGGERED", getAlarms(i));
                break;
            // A topic with no case stops the whole run with VSI_COLLECTION_TOPIC_NOT_FOUND.
            // Collectors that ran for earlier topics have already written into queryObject, but
            // the caller gets the exception instead of that object.
            default:

                String error = "Unknown topic requested: " + i;
                Trace.logError(TRACE_CONTEXT + "collectData", error);
                VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_TOPIC_NOT_FOUND);
                throw vsiException;
            }
        }

        return queryObject;
    }

    /*
     * Method to collect Clusters information.
     */
    @SuppressWarnings("unchecked")
    private void getClustersInfo() throws VsiException {

        // Works in three levels: every Datacenter under the root with its name, then the clusters
        // of each datacenter with the fields in CLUSTER_FILTER, then the VMs of each cluster,
        // which are counted. The list is stored under "CLUSTERCOMPUTERESOURCE" even when it is
        // empty.
        Trace.logInfo(TRACE_CONTEXT + "getClustersInfo", "About to get Cluster Information");
        ArrayList clusterList = new ArrayList();
        PropertySpec spec = VMwareDataCollectorFilters
                .getSimplePropertySpec("Datacenter", new String[] { "name" });
        PropertyFilterSpec filterSpec = VMwareDataCollectorFilters.getRecursiveFilter(
                mngObjRef, new PropertySpec[] { spec });

        ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr,
                new PropertyFilterSpec[] { filterSpec });

        if (Validation.isListValid(ocs)) {
            for (ObjectContent oc : ocs) {

                // Starts as an empty string, so each cluster entry still gets a DATACENTER_NAME
                // value when the datacenter returned no name property.
                String dcName = "";
                ManagedObjectReference datacenter = oc.getObj();
                DynamicProperty[] dProps = oc.getPropSet();
                if (Validation.isListValid(dProps)) {
                    for (DynamicProperty dProp : dProps) {
                        // When more than one property is called name, the last one read sets
                        // dcName.
                        if ("name".equals(dProp.getName())) {
                            dcName = dProp.getVal().toString();
                        }
                    }
                } else {
                    Trace.logError(TRACE_CONTEXT + "getClustersInfo",
                            "Unable to get Datacenter name. No DynamicProperty [] ");
                }

                // A datacenter with a null reference is logged and skipped, and the loop goes on
                // with the next datacenter.
                if (datacenter != null) {
                    // The cluster query is rooted at this one datacenter, so each cluster is tied
                    // to the dcName found above.
                    PropertySpec clusterSpec = VMwareDataCollectorFilters
                            .getSimplePropertySpec("ClusterComputeResource",
                                    VMwareDataCollectorFilters.CLUSTER_FILTER);
                    PropertySpec propSpec = new PropertySpec();
                    propSpec.setType("ClusterComputeResource");
                    propSpec.setAll(true);
                    ObjectContent[] resOcs = VMwareDataCollector
                            .executePropertyFilter(
                                    srvMngr,
                                    new PropertyFilterSpec[] { VMwareDataCollectorFilters
                                            .getDatacenterRecursiveFilter(datacenter,
                                                    new PropertySpec[] { clusterSpec }) });

                    if (Validation.isListValid(resOcs)) {
                        for (ObjectContent resOc : resOcs) {

                            // The counter starts again for each cluster. A VM counts only when
                            // isValidVirtualMachine finds a template property with value false in
                            // that VM's property set, so VM objects returned without such a
                            // property add nothing to the count.
                            Integer vms = 0;
                            if (resOc != null && resOc.getObj() != null) {
                                String type = resOc.getObj().getType();

                                ManagedObjectReference resource = resOc.getObj();

                                // Runs one extra server query for each cluster, so the number of
                                // calls grows with the number of clusters.
                                ObjectContent[] vmOcs = VMwareDataCollector
                                        .executePropertyFilter(
                                                srvMngr,
                                                new PropertyFilterSpec[] { VMwareDataCollectorFilters
                                                        .getVMsInCompResFilter(resource) });
                                if (Validation.isListValid(vmOcs)) {
                                    for (ObjectContent vmOc : vmOcs) {
                                        if (vmOc != null && vmOc.getObj() != null) {
                                            if (isValidVirtualMachine(vmOc)) {
                                                vms++;
                                            }
                                        } else {
                                            Trace.logError(TRACE_CONTEXT + "getClustersInfo",
                                                    "Unable to get #VMs for cluster");
                                        }
                                    }
                                } else {
                                    Trace.logError(TRACE_CONTEXT + "getClustersInfo",
                                            "Unable to get #VMs for cluster");
                                }

                                // interpretClusterInfo builds the base map. The datacenter name
                                // and the VM count are then added as strings, so a cluster with 4
                                // counted VMs gets CLUSTER_NUM_VM "4".
                                PropertyMap propertyMap = VMwarePropertiesInterpreter
                                        .interpretClusterInfo(resOc);

                                // add Datacenter name
                                propertyMap.setProperty(
                                        KeyNamesEnum.DATACENTER_NAME.getKey(), dcName);
                                // add #VM collected
                                propertyMap.setProperty(
                                        KeyNamesEnum.CLUSTER_NUM_VM.getKey(),
                                        vms.toString());
                                // A cluster is listed only when its ObjectContent and object
                                // reference are both non-null. Null items are logged and left out.
                                clusterList.add(propertyMap);
                            } else {
                                Trace.logError(TRACE_CONTEXT + "getClustersInfo",
                                        "Unable to get one Cluster for datacenter: " + dcName);
                            }
                        }
                    } else {
                        Trace.logError(TRACE_CONTEXT + "getClustersInfo",
                                "Unable to get Clusters for datacenter: " + dcName);
                    }

                } else {
                    Trace.logError(TRACE_CONTEXT + "getClustersInfo",
                            "Unable to get Clusters. Datacenter is null");
                }
            }
            Trace.logInfo(TRACE_CONTEXT + "getClustersInfo", "A total of " + clusterList.size()
                    + " Clusters were collected.");
        } else {
            Trace.logError(TRACE_CONTEXT + "getClustersInfo", "Unable to get Datastores of VC");
        }
        ocs = null;

        // Stores the list whether or not the datacenter query passed validation, so after this
        // topic the key is present, possibly with an empty list.
        queryObject.getPropertyMap().setProperty("CLUSTERCOMPUTERESOURCE", clusterList);
    }

    /*
     * Method to collect Datacenter information.
     */
    @SuppressWarnings("unchecked")
    private void getDatacenterInfo() throws VsiException {

        // For each datacenter, one query fetches its HostSystem names and its VirtualMachine names
        // and template flags. From that result it counts hosts and real VMs and stores one map per
        // datacenter under "DATACENTER".
        Trace.logInfo(TRACE_CONTEXT + "getDatacenterInfo", "About to getDatacenterInfo");

        ArrayList datacenterList = new ArrayList();
        // Both specs are built once, before the loop, and reused in the child query of every
        // datacenter.
        PropertySpec hostPropSpec = VMwareDataCollectorFilters.getSimplePropertySpec(
                "HostSystem", new String[] { "name" });
        // Asking for summary.config.template gives isValidVirtualMachine the property whose name
        // contains "template", which it needs to count a VM at all. Without this property, every
        // VM would be counted as zero.
        PropertySpec vmPropSpec = VMwareDataCollectorFilters.getSimplePropertySpec(
                "VirtualMachine", new String[] { "name", "summary.config.template" });

        PropertySpec spec = VMwareDataCollectorFilters
                .getSimplePropertySpec("Datacenter", new String[] { "name" });
        PropertyFilterSpec filterSpec = VMwareDataCollectorFilters.getRecursiveFilter(
                mngObjRef, new PropertySpec[] { spec });

        ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr,
                new PropertyFilterSpec[] { filterSpec });

        if (Validation.isListValid(ocs)) {
            for (ObjectContent oc : ocs) {

                String name = "";
                // Counters are fresh for each datacenter. Example: the child query returns 2
                // HostSystem objects and 5 VirtualMachine objects, one of which has template true,
                // so DATACENTER_NUM_HOST is "2" and DATACENTER_NUM_VM is "4".
                Integer hosts = 0, vms = 0;
                PropertyMap propertyMap = new PropertyMap();

                ManagedObjectReference datacenter = oc.getObj();
                DynamicProperty[] dProps = oc.getPropSet();
                if (Validation.isListValid(dProps)) {
                    for (DynamicProperty dProp : dProps) {
                        if ("name".equals(dProp.getName())) {
                            name = dProp.getVal().toString();
                        }
                    }
                } else {
                    Trace.logError(TRACE_CONTEXT + "getDatacenterInfo",
                            "Unable to get Datacenter name. No DynamicProperty [] ");
                }

                // A map is added only when the datacenter reference is non-null. If the child
                // query fails validation, the map is still added with the name and both counts set
                // to "0".
                if (datacenter != null) {
                    ObjectContent[] childOcs = VMwareDataCollector.executePropertyFilter(
                            srvMngr,
                            new PropertyFilterSpec[] { VMwareDataCollectorFilters
                                    .getDatacenterRecursiveFilter(datacenter, new PropertySpec[] {
                                            hostPropSpec, vmPropSpec }) });
                    if (Validation.isListValid(childOcs)) {
                        for (ObjectContent childOc : childOcs) {

                            if (childOc != null && childOc.getObj() != null) {
                                String type = childOc.getObj().getType();
                                // Type names are compared without case. Objects of any other type
                                // returned by the recursive filter add to neither count.
                                if ("HostSystem".equalsIgnoreCase(type)) {
                                    hosts++;
                                } else if ("VirtualMachine".equalsIgnoreCase(type)
                                        && isValidVirtualMachine(childOc)) {
                                    vms++;
                                }
                            } else {
                                Trace.logError(TRACE_CONTEXT + "getDatacenterInfo",
                                        "No ObjectContent. Unable to get Hosts and VMs for Datastore: "
                                                + name);
                            }
                        }
                    } else {
                        Trace.logError(TRACE_CONTEXT + "getDatacenterInfo",
                                "Unable to get Hosts and VMs for Datastore: " + name);
                    }
                    propertyMap.setProperty(KeyNamesEnum.DATACENTER_NAME.getKey(), name);
                    propertyMap.setProperty(KeyNamesEnum.DATACENTER_NUM_HOST.getKey(),
                            hosts.toString());
                    propertyMap.setProperty(KeyNamesEnum.DATACENTER_NUM_VM.getKey(),
                            vms.toString());
                    datacenterList.add(propertyMap);
                } else {
                    Trace.logError(TRACE_CONTEXT + "getDatacenterInfo",
                            "Unable to get Hosts and VMs. Datastore is null");
                }
            }
            Trace.logInfo(TRACE_CONTEXT + "getDatacenterInfo", "A total of "
                    + datacenterList.size() + " Datacenters were collected.");
        } else {
            Trace.logError(TRACE_CONTEXT + "getDatacenterInfo", "Unable to get Datastores of VC");
        }
        ocs = null;
        queryObject.getPropertyMap().setProperty("DATACENTER", datacenterList);
    }

    /*
     * Method to implement for VMware vCenter Server
     */
    @Override
    public QueryObject getStatus() throws VsiException {
        // Writes 0 under "ROOT DEVICE" only when mngObjRef is non-null, and gives back the shared
        // queryObject with anything the collectors stored earlier.
        Trace.logInfo(TRACE_CONTEXT + "getStatus", "About to getStatus");

        if (mngObjRef != null) {
            queryObject.getPropertyMap().setProperty("ROOT DEVICE", 0);
        }

        return queryObject;
    }

    /*
     * Method to implement for VMware vCenter Server
     */
    @SuppressWarnings("unchecked")
    public QueryObject getStatusWithChildren() throws VsiException {
        // Records the root device value, then runs one recursive query over every HostSystem under
        // the root, asking for its name and connection state, and writes one status code per host,
        // using the host name as the key.
        Trace.logError(TRACE_CONTEXT + "getStatusWithChildren",
                "About to getStatusWithChildren");

        // save the status of Root device
        if (mngObjRef != null) {
            queryObject.getPropertyMap().setProperty("ROOT DEVICE", 0);
        }

        // get Hosts status inside of the vCenter
        PropertySpec spec = VMwareDataCollectorFilters.getSimplePropertySpec("HostSystem",
                new String[] { "name", "summary.runtime.connectionState" });
        PropertyFilterSpec filterSpec = VMwareDataCollectorFilters.getRecursiveFilter(
                mngObjRef, new PropertySpec[] { spec });

        ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr,
                new PropertyFilterSpec[] { filterSpec });

        if (Validation.isListValid(ocs)) {
            String objType;
            String hostName;
            int status = VSIConstantsInterface.STATUS_NOT_RESPONDING;
            HostSystemConnectionState connState = HostSystemConnectionState.notResponding;

            for (ObjectContent oc : ocs) {

                // oc.getObj() is dereferenced without a null check, unlike the per-item checks in
                // the collectors above.
                objType = oc.getObj().getType();

                // just save status for Host System
                if ("HostSystem".equalsIgnoreCase(objType)) {
                    hostName = null;
                    DynamicProperty[] dProps = oc.getPropSet();
                    if (Validation.isListValid(dProps)) {
                        for (DynamicProperty dProp : dProps) {
                            String propName = dProp.getName();
                            // get status of the Host
                            if ("summary.runtime.connectionState".equals(propName)) {
                                // The property value is cast to HostSystemConnectionState, so a
                                // value of any other type throws ClassCastException. The value
                                // maps as follows: connected gives STATUS_OK, and both
                                // disconnected and notResponding give STATUS_NOT_RESPONDING.
                                connState = (HostSystemConnectionState) dProp.getVal();
                                if ("connected".equalsIgnoreCase(connState.getValue())) {
                                    status = VSIConstantsInterface.STATUS_OK;
                                } else if ("disconnected".equalsIgnoreCase(connState
                                        .getValue())) {
                                    status = VSIConstantsInterface.STATUS_NOT_RESPONDING;
                                } else if ("notResponding".equalsIgnoreCase(connState
                                        .getValue())) {
                                    status = VSIConstantsInterface.STATUS_NOT_RESPONDING;
                                }
                            } else if ("name".equals(propName)) {
                                Trace.logInfo(TRACE_CONTEXT + "getStatusWithChildren",
                                        "Found status for Host: " + hostName + " status: "
                                                + connState.toString());
                                // The host name comes from the name property, and the trace line
                                // above it runs before this assignment.
                                hostName = dProp.getVal().toString();
                            }
                        }
                    }
                    // A host whose property set has no name is not written, so only named hosts
                    // show up as keys next to "ROOT DEVICE".
                    if (hostName != null) {
                        queryObject.getPropertyMap().setProperty(hostName, status);
                    }
                }
            }
        } else {
            Trace.logError(TRACE_CONTEXT + "getStatusWithChildren", "Unable to get Hosts of VC");
        }

        return queryObject;
    }

    /*
     * Method to collect Host information.
     */
    @SuppressWarnings("unchecked")
    private void getHostedHostsInfo() throws VsiException {

        // Puts three HostSystem specs (general, memory, processor) into one recursive filter, so
        // each host's ObjectContent carries all three property groups, and a single call to
        // interpretESXHostSystemInfo turns them into one map.
        Trace.logInfo(TRACE_CONTEXT + "getHostedHostsInfo", "About to getHostedHostsInfo");
        ArrayList hostList = new ArrayList();
        PropertySpec generalHostSpec = VMwareDataCollectorFilters.getSimplePropertySpec(
                "HostSystem", VMwareDataCollectorFilters.HOST_GENERAL_FILTER);
        PropertySpec memHostSpec = VMwareDataCollectorFilters.getSimplePropertySpec(
                "HostSystem", VMwareDataCollectorFilters.HOST_MEM_FILTER);
        PropertySpec procHostSpec = VMwareDataCollectorFilters.getSimplePropertySpec(
                "HostSystem", VMwareDataCollectorFilters.HOST_PROCESSOR_FILTER);

        PropertyFilterSpec filterSpec = VMwareDataCollectorFilters.getRecursiveFilter(
                mngObjRef, new PropertySpec[] { generalHostSpec, memHostSpec,
                        procHostSpec });

        ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr,
                new PropertyFilterSpec[] { filterSpec });

        if (Validation.isListValid(ocs)) {
            String objType;
            for (ObjectContent oc : ocs) {

                objType = oc.getObj().getType();
                if ("HostSystem".equalsIgnoreCase(objType)) {
                    PropertyMap propertyMap = VMwarePropertiesInterpreter
                            .interpretESXHostSystemInfo(oc);
                    // save default boot time for hosts that don't report a value
                    if (!propertyMap.containsKey(KeyNamesEnum.HOST_HW_BOOT_TIME.getKey())) {
                        propertyMap.setProperty(KeyNamesEnum.HOST_HW_BOOT_TIME.getKey(), null);
                    }
                    hostList.add(propertyMap);
                }
            }
        } else {
            Trace.logError(TRACE_CONTEXT + "getHostedHostsInfo", "Unable to get Hosts of VC");
        }
        // The list is stored even when the query fails validation, so "HOSTSYSTEM" is always set
        // after this topic, possibly to an empty list.
        queryObject.getPropertyMap().setProperty("HOSTSYSTEM", hostList);

        Trace.logInfo(TRACE_CONTEXT + "getHostedHostsInfo", "A total of " + hostList.size()
                + " Hosts were collected.");

    }

    /*
     * Method to collect Virtual Machine information.
     */
    @SuppressWarnings("unchecked")
    private void getHostedVmsInfo() throws VsiException {
        // Fetches every VirtualMachine under the root with VM_GENERAL_FILTER and maps each one
        // through interpretVMInfo. The host reference is then replaced by the host's name, and the
        // VM maps are stored under "VIRTUALMACHINE".
        Trace.logInfo(TRACE_CONTEXT + "getHostedVmsInfo", "About to getHostedVmsInfo");

        ArrayList vmList = new ArrayList();

        PropertySpec vmSpec = VMwareDataCollectorFilters.getSimplePropertySpec(
                "VirtualMachine", VMwareDataCollectorFilters.VM_GENERAL_FILTER);

        PropertyFilterSpec filterSpec = VMwareDataCollectorFilters.getRecursiveFilter(
                mngObjRef, new PropertySpec[] { vmSpec });

        ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr,
                new PropertyFilterSpec[] { filterSpec });

        if (Validation.isListValid(ocs)) {
            String objType;
            for (ObjectContent oc : ocs) {

                objType = oc.getObj().getType();

                // Only objects of type VirtualMachine are turned into maps. Templates are not
                // filtered out in this path, because isValidVirtualMachine is never called here.
                if ("VirtualMachine".equalsIgnoreCase(objType)) {

                    PropertyMap propertyMap = VMwarePropertiesInterpreter
                            .interpretVMInfo(oc);
                    // only add the VM if it was created correctly
                    if (propertyMap != null) {
                        // get the Host name
                        ManagedObjectReference host = (ManagedObjectReference) propertyMap
                                .removeProperty(KeyNamesEnum.HOST_NAME.getKey());
                        // The value taken out under HOST_NAME is cast to ManagedObjectReference,
                        // and any other type throws ClassCastException. When it is non-null,
                        // getManagedEntityName makes one more server call per VM to get the name
                        // that is put back under the same key. When it is null, only an info line
                        // is logged and HOST_NAME is not set again here.
                        if (host != null) {

                            String name = VMwareDataCollector.getManagedEntityName(srvMngr,
                                    host);
                            propertyMap.setProperty(KeyNamesEnum.HOST_NAME.getKey(), name);
                        } else {
                            Trace.logInfo(TRACE_CONTEXT + "getHostedVmsInfo",
                                    "Unable to get Host name of VM");
                        }

                        // add VM to the list
                        vmList.add(propertyMap);
                    }
                }
            }
        } else {
            Trace.logError(TRACE_CONTEXT + "getHostedVmsInfo",
                    "Unable to get Virtual Machines of VC");
        }
        vmSpec = null;
        filterSpec = null;
        ocs = null;
        queryObject.getPropertyMap().setProperty("VIRTUALMACHINE", vmList);

        Trace.logInfo(TRACE_CONTEXT + "getHostedVmsInfo", "A total of " + vmList.size()
                + " Virtual Machines were collected.");
    }

    /*
     * Method to collect getResourcePool information.
     */
    @SuppressWarnings("unchecked")
    private void getResourcePoolsInfo() throws VsiException {
        // Fetches every ResourcePool under the root with RESOURCE_POOL_FILTER. The
        // RESOURCE_POOL_PARENT reference in each interpreted map is swapped for the parent's name,
        // and the maps are stored under "RESOURCEPOOL".
        Trace.logInfo(TRACE_CONTEXT + "getResourcePoolsInfo",
                "About to getResourcePoolsInfo");

        ArrayList rpList = new ArrayList();

        PropertySpec rpSpec = VMwareDataCollectorFilters.getSimplePropertySpec(
                "ResourcePool", VMwareDataCollectorFilters.RESOURCE_POOL_FILTER);

        PropertyFilterSpec filterSpec = VMwareDataCollectorFilters.getRecursiveFilter(
                mngObjRef, new PropertySpec[] { rpSpec });

        ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr,
                new PropertyFilterSpec[] { filterSpec });

        if (Validation.isListValid(ocs)) {
            String objType;
            for (ObjectContent oc : ocs) {

                objType = oc.getObj().getType();

                if ("ResourcePool".equalsIgnoreCase(objType)) {

                    PropertyMap propertyMap = VMwarePropertiesInterpreter
                            .interpretResourcePoolInfo(oc);
                    // get the Parent Resource Pool Name
                    ManagedObjectReference host = (ManagedObjectReference) propertyMap
                            .removeProperty(KeyNamesEnum.RESOURCE_POOL_PARENT.getKey());
                    // The parent reference is cast to ManagedObjectReference and its name is
                    // resolved with one server call per pool, whatever type the parent has. A null
                    // parent leaves the key unset after removeProperty.
                    if (host != null) {

                        String name = VMwareDataCollector.getManagedEntityName(srvMngr,
                                host);
                        propertyMap.setProperty(KeyNamesEnum.RESOURCE_POOL_PARENT.getKey(),
                                name);
                    } else {
                        Trace.logInfo(TRACE_CONTEXT + "getHostedVmsInfo",
                                "Unable to get RESOURCE_POOL_PARENT of Resource Pool");
                    }

                    // add Resource Pool to the list
                    rpList.add(propertyMap);
                }
            }
        } else {
            Trace.logError(TRACE_CONTEXT + "getResourcePoolsInfo",
                    "Unable to get Resource Pools of VC");
        }
        rpSpec = null;
        filterSpec = null;
        ocs = null;
        // The list is stored even when the query fails validation, so "RESOURCEPOOL" is always
        // present after this topic.
        queryObject.getPropertyMap().setProperty("RESOURCEPOOL", rpList);

        Trace.logInfo(TRACE_CONTEXT + "getResourcePoolsInfo", "A total of " + rpList.size()
                + " Resource Pools were collected.");
    }

    /*
     * Method to verify if a VM is a Virtual Machine or is a Template. A VM query
     * can also return templates.
     */
    private boolean isValidVirtualMachine(ObjectContent vmOc) {
        // Returns true only for an object of type VirtualMachine that has a property whose name
        // contains "template" and whose value prints as "false", ignoring case. Example:
        // summary.config.template=false gives true. The same property set to true gives false, and
        // a VM with no such property gives false.
        String vmType = vmOc.getObj().getType();
        if ("VirtualMachine".equalsIgnoreCase(vmType)) {
            DynamicProperty[] vmProps = vmOc.getPropSet();
            if (Validation.isListValid(vmProps)) {
                for (DynamicProperty vmProp : vmProps) {
                    if (vmProp.getName() != null && vmProp.getName().indexOf("template") != -1) {
                        // Returns at the first template-named property whose value is false. A
                        // true value does not stop the loop, so a later matching property could
                        // still return true.
                        if (Boolean.FALSE.toString().equalsIgnoreCase(
                                vmProp.getVal().toString())) {
                            return Boolean.TRUE;
                        }
                    }
                }
            }
        }
        return Boolean.FALSE;
    }
}
