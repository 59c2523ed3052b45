/*
 * Collects inventory and status data for one Xen host, chosen by the query object's id, and writes
 * the results into the shared query object's property map. The constructor loads pool and host
 * data and resolves the host record once. That record is the state the per-host helpers read
 * afterwards. collectData walks the requested topics and sends each one to helpers that either
 * return a PropertyMap or list of PropertyMaps, or store their own results under keys such as
 * HOSTSYSTEM and VIRTUALMACHINE. getStatus reports host liveness under ROOT DEVICE and each
 * guest's power state under the guest's name, while most helpers log per-record failures and
 * return what they gathered.
 */
package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.externals.VSIConstantsInterface.CollectionTopicsEnum;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.HostCpu;
import com.xensource.xenapi.HostMetrics;
import com.xensource.xenapi.HostPatch;
import com.xensource.xenapi.Network;
import com.xensource.xenapi.PBD;
import com.xensource.xenapi.PIF;
import com.xensource.xenapi.SR;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VM;
import com.xensource.xenapi.VMGuestMetrics;
import com.xensource.xenapi.VMMetrics;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Builds on XenEntityCollector, whose queryObject, queryWrapper and xenConnection fields and load
 * and lookup helpers this class uses.
 */
public class XenHostCollector extends XenEntityCollector {
    // the xen host record
    private Host.Record hostRecord = null;

    /**
     * Prefix for every Trace context in this class; the constructor also stores it as
     * collectorType.
     */
    private static final String TRACE_CONTEXT = "VSI-XenHostCollector::";

    /**
     * Constructor
     * 
     * @throws VsiException
     */
    public XenHostCollector(QueryWrapper qw) throws VsiException {
        super(qw);
        // Pools and hosts are loaded before the host is looked up by the query object's id.
        loadPools();
        loadHosts();
        hostRecord = getHostRecord(queryObject.getObjectId());
        // An unknown id makes construction fail with VSI_COLLECTION_ENTITY_NOT_FOUND, so a
        // collector never exists without a host record.
        if (hostRecord == null) {
            String error = "Did not find Host in XenSystem with id: " + queryObject.getObjectId();
            Trace.logError(TRACE_CONTEXT + "XenHostCollector", error);
            VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_ENTITY_NOT_FOUND);
            throw vsiException;
        }
        this.collectorType = TRACE_CONTEXT;
    }

    /**
     * collectData - collects only the topics in the queryObject
     * 
     * @throws VsiException
     */
    @Override
    public QueryObject collectData() throws VsiException {
        Trace.logInfo(TRACE_CONTEXT + "collectData", "About to collectData.");
        // we are definitely interested (at least) in the requested topics
        // first get the topics requested
        ArrayList<CollectionTopicsEnum> topics = queryWrapper.getTopics();

        // If no topics given or requested 'hardware_all', collect everything
        if (topics.isEmpty()
                || topics.contains(CollectionTopicsEnum.TOPIC_HARDWARE_ALL)) {
            Trace.logInfo(TRACE_CONTEXT + "collectData",
                    "Topic list was empty or contained TOPIC_HARDWARE_ALL. Will collect all.");
            // Clearing the list and adding only TOPIC_HARDWARE_ALL makes the loop run once for the
            // full collection. Any other topics passed alongside it are dropped rather than
            // collected a second time.
            topics.clear();
            topics.add(CollectionTopicsEnum.TOPIC_HARDWARE_ALL);
        }

        // In any case, the first property returned is all hardware and
        // general information about the host system

        PropertyMap hostProperties = new PropertyMap();

        // cpuList ends up holding whatever the last processor-related topic read. hostProperties
        // keeps accumulating across all topics and is merged under HOSTSYSTEM after each one.
        ArrayList<PropertyMap> cpuList = new ArrayList();

        // Topics are handled in list order. A topic listed twice is collected twice, and an
        // unrecognised topic throws only after earlier topics have already written into
        // queryObject.
        for (CollectionTopicsEnum i : topics) {
            switch (i) {
            case TOPIC_HARDWARE_ALL:
                Trace
                        .logInfo(TRACE_CONTEXT + "collectData",
                                "TOPIC_HARDWARE_ALL requested");
                // The full collection merges general info and CPU totals but does not call
                // getHardwareMemory, which TOPIC_HARDWARE_GENERAL does.
                hostProperties.mergePropertyMaps(getHardwareGeneral());
                cpuList = getHardwareProcessors();
                // Totals are built only when at least one CPU was read, so a host with no readable
                // CPUs gets no CPU count keys in its host properties.
                if (cpuList.size() > 0)
                    hostProperties.mergePropertyMaps(buildCPUTotals(cpuList));
                queryObject.getPropertyMap().setProperty("HOSTSYSTEM PROCESSORS",
                        cpuList);
                queryObject.getPropertyMap().setProperty("DATASTORE", getStorageInformation());
                queryObject.getPropertyMap().setProperty("NETWORK", getNetworkInformation());
                queryObject.getPropertyMap().setProperty("VIRTUALMACHINE", getHostedVirtualMachines());
                break;

            case TOPIC_HARDWARE_GENERAL:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_HARDWARE_GENERAL requested");
                hostProperties.mergePropertyMaps(getHardwareGeneral());
                // getHardwareMemory starts from the same metrics interpretation that
                // getHardwareGeneral merged. It then adds the guest memory total and a console
                // figure with guest memory subtracted.
                hostProperties.mergePropertyMaps(getHardwareMemory());
                cpuList = getHardwareProcessors();
                if (cpuList.size() > 0)
                    hostProperties.mergePropertyMaps(buildCPUTotals(cpuList));
                queryObject.getPropertyMap().setProperty("HOSTSYSTEM PROCESSORS",
                        cpuList);
                break;

            case TOPIC_HARDWARE_PROCESSORS:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_HARDWARE_PROCESSORS requested");
                cpuList = getHardwareProcessors();
                // Only the first CPU's entry is merged into the host properties here, and no
                // totals are built; the full list still goes under HOSTSYSTEM PROCESSORS.
                if (cpuList.size() > 0)
                    hostProperties.mergePropertyMaps(cpuList.get(0));
                queryObject.getPropertyMap().setProperty("HOSTSYSTEM PROCESSORS",
                        cpuList);
                break;
            case TOPIC_HARDWARE_MEMORY:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_HARDWARE_MEMORY requested");
                hostProperties.mergePropertyMaps(getHardwareMemory());
                break;

            case TOPIC_HARDWARE_STORAGE:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_HARDWARE_STORAGE requested");
                queryObject.getPropertyMap().setProperty("DATASTORE", getStorageInformation());
                break;

            case TOPIC_HARDWARE_NETWORKING:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_HARDWARE_NETWORKING requested");
                queryObject.getPropertyMap().setProperty("NETWORK", getNetworkInformation());
                break;
            // The no-op topics below are accepted and logged, so they never reach the default
            // branch that throws.
            case TOPIC_HARDWARE_STORAGE_ADAPTERS:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_HARDWARE_STORAGE_ADAPTERS requested");
                // no-op
                break;

            case TOPIC_HARDWARE_NETWORK_ADAPTERS:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_HARDWARE_NETWORK_ADAPTERS requested");
                // no-op
                break;

            case TOPIC_HOSTED_HOSTS:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_HOSTED_HOSTS requested");
                // getHostedHostsInfo sets HOSTSYSTEM to a list covering every host. The merge at
                // the end of this iteration then passes this collector's accumulated host
                // properties under the same key.
                getHostedHostsInfo();
                break;

            case TOPIC_HOSTED_VIRTUAL_MACHINES:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_HOSTED_VIRTUAL_MACHINES requested");
                // Pool collections take their VMs from getAllVmRecords and store the list
                // themselves. Otherwise only this host's resident guests are listed.
                if (queryObject.isPoolCollect()) {
                    getAllHostedVirtualMachines();
                } else {
                    queryObject.getPropertyMap().setProperty("VIRTUALMACHINE", getHostedVirtualMachines());
                }
                break;

            case TOPIC_SOFTWARE_UPDATE:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_SOFTWARE_UPDATE requested");
                // loadHostPatches runs just before getSoftwareUpdateInfo, which looks the patch up
                // through getHostPatch.
                loadHostPatches();
                queryObject.getPropertyMap().setProperty("SOFTWARE UPDATES", getSoftwareUpdateInfo());
                break;

            case TOPIC_SOFTWARE_LICENSED_FEATURES:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_SOFTWARE_LICENSED_FEATURES requested");
                queryObject.getPropertyMap().setProperty("LICENSE FEATURES", getLicenseInfo());
                break;

            case TOPIC_SOFTWARE_DNS_ROUTING:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_SOFTWARE_DNS_ROUTING requested");
                // no-op
                break;

            case TOPIC_SOFTWARE_VM_START_STOP:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_SOFTWARE_VM_START_STOP requested");
                // no-op
                break;

            case TOPIC_SOFTWARE_SECURITY_PROFILE:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_SOFTWARE_SECURITY_PROFILE requested");
                // no-op
                break;

            case TOPIC_SOFTWARE_RESOURCE_ALLOC:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_SOFTWARE_RESOURCE_ALLOC requested");
                // no-op
                break;

            case TOPIC_SOFTWARE_RESOURCE_ALLOC_DRILL:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_SOFTWARE_RESOURCE_ALLOC_DRILL requested");
                // no-op
                break;

            case TOPIC_EVENTS:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_EVENTS requested");
                // no-op
                break;

            case TOPIC_TASKS:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_TASKS requested");
                // no-op
                break;

            case TOPIC_ALARMS_DEFINITION:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_ALARMS_DEFINITION requested");
                // no-op
                break;

            case TOPIC_ALARMS_TRIGGERED:
                Trace.logInfo(TRACE_CONTEXT + "collectData",
                        "TOPIC_ALARMS_TRIGGERED requested");
                // no-op
                break;

            // Reached by any enum value without a case above; the exception carries
            // VSI_COLLECTION_TOPIC_NOT_FOUND.
            default:
                String error = "Unknown topic requested: " + i;
                Trace.logError(TRACE_CONTEXT + "collectData", error);
                VsiException vsiException = new VsiException(error,
                        VSIConstantsInterface.VSI_COLLECTION_TOPIC_NOT_FOUND);
                throw vsiException;
            }

            // A new one-element list wraps the same hostProperties map on every iteration, so
            // HOSTSYSTEM receives it once per topic processed.
            ArrayList<PropertyMap> hosts = new ArrayList();
            hosts.add(hostProperties);
            queryObject.getPropertyMap()
                    .mergeProperties("HOSTSYSTEM", hosts);
            
            // Storage and network lists are fetched and merged after every topic, not only the
            // storage and networking topics, so each pass reads the host's SRs and networks again.
            queryObject.getPropertyMap()
            .mergeProperties("DATASTORE", getStorageInformation());
            queryObject.getPropertyMap()
            .mergeProperties("NETWORK", getNetworkInformation());
            
        }
        return queryObject;
    }

    /**
     * getHardwareGeneral - collects the general host information, the host
     * type (master or slave), the number of VMs and the host metrics
     */

    private PropertyMap getHardwareGeneral()
    {
        Trace.logInfo(TRACE_CONTEXT + "getHardware",
                "Retrieving general hardware information from xen server");
        PropertyMap hgProperties = new PropertyMap();

        try {
            // The interpreted host map replaces the empty one. If a later step throws, the partly
            // filled map is still returned; if interpretHostInfo itself throws, the empty map is
            // returned.
            hgProperties = XenPropertiesInterpreter.interpretHostInfo(hostRecord);
            String szHostType = "Slave";
            // Master status comes from a case-insensitive hostname match against the pool masters.
            if(isHostAMaster(hostRecord.hostname, getPoolMasters())) szHostType = "Master";
            hgProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_TYPE.getKey(),szHostType);
            hgProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_VMS.getKey(), Integer.toString(getVmCount(hostRecord)));
            
            // Host metrics are fetched from the server over xenConnection for this call.
            HostMetrics.Record metricsRecord = hostRecord.metrics.getRecord(xenConnection);
            hgProperties.mergePropertyMaps(XenPropertiesInterpreter.interpretHostMetricsInfo(metricsRecord));
            
        } catch (Exception ex) {
            Trace.logError(TRACE_CONTEXT
                    + "getHardwareGeneral()",
                    "Error reading host related record.  Exception: "
                            + ex.toString());
        }
        
        return hgProperties;
    }
    
    /**
     * Counts resident VMs that are neither templates nor the control domain. A VM whose record
     * cannot be read is logged and left out, so the count can fall below the number of residents.
     * Example: a control domain, one template and two guests give 2.
     */
    private int getVmCount(Host.Record record)
    {
        int vmCnt = 0;
            
        Iterator it = record.residentVMs.iterator();
        while (it.hasNext()) {
            try {
                VM vm = (VM) (it.next());
                VM.Record vmRecord = vm.getRecord(xenConnection);
                if (vmRecord.isATemplate == false && vmRecord.isControlDomain == false) {
                    vmCnt++;
                }
            }
            catch (Exception ex) {
                Trace.logError(TRACE_CONTEXT
                        + "calculate_vms", "Error reading vm record.  Exception: "
                        + ex.toString());
            }    
        }
        return vmCnt;
    }

    private ArrayList<PropertyMap> getHardwareProcessors() {
        
        ArrayList<PropertyMap> cpuList = new ArrayList<PropertyMap>();
            
        // A failure on any CPU ends the loop and returns the entries read so far.
        try {
            Iterator it = hostRecord.hostCPUs.iterator();
            while (it.hasNext()) {
                PropertyMap cpuProperties = new PropertyMap();
                // The same list size is written as both the physical CPU count and the core count
                // on every entry. With four host CPUs, each entry carries 4 for both.
                int nCpuCnt = hostRecord.hostCPUs.size(); 
                HostCpu hostCpu = (HostCpu) (it.next());
                HostCpu.Record cpuRecord = hostCpu.getRecord(xenConnection);
                cpuProperties = XenPropertiesInterpreter.interpretHostCpuRecord(cpuRecord);
                cpuProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey(), Integer.toString(nCpuCnt));
                cpuProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey(), Integer.toString(nCpuCnt));
                cpuList.add(cpuProperties);
            }
        } catch (Exception ex){
            Trace.logError(TRACE_CONTEXT
                    + "getHardwareGeneral()",
                    "Error reading host related record.  Exception: "
                            + ex.toString());
        }
        return cpuList;

    }
    
    /**
     * Adjusts the metrics-derived console memory by subtracting the bytes guest VMs actually use,
     * and adds the guest total in megabytes.
     */
    private PropertyMap getHardwareMemory()
    {
        PropertyMap memProperties = new PropertyMap();
        try {
            //Get the memory used for the console
            HostMetrics.Record metricsRecord = hostRecord.metrics.getRecord(xenConnection);
            memProperties = XenPropertiesInterpreter.interpretHostMetricsInfo(metricsRecord);
            Long vmMemoryUsage = new Long(0);
            Long vmMemoryUsageMB = new Long(0);
            
            //calculate the memory used for all VMs
            Iterator it = hostRecord.residentVMs.iterator();
            // Unlike getVmCount, one unreadable VM or VM metrics record ends the whole loop
            // through the outer catch. The map is then returned without either adjustment.
            while (it.hasNext()) {
                VM vm = (VM) (it.next());
                VM.Record vmRecord = vm.getRecord(xenConnection);
                if (vmRecord.isATemplate == false && vmRecord.isControlDomain == false) {
                    //Add VM memory used to total
                    VMMetrics.Record vmMetricsRecord = vmRecord.metrics.getRecord(xenConnection);
                    vmMemoryUsage = vmMemoryUsage + vmMetricsRecord.memoryActual;
                }
            }
            // Integer division by 1048576, the bytes in a MiB, truncates. Example: guests using
            // 536870912 and 268435456 bytes sum to 805306368 bytes, which gives 768.
            vmMemoryUsageMB = (vmMemoryUsage / 1048576);    //Convert BYTES to MB

            //Subtract memory used for VMs from memory used by the console. Summing them will equal "memory used".
            Long consoleMemoryUsage = Long.parseLong(memProperties.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey()).toString()) - vmMemoryUsage;
            // If the console key is missing or not a whole number, the parse above throws and
            // neither adjusted value is written. Example: a console value of 2147483648 minus
            // 805306368 stores 1342177280.
            memProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey(), consoleMemoryUsage.toString());
            memProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey(), vmMemoryUsageMB.toString());
            
        } catch (Exception ex) {
            Trace.logError(TRACE_CONTEXT
                    + "getHardwareGeneral()",
                    "Error reading host related record.  Exception: "
                            + ex.toString());
        }
        return memProperties;
    }
    
    /**
     * Builds one property map per host from getAllHostRecords and stores the list under HOSTSYSTEM
     * with setProperty.
     */
    private void getHostedHostsInfo() throws VsiException {
        Trace.logInfo(TRACE_CONTEXT + "getHostedHostsInfo",
                "Retrieving all host records from xen server");
        
        ArrayList<PropertyMap> hostList = new ArrayList();
        
        // The host metrics and CPU loads run before the per-record getHostMetricsRecord and
        // getHostCpuRecord lookups below.
        loadHostMetrics();
        loadHostCpus();
        ArrayList<Host.Record> records = getAllHostRecords();

        // Masters are fetched once and reused for every host in the loop.
        ArrayList<Host.Record> masters = getPoolMasters();
        
        for(int i=0; i < records.size(); i++) {
            try {
                PropertyMap hostProperties = new PropertyMap();
                // This local record shadows the field, so everything in the loop describes the
                // listed host, not the collector's own host.
                Host.Record hostRecord = records.get(i);
                //Create the host properties out of the record
                hostProperties = XenPropertiesInterpreter.interpretHostInfo(hostRecord);
                hostProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_VMS.getKey(), Integer.toString(getVmCount(hostRecord)));
                
                String szHostType = "Slave";
                if(isHostAMaster(hostRecord.hostname, masters)) szHostType = "Master";
                hostProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_TYPE.getKey(),szHostType);
                
                //add host metrics
                HostMetrics.Record metricsRecord = getHostMetricsRecord(hostRecord.metrics);
                hostProperties.mergePropertyMaps(XenPropertiesInterpreter.interpretHostMetricsInfo(metricsRecord));
    
                // Only the first CPU is interpreted. The physical CPU count is stored here as an
                // Integer object, whereas getHardwareProcessors stores it as a string.
                int iCpuCnt = 0;
                PropertyMap cpuProperties = new PropertyMap();
                Iterator it = hostRecord.hostCPUs.iterator();
                if (it.hasNext()) {
                    iCpuCnt = hostRecord.hostCPUs.size();
                    HostCpu hostCpu = (HostCpu) (it.next());
                    HostCpu.Record cpuRecord = getHostCpuRecord(hostCpu);
                    cpuProperties = XenPropertiesInterpreter.interpretHostCpuRecord(cpuRecord);
                    cpuProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey(), new Integer(iCpuCnt));
                }
                // A host without CPUs merges an empty map, so it is listed without CPU keys.
                hostProperties.mergePropertyMaps(cpuProperties);
                hostList.add(hostProperties);
            }catch (Exception ex) {
                // A failing host is logged and omitted, so the stored list can be shorter than the
                // record list.
                Trace.logError(TRACE_CONTEXT
                        + "getHostedHostsMachines", "Error reading Host.Record.  " +
                        "Exception: " + ex.toString());
            }
        }
        queryObject.getPropertyMap()
        .setProperty("HOSTSYSTEM", hostList);
        
        Trace
        .logInfo(TRACE_CONTEXT + "getHostedHostsInfo", "A total of " + hostList.size() + " Hosts were collected.");
    }
    
    /**
     * Lists the VMs from getAllVmRecords, each with its host name, guest metrics and metrics, and
     * stores the list under VIRTUALMACHINE.
     */
    private void getAllHostedVirtualMachines() throws VsiException {
        Trace
                .logInfo(TRACE_CONTEXT + "getHostedVmsInfo",
                        "Retrieving virtual machine records from xen server");
        ArrayList<PropertyMap> vmList = new ArrayList();
        // The three loads precede getAllVmRecords and the guest-metrics and metrics lookups inside
        // the loop.
        loadVMs();
        loadVMGuestMetrics();
        loadVMMetrics();
        ArrayList<VM.Record> records = getAllVmRecords();

        for(int i=0; i<records.size(); i++) {
            PropertyMap vmProperties = new PropertyMap();

            try {
                VM.Record vmRecord = records.get(i);
                //Create the vm properties out of the record
                vmProperties = XenPropertiesInterpreter.interpretVMInfo(vmRecord);

                //Get the host from the vm resident property
                Host.Record hostRecord = getHostRecord(vmRecord.residentOn);
                // When getHostRecord returns null for residentOn, the VM is still listed but
                // without HOST_NAME.
                if(hostRecord != null) {
                    vmProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey(),hostRecord.hostname);
                }
                //vm guest metrics
                VMGuestMetrics.Record vmGMRecord = getVMGuestMetricsRecord(vmRecord.guestMetrics);
                vmProperties.mergePropertyMaps(XenPropertiesInterpreter.interpretVMGuestMetricsInfo(vmGMRecord));
                
                //vm metrics
                VMMetrics.Record vmMetricsRecord = getVMMetricsRecord(vmRecord.metrics);
                vmProperties.mergePropertyMaps(XenPropertiesInterpreter.interpretVMMetricsInfo(vmMetricsRecord));
                
                //add this property to the list
                vmList.add(vmProperties);
            }catch (Exception ex) {
                // A failure in either metrics step drops the whole VM here. In
                // getHostedVirtualMachines those failures are caught separately and the VM is
                // kept.
                Trace.logError(TRACE_CONTEXT
                        + "getHostedVirtualMachines", "Error reading VM.Record.  " +
                        "Exception: " + ex.toString());
            }
        }
        //at this point the vm list must be set
        queryObject.getPropertyMap()
                .setProperty("VIRTUALMACHINE", vmList);

        Trace
                .logInfo(TRACE_CONTEXT + "getHostedVmsInfo", "A total of " + vmList.size() + " Virtual Machines were collected.");
    }

    /**
     * Lists this host's resident VMs, skipping templates and the control domain, and returns the
     * list for the caller to store.
     */
    private ArrayList<PropertyMap> getHostedVirtualMachines()
    {
        Trace
                .logInfo(TRACE_CONTEXT + "getHostVirtualMachines",
                        "Retrieving virtual machine records from xen server");
        ArrayList<PropertyMap> vmList = new ArrayList<PropertyMap>();
        
        //residentVMs
        Iterator it = hostRecord.residentVMs.iterator();
        while (it.hasNext()) {
            PropertyMap vmProperties = new PropertyMap();

            // next() sits outside the try, so only reading and interpreting the VM record is
            // guarded.
            VM vm = (VM) (it.next());

            try {
                VM.Record vmRecord = vm.getRecord(xenConnection);

                if (vmRecord.isATemplate == false && vmRecord.isControlDomain == false) {
                    //Create the vm properties out of the record
                    vmProperties = XenPropertiesInterpreter.interpretVMInfo(vmRecord);
                    //Add the host name
                    vmProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey(),hostRecord.hostname);
                    //add the guest metrics
                    try
                    {
                        // Guest metrics and metrics each have their own try, so a VM whose metrics
                        // cannot be read is still listed with its basic info and host name.
                        VMGuestMetrics.Record vmGMRecord = vmRecord.guestMetrics.getRecord(xenConnection);
                        vmProperties.mergePropertyMaps(XenPropertiesInterpreter.interpretVMGuestMetricsInfo(vmGMRecord));
                    }catch (Exception ex) {
                        Trace.logError(TRACE_CONTEXT
                                + "getHostVirtualMachines", "Failed to retrieve VM guest metrics. Error: " + ex.toString());
                    }
                    //add the metrics
                    try
                    {
                        VMMetrics.Record vmMetricsRecord = vmRecord.metrics.getRecord(xenConnection);
                        vmProperties.mergePropertyMaps(XenPropertiesInterpreter.interpretVMMetricsInfo(vmMetricsRecord));
                    }catch (Exception ex) {
                        Trace.logError(TRACE_CONTEXT
                                + "getHostVirtualMachines", "Failed to retrieve VM metrics. Error: " + ex.toString());
                    }

                    //add this property to the list
                    vmList.add(vmProperties);
                }
            }catch (Exception ex) {
                // A VM record that cannot be read is logged, and only that VM is skipped.
                Trace.logError(TRACE_CONTEXT
                        + "getHostedVirtualMachine", "Error reading VM.Record.  " +
                        "Exception: " + ex.toString());
            }
        }
        //at this point the vm list must be set
        return vmList;
    }
    
    /**
     * Returns true at the first master whose hostname matches the given one ignoring case. An
     * empty masters list gives false.
     */
    private boolean isHostAMaster(String hostname, ArrayList<Host.Record> masters)
    {
        boolean bMaster = false;
        for(int ix=0; ix<masters.size(); ix++){
            String mastername = masters.get(ix).hostname;
            if(mastername.equalsIgnoreCase(hostname)){
                //if the host is one of the masters, we know this is a host type of master
                bMaster = true;
                break;
            }
        }
        return bMaster;
    }
    
    /**
     * Follows each PBD attached to this host to its SR and interprets the SR record. Null maps are
     * skipped, and a failing PBD is logged and skipped; every other PBD adds one entry.
     */
    private ArrayList<PropertyMap> getStorageInformation() {

        Trace.logInfo(TRACE_CONTEXT + "getStorageInformation",
                "Retrieving storage information");
        ArrayList<PropertyMap> srList = new ArrayList<PropertyMap>();

        Iterator it = hostRecord.PBDs.iterator();
        while (it.hasNext()) {
            PBD pbd = (PBD) (it.next());
            try {
                SR sr = pbd.getSR(xenConnection);
                SR.Record srRecord = sr.getRecord(xenConnection);

                PropertyMap propMap = XenPropertiesInterpreter.interpretSRInfo(srRecord);
                if (propMap != null) {
                    srList.add(propMap);
                }

            } catch (Exception ex) {
                Trace.logError(TRACE_CONTEXT
                        + "getStorageRecord", "Error reading SR record.  " +
                        "Exception: " + ex.toString());
            }

        }
        
        return srList;

    }
    
    /**
     * Follows each PIF on this host to its network and interprets the network record. There is no
     * de-duplication, so two PIFs on one network give two entries.
     */
    private ArrayList<PropertyMap> getNetworkInformation() {

        Trace.logInfo(TRACE_CONTEXT + "getNetworkInformation",
                "Retrieving network information");
        
        ArrayList<PropertyMap> networkList = new ArrayList<PropertyMap>();

        Iterator it = hostRecord.PIFs.iterator();
        while (it.hasNext()) {
            PIF pif = (PIF) (it.next());
            try {
                Network network = pif.getNetwork(xenConnection);
                Network.Record networkRecord = network.getRecord(xenConnection);

                PropertyMap propMap = XenPropertiesInterpreter.interpretNetworkInfo(networkRecord);
                if (propMap != null) {
                    networkList.add(propMap);
                }

            } catch (Exception ex) {
                Trace.logError(TRACE_CONTEXT
                        + "getNetworkRecord", "Error reading Network record.  " +
                        "Exception: " + ex.toString());
            }

        }
        
        return networkList;

    }
    
    /**
     * getInProgressOperations
     * 
     * @throws VsiException
     */
    @Override
    public QueryObject getInProgressOperations() throws VsiException {

        // Returns the query object unchanged; no operations are collected for a Xen host.
        return queryObject;

    }
    
    /**
     * getStatus
     * Return the power status of just this system
     * Expected Properties:
     * 1. ROOT DEVICE (implicit from the queryObject) - driven from the xen Host status
     * 2. All of the VMs on this host, and their power state
     * 
     * @throws VsiException
     */
    @Override
    public QueryObject getStatus() throws VsiException {

        Trace
                .logInfo(TRACE_CONTEXT + "getStatus",
                        "Retrieving XEN status information");

        // Stays at STATUS_NOT_RESPONDING when the metrics report the host as not live, and in that
        // case no VM entries are written.
        int status = VSIConstantsInterface.STATUS_NOT_RESPONDING;

        //get the statuses
        try {
            HostMetrics.Record metricsRecord = hostRecord.metrics.getRecord(xenConnection);

            if(metricsRecord.live) {
                //is on
                status = VSIConstantsInterface.STATUS_OK;
                Trace.logInfo(TRACE_CONTEXT + "getStatus", "Found status for host: " + status);
                Iterator it = hostRecord.residentVMs.iterator();
                while (it.hasNext()) {

                    VM vm = (VM) (it.next());

                    try {
                        VM.Record vmRecord = vm.getRecord(xenConnection);

                        if (vmRecord.isATemplate == false && vmRecord.isControlDomain == false) {
                            //get the VM name
                            String szVmName = vmRecord.nameLabel;
                            // states other than paused, suspended or running keep 3
                            int powerStatus = VSIConstantsInterface.STATUS_VM_POWER_OFF;

                            if ((vmRecord.powerState == Types.VmPowerState.PAUSED)
                                    || (vmRecord.powerState == Types.VmPowerState.SUSPENDED))
                            {
                                powerStatus = VSIConstantsInterface.STATUS_VM_POWER_SUSPENDED;
                            }
                            else if (vmRecord.powerState == Types.VmPowerState.RUNNING)
                            {
                                powerStatus = VSIConstantsInterface.STATUS_VM_POWER_ON;
                            }

                            if(szVmName != null) {
                                //Found record
                                Trace.logInfo(TRACE_CONTEXT
                                        + "getStatus", "Found status for VM: " + szVmName + " status: " + vmRecord.powerState.toString());
                                // Each guest's power status is stored under its name label, so of
                                // two VMs sharing a label only the later one remains.
                                queryObject.getPropertyMap().setProperty(szVmName, powerStatus);
                            }
                        }
                    } catch (Exception ex) {
                        // A VM that cannot be read is logged and skipped without failing the
                        // status call.
                        Trace.logError(TRACE_CONTEXT
                                + "getStatus", "Unable to get status for a Virtual machine.");
                    }
                }
            }
        } catch (Exception ex) {
            // issue with getting the properties.  Throw an exception back
            // to the caller.
            String error = "Exception attempting to retrive properties from " +
            "XEN System. ";
            // A failure reading host metrics aborts getStatus with VSI_COLLECTION_GENERAL_ERROR,
            // so ROOT DEVICE is not set.
            Trace.logError(TRACE_CONTEXT + "getStatus()", error, ex);
            VsiException vsiException = new VsiException(error + ex.getMessage(),
                    VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);
            throw vsiException;

        }
            // ROOT DEVICE is written last, as either STATUS_OK or STATUS_NOT_RESPONDING.
            queryObject.getPropertyMap().setProperty("ROOT DEVICE", status);
        return queryObject;
    }
    
    /**
     * getSoftwareUpdateInfo()
     * Return the software update (patch) information of this host
     */
    private PropertyMap getSoftwareUpdateInfo() {
        Trace.logInfo(TRACE_CONTEXT + "getSoftwareUpdateInfo",
                "Retrieving software update information from xen server");

        // The last of this host's patches is reported; a host without patches gives an empty map.
        HostPatch.Record patchRecord = null;

        PropertyMap patchProperties = new PropertyMap();

        try {
            // The loop overwrites lastPatch on every element, so afterwards it holds the final
            // element of the patches collection, or null when the collection is empty.
            HostPatch lastPatch = null;
            for (Object patch : hostRecord.patches)
                lastPatch = (HostPatch) patch;
            // The patch is looked up by its UUID through getHostPatch. collectData calls
            // loadHostPatches just before this method.
            if (lastPatch != null)
                patchRecord = getHostPatch(lastPatch.getUuid(xenConnection));
            patchProperties = XenPropertiesInterpreter.
                    interpretHostPatchInfo(patchRecord);
        } catch (Exception ex) {
            // Any failure, including the UUID call, leaves the empty map created above.
            Trace.logError(TRACE_CONTEXT
                    + "getHardwareGeneral()",
                    "Error reading host related record.  Exception: "
                            + ex.toString());
        }
        return patchProperties;
    }

    /**
     * getLicenseInfo()
     * Return the license information of this host
     */
    private PropertyMap getLicenseInfo(){

        Trace.logInfo(TRACE_CONTEXT +"getLicenseInfo","About to getLicenseInfo");
        PropertyMap licProperties = new PropertyMap();

        try
        {
            // License data is interpreted straight from the host record; on failure the empty map
            // is returned.
            licProperties = XenPropertiesInterpreter.interpretHostLicenseInfo(hostRecord);
        }
        catch (Exception ex)
        {
                Trace.logError(TRACE_CONTEXT +"getLicenseInfo","Error getting license information" + ex.toString());
        }
        return licProperties;
    }

    /**
     * build a host totals for cpu info
     * 
     * @param cpuList
     * @return PropertyMap 
     */

    private PropertyMap buildCPUTotals(ArrayList cpuList) {

        // Combines per-CPU maps into one map. The CPU and core counts are both the list size.
        // Model, MHz and host model become comma-joined lists of distinct values, and usage MHz is
        // summed as a float.
        PropertyMap cpuTotals = new PropertyMap();
        String entry;
        int entryLen;
        int nCpuCnt = cpuList.size();

        cpuTotals.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey(),
                Integer.toString(nCpuCnt));
        cpuTotals.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey(),
                Integer.toString(nCpuCnt));
        // Model, MHz and host model start empty and usage starts at 0.0, so the appends and the
        // float sum below always find an existing value.
        cpuTotals.setProperty(
                VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MODEL.getKey(), "");
        cpuTotals.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(), "");
        cpuTotals.setProperty(
                VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(),
                "0.0");
        cpuTotals.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MODEL.getKey(), "");
        Iterator it = cpuList.iterator();
        while (it.hasNext()) {
            // Each entry must be a PropertyMap, and the string fields must be Strings, or the
            // casts throw.
            PropertyMap hostCpu = (PropertyMap) it.next();
            entry = (String) hostCpu.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MODEL.getKey());
            // A value is appended only if it is not already a substring of the joined text, and
            // the first value goes in without a comma. Example: models A, A, B give A,B, and a
            // value such as 240 after 2400 is skipped as well.
            if (entry != null
                    && cpuTotals.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MODEL.getKey()).toString().indexOf(entry) == -1) {
                entryLen = cpuTotals.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MODEL.getKey()).toString().length();
                cpuTotals.setProperty(
                        VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MODEL.getKey(),
                        cpuTotals.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MODEL.getKey())
                                + ((entryLen > 0) ? ("," + entry) : entry));
            }
            entry = (String) hostCpu.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MHZ.getKey());
            if (entry != null
                    && cpuTotals.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MHZ.getKey()).toString().indexOf(entry) == -1) {
                entryLen = cpuTotals.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MHZ.getKey()).toString().length();
                cpuTotals.setProperty(
                        VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(),
                        cpuTotals.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MHZ.getKey())
                                + ((entryLen > 0) ? ("," + entry) : entry));
            }
            // Usage is added only for CPUs that have the key. The value must parse as a float,
            // since nothing here catches a parse failure. Example: 120.5 and 80 give 200.5.
            if (hostCpu
                    .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey())) {
                Float entryUsage = new Float(Float.parseFloat(""
                        + hostCpu
                                .get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey()))
                        + Float
                                .parseFloat(""
                                        + cpuTotals
                                                .get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey())));
                cpuTotals.setProperty(
                        VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(),
                        "" + entryUsage);
            }
            // Host model is joined with the same substring and comma rule as the CPU model and
            // MHz.
            entry = (String) hostCpu.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MODEL.getKey());
            if (entry != null
                    && cpuTotals.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MODEL.getKey()).toString().indexOf(entry) == -1) {
                entryLen = cpuTotals.get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MODEL.getKey()).toString().length();
                cpuTotals
                        .setProperty(
                                VSIConstantsInterface.KeyNamesEnum.HOST_HW_MODEL.getKey(),
                                cpuTotals
                                        .get(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MODEL.getKey())
                                        + ((entryLen > 0) ? ("," + entry)
                                                : entry));
            }
        }
        return cpuTotals;
    }
}
