/*
 * Turns vSphere property-collector results (an ObjectContent holding DynamicProperty name/value
 * pairs) into PropertyMap entries keyed by KeyNamesEnum keys. The static maps, filled once by the
 * static initializer, translate property paths to keys for each object kind: host, network,
 * datastore, virtual machine, cluster and resource pool. Each interpret method first checks the
 * managed object's type with verifyObjectType, then walks the property set. Most values become
 * strings, some are kept as objects, and a few are reduced to counts or sums before
 * translatePropName picks the key. A failure on one property is logged and skipped, so callers can
 * receive a partial map; only a type mismatch escapes as VsiException.
 */
package com.valtarex.vsi.collection;

import static com.valtarex.vsi.utils.Validation.isListValid;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;
import com.vmware.vim25.ArrayOfClusterDrsMigration;
import com.vmware.vim25.ArrayOfHostVirtualNic;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfString;
import com.vmware.vim25.ArrayOfVirtualDevice;
import com.vmware.vim25.ClusterDrsMigration;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VmfsDatastoreInfo;

import java.util.HashMap;

/**
 * Holds no instance state: every method is static and reads only the shared translation maps
 * below.
 */
public class VMwarePropertiesInterpreter
{
    /**
     * Prefix for every Trace call; the method name is appended to it.
     */
    private static final String TRACE_CONTEXT = "VSI-VMwarePropertiesInterpreter::";

    /**
     * Each map is keyed by the property path exactly as it appears in DynamicProperty.getName().
     * translatePropName stores a property whose path is missing from the map under its raw path
     * instead of a KeyNamesEnum key.
     */
    public static HashMap<String, KeyNamesEnum> hostPropertyNames = new HashMap<String, KeyNamesEnum>();
    public static HashMap<String, KeyNamesEnum> networkPropertyNames = new HashMap<String, KeyNamesEnum>();
    public static HashMap<String, KeyNamesEnum> datastorePropertyNames = new HashMap<String, KeyNamesEnum>();
    public static HashMap<String, KeyNamesEnum> virtualMachinePropertyNames = new HashMap<String, KeyNamesEnum>();
    public static HashMap<String, KeyNamesEnum> clusterPropertyNames = new HashMap<String, KeyNamesEnum>();
    public static HashMap<String, KeyNamesEnum> resourcePoolPropertyNames = new HashMap<String, KeyNamesEnum>();

    /**
     * Runs once when the class is loaded, so the maps are complete before any interpret method can
     * look them up.
     */
    static
    {
        // ESXHost Static Variables
        hostPropertyNames.put("name", KeyNamesEnum.HOST_NAME);
        hostPropertyNames.put("config.network.dnsConfig.hostName", KeyNamesEnum.HOST_SW_DNS_NAME);
        hostPropertyNames.put("hardware.systemInfo.uuid", KeyNamesEnum.HOST_HW_UUID);
        hostPropertyNames.put("summary.config.product.version", KeyNamesEnum.HOST_HW_PRODUCT_VERSION);
        hostPropertyNames.put("summary.hardware.vendor", KeyNamesEnum.HOST_HW_VENDOR);
        hostPropertyNames.put("summary.hardware.model", KeyNamesEnum.HOST_HW_MODEL);
        hostPropertyNames.put("config.hyperThread.active", KeyNamesEnum.HOST_HW_HYPERTHREAD_ACTIVE);
        hostPropertyNames.put("summary.config.vmotionEnabled", KeyNamesEnum.HOST_HW_VMOTION_ENABLED);
        hostPropertyNames.put("summary.hardware.cpuMhz", KeyNamesEnum.HOST_HW_CPU_MHZ);
        hostPropertyNames.put("summary.hardware.cpuModel", KeyNamesEnum.HOST_HW_CPU_MODEL);
        hostPropertyNames.put("summary.hardware.numCpuCores", KeyNamesEnum.HOST_HW_NUM_CPU_CORES);
        hostPropertyNames.put("summary.runtime.connectionState", KeyNamesEnum.HOST_HW_CONN_STATE);
        // The host's "vm" reference array is replaced by its element count in
        // interpretESXHostSystemInfo, which is why it maps to a number-of-VMs key.
        hostPropertyNames.put("vm", KeyNamesEnum.HOST_HW_NUM_VMS);
        hostPropertyNames.put("summary.hardware.numNics", KeyNamesEnum.HOST_HW_NUM_NICS);
        hostPropertyNames.put("summary.hardware.numCpuPkgs", KeyNamesEnum.HOST_HW_NUM_PHY_CPU);
        hostPropertyNames.put("config.hyperThread.available", KeyNamesEnum.HOST_HW_HYPERTHREAD_ENABLED);
        // Like "vm", the datastore reference array is reduced to its length before it is stored.
        hostPropertyNames.put("datastore", KeyNamesEnum.HOST_HW_NUM_DATASTORES);
        hostPropertyNames.put("summary.hardware.memorySize", KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY);
        hostPropertyNames.put("config.consoleReservation.serviceConsoleReserved", KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY);
        hostPropertyNames.put("summary.hardware.numCpuThreads", KeyNamesEnum.HOST_HW_NUM_LOG_CPU);
        hostPropertyNames.put("summary.config.product.fullName", KeyNamesEnum.HOST_HW_VERSION);
        hostPropertyNames.put("summary.config.product.productLineId", KeyNamesEnum.HOST_PRODUCT_LINE_ID);
        hostPropertyNames.put("config.network.dnsConfig.domainName", KeyNamesEnum.HOST_SW_DNS_ROUTE_DOMAIN);
        hostPropertyNames.put("config.network.dnsConfig.dhcp", KeyNamesEnum.HOST_SW_DNS_ROUTE_DHCP_ENABLED);
        // These two indexed paths are built by interpretESXHostSystemInfo, which appends the array
        // index to "config.network.dnsConfig.address". Only the first two DNS servers get keys; a
        // third would be stored as "config.network.dnsConfig.address2".
        hostPropertyNames.put("config.network.dnsConfig.address0", KeyNamesEnum.HOST_SW_DNS_ROUTE_PRE_SERVER);
        hostPropertyNames.put("config.network.dnsConfig.address1", KeyNamesEnum.HOST_SW_DNS_ROUTE_ALT_SERVER);
        hostPropertyNames.put("config.network.consoleIpRouteConfig.defaultGateway", KeyNamesEnum.HOST_SW_DNS_ROUTE_CONSOLE_GATE);
        hostPropertyNames.put("config.network.ipRouteConfig.defaultGateway", KeyNamesEnum.HOST_SW_DNS_ROUTE_KERNEL_GATE);
        hostPropertyNames.put("config.autoStart.defaults.enabled", KeyNamesEnum.HOST_SW_VM_START_STOP_AUTO_ENABLED);
        hostPropertyNames.put("config.autoStart.defaults.startDelay", KeyNamesEnum.HOST_SW_VM_START_DELAY_SEC);
        hostPropertyNames.put("config.autoStart.defaults.stopDelay", KeyNamesEnum.HOST_SW_VM_STOP_DELAY_SEC);
        hostPropertyNames.put("config.autoStart.defaults.stopAction", KeyNamesEnum.HOST_SW_VM_STOP_ACTION);
        // The powerInfo value is stored as the returned object, not as a string.
        hostPropertyNames.put("config.autoStart.powerInfo", KeyNamesEnum.HOST_SW_VM_START_STOP_AUTO_TOTAL);
        hostPropertyNames.put("systemResources.config.cpuAllocation.reservation", KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_RESERVATION_MHZ);
        hostPropertyNames.put("systemResources.config.cpuAllocation.limit", KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_LIMIT_MHZ);
        hostPropertyNames.put("systemResources.config.memoryAllocation.reservation", KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_RESERVATION_MB);
        hostPropertyNames.put("systemResources.config.memoryAllocation.limit", KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB);
        hostPropertyNames.put("summary.quickStats.overallCpuUsage", KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ);
        hostPropertyNames.put("summary.quickStats.overallMemoryUsage", KeyNamesEnum.HOST_HW_MEM_USAGE_MB);
        hostPropertyNames.put("configStatus", KeyNamesEnum.HOST_HW_STATUS);
        hostPropertyNames.put("runtime.bootTime", KeyNamesEnum.HOST_HW_BOOT_TIME);
        // interpretESXHostSystemInfo also fills HOST_IP_ADDRESS itself from the first usable
        // console vnic address, so this key can be set that way too.
        hostPropertyNames.put("config.network.consoleVnic[\"key-vim.host.VirtualNic-vswif0\"].spec.ip.ipAddress", KeyNamesEnum.HOST_IP_ADDRESS);
        hostPropertyNames.put("summary.runtime.inMaintenanceMode", KeyNamesEnum.HOST_IN_MAINTENANCE_MODE);
        hostPropertyNames.put("config.network.consoleVnic", KeyNamesEnum.HOST_NETWORK_CONSOLE_VNIC);
        hostPropertyNames.put("config.network.vnic", KeyNamesEnum.HOST_NETWORK_VNIC);

        hostPropertyNames.put("config.product.name", KeyNamesEnum.HOST_HW_TYPE);

        // Network Property Mapping
        networkPropertyNames.put("name", KeyNamesEnum.HOST_HW_NETWORK_NAME);

        // Datastore Property Mapping
        datastorePropertyNames.put("summary.capacity", KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY);
        datastorePropertyNames.put("summary.freeSpace", KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY);
        datastorePropertyNames.put("summary.name", KeyNamesEnum.HOST_HW_DATASTORE_NAME);
        datastorePropertyNames.put("summary.type", KeyNamesEnum.HOST_HW_DATASTORE_TYPE);

        // Virtual Machine Property Mapping
        virtualMachinePropertyNames.put("summary.config.name", KeyNamesEnum.VM_NAME);
        virtualMachinePropertyNames.put("summary.config.numCpu", KeyNamesEnum.VM_NUM_CPU);
        virtualMachinePropertyNames.put("summary.config.memorySizeMB", KeyNamesEnum.VM_MEM_SIZE_MB);
        virtualMachinePropertyNames.put("summary.guest.ipAddress", KeyNamesEnum.VM_IP_ADDRESS);
        virtualMachinePropertyNames.put("summary.guest.hostName", KeyNamesEnum.VM_DNS_NAME);
        virtualMachinePropertyNames.put("summary.runtime.powerState", KeyNamesEnum.VM_POWER_STATE);
        // The device list is turned into the sum of all virtual disk capacities in KB by
        // interpretVMInfo, hence the storage-capacity key.
        virtualMachinePropertyNames.put("config.hardware.device", KeyNamesEnum.VM_STORAGE_CAP_KB);
        virtualMachinePropertyNames.put("guest.toolsStatus", KeyNamesEnum.VM_TOOLS);
        virtualMachinePropertyNames.put("guest.toolsVersion", KeyNamesEnum.VM_TOOLS_VERSION);
        virtualMachinePropertyNames.put("guest.guestState", KeyNamesEnum.VM_GUEST_STATE);
        // interpretVMInfo stores the recentTask value as the raw object.
        virtualMachinePropertyNames.put("recentTask", KeyNamesEnum.VM_ACTIVE_TASKS);
        // runtime.host and summary.runtime.host go to different keys: the first is stored as a
        // string and the second as the raw object.
        virtualMachinePropertyNames.put("runtime.host", KeyNamesEnum.VM_HOST_NAME);
        virtualMachinePropertyNames.put("summary.quickStats.overallCpuUsage", KeyNamesEnum.VM_CPU_USAGE_MHZ);
        virtualMachinePropertyNames.put("summary.quickStats.hostMemoryUsage", KeyNamesEnum.VM_MEM_USAGE_MB);
        virtualMachinePropertyNames.put("summary.quickStats.guestMemoryUsage", KeyNamesEnum.VM_GUEST_MEM_USAGE_MB);
        virtualMachinePropertyNames.put("config.uuid", KeyNamesEnum.VM_UUID);
        virtualMachinePropertyNames.put("config.guestFullName", KeyNamesEnum.VM_GUEST_OS);
        virtualMachinePropertyNames.put("config.annotation", KeyNamesEnum.VM_DESCRIPTION);
        virtualMachinePropertyNames.put("config.version", KeyNamesEnum.VM_VERSION);
        virtualMachinePropertyNames.put("summary.runtime.host", KeyNamesEnum.HOST_NAME);
        virtualMachinePropertyNames.put("summary.runtime.bootTime", KeyNamesEnum.VM_BOOT_TIME);
        virtualMachinePropertyNames.put("summary.runtime.suspendTime", KeyNamesEnum.VM_SUSPEND_TIME);
        virtualMachinePropertyNames.put("summary.runtime.numMksConnections", KeyNamesEnum.VM_NUM_ACTIVE_MKS);
        virtualMachinePropertyNames.put("summary.config.guestId", KeyNamesEnum.VM_CONFIG_GUEST_ID);
        virtualMachinePropertyNames.put("summary.runtime.memoryOverhead", KeyNamesEnum.VM_MEM_OVERHEAD);

        // Cluster Property Mapping
        clusterPropertyNames.put("name", KeyNamesEnum.CLUSTER_NAME);
        clusterPropertyNames.put("summary.totalMemory", KeyNamesEnum.CLUSTER_MEMORY_BY);
        clusterPropertyNames.put("summary.totalCpu", KeyNamesEnum.CLUSTER_CPU_RES_MHZ);
        clusterPropertyNames.put("summary.numHosts", KeyNamesEnum.CLUSTER_NUM_HOST);
        clusterPropertyNames.put("summary.numCpuCores", KeyNamesEnum.CLUSTER_PROCESSORS);
        clusterPropertyNames.put("configuration.dasConfig.enabled", KeyNamesEnum.CLUSTER_HA_ENABLED);
        clusterPropertyNames.put("configuration.drsConfig.enabled", KeyNamesEnum.CLUSTER_DRS_ENABLED);
        // Cluster migration history is reduced to the number of migrations before it is stored.
        clusterPropertyNames.put("migrationHistory", KeyNamesEnum.CLUSTER_MIGRATIONS);

        // ResourcePool Property Mapping
        resourcePoolPropertyNames.put("name", KeyNamesEnum.RESOURCE_POOL_NAME);
        // The parent value is kept as an object by interpretResourcePoolInfo rather than converted
        // with toString.
        resourcePoolPropertyNames.put("parent", KeyNamesEnum.RESOURCE_POOL_PARENT);
        resourcePoolPropertyNames.put("runtime.memory.overallUsage", KeyNamesEnum.RESOURCE_POOL_MEM_USAGE_BY);
        resourcePoolPropertyNames.put("runtime.memory.maxUsage", KeyNamesEnum.RESOURCE_POOL_MAX_MEM_USAGE_BY);
        resourcePoolPropertyNames.put("runtime.memory.reservationUsed", KeyNamesEnum.RESOURCE_POOL_RES_MEM_USAGE_BY);
        resourcePoolPropertyNames.put("runtime.memory.reservationUsedForVm", KeyNamesEnum.RESOURCE_POOL_VMRES_MEM_USAGE_BY);
        resourcePoolPropertyNames.put("runtime.cpu.overallUsage", KeyNamesEnum.RESOURCE_POOL_CPU_USAGE_MHZ);
        resourcePoolPropertyNames.put("runtime.cpu.maxUsage", KeyNamesEnum.RESOURCE_POOL_MAX_CPU_USAGE_MHZ);
        resourcePoolPropertyNames.put("runtime.cpu.reservationUsed", KeyNamesEnum.RESOURCE_POOL_RES_CPU_USAGE_MHZ);
        resourcePoolPropertyNames.put("runtime.cpu.reservationUsedForVm", KeyNamesEnum.RESOURCE_POOL_VMRES_CPU_USAGE_MHZ);
    }

    /**
     * The comparison ignores case, so "datastore" matches "Datastore". A null received type never
     * matches and so throws.
     */
    private static void verifyObjectType(String expected, String received) throws VsiException
    {
        if(!expected.equalsIgnoreCase(received))
        {
            StringBuilder error = new StringBuilder("Invalid type. Expecting: ");
            error.append(expected);
            error.append(" Received: ");
            error.append(received);
            Trace.logError(TRACE_CONTEXT + "interpretDatastoreInfo", error.toString());
            // Raised with the general collection error code; callers see this as the only checked
            // failure of the interpret methods.
            VsiException vsiException = new VsiException(error.toString(), VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR);
            throw vsiException;
        }
    }

    /**
     * Handles a Datastore's properties and expands the "info" value into separate location,
     * version, UUID and extent entries, depending on whether it is a VMFS or NAS info object.
     */
    public static PropertyMap interpretDatastoreInfo(ObjectContent oc) throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "interpretDatastoreInfo", "About to interpretDatastoreInfo OC");

        // Throws before any property is read if the object is not a Datastore.
        verifyObjectType("Datastore", oc.getObj().getType());

        // Declared outside the loop and reassigned in every branch that reaches the store below.
        Object propVal = "";
        PropertyMap propMap = new PropertyMap();
        DynamicProperty[] dProps;

        int counter = 0;
        dProps = oc.getPropSet();

        // When the property array fails isListValid, only an error is logged and the map comes
        // back with nothing added.
        if(isListValid(dProps))
        {
            for (DynamicProperty dProp : dProps)
            {
                String propName = dProp.getName();
                Trace.logFine(TRACE_CONTEXT + "interpretDatastoreInfo", "Processing property: " + propName);
                // The try sits inside the loop, so one bad property is logged and the loop moves
                // on to the next one.
                try
                {

                    if(dProp.getVal() != null)
                    {
                        if("info".equals(propName))
                        {
                            propVal = dProp.getVal();

                            // Neither instanceof branch matches other info types, and the info
                            // object is still stored below.
                            if( propVal instanceof com.vmware.vim25.VmfsDatastoreInfo) 
                            {
                                VmfsDatastoreInfo vinfo = (VmfsDatastoreInfo)dProp.getVal();

                                // For VMFS, the datastore URL becomes the location.
                                propMap.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_LOCATION.getKey(), vinfo.getUrl());
                                HostVmfsVolume hvf = vinfo.getVmfs();

                                propMap.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_BLOCK_SIZE_MB.getKey(), hvf.getBlockSizeMb());
                                propMap.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_VERSION.getKey(), hvf.getVersion());
                                // The VMFS volume UUID is stored under the VM_UUID key.
                                propMap.setProperty(KeyNamesEnum.VM_UUID.getKey(), hvf.getUuid());

                                // Every extent writes to the same two keys, so only the last
                                // extent's disk name and partition remain. If getExtent returns
                                // null, the loop throws NullPointerException, which the catch
                                // logs; entries already set stay, but the "info" entry itself is
                                // not stored.
                                HostScsiDiskPartition[] hscList = hvf.getExtent();
                                for(HostScsiDiskPartition hsc : hscList)
                                {
                                    propMap.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_DISKNAME.getKey(), hsc.getDiskName());
                                    propMap.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_PARTITION.getKey(), hsc.getPartition());
                                }
                            }
                            // A NAS datastore has no VMFS volume, so the location comes from the
                            // remote path and the server from the remote host.
                            if( propVal instanceof com.vmware.vim25.NasDatastoreInfo) 
                            {
                                NasDatastoreInfo ninfo = (NasDatastoreInfo)dProp.getVal();

                                HostNasVolume hnf = ninfo.getNas();

                                propMap.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_LOCATION.getKey(), hnf.getRemotePath());
                                propMap.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_SERVER.getKey(), hnf.getRemoteHost());
                                // The NAS volume object's hashCode, an int, is what ends up under
                                // the VM_UUID key for NAS datastores.
                                propMap.setProperty(KeyNamesEnum.VM_UUID.getKey(), hnf.hashCode());                                
                            }                            
                        }
                        else
                        {
                            // Every property other than "info" is stored as its toString form.
                            propVal = dProp.getVal().toString();
                        }
                    }
                    else
                    {
                        Trace.logInfo(TRACE_CONTEXT + "interpretDatastoreInfo", "Null value for property: " + propName);
                        // A missing value is stored as null under the translated key, so the key
                        // is still written.
                        propVal = null;
                    }
                    // "info" has no entry in datastorePropertyNames, so the raw info object is
                    // stored under the literal name "info" in addition to the expanded entries.
                    propMap.setProperty(translatePropName(propName,datastorePropertyNames), propVal);
                    counter++;
                }
                catch(Exception e)
                {
                    Trace.logError(TRACE_CONTEXT + "interpretDatastoreInfo", "Unable to property: " + propName + "Exception: " + e.toString());
                }
            }
        }
        else
        {
            Trace.logError(TRACE_CONTEXT + "interpretDatastoreInfo", "Unable to interpretDatastoreInfo. No DynamicProperty [] ");
        }
        return propMap;
    }

    /**
     * Same loop as interpretDatastoreInfo, but the "info" object is stored whole instead of
     * expanded. The datastore's UUID comes from its managed object id instead.
     */
    public static PropertyMap interpretHostDatastoreInfo(ObjectContent oc) throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "interpretDatastoreInfo", "About to interpretDatastoreInfo OC");

        verifyObjectType("Datastore", oc.getObj().getType());

        // Carries across iterations. A null-valued property is stored as null.
        Object propVal = "";
        PropertyMap propMap = new PropertyMap();
        DynamicProperty[] dProps;

        dProps = oc.getPropSet();

        if(isListValid(dProps))
        {
            for (DynamicProperty dProp : dProps)
            {
                String propName = dProp.getName();
                Trace.logFine(TRACE_CONTEXT + "interpretHostDatastoreInfo", "Processing property: " + propName);
                try
                {

                    // The VM_UUID write below happens for every property that gets this far,
                    // including null-valued ones.
                    if(dProp.getVal() != null)
                    {
                        if("info".equals(propName))
                        {
                            propVal = dProp.getVal();
                        }
                        else
                        {
                            propVal = dProp.getVal().toString();
                        }
                    }
                    else
                    {
                        Trace.logInfo(TRACE_CONTEXT + "interpretDatastoreInfo", "Null value for property: " + propName);
                        propVal = null;
                    }
                    propMap.setProperty(translatePropName(propName,datastorePropertyNames), propVal);                    
                    // The datastore's managed object id, the same for every property, serves as
                    // its UUID.
                    propMap.setProperty(KeyNamesEnum.VM_UUID.getKey(), oc.getObj().get_value());
                }
                catch(Exception e)
                {
                    Trace.logError(TRACE_CONTEXT + "interpretHostDatastoreInfo", "Unable to property: " + propName + "Exception: " + e.toString());
                }
            }
        }
        else
        {
            Trace.logError(TRACE_CONTEXT + "interpretDatastoreInfo", "Unable to interpretDatastoreInfo. No DynamicProperty [] ");
        }
        return propMap;
    }
    
    /**
     * Translates ResourcePool properties. Only "parent" keeps its object form; every other
     * non-null value becomes a string.
     */
    public static PropertyMap interpretResourcePoolInfo(ObjectContent oc) throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "interpretResourcePoolInfo", "About to interpretResourcePoolInfo OC");

        // Rejects anything that is not a ResourcePool before the properties are read.
        verifyObjectType("ResourcePool", oc.getObj().getType());

        // Carries across iterations. A null-valued property is stored as null.
        Object propVal = "";
        PropertyMap propMap = new PropertyMap();
        DynamicProperty[] dProps;

        dProps = oc.getPropSet();

        if(isListValid(dProps))
        {
            for (DynamicProperty dProp : dProps)
            {
                String propName = dProp.getName();
                Trace.logFine(TRACE_CONTEXT + "interpretResourcePoolInfo", "Processing property: " + propName);
                try
                {

                    if(dProp.getVal() != null)
                    {
                        // Kept as an object rather than a string, so callers can still use the
                        // parent reference itself.
                        if("parent".equals(propName))
                        {
                            propVal = dProp.getVal();
                        }
                        else
                        {
                            propVal = dProp.getVal().toString();
                        }
                    }
                    else
                    {
                        Trace.logInfo(TRACE_CONTEXT + "interpretResourcePoolInfo", "Null value for property: " + propName);
                        propVal = null;
                    }
                    // Unmapped resource pool properties land under their raw path, as
                    // translatePropName logs.
                    propMap.setProperty(translatePropName(propName,resourcePoolPropertyNames), propVal);
                }
                catch(Exception e)
                {
                    Trace.logError(TRACE_CONTEXT + "interpretHostDatastoreInfo", "Unable to process property: " + propName + "Exception: " + e.toString());
                }
            }
        }
        else
        {
            Trace.logError(TRACE_CONTEXT + "interpretResourcePoolInfo", "Unable to interpretResourcePoolInfo. No DynamicProperty [] ");
        }
        return propMap;
    }
    
    /**
     * Translates VirtualMachine properties. It sums disk capacities and keeps time, task and host
     * values as objects. It returns null instead of a map when a template flag is true.
     */
    public static PropertyMap interpretVMInfo(ObjectContent oc) throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "interpretVMInfo", "About to interpretVMInfo OC");

        verifyObjectType("VirtualMachine", oc.getObj().getType());

        // Carries across iterations. A null-valued property is stored as null.
        Object propVal = "";
        PropertyMap propMap = new PropertyMap();

        // Both time keys are set to null before the loop and are set again only if those
        // properties appear in the property set.
        propMap.setProperty(KeyNamesEnum.VM_SUSPEND_TIME.getKey(), null);
        propMap.setProperty(KeyNamesEnum.VM_BOOT_TIME.getKey(), null);

        DynamicProperty[] dProps;

        dProps = oc.getPropSet();

        if(isListValid(dProps))
        {
            for (DynamicProperty dProp : dProps)
            {
                String propName = dProp.getName();
                Trace.logFine(TRACE_CONTEXT + "interpretVMInfo", "Processing property: " + propName);
                try
                {

                    if(dProp.getVal() != null)                        
                    {
                        // The task list is stored unchanged as an object.
                        if("recentTask".equals(propName))
                        {
                            // TODO: Get the Description of the task with the corresponding UUID

                            propVal = dProp.getVal();
                        }
                        else if("config.hardware.device".equals(propName))
                        {
                            // The value is cast directly; a value of another type throws
                            // ClassCastException, which the catch logs, and the property is
                            // skipped.
                            ArrayOfVirtualDevice aovd = (ArrayOfVirtualDevice) dProp.getVal();
                            VirtualDevice[] vDeviceList = aovd.getVirtualDevice();

                            if (isListValid(vDeviceList))
                            {
                            	// Accumulates KB across all VirtualDisk entries. For example,
                            	// disks of 10485760 KB and 20971520 KB give "31457280". Devices
                            	// that are not disks, such as network cards, add nothing.
                            	Long totalDiskCap = new Long(0);
                                VirtualDisk vDisk;

                                for (VirtualDevice vDevice : vDeviceList)
                                {
                                    if (vDevice instanceof com.vmware.vim25.VirtualDisk)
                                    {
                                        if (vDevice != null)
                                        {
                                            vDisk = (VirtualDisk) vDevice;
                                            // getCapacityInKB is summed into the boxed Long, which
                                            // is unboxed and reboxed on each addition.
                                            totalDiskCap += vDisk.getCapacityInKB();
                                        }
                                    }
                                }
                                // The total is stored as a decimal string under VM_STORAGE_CAP_KB.
                                propVal = totalDiskCap.toString();
                            }
                            else
                            {
                                Trace.logInfo(TRACE_CONTEXT + "interpretVMInfo", "Unable to retrieve VirtualDevice Information.");
                            }
                        }
                        else if ("summary.runtime.bootTime".equals(propName))
                        {
                            // Boot time, suspend time and summary host are kept as returned
                            // objects, not strings.
                            propVal = dProp.getVal();
                        }
                        else if ("summary.runtime.suspendTime".equals(propName))
                        {
                            propVal = dProp.getVal();
                        }
                        else if ("summary.runtime.host".equals(propName))
                        {
                            propVal = dProp.getVal();
                        }
                        else
                        {
                            // A property whose name contains "template" (such as config.template)
                            // with a value of "true" in any case ends processing. The return
                            // happens inside the try, so the catch does not intercept it, and the
                            // caller gets null instead of a partially filled map.
                            if(propName != null && propName.indexOf("template") != -1 && 
                                    Boolean.TRUE.toString().equalsIgnoreCase(dProp.getVal().toString()))
                            {
                                return null;
                            }
                            propVal = dProp.getVal().toString();
                        }
                    }
                    else
                    {
                        Trace.logInfo(TRACE_CONTEXT + "interpretVMInfo", "Null value for property: " + propName);
                        propVal = null;
                    }
                    // The key comes from virtualMachinePropertyNames; unmapped names such as a
                    // template flag with value false are stored under their raw path.
                    propMap.setProperty(translatePropName(propName,virtualMachinePropertyNames), propVal);
                }
                catch(Exception e)
                {
                    Trace.logError(TRACE_CONTEXT + "interpretVMInfo", "Unable to process property: " + propName + "Exception: " + e.toString());
                }
            }
        }
        else
        {
            Trace.logError(TRACE_CONTEXT + "interpretVMInfo", "Unable to interpretVMInfo. No DynamicProperty [] ");
        }
        return propMap;
    }

    /**
     * Translates Network properties; every non-null value is stored as its string form.
     */
    public static PropertyMap interpretNetworkInfo(ObjectContent oc) throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "interpretNetworkInfo", "About to interpretNetworkInfo OC");

        // Rejects anything that is not a Network before the properties are read.
        verifyObjectType("Network", oc.getObj().getType());

        // Carries across iterations. A null-valued property is stored as null.
        Object propVal = "";
        PropertyMap propMap = new PropertyMap();
        DynamicProperty[] dProps;

        dProps = oc.getPropSet();

        if(isListValid(dProps))
        {
            for (DynamicProperty dProp : dProps)
            {
                String propName = dProp.getName();
                Trace.logFine(TRACE_CONTEXT + "interpretNetworkInfo", "Processing property: " + propName);
                try
                {
                    if(dProp.getVal() != null)
                    {
                        propVal = dProp.getVal().toString();
                    }
                    else
                    {
                        Trace.logInfo(TRACE_CONTEXT + "interpretNetworkInfo", "Null value for property: " + propName);
                        propVal = null;
                    }
                    // Only "name" is mapped for networks; any other property keeps its raw path as
                    // the key.
                    propMap.setProperty(translatePropName(propName,networkPropertyNames), propVal);
                }
                catch(Exception e)
                {
                    Trace.logError(TRACE_CONTEXT + "interpretNetworkInfo", "Unable to process property: " + propName
                            + "Exception: " + e.toString());
                }
            }
        }
        else
        {
            Trace.logError(TRACE_CONTEXT + "interpretNetworkInfo", "Unable to interpretNetworkInfo. No DynamicProperty [] ");
        }
        return propMap;
    }

    /**
     * Translates HostSystem properties. It turns reference arrays into counts and splits DNS
     * addresses into indexed entries. It also derives the host IP from the console vnics.
     */
    public static PropertyMap interpretESXHostSystemInfo(ObjectContent oc) throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "interpretESXHostSystemInfo", "About to interpretESXHostSystemInfo OC");

        // Rejects anything that is not a HostSystem before the properties are read.
        verifyObjectType("HostSystem", oc.getObj().getType());

        // Carries across iterations. A null-valued property is stored as null.
        Object propVal = "";
        PropertyMap propMap = new PropertyMap();
        DynamicProperty[] dProps;

        dProps = oc.getPropSet();

        if(isListValid(dProps))
        {
            for (DynamicProperty dProp : dProps)
            {
                String propName = dProp.getName();
                Trace.logFine(TRACE_CONTEXT + "interpretESXHostSystemInfo", "Processing property: " + propName);
                try
                {
                    if(dProp.getVal() != null)
                    {
                        // The count starts at "0" so a host whose reference list is null is
                        // reported as having no VMs; with three VMs the stored value is "3".
                        if("vm".equals(propName))
                        {                            
                            propVal = "0"; 
                            ArrayOfManagedObjectReference aomor  = (ArrayOfManagedObjectReference) dProp.getVal();
                            ManagedObjectReference[]  mof = aomor.getManagedObjectReference();
                                                        
                            if (mof != null)
                            {
                                propVal = Integer.toString(mof.length);
                            }
                        }                        
                        else if("datastore".equals(propName))
                        {
                            // Unlike "vm", there is no null check here. A null reference list
                            // throws NullPointerException, which the catch logs, and the datastore
                            // count is not stored.
                            ArrayOfManagedObjectReference aomor  = (ArrayOfManagedObjectReference) dProp.getVal();
                            propVal =  Integer.valueOf(aomor.getManagedObjectReference().length).toString();
                        }
                        else if ("config.network.dnsConfig.address".equals(propName))
                        {
                            ArrayOfString aos = (ArrayOfString)dProp.getVal();
                            String[] addresses = aos.getString();
                            for(int i = 0; i < addresses.length; i++)
                            {
                                propMap.setProperty(translatePropName(propName + i,hostPropertyNames), addresses[i]);
                            }
                            // Skips the common store at the bottom, because the unindexed path
                            // would otherwise be written under its raw name with a stale propVal.
                            continue;
                        }
                        else if("config.autoStart.powerInfo".equals(propName))
                        {
                            // powerInfo, bootTime and vnic values are kept as returned objects,
                            // not strings.
                            propVal = dProp.getVal();
                        }
                        else if("runtime.bootTime".equals(propName))
                        {
                            propVal = dProp.getVal();
                        }
                        else if("config.network.vnic".equals(propName))
                        {
                            propVal = dProp.getVal();
                        }
                        else if("config.network.consoleVnic".equals(propName))
                        {
                            propVal = dProp.getVal();
                            // The vnic array is stored before the IP scan. If the scan then
                            // throws, for example on a vnic without spec or IP, the array entry
                            // stays and only the IP is missing.
                            propMap.setProperty(translatePropName(propName,hostPropertyNames), propVal);

                            String szIpAddr = "";
                            ArrayOfHostVirtualNic arConsoleVnic = (ArrayOfHostVirtualNic)propVal;
                            HostVirtualNic[] consoleVnic = arConsoleVnic.getHostVirtualNic();

                            if(consoleVnic != null)
                            {
                                for(int i = 0; i < consoleVnic.length; i++)
                                {
                                    HostVirtualNic hvn = consoleVnic[i];
                                    szIpAddr = hvn.getSpec().getIp().getIpAddress();
                                    if(szIpAddr != null && !szIpAddr.equals("") && !szIpAddr.equals("0.0.0.0"))
                                    {
                                        propMap.setProperty(KeyNamesEnum.HOST_IP_ADDRESS.getKey(), szIpAddr);
                                        break;
                                    }
                                }
                            }
                            // The vnic array was already stored above, so the common store is
                            // skipped.
                            continue;
                        }
                        else
                        {
                            propVal = dProp.getVal().toString();
                        }
                    }
                    else
                    {
                        Trace.logInfo(TRACE_CONTEXT + "interpretESXHostSystemInfo", "Null value for property: " + propName);
                        propVal = null;
                    }
                    // The common store for every branch that did not continue, including
                    // null-valued properties, which are stored as null.
                    propMap.setProperty(translatePropName(propName,hostPropertyNames), propVal);
                }
                catch(Exception e)
                {
                    Trace.logError(TRACE_CONTEXT + "interpretESXHostSystemInfo", "Unable to process property: " + propName
                            + "Exception: " + e.toString());
                }
            }
        }
        else
        {
            Trace.logError(TRACE_CONTEXT + "interpretESXHostSystemInfo", "Unable to interpretESXHostSystemInfo. No DynamicProperty [] ");
        }
        return propMap;
    }

    /**
     * Translates ClusterComputeResource properties; the migration history is reduced to a count
     * and everything else becomes a string.
     */
    public static PropertyMap interpretClusterInfo(ObjectContent oc) throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "interpretClusterInfo", "About to interpretClusterInfo OC");

        // Rejects anything that is not a ClusterComputeResource before the properties are read.
        verifyObjectType("ClusterComputeResource", oc.getObj().getType());

        // Carries across iterations. A null-valued property is stored as null.
        Object propVal = "";
        PropertyMap propMap = new PropertyMap();
        DynamicProperty[] dProps;

        dProps = oc.getPropSet();

        if(isListValid(dProps))
        {
            for (DynamicProperty dProp : dProps)
            {
                String propName = dProp.getName();
                Trace.logFine(TRACE_CONTEXT + "interpretClusterInfo", "Processing property: " + propName);
                try
                {

                    if(dProp.getVal() != null)
                    {
                        if("migrationHistory".equals(propName))
                        {
                            ArrayOfClusterDrsMigration aocdm = (ArrayOfClusterDrsMigration)dProp.getVal();
                            // Defaults to "0" so a null migration array still yields a count; five
                            // migrations give "5".
                            propVal = "0";
                            ClusterDrsMigration[] cdm  =  aocdm.getClusterDrsMigration();

                            if (cdm != null)
                            {
                                propVal = Integer.toString(aocdm.getClusterDrsMigration().length);
                            }
                        }                        
                        else
                        {
                            propVal = dProp.getVal().toString();
                        }
                    }
                    else
                    {
                        Trace.logInfo(TRACE_CONTEXT + "interpretClusterInfo", "Null value for property: " + propName);
                        propVal = null;
                    }
                    // The key comes from clusterPropertyNames, or the raw path when the name is
                    // unmapped.
                    propMap.setProperty(translatePropName(propName,clusterPropertyNames), propVal);
                }
                catch(Exception e)
                {
                    Trace.logError(TRACE_CONTEXT + "interpretClusterInfo", "Unable to process property: " + propName
                            + "Exception: " + e.toString());
                }
            }
        }
        else
        {
            Trace.logError(TRACE_CONTEXT + "interpretClusterInfo", "Unable to interpretClusterInfo. No DynamicProperty [] ");
        }
        return propMap;
    }

    /**
     * Returns the mapped KeyNamesEnum key, or the untouched property name when the map has no
     * entry. A null name is absent from every map, so it comes back as null.
     */
    private static String translatePropName(final String propName, HashMap<String, KeyNamesEnum> propertyNamesMap )
    {
        String translatedName = propName;
        if(propertyNamesMap.containsKey(propName))
        {
            translatedName = propertyNamesMap.get(propName).getKey();
        }
        else
        {
            Trace.logInfo(TRACE_CONTEXT + "translatePropName", "Property: " + propName + " not found in translation map. Will use the property itself.");
        }
        return translatedName;
    }
}
