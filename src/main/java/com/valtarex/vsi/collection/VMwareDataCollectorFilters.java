package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;

/**
 * Builds PropertyFilterSpec objects for the vSphere PropertyCollector. Each holds PropertySpecs,
 * which say which paths to read for objects of a given type, and ObjectSpecs, which say where to
 * start and which traversals to follow. Every path in the arrays below must be valid for the type
 * it is paired with, or the collector rejects the whole filter with InvalidProperty.
 */
public class VMwareDataCollectorFilters
{
    private static final String TRACE_CONTEXT = "VSI-VMwareDataCollectorFilters::";
    
    // filters that retrieve properties for the specified hosts
    public static final String[] HOST_RES_ALLOC_FILTER = {"systemResources.config.cpuAllocation.reservation", "systemResources.config.cpuAllocation.limit", 
                                                          "systemResources.config.memoryAllocation.reservation", "systemResources.config.memoryAllocation.limit"};
    public static final String[] HOST_START_STOP_FILTER = {"config.autoStart.defaults.enabled", "config.autoStart.defaults.stopAction", 
                                                          "config.autoStart.defaults.startDelay", "config.autoStart.defaults.stopDelay", "config.autoStart.powerInfo"};
    public static final String[] HOST_DNS_ROUTE_FILTER = {"config.network.dnsConfig.address", "config.network.dnsConfig.dhcp", "config.network.dnsConfig.domainName",
                                                          "config.network.dnsConfig.hostName", "config.network.consoleIpRouteConfig.defaultGateway", 
                                                          "config.network.ipRouteConfig.defaultGateway"};
    /**
     * The memory limit path also appears in HOST_RES_ALLOC_FILTER, so both filters report the same
     * value.
     */
    public static final String[] HOST_MEM_FILTER = {"summary.hardware.memorySize", "config.consoleReservation.serviceConsoleReserved", "systemResources.config.memoryAllocation.limit"};
    public static final String[] HOST_GENERAL_FILTER = {"name", "summary.hardware.vendor", "summary.hardware.model", "summary.hardware.cpuModel", "summary.hardware.numNics",
                                                        "summary.hardware.numCpuCores", "summary.hardware.numCpuThreads", "summary.hardware.cpuMhz", 
                                                        "summary.runtime.inMaintenanceMode", "summary.runtime.connectionState", "config.network.dnsConfig.hostName", 
                                                        "summary.config.vmotionEnabled", "summary.config.product.fullName", "config.product.name", "config.hyperThread.active",
                                                        "config.network.vnic", "config.network.consoleVnic", "vm", "summary.quickStats.overallCpuUsage", 
                                                        "summary.quickStats.overallMemoryUsage", "configStatus", "runtime.bootTime", "datastore"};
    public static final String[] HOST_PROCESSOR_FILTER = {"summary.hardware.vendor", "summary.hardware.model", "summary.hardware.cpuModel", 
                                                          "summary.hardware.numCpuCores", "summary.hardware.numCpuThreads", "summary.hardware.numCpuPkgs",
                                                          "summary.hardware.cpuMhz", "config.hyperThread.available", "config.hyperThread.active"};
    
    
    // filters that retrieve properties for many different entities
    public static final String[] ALARM_FILTER = {"info.description", "info.entity", "info.name"};
    public static String[] COMP_RES_FILTER = {"name", "summary.totalMemory", "summary.totalCpu", "summary.numHosts", "summary.numCpuCores"};
    /**
     * The first five paths equal COMP_RES_FILTER. They are valid here because
     * ClusterComputeResource extends ComputeResource.
     */
    public static final String[] CLUSTER_FILTER = {"name", "summary.totalMemory", "summary.totalCpu", "summary.numHosts", "summary.numCpuCores", 
                                                   "configuration.dasConfig.enabled", "configuration.drsConfig.enabled", "migrationHistory"};
    public static final String[] VM_GENERAL_FILTER = {"summary.quickStats.guestMemoryUsage", "summary.quickStats.hostMemoryUsage", "summary.quickStats.overallCpuUsage", 
                                                      "summary.guest.ipAddress", "summary.guest.hostName", "summary.runtime.powerState", "summary.config.numCpu",
                                                      "summary.config.memorySizeMB", "summary.config.name", "summary.runtime.host", "summary.config.template",
                                                      "config.hardware.device", "config.guestFullName", "guest.toolsStatus", "guest.toolsVersion",
                                                      "guest.guestState", "summary.runtime.bootTime", "summary.runtime.suspendTime", "summary.runtime.numMksConnections",
                                                      "summary.runtime.memoryOverhead", "recentTask"};
    public static final String[] RESOURCE_POOL_FILTER = {"name", "parent", "runtime.memory.overallUsage", "runtime.memory.maxUsage", "runtime.memory.reservationUsed",
                                                         "runtime.memory.reservationUsedForVm", "runtime.cpu.overallUsage", "runtime.cpu.maxUsage",
                                                         "runtime.cpu.reservationUsed", "runtime.cpu.reservationUsedForVm"};
    public static final String[] DATASTORE_FILTER = {"summary.name", "summary.capacity", "summary.freeSpace", "summary.type", "info"};
    public static final String[] VM_DISCOVERY_FILTER = {"summary.config.name", "summary.guest.ipAddress", "summary.runtime.powerState",
                                                        "summary.config.template", "config.annotation", "config.uuid",
                                                        "config.version", "runtime.host", "config.guestFullName",
                                                        "summary.config.guestId"};
    /**
     * layoutEx.file lists the files that make up the VM.
     */
    public static final String[] VM_CONSOLE_FILTER = {"name", "layoutEx.file"};
    public static final String[] HOST_DISCOVERY_FILTER = {"name", "config.network.dnsConfig.hostName", "summary.config.product.version",
                                                          "summary.config.product.fullName", "summary.config.product.productLineId", 
                                                          "hardware.systemInfo.uuid", "summary.runtime.connectionState",
                                                          "summary.config.product.name", "config.network.vnic", "config.network.consoleVnic"};
    /**
     * These are properties of the AuthorizationManager, not of an inventory entity.
     */
    public static final String[] AUTHORIZATION_ROLES_FILTER = {"roleList", "description.privilege", "privilegeList"};
    /**
     * currentSession is a property of the SessionManager.
     */
    public static final String[] SESSION_MANAGER_FILTER = {"currentSession"};
    
    
    // this method creates a filter for the entity summary and the names of its networks
    public static PropertyFilterSpec getEntitySummaryFilter(ManagedObjectReference moRef, String[] filter)
    {
        Trace.logInfo(TRACE_CONTEXT + "getEntitySummaryFilter", "Create EntitySummaryFilter. ");
        
        // Create a specification to retrieve the requested entity properties.
        PropertySpec hostPropSpec = new PropertySpec();
        hostPropSpec.setType(moRef.getType());
        hostPropSpec.setPathSet(filter);

        // create another property spec to retrieve a Network's name
        PropertySpec networkPropSpec = new PropertySpec();
        networkPropSpec.setType("Network");
        networkPropSpec.setPathSet(new String[] {"name"});
        
        // create TraversalSpec to reach to the networks
        TraversalSpec networkTraversalSpec = new TraversalSpec();
        
        // setup the property traversal spec to navigate to the networks
        networkTraversalSpec.setType(moRef.getType());
        // The traversal type is taken from moRef, so it applies to the starting object whatever
        // its type, as long as that type has a "network" property. The ObjectSpec is not skipped,
        // so the result mixes the entity's own properties with one "name" per network, and callers
        // tell them apart by object type.
        networkTraversalSpec.setPath("network");
        
        // Now create Object Spec
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(moRef);
        oSpec.setSelectSet(new SelectionSpec[] {networkTraversalSpec});

        // Create PropertyFilterSpec using the PropertySpec and ObjectPec
        // created above.
        PropertyFilterSpec pfSpec = new PropertyFilterSpec();
        pfSpec.setPropSet(new PropertySpec[] {hostPropSpec, networkPropSpec});
        pfSpec.setObjectSet(new ObjectSpec[] {oSpec});
        
        return pfSpec;        
    }

    
    // this method creates a filter for the datastore 
    public static PropertyFilterSpec getDatastoreFilter(ManagedObjectReference moRef)
    {
    	Trace.logInfo(TRACE_CONTEXT + "getDatastoreFilter", "Create DatastoreFilter. ");
    	
    	// Create a specification to retrieve the datastore summary and info properties.
    	PropertySpec datastorePropSpec = new PropertySpec();
    	datastorePropSpec.setType("Datastore");
    	datastorePropSpec.setPathSet(DATASTORE_FILTER);
    	
    	// setup the property traversal spec to navigate to the datastore
    	TraversalSpec datastoreTraversalSpec = new TraversalSpec();
    	datastoreTraversalSpec.setType(moRef.getType());
    	datastoreTraversalSpec.setPath("datastore");
    	
    	// Now create Object Spec
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(moRef);
        // With skip set, moRef itself is not reported; only the datastores reached through its
        // "datastore" property come back. The traversal type is taken from moRef, so moRef must be
        // of a type that has that property.
        oSpec.setSkip(true);
        oSpec.setSelectSet(new SelectionSpec[] {datastoreTraversalSpec});

	    // Create PropertyFilterSpec using the PropertySpec and ObjectPec
	    // created above.
	    PropertyFilterSpec pfSpec = new PropertyFilterSpec();
	    pfSpec.setPropSet(new PropertySpec[] {datastorePropSpec});
	    pfSpec.setObjectSet(new ObjectSpec[] {oSpec});
	    
	    return pfSpec;
    }
    
    
    // Filter specification passing in only an end point managed object entity
    // (no traversals involved)
    public static PropertyFilterSpec getSimpleFilter(ManagedObjectReference moRef, String[] pathSet)
    {
        Trace.logInfo(TRACE_CONTEXT + "getSimpleFilter", "Create SimpleFilter. ");
        // Create a specification to retrieve the requested entity properties.
        PropertySpec hostPropSpec = new PropertySpec();
        hostPropSpec.setType(moRef.getType());
        hostPropSpec.setPathSet(pathSet);

        // Now create Object Spec
        ObjectSpec oSpec = new ObjectSpec();
        // With no select set, only moRef itself is read, and pathSet must be valid for moRef's
        // type.
        oSpec.setObj(moRef);

        // Create PropertyFilterSpec using the PropertySpec and ObjectPec
        // created above.
        PropertyFilterSpec pfSpec = new PropertyFilterSpec();
        pfSpec.setPropSet(new PropertySpec[] {hostPropSpec});
        pfSpec.setObjectSet(new ObjectSpec[] {oSpec});

        return pfSpec;
    }
    
    
    public static PropertyFilterSpec getInfoForVMsInHostFilter(ManagedObjectReference moRef, String[] pathSet)
    {
        Trace.logInfo(TRACE_CONTEXT + "getHostVMsFilter", "Create HostVMsFilter. ");
        // Create a specification to retrieve the requested VM properties.
        PropertySpec vmPropSpec = new PropertySpec();
        vmPropSpec.setType("VirtualMachine");
        vmPropSpec.setPathSet(pathSet);

        // setup the property traversal spec to navigate to the VMs
        TraversalSpec vmTraversalSpec = new TraversalSpec();
        
        vmTraversalSpec.setType("HostSystem");
        vmTraversalSpec.setPath("vm");

        // Now create Object Spec
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(moRef);
        // The traversal is typed HostSystem, so moRef must be a host; any other type yields no
        // objects. With skip set, only the host's VMs are returned, never the host.
        oSpec.setSkip(true);
        oSpec.setSelectSet(new SelectionSpec[] {vmTraversalSpec});

        // Create PropertyFilterSpec using the PropertySpec and ObjectPec
        // created above.
        PropertyFilterSpec pfSpec = new PropertyFilterSpec();
        pfSpec.setPropSet(new PropertySpec[] {vmPropSpec});
        pfSpec.setObjectSet(new ObjectSpec[] {oSpec});

        return pfSpec; 
    }
    
    
    public static PropertyFilterSpec getInfoForVMConsole(ManagedObjectReference moRef, String[] pathSet)
    {
        Trace.logInfo(TRACE_CONTEXT + "getInfosForVMConsole", "Create VMConsoleFilter. ");
        // Create a specification to retrieve the requested VM properties.
        PropertySpec vmPropSpec = new PropertySpec();
        vmPropSpec.setType("VirtualMachine");
        vmPropSpec.setPathSet(pathSet);

        // setup the property traversal spec to navigate to the VMs
        TraversalSpec vmTraversalSpec = new TraversalSpec();
        
        vmTraversalSpec.setType("HostSystem");
        vmTraversalSpec.setPath("vm");

        // Now create Object Spec
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(moRef);
        // Same shape as getInfoForVMsInHostFilter: moRef must be a HostSystem, and only its VMs
        // come back, each with the paths in pathSet.
        oSpec.setSkip(true);
        oSpec.setSelectSet(new SelectionSpec[] {vmTraversalSpec});

        // Create PropertyFilterSpec using the PropertySpec and ObjectPec
        // created above.
        PropertyFilterSpec pfSpec = new PropertyFilterSpec();
        pfSpec.setPropSet(new PropertySpec[] {vmPropSpec});
        pfSpec.setObjectSet(new ObjectSpec[] {oSpec});

        return pfSpec; 
    }
    
    
    public static PropertyFilterSpec getHostVMStartStopFilter(ManagedObjectReference moRef)
    {
    	Trace.logInfo(TRACE_CONTEXT + "getHostVMStartStopFilter", "Create HostVMStartStopFilter. ");
    	// create first Property Spec to find the VM names
        PropertySpec vmPropSpec = new PropertySpec();
        vmPropSpec.setType("VirtualMachine");
        // summary.vm gives each VM's own reference, which lets it be matched against the entries
        // of config.autoStart.powerInfo, which identify VMs by reference.
        vmPropSpec.setPathSet(new String[] {"summary.config.name", "summary.vm"});
        
        // setup the property traversal spec to navigate to the VMs
        TraversalSpec vmTraversalSpec = new TraversalSpec();
        vmTraversalSpec.setType("HostSystem");
        vmTraversalSpec.setPath("vm");

        // create specs for the HostSystem start/stop filter
        PropertySpec hostPropSpec = new PropertySpec();
        hostPropSpec.setType("HostSystem");
        hostPropSpec.setPathSet(VMwareDataCollectorFilters.HOST_START_STOP_FILTER);
        
        // Now create Object Spec
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(moRef);
        // The host is not skipped, so one retrieval returns the host's start/stop settings
        // together with the name and reference of each of its VMs.
        oSpec.setSelectSet(new SelectionSpec[] {vmTraversalSpec});

        // Create PropertyFilterSpec using the PropertySpec and ObjectPec
        // created above.
        PropertyFilterSpec pfSpec = new PropertyFilterSpec();
        pfSpec.setPropSet(new PropertySpec[] {hostPropSpec, vmPropSpec});
        pfSpec.setObjectSet(new ObjectSpec[] {oSpec});

        return pfSpec;  	
    }
    
    
    public static PropertyFilterSpec getHostStatusFilter(ManagedObjectReference moRef)
    {
    	Trace.logInfo(TRACE_CONTEXT + "getHostStatusFilter", "Create HostStatusFilter. ");
        PropertySpec vmPropSpec = new PropertySpec();
        vmPropSpec.setType("VirtualMachine");
        vmPropSpec.setPathSet(new String[] {"summary.runtime.powerState", "summary.config.name", "summary.runtime.numMksConnections"});
        
        // setup the property traversal spec to navigate to the VMs
        TraversalSpec vmTraversalSpec = new TraversalSpec();
        
        vmTraversalSpec.setType("HostSystem");
        vmTraversalSpec.setPath("vm");
        
        // create specs for the HostSystem status properties
        PropertySpec hostPropSpec = new PropertySpec();
        hostPropSpec.setType("HostSystem");
        hostPropSpec.setPathSet(new String[] {"summary.runtime.connectionState", "summary.runtime.inMaintenanceMode", "capability.rebootSupported"});
        
        // Now create Object Spec
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(moRef);
        // Not skipped, so the result holds the host's connection, maintenance and reboot state
        // plus each VM's power state, name and console connection count.
        oSpec.setSelectSet(new SelectionSpec[] {vmTraversalSpec});

        // Create PropertyFilterSpec using the PropertySpec and ObjectPec
        // created above.
        PropertyFilterSpec pfSpec = new PropertyFilterSpec();
        pfSpec.setPropSet(new PropertySpec[] {hostPropSpec, vmPropSpec});
        pfSpec.setObjectSet(new ObjectSpec[] {oSpec});
        
        return pfSpec;
    }
    
    
    public static PropertySpec getSimplePropertySpec(String type, String[] props)
    {
        Trace.logInfo("VSI-VMwareDataCollectorFilters::getSimplePropertySpec", "Create SimplePropertySpec. ");

        PropertySpec propSpec = new PropertySpec();
        
        propSpec.setType(type);
        // The paths are read on objects of this type or of any subtype reached by a traversal.
        propSpec.setPathSet(props);
        
        return propSpec;
    }
       
    
    /*
     * this method builds a complex filter specification to 
     * recurse from a root folder through its child folders to the datacenters,
     * and from there down to the VM folders, compute resources, hosts
     * and resource pools
     * */
    public static PropertyFilterSpec getRecursiveFilter(ManagedObjectReference moRef, PropertySpec[] pSpecArray)
    {
        Trace.logInfo(TRACE_CONTEXT + "getRecursiveFilter", "Create RecursiveFilter. ");
        // TraversalSpec to recurse through nested resource pools
        TraversalSpec resourcePool2resourcePool = new TraversalSpec();
        
        resourcePool2resourcePool.setType("ResourcePool");
        resourcePool2resourcePool.setPath("resourcePool");
        resourcePool2resourcePool.setName("resourcePoolRecurse");
        
        SelectionSpec resourcePoolRecurse = new SelectionSpec();
        resourcePoolRecurse.setName("resourcePoolRecurse");
        // The SelectionSpec points back to this TraversalSpec by name, so nested resource pools
        // are followed to any depth. Both names must stay identical, and each name must be unique
        // among the traversal specs of one filter.
        resourcePool2resourcePool.setSelectSet(new SelectionSpec[] {resourcePoolRecurse});
    
        TraversalSpec computeResource2resourcePool = new TraversalSpec();
        
        computeResource2resourcePool.setType("ComputeResource");
        computeResource2resourcePool.setPath("resourcePool");
        computeResource2resourcePool.setSelectSet(new SelectionSpec[] {resourcePool2resourcePool});
        
        TraversalSpec computeResource2host = new TraversalSpec();
        
        computeResource2host.setType("ComputeResource");
        // Hosts are reached only through a ComputeResource. VMs are never reached through hosts or
        // resource pools here, only through the vm folders.
        computeResource2host.setPath("host");
        
        TraversalSpec hostFolder2childEntity = new TraversalSpec();
        
        hostFolder2childEntity.setType("Folder");
        hostFolder2childEntity.setPath("childEntity");
        hostFolder2childEntity.setName("hostFolderRecurse");
        
        SelectionSpec hostFolderRecurse = new SelectionSpec();
        hostFolderRecurse.setName("hostFolderRecurse");
        // The two ComputeResource traversals only take effect on children that are
        // ComputeResources, and a ClusterComputeResource counts as one since it is a subtype.
        // Nested host folders are followed through the hostFolderRecurse reference instead.
        hostFolder2childEntity.setSelectSet(new SelectionSpec[] {hostFolderRecurse, computeResource2resourcePool, computeResource2host});
        
        // Construct DataCenter --> hostFolder traversal specification
        TraversalSpec dc2hostFolder = new TraversalSpec();
        
        dc2hostFolder.setType("Datacenter");
        dc2hostFolder.setPath("hostFolder");
        dc2hostFolder.setSelectSet(new SelectionSpec[] {hostFolder2childEntity});

        // Construct a Datacenter --> vmFolder traversal specification
        TraversalSpec vmFolder2childEntity = new TraversalSpec();

        vmFolder2childEntity.setType("Folder");
        vmFolder2childEntity.setPath("childEntity");
        vmFolder2childEntity.setName("vmFolderRecurse");

        SelectionSpec vmFolderRecurse = new SelectionSpec();
        vmFolderRecurse.setName("vmFolderRecurse");
        vmFolder2childEntity.setSelectSet(new SelectionSpec[] {vmFolderRecurse});

        TraversalSpec dc2vmFolder = new TraversalSpec();
        dc2vmFolder.setType("Datacenter");
        dc2vmFolder.setPath("vmFolder");
        dc2vmFolder.setSelectSet(new SelectionSpec[] {vmFolder2childEntity});
        
        // Now construct a Folder --> childEntity traversal specification
        TraversalSpec rootFolder2childEntity = new TraversalSpec();
        
        rootFolder2childEntity.setType("Folder");
        rootFolder2childEntity.setPath("childEntity");
        rootFolder2childEntity.setName("rootFolderRecurse");
        
        SelectionSpec rootFolderRecurse = new SelectionSpec();
        rootFolderRecurse.setName("rootFolderRecurse");
        // rootFolderRecurse walks nested folders, while dc2vmFolder and dc2hostFolder only fire on
        // children that are Datacenters. The root, vm and host folder specs share type and path
        // but need distinct names, because each selects a different set of further traversals.
        rootFolder2childEntity.setSelectSet(new SelectionSpec[] {rootFolderRecurse, dc2vmFolder, dc2hostFolder});
        
        // Create Object Specification
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(moRef);
        oSpec.setSelectSet(new SelectionSpec[] {rootFolder2childEntity});

        // Create PropertyFilterSpec using the PropertySpec and ObjectSpec
        PropertyFilterSpec pfSpec = new PropertyFilterSpec();

        // pSpecArray decides what is reported. Any object reached on the way whose type matches
        // one of its PropertySpecs comes back, including moRef itself, because the ObjectSpec is
        // not skipped.
        pfSpec.setPropSet(pSpecArray);
        pfSpec.setObjectSet(new ObjectSpec[] {oSpec});

        return pfSpec;
    }  

    
    /*
     * this method builds a complex filter specification to 
     * recurse starting from a datacenter, to a folder, to a compute resource,
     * to a host, to a resource pool. 
     * */
    public static PropertyFilterSpec getDatacenterRecursiveFilter(ManagedObjectReference moRef, PropertySpec[] pSpecArray)
    {
    	Trace.logInfo(TRACE_CONTEXT + "getDatacenterRecursiveFilter", "Create DatacenterRecursiveFilter. ");
    	// TraversalSpec to recurse through nested resource pools
        TraversalSpec resourcePool2resourcePool = new TraversalSpec();
        
        resourcePool2resourcePool.setType("ResourcePool");
        resourcePool2resourcePool.setPath("resourcePool");
        resourcePool2resourcePool.setName("resourcePoolRecurse");
        
        SelectionSpec resourcePoolRecurse = new SelectionSpec();
        resourcePoolRecurse.setName("resourcePoolRecurse");
        resourcePool2resourcePool.setSelectSet(new SelectionSpec[] {resourcePoolRecurse});
    
        TraversalSpec computeResource2resourcePool = new TraversalSpec();
        
        computeResource2resourcePool.setType("ComputeResource");
        computeResource2resourcePool.setPath("resourcePool");
        computeResource2resourcePool.setSelectSet(new SelectionSpec[] {resourcePool2resourcePool});
        
        TraversalSpec computeResource2host = new TraversalSpec();
        
        computeResource2host.setType("ComputeResource");
        computeResource2host.setPath("host");
        
        TraversalSpec hostFolder2childEntity = new TraversalSpec();
        
        hostFolder2childEntity.setType("Folder");
        hostFolder2childEntity.setPath("childEntity");
        hostFolder2childEntity.setName("hostFolderRecurse");
        
        SelectionSpec hostFolderRecurse = new SelectionSpec();
        hostFolderRecurse.setName("hostFolderRecurse");
        hostFolder2childEntity.setSelectSet(new SelectionSpec[] {hostFolderRecurse, computeResource2resourcePool, computeResource2host});
        
        // Construct DataCenter --> hostFolder traversal specification
        TraversalSpec dc2hostFolder = new TraversalSpec();
        
        dc2hostFolder.setType("Datacenter");
        dc2hostFolder.setPath("hostFolder");
        dc2hostFolder.setSelectSet(new SelectionSpec[] {hostFolder2childEntity});

        // Construct a Datacenter --> vmFolder traversal specification
        TraversalSpec vmFolder2childEntity = new TraversalSpec();

        vmFolder2childEntity.setType("Folder");
        vmFolder2childEntity.setPath("childEntity");
        vmFolder2childEntity.setName("vmFolderRecurse");

        SelectionSpec vmFolderRecurse = new SelectionSpec();
        vmFolderRecurse.setName("vmFolderRecurse");
        vmFolder2childEntity.setSelectSet(new SelectionSpec[] {vmFolderRecurse});

        TraversalSpec dc2vmFolder = new TraversalSpec();
        dc2vmFolder.setType("Datacenter");
        dc2vmFolder.setPath("vmFolder");
        dc2vmFolder.setSelectSet(new SelectionSpec[] {vmFolder2childEntity});
        
        // Create Object Specification
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(moRef);
        // Both traversals are typed Datacenter, so moRef must be a Datacenter. The ObjectSpec
        // starts them directly, with no folder walk above the datacenter.
        oSpec.setSelectSet(new SelectionSpec[] {dc2hostFolder, dc2vmFolder});

        // Create PropertyFilterSpec using the PropertySpec and ObjectSpec
        PropertyFilterSpec pfSpec = new PropertyFilterSpec();

        pfSpec.setPropSet(pSpecArray);
        pfSpec.setObjectSet(new ObjectSpec[] {oSpec});

        return pfSpec;    	
    }
    
    
    /*
     * this method builds a complex filter specification to 
     * recurse from a compute resource to a VirtualMachine
     * */
    public static PropertyFilterSpec getVMsInCompResFilter(ManagedObjectReference moRef)
    {
        Trace.logInfo(TRACE_CONTEXT + "getVMsInCompResFilter", "Create VMsInCompResFilter. ");
        // Only VirtualMachine objects match this spec, so the cluster and hosts passed through
        // contribute no properties.
        PropertySpec vmPropSpec = VMwareDataCollectorFilters.getSimplePropertySpec("VirtualMachine", new String[] {"name", "summary.config.template"});
        
        // setup the traversal from the compute resource object specified down to the host,
        // to each VM in the host, where each VM is retrieved using the specified property data
        // above
        // first traversal is from host to VM
        TraversalSpec vmTraversalSpec = new TraversalSpec();
        vmTraversalSpec.setType("HostSystem");
        vmTraversalSpec.setPath("vm");
        vmTraversalSpec.setSkip(false);
        
        // next traversal is from cluster to host
        TraversalSpec hostTraversalSpec = new TraversalSpec();
        hostTraversalSpec.setType("ClusterComputeResource");
        hostTraversalSpec.setPath("host");
        hostTraversalSpec.setSkip(true);
        
        // and in the host traversal spec, it must select (use) the vm object traversal 
        // in order to reach the VMs in the host
        hostTraversalSpec.setSelectSet(new SelectionSpec[] {vmTraversalSpec});

        // Now create Object Spec
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(moRef);
        // hostTraversalSpec has type ClusterComputeResource, so it is followed only when moRef is
        // a cluster. A plain ComputeResource matches nothing, and the result then holds no VMs.
        oSpec.setSelectSet(new SelectionSpec[] {hostTraversalSpec});

        // Create PropertyFilterSpec using the PropertySpec and ObjectPec
        // created above.
        PropertyFilterSpec pfSpec = new PropertyFilterSpec();
        pfSpec.setPropSet(new PropertySpec[] {vmPropSpec});
        pfSpec.setObjectSet(new ObjectSpec[] {oSpec});

        return pfSpec;
    }
    
    /* 
     * this method builds a complex filter specification to
     * recurse starting from a folder, to a folder ..., to a 
     * datacenter and down through its VM folders to all VMs
     * */
    public static PropertyFilterSpec getAllVMsFilter(ManagedObjectReference moRef, PropertySpec[] pSpecArray)
    {
        Trace.logInfo(TRACE_CONTEXT + "getRecursiveFilter", "Create RecursiveFilter. ");

        TraversalSpec vmFolder2childEntity = new TraversalSpec();

        vmFolder2childEntity.setType("Folder");
        vmFolder2childEntity.setPath("childEntity");
        vmFolder2childEntity.setName("vmFolderRecurse");

        SelectionSpec vmFolderRecurse = new SelectionSpec();
        vmFolderRecurse.setName("vmFolderRecurse");
        vmFolder2childEntity.setSelectSet(new SelectionSpec[] {vmFolderRecurse});

        TraversalSpec dc2vmFolder = new TraversalSpec();
        dc2vmFolder.setType("Datacenter");
        dc2vmFolder.setPath("vmFolder");
        dc2vmFolder.setSelectSet(new SelectionSpec[] {vmFolder2childEntity});
        
        // Now construct a Folder --> childEntity traversal specification
        TraversalSpec rootFolder2childEntity = new TraversalSpec();
        
        rootFolder2childEntity.setType("Folder");
        rootFolder2childEntity.setPath("childEntity");
        rootFolder2childEntity.setName("rootFolderRecurse");
        
        SelectionSpec rootFolderRecurse = new SelectionSpec();
        rootFolderRecurse.setName("rootFolderRecurse");
        rootFolder2childEntity.setSelectSet(new SelectionSpec[] {rootFolderRecurse, dc2vmFolder});
        
        // Create Object Specification
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(moRef);
        // Only the vm folder branch is followed, so hosts, clusters and resource pools are never
        // reached. Folders and datacenters passed through are reported too if their type appears
        // in pSpecArray.
        oSpec.setSelectSet(new SelectionSpec[] {rootFolder2childEntity});

        // Create PropertyFilterSpec using the PropertySpec and ObjectSpec
        PropertyFilterSpec pfSpec = new PropertyFilterSpec();

        pfSpec.setPropSet(pSpecArray);
        pfSpec.setObjectSet(new ObjectSpec[] {oSpec});

        return pfSpec;
    }  

}
