/*
 * Collects inventory, status and job data from a VMM server and the Hyper-V hosts and virtual
 * machines it manages. Each collector method loads a named PowerShell script through PSUtils,
 * fills script variables from the query object's address, unit name or object id, and parses the
 * key=value output into one map per record. The records become PropertyMap lists that are set or
 * merged on the inherited queryObject under keys such as HOSTSYSTEM, DATASTORE, NETWORK,
 * VIRTUALMACHINE and TASKS. collectData runs the requested topics in order, and getStatus sends
 * Hyper-V host and VM objects to getHyperVStatus or getVMStatus, which write a ROOT DEVICE code.
 * Every method writes into that one queryObject, so a later topic in the same call can replace or
 * add to lists that an earlier topic wrote.
 */
package com.valtarex.vsi.collection;

import static com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum.*;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.HostSystem;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VirtualCenter;
import com.valtarex.vsi.common.VirtualMachine;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.discover.HyperVDiscovery;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.externals.VSIConstantsInterface.CollectionTopicsEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;
import com.valtarex.vsi.utils.PSUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class HyperVSCVMMCollector extends HyperVEntityCollector
{
    /**
     * Prefix for every Trace call in the class; most calls append the method name so the log shows
     * where a message came from.
     */
    private final static String TRACE_CONTEXT = "VSI-HyperVSCVMMCollector::";
    /**
     * Names of the PowerShell scripts handed to PSUtils.getPSScript. Each collector method loads
     * one of them, and the status, datacenter, job, host and VM NIC methods put an add-PSSnapin
     * command in front of the loaded text before running it.
     */
    private final String GET_DATACENTER_SCRIPT = "getDataCenter.ps1";
    private final String GET_JOBS_SCRIPT = "getJobs.ps1";
    private final String GET_HOSTS_SCRIPT = "getHostedHosts.ps1";

    private final String GET_VMM_HOSTED_VMS_PS_SCRIPT = "getVMMHostedVMs.ps1";
    private final String GET_VMM_CLUSTERS_PS_SCRIPT = "getVMMClusters.ps1";
    private final String GET_HYPERV_HOSTED_VM_SCRIPT = "getVMMHostVMs.ps1";

    private final String GET_VM_STATUS_SCRIPT = "getVmStatusOnVMM.ps1";
    private final String GET_VMM_HYPERV_STATUS_PS_SCRIPT = "getHyperVStatusOnVMM.ps1";

    private final String GET_HARDWARE_GENERAL_PS_SCRIPT = "getVMMHyperVGeneral.ps1";
    private final String GET_HARDWARE_PROCESSORS_PS_SCRIPT = "getVMMHyperVProcessors.ps1";
    private final String GET_HARDWARE_MEMORY_PS_SCRIPT = "getVMMHyperVMemory.ps1";
    private final String GET_HARDWARE_NETWORKING_PS_SCRIPT = "getVMMHyperVNetworking.ps1";
    private final String GET_HARDWARE_NETWORKADAPTERS_PS_SCRIPT = "getVMMHyperVNetworkAdapters.ps1";
    private final String GET_HARDWARE_STORAGE_PS_SCRIPT = "getVMMHyperVStorage.ps1";
    private final String GET_VM_SUMMARY_SCRIPT = "getVMMVM.ps1";
    private final String GET_VM_RESOURCE_SCRIPT = "getVMMVMResources.ps1";
    private final String GET_VMNICS_SCRIPT = "getVMMVMNics.ps1";

    private final String GET_VMM_REMOTE_CONNECT_PORT = "getVMMRemoteConnectPort.ps1";

    /**
     * All three caption constants are 0. They can serve as switch case labels because each is a
     * final field initialized with a constant, and they select the records whose Title field
     * parses to 0.
     */
    @SuppressWarnings("unused")
    private final int VMM_DATACENTER_CAPTION = 0;

    @SuppressWarnings("unused")
    private final int VMM_JOBS_CAPTION = 0;

    @SuppressWarnings("unused")
    private final int VMM_HOSTS_CAPTION = 0;

    /**
     * Constructor for the HyperVSCVMMCollector class.
     * 
     * @throws VsiException
     */
    public HyperVSCVMMCollector(QueryWrapper qw) throws VsiException
    {
        // The wrapper supplies the topics that collectData reads and the query object that
        // getStatus checks through queryWrapper.
        super(qw);
    }

    /**
     * Dispatches each requested topic to its collector method and returns the shared queryObject
     * that holds every list those methods wrote.
     */
    @Override
    @SuppressWarnings("unchecked")
    public QueryObject collectData() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "collectData", "About to collectData.");

        //Get requested topics
        ArrayList<CollectionTopicsEnum> topics = queryWrapper.getTopics();
        //If topic list is empty or contains "TOPIC_HARDWARE_ALL", assume all topics requested (for now)
        if (topics.isEmpty() || topics.contains(CollectionTopicsEnum.TOPIC_HARDWARE_ALL))
        {
            Trace.logInfo(TRACE_CONTEXT + "collectData", "Topic list was empty or contained TOPIC_HARDWARE_ALL. Will collect all.");
            // Clearing before adding means the all-hardware topic runs only once, even when
            // specific topics were also listed. For example, [TOPIC_TASKS, TOPIC_HARDWARE_ALL]
            // becomes just [TOPIC_HARDWARE_ALL]. The list returned by getTopics is changed in
            // place.
            topics.clear();
            topics.add(CollectionTopicsEnum.TOPIC_HARDWARE_ALL);
        }
        //create HostSystem map to be populated below with HostSystem data and to be merged at the end
        PropertyMap hostProperties = new PropertyMap();
        ArrayList<PropertyMap> cpuList = new ArrayList<PropertyMap>(); 

        // Topics run in list order and each collector writes straight into queryObject. When two
        // topics write the same key, such as DATASTORE or HOSTSYSTEM PROCESSORS, the later one
        // decides what remains.
        for (CollectionTopicsEnum i : topics)
        {
            switch (i)
            {
            // The all-hardware topic collects datacenters, then managed hosts, then jobs.
            // getHostedHosts replaces HOSTSYSTEM, and hostProperties is merged into that key after
            // the loop.
            case TOPIC_HARDWARE_ALL:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HARDWARE_ALL requested");
                getDatacenterInfo();
                getHostedHosts();
                getTasksInfo();
                break;
            case TOPIC_DATACENTERS:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_DATACENTERS requested");
                getDatacenterInfo();
                break;
            case TOPIC_CLUSTERS:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_CLUSTERS requested");
                getClustersInfo();
                break;
            case TOPIC_HOSTED_HOSTS:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HOSTED_HOSTS requested");
                getHostedHosts();
                break;
            case TOPIC_HOSTED_VIRTUAL_MACHINES:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HOSTED_VIRTUAL_MACHINES requested");
                getVMMHostedVirtualMachines();
                break;
            case TOPIC_TASKS:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_TASKS requested");
                getTasksInfo();
                break;
            case TOPIC_HARDWARE_GENERAL:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HARDWARE_GENERAL requested");
                // The general topic merges its own one-element host list into HOSTSYSTEM at once,
                // separately from hostProperties. getHardwareGeneralPS also writes HOSTSYSTEM
                // PROCESSORS, DATASTORE and NETWORK as side effects.
                ArrayList<PropertyMap> hosts = new ArrayList<PropertyMap>();
                hosts.add(getHardwareGeneralPS());
                queryObject.getPropertyMap().mergeProperties("HOSTSYSTEM", hosts);
                break;
            case TOPIC_HARDWARE_MEMORY:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HARDWARE_MEMORY requested");
                // The memory and processor topics both stamp HOST_NAME with the unit name into
                // hostProperties, so the map merged after the loop is tied to that host. The
                // memory map from getHardwareMemoryPS is folded into it.
                hostProperties.setProperty(KeyNamesEnum.HOST_NAME.getKey(), queryWrapper.getQueryObject().getUnitName());
                hostProperties.mergePropertyMaps(getHardwareMemoryPS());
                break;
            case TOPIC_HARDWARE_PROCESSORS:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HARDWARE_PROCESSORS requested");
                hostProperties.setProperty(KeyNamesEnum.HOST_NAME.getKey(), queryWrapper.getQueryObject().getUnitName());
                // cpuList is replaced by the list from getHardwareProcessorsPS. Only its first
                // entry is merged into the host map, and that entry alone carries the processor
                // counts and the hyperthreading flag. An empty list merges nothing but is still
                // stored.
                cpuList = getHardwareProcessorsPS(); 
                if(cpuList.size() > 0)
                 hostProperties.mergePropertyMaps(cpuList.get(0));
                queryObject.getPropertyMap().setProperty("HOSTSYSTEM PROCESSORS", cpuList);
                break;
            case TOPIC_HARDWARE_STORAGE:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HARDWARE_STORAGE requested");
                // Both storage topics replace DATASTORE with the list returned by
                // getStorageInformationPS. That method has already merged the same disks into
                // DATASTORE.
                queryObject.getPropertyMap().setProperty( "DATASTORE", getStorageInformationPS());
                break;
            case TOPIC_HARDWARE_NETWORKING:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HARDWARE_NETWORKING requested");
                queryObject.getPropertyMap().setProperty( "NETWORKING", getHardwareNetworkingPS());
                break;
            case TOPIC_HARDWARE_STORAGE_ADAPTERS:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HARDWARE_STORAGE_ADAPTERS requested");
                queryObject.getPropertyMap().setProperty( "DATASTORE", getStorageInformationPS());
                break;
            case TOPIC_HARDWARE_NETWORK_ADAPTERS:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HARDWARE_NETWORK_ADAPTERS requested");
                queryObject.getPropertyMap().setProperty( "NETWORK ADAPTERS", getHardwareNetworkAdaptersPS());
                break;
            case TOPIC_HYPERV_VIRTUAL_MACHINES:
            	Trace.logInfo(TRACE_CONTEXT, "collectData() TOPIC_HYPERV_VIRTUAL_MACHINES requested");
                getHyperVHostedVMs();
                Trace.logInfo(TRACE_CONTEXT, "collectData() TOPIC_HYPERV_VIRTUAL_MACHINES request completed");
                break;
            // These settings and allocation topics, like TOPIC_VM_DATASTORE below, are accepted
            // but only logged, so they add nothing to queryObject.
            case TOPIC_VIRTUAL_SERVICE_SETTINGS:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_VIRTUAL_SERVICE_SETTINGS requested");
                break;
            case TOPIC_SOFTWARE_RESOURCE_ALLOC:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_SOFTWARE_RESOURCE_ALLOC requested");
                break;
            case TOPIC_SOFTWARE_RESOURCE_ALLOC_DRILL:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_SOFTWARE_RESOURCE_ALLOC_DRILL requested");
                break;
            case TOPIC_VM_SUMMARY:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_ VM_SUMMARY requested");
            	getVMSummary();
            	Trace.logInfo(TRACE_CONTEXT, "collectData() completed TOPIC_ VM_SUMMARY request");
                break;
            case TOPIC_VM_DATASTORE:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_VM_DATASTORE requested");
                break;
            case TOPIC_VM_DISK:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_VM_DISK requested");
                getVMDiskResourcesInfo();
            	Trace.logInfo(TRACE_CONTEXT, "collectData() TOPIC_VM_DISK request completed");
                break;
            case TOPIC_VM_NICS:
                Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_VM_NICS requested");
                getVMNicsInfo();
            	Trace.logInfo(TRACE_CONTEXT, "collectData() TOPIC_VM_NICS request completed");
                break;
            case TOPIC_VM_CONSOLE:
                Trace.logInfo(TRACE_CONTEXT , "collectData TOPIC_VM_CONSOLE requested");
                getVMConsoleInfo();
                break;
                // An unknown topic ends the loop with VSI_COLLECTION_TOPIC_NOT_FOUND. Lists that
                // earlier topics already wrote stay on queryObject, but collectData returns
                // nothing in that case.
                default:
                    String error = "Unknown topic requested: " + i;
                    Trace.logError(TRACE_CONTEXT + "collectData", error);
                    VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_TOPIC_NOT_FOUND);
                    throw vsiException;

            }
        }
        // After all topics, hostProperties is merged into HOSTSYSTEM even if no memory or
        // processor topic filled it, so an empty map is merged when neither ran.
        ArrayList<PropertyMap> hosts = new ArrayList<PropertyMap>();
        hosts.add(hostProperties);
        queryObject.getPropertyMap().mergeProperties("HOSTSYSTEM", hosts);
        
        return queryObject;
    }
    
    
    /**
     * Loads the general HostSystem properties of the Hyper-V host through the VMM server.
     * Also populates the queryObject's processor, datastore and network lists.
     * @return the HostSystem properties
     */
    private PropertyMap getHardwareGeneralPS()
    {
        Trace.logInfo(TRACE_CONTEXT, "::getHardwareGeneralPS()Retrieving HyperV general hardware information from VMM server using powershell");
        PropertyMap hostProperties = new PropertyMap();
        // Runs the general-hardware script against the VMM address with the host's unit name as
        // VM_Host, then reads only the first parsed record. If the script yields no record, get(0)
        // throws IndexOutOfBoundsException. A missing field makes the toString calls below throw
        // NullPointerException. Neither exception is caught here.
        PSUtils psUtils = new PSUtils();
        StringBuilder getVMsScript = psUtils.getPSScript(GET_HARDWARE_GENERAL_PS_SCRIPT, null);
        HashMap<String, String> scriptVars = new HashMap<String, String>();
        scriptVars.put("computer", queryObject.getAddress());
        scriptVars.put("VM_Host", queryObject.getUnitName());

        String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, null);

        final String key = "Title";
        final String keyValueSeparator = "=";
        ArrayList<HashMap<String, Object>> hostSummary = psUtils.processData(results, key, keyValueSeparator);
        ArrayList<PropertyMap> cpuList = null;
        ArrayList<PropertyMap> storageList = null;
        ArrayList<PropertyMap> networkList = null;
        //should be only 1 since only asked for 1
        HashMap<String,Object> summaryEntry = hostSummary.get(0);
    	String szHostName = "";
        // HOST_NAME is set only when Name is present and non-empty. Otherwise szHostName stays
        // empty and the DNS lookup below is skipped.
        if( summaryEntry.get("Name")!= null && !summaryEntry.get("Name").toString().isEmpty())
        {
        	szHostName = summaryEntry.get("Name").toString();
            hostProperties.setProperty(KeyNamesEnum.HOST_NAME.getKey(), szHostName);
        }
       //-------- retrieve ip  address
        if(!szHostName.isEmpty())
        {
        	List ipAddresses = new ArrayList();
			try {
				// getAllByName asks the resolver for every address of the host name, and the first
				// one returned becomes HOST_IP_ADDRESS. A failed lookup is only logged and leaves
				// the property unset.
				InetAddress[] ipList = InetAddress.getAllByName(szHostName);
				for(int i = 0; i < ipList.length; i++)
				{
					String ip = ipList[i].getHostAddress();
					ipAddresses.add(ip);
				}				
			} catch (UnknownHostException uhe) {
				Trace.logError(TRACE_CONTEXT+"getHardwareGeneralPS", "Failed getting ip address.  Error: " + uhe.toString());				
			}
			if (ipAddresses.size() > 0)
			{
		    	hostProperties.setProperty(KeyNamesEnum.HOST_IP_ADDRESS.getKey(),ipAddresses.get(0));	
			}
        }
    	
     // Set hardware general properties
     hostProperties.setProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey(), summaryEntry.get("TotalPhysicalMemory").toString());
     // NumberOfProcessors is stored as the core count. It also becomes numPhyPr below, which sets
     // how many entries cpuList receives.
     hostProperties.setProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey(), summaryEntry.get("NumberOfProcessors").toString());
     hostProperties.setProperty(KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey(), summaryEntry.get("NumberOfLogicalProcessors").toString());
     hostProperties.setProperty(KeyNamesEnum.HOST_SW_DNS_ROUTE_DOMAIN.getKey(), summaryEntry.get("Domain").toString());
     // numPhyPr stays 0 when either count is empty. cpuList then stays empty, so no processor
     // totals are merged and HOSTSYSTEM PROCESSORS is not written.
     int numPhyPr = 0;
	 if(hostProperties.getProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey()).toString() != null && 
	    !hostProperties.getProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey()).toString().isEmpty() &&
	    hostProperties.getProperty(KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey()).toString() != null && 
	    !hostProperties.getProperty(KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey()).toString().isEmpty())
	 {
		// Hyperthreading counts as active when logical processors outnumber the reported
		// processors: 8 and 16 give true, while 8 and 8 give false. A non-numeric count throws
		// NumberFormatException.
		numPhyPr = Integer.parseInt(hostProperties.getProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey()).toString());
	 	int numLogPr = Integer.parseInt(hostProperties.getProperty(KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey()).toString());
	 	if(numPhyPr < numLogPr)
	 	{
	 		hostProperties.setProperty(KeyNamesEnum.HOST_HW_HYPERTHREAD_ACTIVE.getKey(), true);
	 	}
	 	else
	 	{
	 		hostProperties.setProperty(KeyNamesEnum.HOST_HW_HYPERTHREAD_ACTIVE.getKey(), false);
	 	}
	 }
     hostProperties.setProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(), summaryEntry.get("PhysicalFreeMemory").toString());
     hostProperties.setProperty(KeyNamesEnum.HOST_OS_NAME.getKey(), summaryEntry.get("OperatingSystem").toString());

     if(hostProperties.getProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()) != null && 
        !hostProperties.getProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()).toString().isEmpty() &&
        hostProperties.getProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey()) != null && 
        !hostProperties.getProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey()).toString().isEmpty())
     {
         String totalMem = hostProperties.getProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()).toString();
         String freeMem = hostProperties.getProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey()).toString();
         // PhysicalFreeMemory is scaled by 1000*1000, and TotalPhysicalMemory is taken as already
         // being in that unit. For example, free 2048 and total 8000000000 give a free value of
         // 2048000000 and a used value of 5952000000. The scaled free value replaces the raw one
         // under the same key.
         long freeMemInLong = Long.parseLong(freeMem) * 1000 * 1000;
         long usedMemInInt = Long.parseLong(totalMem) - freeMemInLong;
         hostProperties.setProperty(KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey(), Long.toString(usedMemInInt));
     	 hostProperties.setProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(), Long.toString(freeMemInLong));
     }
     // cpuList holds the same PropertyMap instance numPhyPr times, once per physical processor.
     // buildCPUTotals therefore counts numPhyPr processors, and a change to one entry shows in all
     // of them. CpuUtilization is host-wide, so the usage total is set back to it after the
     // merge instead of the per-processor sum.
     cpuList = new ArrayList<PropertyMap>();
     PropertyMap cpuProperties = new PropertyMap();
     cpuProperties.setProperty(KeyNamesEnum.HOST_HW_CPU_USAGE.getKey(), summaryEntry.get("CpuUtilization").toString());
     String szCpuModel = summaryEntry.get("CPUModel").toString();
	 String szCpuVendor = summaryEntry.get("CPUVendor").toString();
     String szCpuSpeed = summaryEntry.get("MaxClockSpeed").toString();
	 cpuProperties.setProperty(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(), szCpuSpeed);
     // The model label joins vendor, model and the speed formatted by convertToProcessorUnit.
     // Vendor V, model M and MaxClockSpeed 2600 give "V M @2.6 GHz".
     String szModel = szCpuVendor + " " + szCpuModel + " @" + convertToProcessorUnit(szCpuSpeed,true);
	 cpuProperties.setProperty(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey(), szModel);
	 for(int i=0; i<numPhyPr ; i++){
	 cpuList.add(cpuProperties);}

     if(cpuList.size() > 0){
     hostProperties.mergePropertyMaps(buildCPUTotals(cpuList));
     hostProperties.setProperty(KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(), "" + Float.parseFloat(summaryEntry.get("CpuUtilization").toString()));
     queryObject.getPropertyMap().setProperty("HOSTSYSTEM PROCESSORS", cpuList);
     } 
        hostProperties.setProperty(KeyNamesEnum.HOST_SW_DNS_NAME.getKey(), summaryEntry.get("FQDN").toString());
       
       
        String enabledState = summaryEntry.get("CommunicationState").toString();
        // Only the exact, case-sensitive CommunicationState Responding maps to Connected. Every
        // other value, including an empty one, maps to Disconnected.
        if(enabledState != null && enabledState.equals("Responding")) hostProperties.setProperty(KeyNamesEnum.HOST_HW_CONN_STATE.getKey(), "Connected"); else hostProperties.setProperty(KeyNamesEnum.HOST_HW_CONN_STATE.getKey(), "Disconnected");
        hostProperties.setProperty(KeyNamesEnum.HOST_HW_NUM_VMS.getKey(), summaryEntry.get("NumberOfVms").toString());
        hostProperties.setProperty(KeyNamesEnum.HOST_HW_NUM_NICS.getKey(), summaryEntry.get("NicCount").toString());
        //storage information
        if(storageList == null) storageList = new ArrayList<PropertyMap>();
        // DiskCount sets how many numbered field sets are read. A count of 2 reads 0 DiskName, 0
        // DiskSize and 0 DiskFreeSpace, then the same fields with prefix 1. A missing or
        // non-numeric count throws NumberFormatException.
        String szDiskCount = (String) summaryEntry.get("DiskCount");
        for(int i=0; i<Integer.valueOf(szDiskCount).intValue() ; i++){
        	PropertyMap storageProperties = new PropertyMap();
            String keyName = i +" DiskName";
            String keySize = i +" DiskSize";
            String keyFree = i +" DiskFreeSpace";
        	storageProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_NAME.getKey(), summaryEntry.get(keyName).toString());
            String scapacity = summaryEntry.get(keySize).toString();
            // Capacity and free space are set only when non-empty, while the disk name is always
            // set.
            if(scapacity != null && !scapacity.isEmpty())
            {
            	storageProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey(), scapacity);
            }
            String sfree = summaryEntry.get(keyFree).toString();
            if(sfree != null && !sfree.isEmpty())
            {
            	storageProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey(), sfree);
            }
        	storageList.add(storageProperties);
        }
        if( storageList != null)
        {
        	// Disk entries reach queryObject through mergeProperties under DATASTORE, whereas the
        	// storage topics in collectData use setProperty for the same key.
        	queryObject.getPropertyMap().mergeProperties( "DATASTORE", storageList);
        } 
        //DATASTORE information ends here 
        
        if(networkList == null) networkList = new ArrayList<PropertyMap>();
        PropertyMap networkProperties = new PropertyMap();
        // Exactly one network entry is produced, named from the record's NetworkName, whatever
        // NicCount says.
        networkProperties.setProperty(KeyNamesEnum.HOST_HW_NETWORK_NAME.getKey(), summaryEntry.get("NetworkName").toString());
    	networkList.add(networkProperties);
        
        if( networkList != null)
        {
        	queryObject.getPropertyMap().mergeProperties( "NETWORK", networkList);
        }
        	
        Trace.logInfo(TRACE_CONTEXT, "::getHardwareGeneralPS()Finish Retrieving HyperV general hardware information from VMM server using powershell");
        // collectData wraps the returned map in a one-element list and merges it into HOSTSYSTEM.
        return hostProperties; 
    }

    /**
     * Collects the processor list for the host system in this collector. Upon completion <code>queryObject</code> will have a HOSTSYSTEM PROCESSORS list with props for each processor. 
     */
    public ArrayList<PropertyMap> getHardwareProcessorsPS()
    {
        Trace.logInfo(TRACE_CONTEXT + "getHardwareProcessorsPS", "Start collecting hardware processors data");
        ArrayList<PropertyMap> cpuList = new ArrayList<PropertyMap>();
        // Runs the processor script for the host and reads the first parsed record. Each physical
        // processor gets its own PropertyMap, but all of them are filled from that one record, so
        // every entry carries the same speed, usage, model and manufacturer.
        PSUtils psUtils = new PSUtils();
        StringBuilder getVMsScript = psUtils.getPSScript(GET_HARDWARE_PROCESSORS_PS_SCRIPT, null);

        HashMap<String, String> scriptVars = new HashMap<String, String>();
        scriptVars.put("computer", queryObject.getAddress());
        scriptVars.put("VM_Host", queryObject.getUnitName());
        String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, null);

        final String key = "Title";
        final String keyValueSeparator = "=";
        ArrayList<HashMap<String, Object>> cpuSummary = psUtils.processData(results, key, keyValueSeparator);
        HashMap<String,Object> cpuEntry = cpuSummary.get(0);
        String szNOP = cpuEntry.get("NumberOfProcessors").toString();
        String szNOLP = cpuEntry.get("NumberOfLogicalProcessors").toString();
        // Both counts stay 0 unless both fields are non-empty. In that case no entries are built,
        // HOSTSYSTEM PROCESSORS is left untouched and an empty list is returned.
        int numPhyPr = 0;
        int numLogPr = 0;
        if(szNOP.toString() != null && !szNOP.toString().isEmpty() &&
           szNOLP.toString() != null && !szNOLP.toString().isEmpty())
        {
        	numPhyPr = Integer.parseInt(szNOP.toString());
        	numLogPr = Integer.parseInt(szNOLP.toString());
        }
        for(int i=0; i<numPhyPr ; i++)
        {
        	PropertyMap cpuProperties = new PropertyMap();
        	cpuProperties.setProperty(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(), cpuEntry.get("MaxClockSpeed").toString()); 
        	cpuProperties.setProperty(KeyNamesEnum.HOST_HW_CPU_USAGE.getKey(), cpuEntry.get("CpuUtilization").toString()); 
        	cpuProperties.setProperty(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey(), cpuEntry.get("CPUModel").toString()); 
        	// HOST_HW_MODEL is filled from CpuManufacturer, while HOST_HW_CPU_MODEL takes
        	// CPUModel.
        	cpuProperties.setProperty(KeyNamesEnum.HOST_HW_MODEL.getKey(), cpuEntry.get("CpuManufacturer").toString()); 
        	cpuList.add(cpuProperties);
        }
        if(!cpuList.isEmpty())
        {
        // Counts and the hyperthreading flag go on the first entry only, and collectData merges
        // exactly that entry into the host map. For example, 2 processors and 4 logical processors
        // set HOST_HW_HYPERTHREAD_ENABLED to true. Both the physical and the core count take
        // NumberOfProcessors.
        cpuList.get(0).setProperty(KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey(), String.valueOf(numPhyPr));
        cpuList.get(0).setProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey(), String.valueOf(numPhyPr));
        cpuList.get(0).setProperty(KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey(), String.valueOf(numLogPr));
        if(numPhyPr < numLogPr)
        {
        	cpuList.get(0).setProperty(KeyNamesEnum.HOST_HW_HYPERTHREAD_ENABLED.getKey(), true);
        }
        else
        {
        	cpuList.get(0).setProperty(KeyNamesEnum.HOST_HW_HYPERTHREAD_ENABLED.getKey(), false);
        }
        }

        
        if(cpuList.size() > 0){
        // The list is published under HOSTSYSTEM PROCESSORS here as well as returned, and
        // collectData sets the same key again with the returned list.
        queryObject.getPropertyMap().setProperty( "HOSTSYSTEM PROCESSORS", cpuList);
        }

        Trace.logInfo(TRACE_CONTEXT + "getHardwareProcessorsPS", "Finish collecting hardware processors data");

        return cpuList;
    }

    public PropertyMap getHardwareMemoryPS()
    {
    	// Runs the memory script for the host and builds the map from the first parsed record. An
    	// empty result or a missing PhysicalFreeMemory field throws to collectData.
    	PropertyMap memProperties = new PropertyMap();
        Trace.logInfo(TRACE_CONTEXT + "getHardwareMemoryPS", "Start collecting hardware memory data");
        
        PSUtils psUtils = new PSUtils();
        StringBuilder getVMsScript = psUtils.getPSScript(GET_HARDWARE_MEMORY_PS_SCRIPT, null);

        HashMap<String, String> scriptVars = new HashMap<String, String>();
        scriptVars.put("computer", queryObject.getAddress());
        scriptVars.put("VM_Host", queryObject.getUnitName());
        String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, null);

        final String key = "Title";
        final String keyValueSeparator = "=";
        ArrayList<HashMap<String, Object>> mList = psUtils.processData(results, key, keyValueSeparator);
        //should be only 1 since only asked for 1
        HashMap<String,Object> memEntry = mList.get(0);
        	memProperties.setProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(), memEntry.get("PhysicalFreeMemory").toString());
        	// TotalPhysicalMemory is stored as the raw object rather than a string. The check
        	// below uses its toString to test for emptiness.
        	memProperties.setProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey(), memEntry.get("TotalPhysicalMemory"));
            if(memProperties.getProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()) != null && 
               !memProperties.getProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()).toString().isEmpty() &&
               memProperties.getProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey()) != null && 
               !memProperties.getProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey()).toString().isEmpty())
            {
                String totalMem = memProperties.getProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()).toString();
                String freeMem = memProperties.getProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey()).toString();
                // Uses the same conversion as getHardwareGeneralPS: the free value times 1000*1000
                // replaces the raw free value, and used is total minus that. Free 1024 and total
                // 4000000000 give a free value of 1024000000 and a used value of 2976000000.
                // Non-numeric values throw NumberFormatException.
                long freeMemInLong = Long.parseLong(freeMem) * 1000 * 1000;
                long usedMemInInt = Long.parseLong(totalMem) - freeMemInLong;
                memProperties.setProperty(KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey(), Long.toString(usedMemInInt));
            	memProperties.setProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(), Long.toString(freeMemInLong));
            }
        return memProperties;
    }

    public ArrayList<PropertyMap> getHardwareNetworkingPS()
	{
        // Runs the networking script for the host and turns the numbered fields of the first
        // record into one map per NIC. NicCount 2 reads 0 Name and 0 ID, then 1 Name and 1 ID,
        // with Name as the adapter name and ID as the device.
        Trace.logInfo(TRACE_CONTEXT + "getHardwareNetworkingPS", "Start collecting hardware networking data");
        ArrayList<PropertyMap> networkList = new ArrayList<PropertyMap>();

        PSUtils psUtils = new PSUtils();
        StringBuilder getVMsScript = psUtils.getPSScript(GET_HARDWARE_NETWORKING_PS_SCRIPT, null);

        HashMap<String, String> scriptVars = new HashMap<String, String>();
        scriptVars.put("computer", queryObject.getAddress());
        scriptVars.put("VM_Host", queryObject.getUnitName());
        String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, null);
        

        final String key = "Title";
        final String keyValueSeparator = "=";
        ArrayList<HashMap<String, Object>> networkSummary = psUtils.processData(results, key, keyValueSeparator);
        HashMap<String,Object> netEntry = networkSummary.get(0);
        String szNicCount = (String) netEntry.get("NicCount");
        for(int i=0; i<Integer.valueOf(szNicCount).intValue() ; i++){
    	PropertyMap networkProperties = new PropertyMap();
        String key_ = i +" Name";
        String szNetName = netEntry.get(key_).toString();
        networkProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_NAME.getKey(), szNetName);
    	key_ = i + " ID";
    	networkProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey(), netEntry.get(key_).toString());    	
    	networkList.add(networkProperties);
        }
 
        

    if(networkList != null)
    {
    	// The list is merged into NETWORK on queryObject and also returned, and collectData stores
    	// it again under NETWORKING.
    	queryObject.getPropertyMap().mergeProperties( "NETWORK", networkList);
    }


        

        
        return networkList;
	}

    public ArrayList<PropertyMap> getHardwareNetworkAdaptersPS()
    {
        // Works like getHardwareNetworkingPS but reads six numbered fields per NIC: Name,
        // MaxBandwidth, ID, ConnectionState, MacAddress and IPAddress. Any missing field throws
        // NullPointerException.
        Trace.logInfo(TRACE_CONTEXT + "getHardwareNetworkAdaptersPS", "Start collecting hardware network adapters data");
        
        ArrayList<PropertyMap> networkList = new ArrayList<PropertyMap>();

        PSUtils psUtils = new PSUtils();
        StringBuilder getVMsScript = psUtils.getPSScript(GET_HARDWARE_NETWORKADAPTERS_PS_SCRIPT, null);

        HashMap<String, String> scriptVars = new HashMap<String, String>();
        scriptVars.put("computer", queryObject.getAddress());
        scriptVars.put("VM_Host", queryObject.getUnitName());
        String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, null);
        

        final String key = "Title";
        final String keyValueSeparator = "=";
        ArrayList<HashMap<String, Object>> networkSummary = psUtils.processData(results, key, keyValueSeparator);
        HashMap<String,Object> netEntry = networkSummary.get(0);

        String szNicCount = (String) netEntry.get("NicCount");
        for(int i=0; i<Integer.valueOf(szNicCount).intValue() ; i++){
    	PropertyMap networkProperties = new PropertyMap();
        String key_ = i +" Name";
    	networkProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey(), netEntry.get(key_).toString());
    	key_ = i + " MaxBandwidth";
    	// MaxBandwidth goes through convertNetworkAdapterSpeed, so 1000 becomes 1000000000 and an
    	// unparsable value becomes 0.
    	networkProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_RATE.getKey(), convertNetworkAdapterSpeed(netEntry.get(key_).toString()));
    	key_ = i +" ID";
        String szNetName = netEntry.get(key_).toString();
    		networkProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_NAME.getKey(), szNetName);
    		key_ = i + " ConnectionState";
    		// ConnectionState is coded by convertConnectionState: 2 for Connected and 0 for
    		// anything else.
    		networkProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_STATE.getKey(), convertConnectionState(netEntry.get(key_).toString()));
    		key_ = i + " MacAddress";
    		networkProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_MACADDRESS.getKey(), netEntry.get(key_).toString());
    		key_ = i + " IPAddress";
    		String szAddresses = netEntry.get(key_).toString();
    		if(szAddresses != null && !szAddresses.equals(""))
    		{
    			
	    		// IPAddress is split on commas. The first part becomes IPV4 and a second part, if
	    		// present, becomes IPV6, while any further parts are ignored. An empty value sets
	    		// neither property.
	    		StringTokenizer st = new StringTokenizer(szAddresses,",");
	    		networkProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_IPV4.getKey(), st.nextToken());
	    		if(st.hasMoreTokens())
	    		{
	        		networkProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_IPV6.getKey(), st.nextToken());  			
	    		}
    		}
    	networkList.add(networkProperties);
        }


        if(networkList != null)
        {
        	// Besides the return value, which collectData stores under NETWORK ADAPTERS, the list
        	// is merged into NETWORK.
        	queryObject.getPropertyMap().mergeProperties( "NETWORK", networkList);
        }

       return networkList;
    }
    
    private String convertNetworkAdapterSpeed(String szValue)
    {
        // Scales a bandwidth value by 1000*1000 and returns it as text, so 100 gives 100000000.
        // Any parse failure, including a null value, is logged and yields 0.
        String szRetVal = "0";
        try {
            long nSpeed = Long.valueOf(szValue) * 1000 * 1000;
        	szRetVal = Long.toString(nSpeed);
        	
		} catch (Exception e) {
            Trace.logError(TRACE_CONTEXT + "convertNetworkAdapterSpeed", "Error converting network adapter speed: " + szValue + " Error:" + e.toString());

		}
        return szRetVal;
    }
    
    private String convertConnectionState(String szValue)
    {
    	// Maps the exact, case-sensitive text Connected to 2 and everything else to 0. A null
    	// value throws NullPointerException.
    	String szConnectionState = "0"; 
    	if(szValue.equals("Connected")) { szConnectionState = "2"; }
    	return szConnectionState;
    }
    
    public ArrayList<PropertyMap> getStorageInformationPS()
	{
		// Runs the storage script for the host and builds one map per disk from the numbered
		// fields of the first record. DiskCount 3 reads the prefixes 0, 1 and 2, each with
		// DiskName, DiskSize, DiskID and DiskFreeSpace.
		Trace.logInfo(TRACE_CONTEXT + "getStorageInformationPS", "Start collecting hardware storage data");
		ArrayList<PropertyMap> storageList = new ArrayList<PropertyMap>();

		PSUtils psUtils = new PSUtils();
		StringBuilder getVMsScript = psUtils.getPSScript(GET_HARDWARE_STORAGE_PS_SCRIPT, null);

		HashMap<String, String> scriptVars = new HashMap<String, String>();
		scriptVars.put("computer", queryObject.getAddress());
		scriptVars.put("VM_Host", queryObject.getUnitName());
		String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, null);
		
		final String key = "Title";
		final String keyValueSeparator = "=";
		ArrayList<HashMap<String, Object>> storageSummary = psUtils.processData(results, key, keyValueSeparator);
		HashMap<String,Object> storageEntry = storageSummary.get(0);
		String szDiskCount = (String) storageEntry.get("DiskCount");
		for(int i=0; i<Integer.valueOf(szDiskCount).intValue() ; i++){
			PropertyMap storageProperties = new PropertyMap();
	        String key_ = i +" DiskName";
			storageProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_NAME.getKey(), storageEntry.get(key_).toString());
			key_ = i +" DiskSize";
			String szCapacity = storageEntry.get(key_).toString();
			storageProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey(), szCapacity);
			key_ = i +" DiskID";
			storageProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_DEVICE.getKey(),  storageEntry.get(key_).toString());
			key_ = i + " DiskFreeSpace";
			String szFree = storageEntry.get(key_).toString();
			storageProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey(), szFree);	
			// Used space is capacity minus free space, so 500000 and 200000 give 300000. If either
			// value is non-numeric, the error is logged and only the used property is skipped; the
			// disk entry is still added.
			if(szCapacity != null && !szCapacity.isEmpty() && szFree != null && !szFree.isEmpty())
			{
				try
				{
					Long lused = new Long(szCapacity) - new Long(szFree);
					storageProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey(), lused.toString());
				}
				catch(Exception e)
				{
		            Trace.logError(TRACE_CONTEXT + "getHardwareStoragePS", "Error converting to long. Exception: " + e.toString());
				}
			}
			storageList.add(storageProperties);
		}

		if( storageList != null)
		{
			// Disks are merged into DATASTORE and also returned, and collectData then sets
			// DATASTORE to the returned list.
			queryObject.getPropertyMap().mergeProperties( "DATASTORE", storageList);
		} 
		
		
		return storageList;
    }

    //building combined hostcpu properties
    private PropertyMap buildCPUTotals(ArrayList cpuList)
    {
        // Folds a processor list into one map. The list size is used for both the physical count
        // and the core count. Model, MHz and manufacturer become comma-joined lists of distinct
        // values. HOST_HW_CPU_USAGE of the entries that carry it is summed into
        // HOST_HW_CPU_USAGE_MHZ, starting from "0.0".
        PropertyMap cpuTotals = new PropertyMap();

        // Every list element counts as one physical processor and one core, whatever it holds. A
        // list of 4 entries gives 4 for both counts.
        int nCpuCnt = cpuList.size();
        //set initial cpu total properties in one PropertyMap: 
        cpuTotals.setProperty(KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey(), Integer.toString(nCpuCnt));
        cpuTotals.setProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey(), Integer.toString(nCpuCnt));
        cpuTotals.setProperty(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey(), "");
        cpuTotals.setProperty(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(), "");
        cpuTotals.setProperty(KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(), "0.0");
        cpuTotals.setProperty(KeyNamesEnum.HOST_HW_MODEL.getKey(), "");

        int entryLen = 0;
        for (Iterator it = cpuList.iterator(); it.hasNext();)
        {
            PropertyMap hostCpu = (PropertyMap) it.next();

            String entry = (String) hostCpu.get(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey());
            if (entry != null)
            {
                // Duplicates are found with indexOf on the joined text, so a value already
                // contained in it, even inside a longer value, is not appended. With 2000 already
                // present, 200 is skipped.
                if (cpuTotals.get(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey()).toString().indexOf(entry) == -1)
                {
                    entryLen = cpuTotals.get(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey()).toString().length();
                    cpuTotals.setProperty(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey(), cpuTotals.get(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey()).toString() + (entryLen > 0 ? "," : "") + entry);
                }
            }

            // Unlike the two model keys, HOST_HW_CPU_MHZ is read through toString, so an entry
            // without it throws NullPointerException.
            entry = (String) hostCpu.get(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey()).toString();
            if (entry != null)
            {
                if (cpuTotals.get(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey()).toString().indexOf(entry) == -1)
                {
                    entryLen = cpuTotals.get(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey()).toString().length();
                    cpuTotals.setProperty(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(), cpuTotals.get(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey()) + (entryLen > 0 ? "," : "") + entry);
                }
            }

            if(hostCpu.containsKey(KeyNamesEnum.HOST_HW_CPU_USAGE.getKey()))
            {
                // Usage values are parsed as floats and added to the running total, so entries
                // with 12.5 and 7.5 give 20.0. A non-numeric usage throws NumberFormatException.
                Float entryUsage = (entryUsage = Float.parseFloat("" + hostCpu.get(KeyNamesEnum.HOST_HW_CPU_USAGE.getKey()).toString()) + Float.parseFloat(""
                    + cpuTotals.get(KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey()).toString()));

                cpuTotals.setProperty(KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(), "" + entryUsage);                
            }

            entry = (String) hostCpu.get(KeyNamesEnum.HOST_HW_MODEL.getKey());
            if (entry != null)
            {
                if (cpuTotals.get(KeyNamesEnum.HOST_HW_MODEL.getKey()).toString().indexOf(entry) == -1)
                {
                    entryLen = cpuTotals.get(KeyNamesEnum.HOST_HW_MODEL.getKey()).toString().length();
                    cpuTotals.setProperty(KeyNamesEnum.HOST_HW_MODEL.getKey(), cpuTotals.get(KeyNamesEnum.HOST_HW_MODEL.getKey()).toString() + (entryLen > 0 ? "," : "") + entry);
                }
            }
        }

        return cpuTotals;
    }
    
    		
    /*
     * Get the status of the target system.
     * 
     * <code>return_code: 0</code> - Available 
     *                    1 - Unavailable
     */
    @Override
    public QueryObject getStatus() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "getStatus", "START Retrieving Hyper-V SCVMM server status information");
        
        // The status starts as not responding. It becomes STATUS_OK only when discovery succeeds
        // and reports the state running, ignoring case.
        int status = VSIConstantsInterface.STATUS_NOT_RESPONDING;
        
        int type = this.queryWrapper.getQueryObject().getObjectType();
        // Object type 301 with reference type 300 is routed to getHyperVStatus, and type 302 with
        // reference type 300 to getVMStatus. Both return early with their own ROOT DEVICE value,
        // so the discovery below runs only for other objects. Hosts built in getHostedHosts carry
        // type 301.
        if(type == VSIConstantsInterface.MICROSOFT_HYPERV)
        {
        	if((type != this.queryWrapper.getQueryObject().getReferenceType()) && 
        			(this.queryWrapper.getQueryObject().getReferenceType() == VSIConstantsInterface.MICROSOFT_SYSTEM_CENTER))
        	{
        		return getHyperVStatus();
        	}
        }
        if(type == VSIConstantsInterface.MICROSOFT_VIRTUAL_MACHINE)
        {
        	if((type != this.queryWrapper.getQueryObject().getReferenceType()) && 
        			(this.queryWrapper.getQueryObject().getReferenceType() == VSIConstantsInterface.MICROSOFT_SYSTEM_CENTER))
        	{
        		return getVMStatus();
        	}
        }
        try
        {
            this.queryWrapper.getQueryObject();
            // Discovery runs with the whole wrapper and its result is cast to VirtualCenter. Any
            // failure, such as a ClassCastException or a null state, is wrapped into a
            // VsiException with VSI_COLLECTION_GENERAL_ERROR, and ROOT DEVICE is then not set.
            VirtualCenter vmm = (VirtualCenter) new HyperVDiscovery().discover(queryWrapper);
            if (vmm.getState().equalsIgnoreCase("running"))
            {
                status = VSIConstantsInterface.STATUS_OK;
            }
            Trace.logInfo(TRACE_CONTEXT + "getStatus", "Found status for vmm: " + status);
        }
        catch (Exception ex)
        {
            String error = "Exception attempting to retrive properties from Hyper-V SCVMM System. ";
            Trace.logError(TRACE_CONTEXT + "getStatus()", error, ex);
            VsiException vsiException = new VsiException(error + ex.getMessage(),
                    VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);
            throw vsiException;
        }

        // ROOT DEVICE holds the status code as an int, the same key that getHyperVStatus and
        // getVMStatus fill.
        queryObject.getPropertyMap().setProperty("ROOT DEVICE", status);
        Trace.logInfo(TRACE_CONTEXT + "getStatus", "FINISH Retrieving Hyper-V SCVMM server status information");
        return this.queryObject;
    }

    /*
     * Get the status of a Hyper-V host managed by the SCVMM server, together with
     * the power state of each of its virtual machines.
     * 
     * <code>return_code: 0</code> - Available 
     *                    1 - Unavailable
     */
    public QueryObject getHyperVStatus() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "getHyperVStatus", "START Retrieving Hyper-V hosted on SCVMM server status information");

        int status = VSIConstantsInterface.STATUS_NOT_RESPONDING;
        try
        {
            QueryObject qo = this.queryWrapper.getQueryObject();
            
            PSUtils psUtils = new PSUtils();
            // The snap-in is loaded ahead of the script text with -ErrorAction SilentlyContinue,
            // so PowerShell goes on to run the appended script even if the snap-in cannot be
            // added.
            StringBuilder getVMMScript = new StringBuilder("add-PSSnapin 'Microsoft.SystemCenter.VirtualMachineManager' -ErrorAction SilentlyContinue ");
            getVMMScript.append( psUtils.getPSScript(GET_VMM_HYPERV_STATUS_PS_SCRIPT, null));

            HashMap<String, String> scriptVars = new HashMap<String, String>();
            scriptVars.put("computer", qo.getAddress());
            // The host is named to the script through hostName, which is the unit name of the
            // wrapper's query object.
            scriptVars.put("hostName", qo.getUnitName());

            String results = psUtils.executePowerShell(queryObject, getVMMScript.toString(), scriptVars, null);
            final String key = "Host";
            final String keyValueSeparator = "=";

	        // Records are split on the Host key. If several records carry Host, each one replaces
	        // hyperV, so only the last one is judged and only its VMs are reported.
	        ArrayList<HashMap<String, Object>> hostList = psUtils.processData(results, key, keyValueSeparator);
	        HostSystem hyperV = null;
	        
	        for (int entry = 0; entry < hostList.size(); entry++)
	        {
	        	HashMap<String,Object> summaryEntry = hostList.get(entry);
	        	if(summaryEntry.containsKey("Host"))
	        	{
	        		hyperV = new HostSystem();
	        		hyperV.setName((String) summaryEntry.get("Host").toString());
	        		hyperV.setState((String) HyperVPropertiesIntepreter.interpretHostStateInfo(summaryEntry.get("OverAllState").toString()));

	        		// VMCount sets how many numbered field sets are read. A count of 2 reads 0
	        		// VMId, 0 Name and 0 Status, then the same fields with prefix 1. A missing or
	        		// non-numeric count ends in the wrapping catch below.
	        		String vmCount = (String)summaryEntry.get("VMCount").toString();
	        		int nVms = Integer.parseInt(vmCount);
	        		for(int iVms = 0; iVms<nVms; iVms++)
	        		{
	        			VirtualMachine vm = new VirtualMachine();
	        			vm.setId((String)summaryEntry.get(iVms+" VMId").toString());
	        			vm.setName((String)summaryEntry.get(iVms+" Name").toString());
	        			vm.setState((String)HyperVPropertiesIntepreter.interpretVmStateInfo(summaryEntry.get(iVms+" Status").toString()));
	        			hyperV.addVirtualMachine(vm);
	        		}
	        	}
	        }

	        // The host counts as OK only when its interpreted state equals connected, ignoring
	        // case. With no Host record, the status stays not responding.
	        if (hyperV != null && hyperV.getState().equalsIgnoreCase("connected"))
	        {
	            status = VSIConstantsInterface.STATUS_OK;
	        }

	        // get status on all VM's
	        if(hyperV != null)
	        {
	            Iterator it = hyperV.getVirtualMachines().iterator();
	            while (it.hasNext())
	            {
	            
	                VirtualMachine vm = (VirtualMachine) it.next();
	
	                try
	                {
	                    String szVmName = vm.getName(); // element name
	                    int powerStatus = VSIConstantsInterface.STATUS_VM_POWER_OFF;
	
	                    // Power state labels map to codes: poweredOn gives STATUS_VM_POWER_ON,
	                    // suspended gives STATUS_VM_POWER_SUSPENDED, and any other label gives
	                    // STATUS_VM_POWER_OFF.
	                    if (vm.getState().equalsIgnoreCase("poweredOn"))
	                    {
	                        powerStatus = VSIConstantsInterface.STATUS_VM_POWER_ON;
	                    }
	                    else if(vm.getState().equalsIgnoreCase("suspended"))
	                    {
	                    	powerStatus = VSIConstantsInterface.STATUS_VM_POWER_SUSPENDED;
	                    }
	
	                    // Each VM's code is stored with the VM's name as the key, so two VMs with
	                    // the same name leave only the later code.
	                    if (szVmName != null)
	                    {
	                        Trace.logInfo(TRACE_CONTEXT + "getHyperVStatus", "Found status for VM: " + szVmName + " status: " + vm.getState().toString()); 
	                        // 2 = on, 3 = off, 4 = suspended
	                        queryObject.getPropertyMap().setProperty(szVmName, powerStatus);
	                    }
	                }
	                catch (Exception ex)
	                {
	                    // A failure on one VM is logged and the loop moves on to the next one, so
	                    // the host status is still written.
	                    Trace.logError(TRACE_CONTEXT + "getHyperVStatus", "Unable to get status for a Virtual machine.");
	                }
	            }
	        }

         Trace.logInfo(TRACE_CONTEXT + "getHyperVStatus", "Found status for HyperV hosted on VMM: " + status);
        }
        catch (Exception ex)
        {
            String error = "Exception attempting to retrive properties from Hyper-V hosted on SCVMM System. ";
            Trace.logError(TRACE_CONTEXT + "getHyperVStatus()", error, ex);
            VsiException vsiException = new VsiException(error + ex.getMessage(),
                    VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);
            throw vsiException;
        }

        queryObject.getPropertyMap().setProperty("ROOT DEVICE", status);
        Trace.logInfo(TRACE_CONTEXT + "getHyperVStatus", "FINISH Retrieving Hyper-V hosted on SCVMM server status information");
        return this.queryObject;
    }

    /*
     * Get the power status of a virtual machine managed by the SCVMM server.
     * 
     * <code>ROOT DEVICE</code> - 2 = powered on, 3 = powered off, 4 = suspended
     */
    public QueryObject getVMStatus() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "getVMStatus", "START Retrieving VM hosted on Hyper-V SCVMM server status information");

        // The status defaults to powered off. That value remains when no Title 0 record carries a
        // non-empty Status.
        int status = VSIConstantsInterface.STATUS_VM_POWER_OFF;
        try
        {
            QueryObject qo = this.queryWrapper.getQueryObject();

            PSUtils psUtils = new PSUtils();
            StringBuilder getVMStatusScript = new StringBuilder("add-PSSnapin 'Microsoft.SystemCenter.VirtualMachineManager' -ErrorAction SilentlyContinue ");
            getVMStatusScript.append( psUtils.getPSScript(GET_VM_STATUS_SCRIPT, null));

            HashMap<String, String> scriptVars = new HashMap<String, String>();
            scriptVars.put("computer", qo.getAddress());
            // The VM is named to the script through vmName, which is the unit name of the
            // wrapper's query object.
            scriptVars.put("vmName", qo.getUnitName());

            String results = psUtils.executePowerShell(queryObject, getVMStatusScript.toString(), scriptVars, null);
            final String key = "Title";
            final String keyValueSeparator = "=";

	        ArrayList<HashMap<String, Object>> hostSummary = psUtils.processData(results, key, keyValueSeparator);
	        String vmState = "";
	        
	        for (int entry = 0; entry < hostSummary.size(); entry++)
	        {
	        	HashMap<String,Object> summaryEntry = hostSummary.get(entry);
	        	if (summaryEntry.containsKey("Title"))
	        	{
	    			// Only records whose Title parses to 0 are read. A non-numeric Title throws
	    			// NumberFormatException, which the catch below wraps. When several Title 0
	    			// records exist, the last non-empty Status wins.
	    			switch (Integer.parseInt(summaryEntry.get("Title").toString()))
	    			{
	    			case 0:
	    				if (summaryEntry.get("Status") != null && !(summaryEntry.get("Status").toString().isEmpty()))
	    				{
	    					vmState = (String)HyperVPropertiesIntepreter.interpretVmStateInfo(summaryEntry.get("Status").toString());
	    	        	}
	    				break;	    			
	
	    				default:
	    					break;
	    			}
	        	}
	        	
	        }

	        if (!vmState.isEmpty())
	        {
		        if (vmState == "poweredOff")
		        {
		            status = VSIConstantsInterface.STATUS_VM_POWER_OFF;
		        }
		        if (vmState == "poweredOn")
		        {
		            status = VSIConstantsInterface.STATUS_VM_POWER_ON;
		        }
		        if (vmState == "suspended")
		        {
		            status = VSIConstantsInterface.STATUS_VM_POWER_SUSPENDED;
		        }
	        }

	        Trace.logInfo(TRACE_CONTEXT + "getVMStatus", "Found status for VM hosted on VMM: " + status);
        }
        catch (Exception ex)
        {
            String error = "Exception attempting to retrive properties from VM hosted on SCVMM System. ";
            Trace.logError(TRACE_CONTEXT + "getVMStatus()", error, ex);
            VsiException vsiException = new VsiException(error + ex.getMessage(),
                    VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);
            throw vsiException;
        }

        queryObject.getPropertyMap().setProperty("ROOT DEVICE", status);
        Trace.logInfo(TRACE_CONTEXT + "getVMStatus", "FINISH Retrieving VM hosted on SCVMM server status information");
        return this.queryObject;
    }

    /*
     * No in-progress operations are collected for the SCVMM server; the query object is returned as is.
     */
    @Override
    public QueryObject getInProgressOperations() throws VsiException
    {
        // Nothing is collected here. The query object is returned exactly as the earlier calls
        // left it.
        Trace.logInfo(TRACE_CONTEXT + "getInProgressOperations", "Start getInProgressOperations");
        return this.queryObject;
    }
    
    /**
     * Runs the collection of DATACENTER Information for the host system in this collector.
     * 
     * @throws VsiException
     */

    private void getDatacenterInfo() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "getDatacenterInfo", "START About to getDatacenterInfo");
        ArrayList<PropertyMap> datacenterList = new ArrayList<PropertyMap>();

        PSUtils psUtils = new PSUtils();
        // Only the VMM address is passed as a script variable, and no host name is given.
        StringBuilder getDCsScript = new StringBuilder("add-PSSnapin 'Microsoft.SystemCenter.VirtualMachineManager' -ErrorAction SilentlyContinue ");
       	getDCsScript.append( psUtils.getPSScript(GET_DATACENTER_SCRIPT, null));

        HashMap<String, String> scriptVars = new HashMap<String, String>();
        scriptVars.put("computer", queryObject.getAddress());
        String results = psUtils.executePowerShell(queryObject, getDCsScript.toString(), scriptVars, null);

        final String key = "Title";
        final String keyValueSeparator = "=";
        ArrayList<HashMap<String, Object>> hostSummary = psUtils.processData(results, key, keyValueSeparator);       
        for (int entry = 0; entry < hostSummary.size(); entry++)
        {
        	HashMap<String,Object> summaryEntry = hostSummary.get(entry);
        	if (summaryEntry.containsKey("Title"))
        	{
    			// Only Title 0 records become datacenter entries. Name, NumberOfHosts and
    			// NumberOfVMs are each copied only when present and non-empty, so an entry may
    			// lack any of them.
    			switch (Integer.parseInt(summaryEntry.get("Title").toString()))
    			{
    			case VMM_DATACENTER_CAPTION:
    				PropertyMap dcProperties = new PropertyMap();
    				if( summaryEntry.get("Name")!= null && !summaryEntry.get("Name").toString().isEmpty())
    				{
    					dcProperties.setProperty(KeyNamesEnum.DATACENTER_NAME.getKey(), summaryEntry.get("Name").toString());
    				}
    				if( summaryEntry.get("NumberOfHosts")!= null && !summaryEntry.get("NumberOfHosts").toString().isEmpty())
    				{
    					dcProperties.setProperty(KeyNamesEnum.DATACENTER_NUM_HOST.getKey(), summaryEntry.get("NumberOfHosts").toString());
    				}
    				if( summaryEntry.get("NumberOfVMs")!= null && !summaryEntry.get("NumberOfVMs").toString().isEmpty())
    				{
    					dcProperties.setProperty(KeyNamesEnum.DATACENTER_NUM_VM.getKey(), summaryEntry.get("NumberOfVMs").toString());
    				}
    				datacenterList.add(dcProperties);
    				break;	    			
    			default:
    				break;
    			}
        	}
        	
        }
        // DATACENTER is replaced with the new list, even when that list is empty.
        queryObject.getPropertyMap().setProperty( "DATACENTER", datacenterList);
        
        Trace.logInfo(TRACE_CONTEXT + "getDatacenterInfo", "FINISH getDatacenterInfo");
        
    }
    
    /**
     * Runs the collection of TASK Information for the host system in this collector.
     * 
     * @throws VsiException
     */

    private void getTasksInfo() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "getTasksInfo", "START About to getTasksInfo");
        
        ArrayList<PropertyMap> taskList = new ArrayList<PropertyMap>();

        Calendar calendar = null;
        String filterDate = "";
        // When queryObject holds a Calendar under TASK_QUEUE_TIME, the jobs are limited to those
        // after that time. The formatted text goes to the script as filDate.
        if(queryObject.getPropertyMap().containsKey(KeyNamesEnum.TASK_QUEUE_TIME.getKey())) 
        {
            Object obj = queryObject.getProperty(KeyNamesEnum.TASK_QUEUE_TIME.getKey()); 
            if(obj != null && obj instanceof Calendar)
            {
                calendar = (Calendar) obj; 
                int month = calendar.get(Calendar.MONTH)+1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                String szday = Integer.toString(day);
                String szmonth = Integer.toString(month);
                // Month, day, hour, minute and second are zero-padded to two digits, and
                // Calendar.MONTH counts from 0, hence the +1. Month index 2, day 5, hour 9, minute
                // 7 and second 3 give 03/05/year 09:07:03, with the year unpadded.
                if (month < 10)
                {
                	szmonth = "0" + month;           	
                }
                if (day < 10)
                {
                	szday = "0" + day;  
                }
                int hours = calendar.get(Calendar.HOUR_OF_DAY);
                String szHours = Integer.toString(hours);
                if (hours < 10)
                {
                	szHours = "0" + hours;        	
                }
                int minute = calendar.get(Calendar.MINUTE);
                String szMinute = Integer.toString(minute);
                if (minute < 10)
                {
                	szMinute = "0" + minute;        	
                }
                int second = calendar.get(Calendar.SECOND);
                String szSecond = Integer.toString(second);
                if (second < 10)
                {
                	szSecond = "0" + second;        	
                }

                // restrict jobs to those after this date and time
                filterDate = szmonth+"/"+szday+"/"+calendar.get(Calendar.YEAR);
                filterDate = filterDate+ " " + szHours + ":" + szMinute + ":" + szSecond;
                Trace.logInfo(TRACE_CONTEXT + "getTasks", "Found calendar for starting queue date: " + calendar.getTime().toString());
            } 
            else
            {
                Trace.logInfo(TRACE_CONTEXT + "getTasks", "Found TASK_QUEUE_TIME key, but no calendar was found for starting queue date.");
            }
            calendar = (Calendar) queryObject.getProperty(KeyNamesEnum.TASK_QUEUE_TIME.getKey()); 
        }
        else
        {
            Trace.logInfo(TRACE_CONTEXT + "getTasks", "No calendar was found for starting queue date.");
        }
        
        PSUtils psUtils = new PSUtils();
        StringBuilder getJobsScript = new StringBuilder("add-PSSnapin 'Microsoft.SystemCenter.VirtualMachineManager' -ErrorAction SilentlyContinue ");
       	getJobsScript.append( psUtils.getPSScript(GET_JOBS_SCRIPT, null));

        HashMap<String, String> scriptVars = new HashMap<String, String>();
        scriptVars.put("computer", queryObject.getAddress());
        if(!filterDate.isEmpty())
        {
            scriptVars.put("filDate", filterDate);
        }
        else
        {
            // Without a usable calendar, the literal text $(get-Date) is passed as filDate.
            scriptVars.put("filDate", "$(get-Date)");
        }
        String results = psUtils.executePowerShell(queryObject, getJobsScript.toString(), scriptVars, null);

        final String key = "Title";
        final String keyValueSeparator = "=";
       	ArrayList<HashMap<String, Object>> jobSummary = psUtils.processData(results, key, keyValueSeparator);
        for (int entry = 0; entry < jobSummary.size(); entry++)
        {
        	HashMap<String,Object> summaryEntry = jobSummary.get(entry);
        	if (summaryEntry.containsKey("Title"))
        	{
    			// Only Title 0 records become task entries. Each field is copied only when present
    			// and non-empty.
    			switch (Integer.parseInt(summaryEntry.get("Title").toString()))
    			{
    			case VMM_JOBS_CAPTION:
    				PropertyMap jobProperties = new PropertyMap();
    				if( summaryEntry.get("Name")!= null && !summaryEntry.get("Name").toString().isEmpty())
    				{
    					jobProperties.setProperty(KeyNamesEnum.TASK_NAME.getKey(), summaryEntry.get("Name").toString());
    				}
    				if( summaryEntry.get("ResultName")!= null && !summaryEntry.get("ResultName").toString().isEmpty())
    				{
    					jobProperties.setProperty(KeyNamesEnum.TASK_TARGET.getKey(), summaryEntry.get("ResultName").toString());
    				}
    				if( summaryEntry.get("Status")!= null && !summaryEntry.get("Status").toString().isEmpty())
    				{
    					jobProperties.setProperty(KeyNamesEnum.TASK_STATUS.getKey(), summaryEntry.get("Status").toString());
    				}
    				if( summaryEntry.get("StartTime")!= null && !summaryEntry.get("StartTime").toString().isEmpty())
    				{
    					 String startTime = summaryEntry.get("StartTime").toString();
		               	  Calendar cl = Calendar.getInstance();
		               	  // StartTime is parsed with Date(String), which throws
		               	  // IllegalArgumentException on text it cannot parse. Nothing here catches
		               	  // that, so it ends the collection. The same Calendar object is stored as
		               	  // both the queue time and the start time.
		               	  cl.setTime(new Date(startTime));
		               	  jobProperties.setProperty(KeyNamesEnum.TASK_QUEUE_TIME.getKey(), cl);
		               	  jobProperties.setProperty(KeyNamesEnum.TASK_START_TIME.getKey(), cl);
    				}
    				if( summaryEntry.get("EndTime")!= null && !summaryEntry.get("EndTime").toString().isEmpty())
    				{
		       			 String endTime = summaryEntry.get("EndTime").toString();
		               	  Calendar cle = Calendar.getInstance();
		               	  cle.setTime(new Date(endTime));
		               	  jobProperties.setProperty(KeyNamesEnum.TASK_END_TIME.getKey(), cle);
    				}
    				if( summaryEntry.get("Owner")!= null && !summaryEntry.get("Owner").toString().isEmpty())
    				{
    					jobProperties.setProperty(KeyNamesEnum.TASK_INITIATOR.getKey(), summaryEntry.get("Owner").toString());
    				}
    				taskList.add(jobProperties);
    				break;	    			
    			default:
    				break;
    			}
        	}
        	
        }
        // TASKS is replaced with the new list, even when that list is empty.
        queryObject.getPropertyMap().setProperty( "TASKS", taskList);
        
        Trace.logInfo(TRACE_CONTEXT + "getTasksInfo", "FINISH getTasksInfo");
    }

 
    
    /**
     * Runs the collection of HostSystem Information for the hosts managed by the VMM server.
     * @throws VsiException
     */

    private void getHostedHosts() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "getHostedHosts", "START About to getHostedHosts");
        ArrayList<PropertyMap> hostList = new ArrayList<PropertyMap>();
       
        PSUtils psUtils = new PSUtils();
        StringBuilder getHostsScript = new StringBuilder("add-PSSnapin 'Microsoft.SystemCenter.VirtualMachineManager' -ErrorAction SilentlyContinue ");
       	getHostsScript.append( psUtils.getPSScript(GET_HOSTS_SCRIPT, null));

        HashMap<String, String> scriptVars = new HashMap<String, String>();
        // Only the VMM address is passed, and the script reports every host that server manages.
        scriptVars.put("computer", queryObject.getAddress());
        String results = psUtils.executePowerShell(queryObject, getHostsScript.toString(), scriptVars, null);

        final String key = "Title";
        final String keyValueSeparator = "=";
        ArrayList<HashMap<String, Object>> hostSummary = psUtils.processData(results, key, keyValueSeparator);       
    	String hostName = "";
        for (int entry = 0; entry < hostSummary.size(); entry++)
        {
        	HashMap<String,Object> summaryEntry = hostSummary.get(entry);
        	if (summaryEntry.containsKey("Title"))
        	{
    			switch (Integer.parseInt(summaryEntry.get("Title").toString()))
    			{
    			// Each Title 0 record becomes one host map. All fields except the fixed type are
    			// copied only when present and non-empty.
    			case VMM_HOSTS_CAPTION:
    				PropertyMap hostProperties = new PropertyMap();
    				//if exists
    				if( summaryEntry.get("Name")!= null && !summaryEntry.get("Name").toString().isEmpty())
    				{
    					hostName = summaryEntry.get("Name").toString();
    					hostProperties.setProperty(KeyNamesEnum.HOST_NAME.getKey(), hostName);
    				}
    				//setprop: type
    				hostProperties.setProperty(KeyNamesEnum.HOST_HW_TYPE.getKey(), 301);
    				//setprop: num_cpus
    				if( summaryEntry.get("PhysicalCPUCount")!= null && !summaryEntry.get("PhysicalCPUCount").toString().isEmpty())
    				{
    					hostProperties.setProperty(KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey(), summaryEntry.get("PhysicalCPUCount").toString());
    				}
    				//setprop: mem total and mem usage - assuming available memory instead of free memory
    				if(summaryEntry.get("TotalMemory")!= null && !summaryEntry.get("TotalMemory").toString().isEmpty() &&  
    				   summaryEntry.get("AvailableMemory")!= null && !summaryEntry.get("AvailableMemory").toString().isEmpty())
    				{
    					String totalMem = summaryEntry.get("TotalMemory").toString();
    					hostProperties.setProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey(), totalMem);
    					String availMem = summaryEntry.get("AvailableMemory").toString();// AvailableMemory is in MegaBytes -- need to multiply with 1024X1024 to convert bytes
    					// TotalMemory is in bytes and AvailableMemory in megabytes. For example,
    					// 17179869184 and 4096 give a used value of 12884901888 bytes, stored as
    					// 12288 MB, and a free value of 4294967296 bytes. A non-numeric value
    					// throws NumberFormatException.
    					Long lavailMem = Long.parseLong(availMem) * 1024 * 1024;

    					Long usedMem = Long.parseLong(totalMem) - Long.parseLong(availMem) * 1024 * 1024; // in Bytes
    					hostProperties.setProperty(KeyNamesEnum.HOST_HW_MEM_USAGE_MB.getKey(), Long.toString(usedMem/1024/1024)); // in MegaBytes
    					hostProperties.setProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(), Long.toString(lavailMem)); // in Bytes 
    				}
    				//setprop: cpu usage MHZ
    				if( summaryEntry.get("ProcessorSpeed")!= null && !summaryEntry.get("ProcessorSpeed").toString().isEmpty())
    				{
    					hostProperties.setProperty(KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(), summaryEntry.get("ProcessorSpeed").toString());
    				}
    				//setprop: connection state
    				if( summaryEntry.get("OverallState")!= null && !summaryEntry.get("OverallState").toString().isEmpty())
    				{
    					hostProperties.setProperty(KeyNamesEnum.HOST_HW_CONN_STATE.getKey(), summaryEntry.get("OverallState").toString());
    				}
    				//setprop: num_nics
    				if( summaryEntry.get("NicCount")!= null && !summaryEntry.get("NicCount").toString().isEmpty())
    				{
    					hostProperties.setProperty(KeyNamesEnum.HOST_HW_NUM_NICS.getKey(), summaryEntry.get("NicCount").toString());
    				}
    				//setprop: host os name
    				if( summaryEntry.get("OperatingSystem")!= null && !summaryEntry.get("OperatingSystem").toString().isEmpty())
    				{
    					hostProperties.setProperty(KeyNamesEnum.HOST_OS_NAME.getKey(), summaryEntry.get("OperatingSystem").toString());
    				}
    		       //-------- retrieve ip  address
    		        if(!hostName.isEmpty())
    		        {
    		        	List ipAddresses = new ArrayList();
    					try {
    						// Each named host is resolved through DNS and its first address
    						// becomes HOST_IP_ADDRESS. A failed lookup is only logged.
    						InetAddress[] ipList = InetAddress.getAllByName(hostName);
    						for(int i = 0; i < ipList.length; i++)
    						{
    							String ip = ipList[i].getHostAddress();
    							ipAddresses.add(ip);
    						}				
    					} catch (UnknownHostException uhe) {
    						Trace.logError(TRACE_CONTEXT+"getHostedHosts", "Failed getting ip address.  Error: " + uhe.toString());				
    					}
    					if (ipAddresses.size() > 0)
    					{
    				    	hostProperties.setProperty(KeyNamesEnum.HOST_IP_ADDRESS.getKey(),ipAddresses.get(0));	
    					}
    		        }
    		       //-------- retrieve ip address end 
    				
    		        //setprop: num vms
    				if(summaryEntry.get("VMCount")!= null && !summaryEntry.get("VMCount").toString().isEmpty())
    				{
    					hostProperties.setProperty(KeyNamesEnum.HOST_HW_NUM_VMS.getKey(), summaryEntry.get("VMCount").toString());
    				}
    				hostList.add(hostProperties);
    				break;	    			
    			default:
    				break;
    			}
        	}
        	
        }    	
        // HOSTSYSTEM is replaced with this list, and collectData merges hostProperties into it
        // afterwards.
        queryObject.getPropertyMap().setProperty( "HOSTSYSTEM", hostList);
        Trace.logInfo(TRACE_CONTEXT + "getHostedHosts", "FINISH getHostedHosts");
    }
    
	/*
	 * Enumerates the Virtual Machines for the target system.
	 */
	private void getVMMHostedVirtualMachines() throws VsiException
	{
	    Trace.logInfo(TRACE_CONTEXT, "::START getVMMHostedVirtualMachines() About to get VMM server hosted VMs info");
	    
	    ArrayList vmList = new ArrayList();
	    
	    try
	    {
       	    String szVMMAddr = queryObject.getAddress();
       	    Trace.logInfo(TRACE_CONTEXT, "::getVMMHostedVirtualMachines() Discovering VMs VMM Server: " + szVMMAddr );
            
            PSUtils psUtils = new PSUtils();
            // This script runs without the add-PSSnapin prefix that the status, datacenter, job,
            // host and NIC scripts get.
            StringBuilder getVMMScript = psUtils.getPSScript(GET_VMM_HOSTED_VMS_PS_SCRIPT, null);

            HashMap<String, String> scriptVars = new HashMap<String, String>();
            scriptVars.put("computer", szVMMAddr);

            String results = psUtils.executePowerShell(queryObject, getVMMScript.toString(), scriptVars, null);

            final String key = "Host";
            final String keyValueSeparator = "=";

	        ArrayList<HashMap<String, Object>> hostList = psUtils.processData(results, key, keyValueSeparator);

	        for (int entry = 0; entry < hostList.size(); entry++)
	        {
	        	HashMap<String,Object> summaryEntry = hostList.get(entry);
	        	if(summaryEntry.containsKey("Host"))
	        	{
	        		String vmCount = (String)summaryEntry.get("VMCount").toString();
	        		// VMCount 3 reads the field prefixes 0, 1 and 2. Each VM map also records the
	        		// Host of the record it came from and, when getIPInfo returns a non-empty
	        		// value for its ComputerName, an IP address.
	        		int nVms = Integer.parseInt(vmCount);
	        		for(int iVms = 0; iVms<nVms; iVms++)
	        		{
	        		
		        		PropertyMap vm = new PropertyMap();
		        		// vmList <properties>
		        		vm.setProperty(VM_UUID.getKey(),(String)summaryEntry.get(iVms+" VMId").toString());
		        		vm.setProperty(VM_NAME.getKey(),(String)summaryEntry.get(iVms+" Name").toString());
		        		vm.setProperty(VM_DESCRIPTION.getKey(),(String)summaryEntry.get(iVms+" Description").toString());
		        		vm.setProperty(VM_POWER_STATE.getKey(),(String)HyperVPropertiesIntepreter.interpretVmStateInfo(summaryEntry.get(iVms+" Status").toString()));
		        		vm.setProperty(VM_GUEST_OS.getKey(), (String)HyperVPropertiesIntepreter.getGuestInfo(summaryEntry.get(iVms+" OSName").toString()));		        			        
		        		vm.setProperty(VM_DNS_NAME.getKey(), (String)summaryEntry.get(iVms+" ComputerName").toString());
			            String ipAddress = HyperVPropertiesIntepreter.getIPInfo(summaryEntry.get(iVms+" ComputerName").toString());
			            if (!ipAddress.isEmpty())
			            {
			                vm.setProperty(VM_IP_ADDRESS.getKey(), ipAddress);
			            }		        			        			        
		        		vm.setProperty(HOST_NAME.getKey(), (String)summaryEntry.get("Host").toString());
		
		        		vmList.add(vm);
	        		}
	        	}
	        }
	    }
	    catch (Exception e)
	    {
            // A failure in any record discards the whole list: the error is rethrown with
            // VSI_DISCOVER_GENERAL_FAILURE and VIRTUALMACHINE is not set.
            Trace.logError(TRACE_CONTEXT, "::getVMMHostedVirtualMachines() Failed collecting VMM hosted VMs Error: " + e.toString());
	        throw new VsiException("Discover failed. Exception: " + e.toString(), VSIConstantsInterface.VSI_DISCOVER_GENERAL_FAILURE);
	    }

        // VIRTUALMACHINE is replaced only after every record has been read.
        queryObject.getPropertyMap().setProperty( "VIRTUALMACHINE", vmList);
	  	    
	    Trace.logInfo(TRACE_CONTEXT, "::END getVMMHostedVirtualMachines() - A total of " + vmList.size() +" Virtual Machines were collected.");
	    
	    return;
	}

	/*
	 * Enumerates the clusters managed by the VMM server.
	 */
	private void getClustersInfo() throws VsiException
	{
	    Trace.logInfo(TRACE_CONTEXT, "::getClustersInfo() About to get VMM server clusters info");
	    
	    ArrayList clusterList = new ArrayList();
	    
	    try
	    {
       	    String szVMMAddr = queryObject.getAddress();
       	    Trace.logInfo(TRACE_CONTEXT, "::getVMMClusters() Collecting clusters for VMM Server: " + szVMMAddr );
            
            PSUtils psUtils = new PSUtils();
            StringBuilder getVMMScript = psUtils.getPSScript(GET_VMM_CLUSTERS_PS_SCRIPT, null);

            HashMap<String, String> scriptVars = new HashMap<String, String>();
            scriptVars.put("computer", szVMMAddr);

            String results = psUtils.executePowerShell(queryObject, getVMMScript.toString(), scriptVars, null);

            // Records are split on ClusterName. Each record that has it becomes one cluster map,
            // and all seven fields are read through toString, so a record missing any of them
            // aborts the whole collection through the catch below.
            final String key = "ClusterName";
            final String keyValueSeparator = "=";

	        ArrayList<HashMap<String, Object>> clusters = psUtils.processData(results, key, keyValueSeparator);

	        int nClusters = clusters.size();
	        for (int entry = 0; entry < nClusters; entry++)
	        {
	        	HashMap<String,Object> summaryEntry = clusters.get(entry);
	        	if(summaryEntry.containsKey("ClusterName"))
	        	{
		        		PropertyMap cluster = new PropertyMap();
		        		cluster.setProperty(CLUSTER_NAME.getKey(),(String)summaryEntry.get("ClusterName").toString());
		        		cluster.setProperty(CLUSTER_HOST_GROUP.getKey(),(String)summaryEntry.get("HostGroup").toString());
		        		cluster.setProperty(CLUSTER_NUM_HOST.getKey(),(String)summaryEntry.get("HostCount").toString());
		        		cluster.setProperty(CLUSTER_NUM_VM.getKey(),(String)summaryEntry.get("VmCount").toString());
		        		cluster.setProperty(CLUSTER_RESERVE.getKey(),(String)summaryEntry.get("ClusterReserve").toString());
		        		cluster.setProperty(CLUSTER_RESERVE_STATE.getKey(),(String)summaryEntry.get("ClusterReserveState").toString());
		        		cluster.setProperty(CLUSTER_NODES.getKey(),(String)summaryEntry.get("Nodes").toString());
		
		        		clusterList.add(cluster);
	        	}
	        }
	    }
	    catch (Exception e)
	    {
            Trace.logError(TRACE_CONTEXT, "::getClustersInfo() Failed collecting VMM clusters. Error: " + e.toString());
	        // On failure, CLUSTERCOMPUTERESOURCE is not written and the error is rethrown with
	        // VSI_DISCOVER_GENERAL_FAILURE.
	        throw new VsiException("Discover failed. Exception: " + e.toString(), VSIConstantsInterface.VSI_DISCOVER_GENERAL_FAILURE);
	    }

        queryObject.getPropertyMap().setProperty( "CLUSTERCOMPUTERESOURCE", clusterList);
	  	    
	    Trace.logInfo(TRACE_CONTEXT, "::getClustersInfo() - A total of " + clusterList.size() +" Clusters were collected.");
	    
	    return;
	}
	
	/**
	 * Collects the information of Hyper-V hosted VMs. 
	 *  The entry describing the Hyper-V node itself is merged into the HOSTSYSTEM list.
	 *  Outputs to the <code>queryObject</code> ArrayList<PropertyMap> with key name VIRTUALMACHINE
	 */
	private void getHyperVHostedVMs()
	{
		Trace.logInfo(TRACE_CONTEXT, "getHyperVHostedVMs() start collection of hyper-v hosted vms");
	    PSUtils psUtils = new PSUtils();
	    StringBuilder getVMsScript = psUtils.getPSScript(GET_HYPERV_HOSTED_VM_SCRIPT, null);

	    HashMap<String, String> scriptVars = new HashMap<String, String>();
	    scriptVars.put("computer", queryObject.getAddress());
	    // The host is passed here under the variable name VMHost, unlike VM_Host in the hardware
	    // scripts.
	    scriptVars.put("VMHost", queryObject.getUnitName());

	    String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, null);
	    final String key = "Name";

	    // processData is called here without a separator argument, keyed on Name.
	    ArrayList<HashMap<String, Object>> vmMapList = (ArrayList<HashMap<String, Object>>) psUtils.processData(results, key);
	    ArrayList<PropertyMap> vmList = new ArrayList<PropertyMap>(vmMapList.size());
	    //wrap the list of vm maps in a list of vm property maps
	    for (int index = 0; index < vmMapList.size(); index++)
	    {
	        HashMap<String, Object> vmEntry = vmMapList.get(index);
	        try
	        {
            	PropertyMap propMap = new PropertyMap();
            	// A record whose Name is a prefix of the unit name describes the Hyper-V node
            	// itself; unit name node1.lan and Name node1 match. Such records are merged into
            	// HOSTSYSTEM and all other records become VM entries.
            	if(queryObject.getUnitName().startsWith(vmEntry.get("Name").toString()) == true)
                {
                	//-------------- set Hyper-V node as a host system
                	ArrayList<PropertyMap> hosts = new ArrayList();
                	propMap.setProperty(KeyNamesEnum.HOST_NAME.getKey(), vmEntry.get("Name"));
                	propMap.setProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey(), vmEntry.get("CPU_No"));
                	propMap.setProperty(KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey(), vmEntry.get("LogicalCPUCount"));
					propMap.setProperty(KeyNamesEnum.HOST_SW_DNS_ROUTE_DOMAIN.getKey(), vmEntry.get("Domain"));
					propMap.setProperty(KeyNamesEnum.HOST_OS_NAME.getKey(), vmEntry.get("OSName"));
					propMap.setProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey(), vmEntry.get("TotalMemory"));
					propMap.setProperty(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(), vmEntry.get("CPU_Speed"));
					propMap.setProperty(KeyNamesEnum.HOST_HW_CPU_USAGE.getKey(), vmEntry.get("CpuUtilization"));
					propMap.setProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(), vmEntry.get("AvailableMemory"));
					// The node's IP is the VMM address given to the script, and its connection
					// state is fixed as Connected.
					propMap.setProperty(KeyNamesEnum.HOST_IP_ADDRESS.getKey(), queryObject.getAddress());
					propMap.setProperty(KeyNamesEnum.HOST_HW_CONN_STATE.getKey(), "Connected");
					propMap.setProperty(KeyNamesEnum.HOST_HW_NUM_VMS.getKey(), vmEntry.get("VM_Total"));
				
					hosts.add(propMap);
                	queryObject.getPropertyMap().mergeProperties("HOSTSYSTEM", hosts);
                }
                else
                {
		            propMap.setProperty(KeyNamesEnum.VM_NAME.getKey(), vmEntry.get("ElementName"));
		            propMap.setProperty(KeyNamesEnum.VM_UUID.getKey(), vmEntry.get("Name"));
		            propMap.setProperty(KeyNamesEnum.VM_DESCRIPTION.getKey(), vmEntry.get("Description"));
		            // EnabledState goes through getPowerStateLabel, so Running becomes poweredOn
		            // and a missing value becomes poweredOff.
		            propMap.setProperty(KeyNamesEnum.VM_POWER_STATE.getKey(), getPowerStateLabel(vmEntry.get("EnabledState")));
		            propMap.setProperty(KeyNamesEnum.VM_GUEST_OS.getKey(), vmEntry.get("OSName"));
		            propMap.setProperty(KeyNamesEnum.HOST_NAME.getKey(), vmEntry.get("Host"));
					vmList.add(propMap);
                }
	        }
	        catch (Exception ex)
	        {
	            // A bad record is logged and skipped, and the remaining records are still
	            // processed.
	            Trace.logError(TRACE_CONTEXT, "getAllVMsProperties() Error reading VM Record.  Exception: " + ex.toString());
	        }
        }

	    Trace.logInfo(TRACE_CONTEXT, "getHyperVHostedVMs() collected "+vmList.size()+" hyper-v hosted vms");
	    // VIRTUALMACHINE is replaced with the VM entries only; node records never appear in it.
	    queryObject.getPropertyMap().setProperty("VIRTUALMACHINE", vmList);
	}
	
	
    /**
     * Maps a Hyper-V VM state to a power state label.
     * 
     * @return poweredOn, poweredOff or suspended
     */
    private String getPowerStateLabel(Object state)
    {
        if (state == null)
        {
            return "poweredOff";
        }
        // Comparisons ignore case. Suspended, paused and Saved map to suspended; PowerOn and
        // Running map to poweredOn; null and any other value, such as Stopped, map to poweredOff.
        if ("suspended".equalsIgnoreCase(state.toString()) || "paused".equalsIgnoreCase(state.toString()) || "Saved".equalsIgnoreCase(state.toString()))
        {
            return "suspended";
        }
        if ("PowerOn".equalsIgnoreCase(state.toString()) || "Running".equalsIgnoreCase(state.toString()))
        {
            return "poweredOn";
        }
        return "poweredOff";
    }
    /**
     * Collects VM level information for the virtual machine being monitored by this collector using power shell. Upon completion populates <code>queryObject</code> with one VM summary ArrayList and one VM Network ArrayList. 
     */
    private void getVMSummary() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT, "getVMSummaryPS()About to get VM summary for "+queryObject.getUnitName());
        PSUtils psUtils = new PSUtils();
        StringBuilder getVMsScript = psUtils.getPSScript(GET_VM_SUMMARY_SCRIPT, null);

        HashMap<String, String> scriptVars = new HashMap<String, String>();
        scriptVars.put("computer", queryObject.getAddress());
        scriptVars.put("VMName", queryObject.getUnitName());

        String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, null);
        final String key = "Name";
        // Records are split on Name. Records whose Name starts with Network describe NICs, and
        // every other record fills the single VM map.
        ArrayList<HashMap<String, Object>> vmSummary = (ArrayList<HashMap<String, Object>>) psUtils.processData(results, key, "=");
        ArrayList<PropertyMap> vmList = new ArrayList<PropertyMap>();
        ArrayList<PropertyMap> networkList = new ArrayList<PropertyMap>();
        Trace.logFine(TRACE_CONTEXT, "getVMSummaryPS()About to process vm data recevied for "+queryObject.getUnitName());
        // One propMap is shared by all non-network records, so a later record overwrites the
        // values of an earlier one. The map is added to vmList even when no such record exists,
        // giving one empty entry.
        PropertyMap propMap = new PropertyMap();
        try{
        for (int index = 0; index < vmSummary.size(); index++)
        {
        	HashMap<String, Object> vmEntry = vmSummary.get(index);
        	String entryName = (String)vmEntry.get(key).toString();
        	if(entryName.startsWith("Network"))
        	{
        		PropertyMap netProperties = new PropertyMap();
        		if(vmEntry.containsKey("ElementName"))
        		{
            		netProperties.setProperty(KeyNamesEnum.HOST_HW_NETWORK_NAME.getKey(), vmEntry.get("ElementName"));
            		netProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey(), vmEntry.get("ElementName"));
        		}
				if(vmEntry.containsKey("Speed"))
				{
	        		netProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_RATE.getKey(), vmEntry.get("Speed"));
				}
				if(vmEntry.containsKey("NetConnectionID"))
				{
					netProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_NAME.getKey(), vmEntry.get("NetConnectionID"));
				}
				if(vmEntry.containsKey("NetConnectionStatus"))
				{
					// NetConnectionStatus Connected, ignoring case, gives state 2. Any other value
					// gives 0, and a missing key leaves the state unset.
					if("Connected".equalsIgnoreCase(vmEntry.get("NetConnectionStatus").toString()))
					{
	        	   		netProperties.setProperty(HOST_HW_NET_ADAPTERS_STATE.getKey(), Integer.valueOf("2").intValue());
					}
					else
					{
	        	   		netProperties.setProperty(HOST_HW_NET_ADAPTERS_STATE.getKey(), Integer.valueOf("0").intValue());
					}
				}
				networkList.add(netProperties);
        	}
        	else
        	{
				propMap.setProperty(VM_NAME.getKey(), vmEntry.get("Name"));
				propMap.setProperty(VM_UUID.getKey(), vmEntry.get("VMId"));
				propMap.setProperty(VM_DESCRIPTION.getKey(), vmEntry.get("Description"));
				// VM_VERSION is always the number 302, whatever the record contains.
				propMap.setProperty(VM_VERSION.getKey(),302);
				propMap.setProperty(VM_POWER_STATE.getKey(), getPowerStateLabel(vmEntry.get("Status")));
				propMap.setProperty(VM_GUEST_OS.getKey(), vmEntry.get("OSName"));
				propMap.setProperty(VM_MEM_SIZE_MB.getKey(), vmEntry.get("Memory"));
				propMap.setProperty(VM_CPU_USAGE_MHZ.getKey(), vmEntry.get("CPUUtilization"));
				propMap.setProperty(VM_NUM_CPU.getKey(), vmEntry.get("CPUCount"));
				propMap.setProperty(HOST_HW_PHY_MEM_TOTAL_BY.getKey(), vmEntry.get("TotalMemory"));
	            propMap.setProperty(HOST_HW_CPU_MODEL.getKey(), vmEntry.get("CPUType"));
	            propMap.setProperty(KeyNamesEnum.HOST_NAME.getKey(), vmEntry.get("HostName"));
	            // TotalSize is taken as bytes and stored in KB with integer division, so 1048576
	            // becomes 1024 and 1500 becomes 1. A value that is not a String throws
	            // ClassCastException, which the outer catch turns into a VsiException.
	            String HD = (String)vmEntry.get("TotalSize");
	            if(HD != null && HD.length() >0)
	            {
					propMap.setProperty(VM_STORAGE_CAP_KB.getKey(), Long.toString(Long.parseLong(HD) / 1024));//KB
				}
	            // Only a VsiException from getIPInfo is caught here, and it just leaves the IP
	            // unset. Other failures reach the outer catch and abort the summary.
	            try
	            {
		            //setprop: VM ipadress
		            String ipAddress = HyperVPropertiesIntepreter.getIPInfo(vmEntry.get("Name").toString());
		            if (!ipAddress.isEmpty())
		            {
		                propMap.setProperty(VM_IP_ADDRESS.getKey(), ipAddress);
		            }
	        	}
	        	catch (VsiException vsie)
	        	{
	        		Trace.logError(TRACE_CONTEXT+"buildVirtualMachine", "Failed getting ipAddress.  Error: " + vsie.toString());
	        	}
        	}
		}
	 	vmList.add(propMap);

        }
        catch (Exception ex)
        {
            Trace.logError(TRACE_CONTEXT+"getVMSummary", "Error reading VM Record.  Exception: " + ex.toString());
            // On failure, neither NETWORK nor VIRTUALMACHINE is written.
            throw new VsiException("Error processing virtual machine information", VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR);
        }
	 	
       	// NICs are merged into NETWORK, while VIRTUALMACHINE is replaced with the one-entry list.
       	queryObject.getPropertyMap().mergeProperties("NETWORK", networkList);
        queryObject.getPropertyMap().setProperty("VIRTUALMACHINE", vmList);
    }
    /**
     * Load all VM Resources properties. 
     * Outputs to the <code>queryObject</code> ArrayList<PropertyMap> with key name VM DISKS
     */
    private void getVMDiskResourcesInfo()
    {
	    // Runs the resource script for the VM named by the unit name, with Resource as the record
	    // key passed to processData.
	    Trace.logInfo(TRACE_CONTEXT, "getVMResourcesInfo() Retrieving resources for vm "+queryObject.getUnitName());
        PSUtils psUtils = new PSUtils();
        StringBuilder getVMsScript = psUtils.getPSScript(GET_VM_RESOURCE_SCRIPT, null);

        HashMap<String, String> scriptVars = new HashMap<String, String>();
        scriptVars.put("computer", queryObject.getAddress());
        scriptVars.put("vmName", queryObject.getUnitName());

        String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, null);
	    ArrayList<PropertyMap> resourcesList = new ArrayList<PropertyMap>();
        ArrayList<HashMap<String, Object>> diskInfoList = (ArrayList<HashMap<String, Object>>) psUtils.processData(results, "Resource", "=");

	    for (int entry = 0; entry < diskInfoList.size(); entry++)
	    {
	    	PropertyMap vmResource = new PropertyMap();
        	HashMap<String,Object> summaryEntry = diskInfoList.get(entry);
	    	if(summaryEntry.containsKey("Resource"))
	    	{
	    		vmResource.setProperty(VM_DISK_ID.getKey(), (String)summaryEntry.get("DiskID").toString());
	    		vmResource.setProperty(VM_DISK_CONTROLLER.getKey(), (String)summaryEntry.get("Name").toString());
	    		vmResource.setProperty(VM_DISK_NAME.getKey(), (String)summaryEntry.get("ElementName").toString());
	    		// Size is stored as the raw object, while DiskID, Name, ElementName and Connection
	    		// go through toString. A missing one of those throws NullPointerException, which
	    		// is not caught in this method.
	    		vmResource.setProperty(VM_DISK_CAPACITY_BY.getKey(), summaryEntry.get("Size"));
	    		vmResource.setProperty(VM_DISK_PATH.getKey(), summaryEntry.get("Connection").toString());
		        resourcesList.add(vmResource);
	    	}
	    }
		Trace.logInfo(TRACE_CONTEXT, "getVMResourcesInfo() A total of " + resourcesList.size() +" resources were collected for vm "+queryObject.getUnitName());
	    // VM DISKS is replaced with one entry per Resource record, in script order.
	    queryObject.getPropertyMap().setProperty( "VM DISKS", resourcesList);
    }
    /**
     * Collects VM level NICS information for the virtual machine being monitored by this collector using power shell. Upon completion populates <code>queryObject</code> with one NIC summary ArrayList.
     */
    private void getVMNicsInfo() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT +"getVMNicsInfo", "START About to getVMNicsInfo");
        ArrayList<PropertyMap> nicList = new ArrayList<PropertyMap>();

        PSUtils psUtils = new PSUtils();
        StringBuilder getNicsScript = new StringBuilder("add-PSSnapin 'Microsoft.SystemCenter.VirtualMachineManager' -ErrorAction SilentlyContinue ");
       	getNicsScript.append( psUtils.getPSScript(GET_VMNICS_SCRIPT, null));

        HashMap<String, String> scriptVars = new HashMap<String, String>();
        scriptVars.put("computer", queryObject.getAddress());
        scriptVars.put("VMName", queryObject.getUnitName());

        String results = psUtils.executePowerShell(queryObject, getNicsScript.toString(), scriptVars, null);

        final String key = "Title";
        final String keyValueSeparator = "=";

       	ArrayList<HashMap<String, Object>> hostSummary = psUtils.processData(results, key, keyValueSeparator);
       	HashMap<String,Object> summaryEntry;

        List ipAddresses = null;
        try
        {
            // The VM's unit name is resolved through DNS. If it cannot be resolved, ipAddresses
            // stays null and VM NICS ends up as an empty list.
            InetAddress[] ipList = InetAddress.getAllByName(queryObject.getUnitName());
            ipAddresses = new ArrayList();
            for(int i = 0; i < ipList.length; i++)
            {
                String ip = ipList[i].getHostAddress();
                ipAddresses.add(ip);
            }
        }
        catch(UnknownHostException une)
        {
                    Trace.logError(TRACE_CONTEXT, "cannot resolve host name for:" + queryObject.getUnitName() + " Exception  is :" + une.getMessage());
        }
        if(ipAddresses != null)
        {
            // NIC entries are built once per resolved address, and each Title 0 record yields one
            // entry carrying that single address. Two addresses and three records therefore give
            // six entries.
            for(Iterator i = ipAddresses.iterator(); i.hasNext();)
            {
                String ip = (String)i.next();

        for (int entry = 0; entry < hostSummary.size(); entry++)
        {
        	summaryEntry = hostSummary.get(entry);
        	if (summaryEntry.containsKey("Title"))
        	{
    			int title = Integer.parseInt(summaryEntry.get("Title").toString()); 
    			switch (title)
    			{
    				// VMM_JOBS_CAPTION is 0, so this case takes the Title 0 records.
    				case VMM_JOBS_CAPTION:
    				PropertyMap nicProperties = new PropertyMap();
    				
    				// VirtualNetwork is preferred over NetworkName. When both are missing or
    				// empty, VM_NIC_NETWORK stays unset.
    				if( summaryEntry.get("VirtualNetwork")!= null && !summaryEntry.get("VirtualNetwork").toString().isEmpty())
    				{
    					nicProperties.setProperty(KeyNamesEnum.VM_NIC_NETWORK.getKey(), summaryEntry.get("VirtualNetwork").toString());		}
    				else if( summaryEntry.get("NetworkName")!= null && !summaryEntry.get("NetworkName").toString().isEmpty())
    				{
    					nicProperties.setProperty(KeyNamesEnum.VM_NIC_NETWORK.getKey(), summaryEntry.get("NetworkName").toString());		}
    				if( summaryEntry.get("Name")!= null && !summaryEntry.get("Name").toString().isEmpty())
    				{
    					// A NIC counts as connected when its Name starts with the VM's unit name.
    					// A missing or empty Name leaves VM_NIC_CONNECTED unset.
    					if(summaryEntry.get("Name").toString().startsWith(queryObject.getUnitName()))
    					{
    						nicProperties.setProperty(KeyNamesEnum.VM_NIC_CONNECTED.getKey(), true);
    					}
    					else
    					{
    						nicProperties.setProperty(KeyNamesEnum.VM_NIC_CONNECTED.getKey(), false);
    					}
    				}
    				// The address is stored as a one-element String array rather than as plain
    				// text.
    				String[] ipArray = {ip};
    				nicProperties.setProperty(KeyNamesEnum.VM_NIC_IPADDRESS.getKey(), ipArray);
    				nicList.add(nicProperties);
    				
    				break;	    			
    			default:
    				break;
    			}
        	}
        	
        }
            }
        }
        queryObject.getPropertyMap().setProperty( "VM NICS", nicList);
        
        Trace.logInfo(TRACE_CONTEXT +"getVMNicsInfo", "FINISH getVMNicsInfo");
    }

    private void getVMConsoleInfo() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT, "::getVMConsoleInfo() - via VMM START");
        int iListenerPort = -1;
        
        try
        {
       	    String szVMMAddr = queryObject.getAddress();
            
            PSUtils psUtils = new PSUtils();
            StringBuilder getVMMScript = psUtils.getPSScript(GET_VMM_REMOTE_CONNECT_PORT, null);

            HashMap<String, String> scriptVars = new HashMap<String, String>();
            scriptVars.put("computer", szVMMAddr);
            // The VM is identified to the script by the query object's id rather than by its unit
            // name.
            scriptVars.put("VMId", queryObject.getObjectId());

            String results = psUtils.executePowerShell(queryObject, getVMMScript.toString(), scriptVars, null);

            ArrayList<HashMap<String, Object>> entryList = psUtils.processData(results, "Status", "=");

            HashMap<String,Object> entry = entryList.get(0);
			
            // Only the status Running, ignoring case, allows a port to be read. Any other status
            // throws before the port is examined.
            String vmStatus = entry.get("Status").toString();
            if(vmStatus.equalsIgnoreCase("Running") == false)
            {
                String error = "Virtual machine is powered off or suspended";
                throw new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_INVALID_POWER_STATE);
            }
			
            String sListenerPort = entry.get("RemoteConnectPort").toString();
            if(sListenerPort != null)
            {
                try
                {
                    // A numeric port such as 3389 is kept. Text that cannot be parsed is logged
                    // and leaves -1, which the check below turns into a terminal-services error.
                    iListenerPort = Integer.valueOf(sListenerPort);
                }
                catch(Exception ex)
                {
                    Trace.logInfo(TRACE_CONTEXT, ":: getVMConsoleInfo() - via VMM: Port not available: "+ex);
                    iListenerPort = -1;
                }

            }
            if(iListenerPort == -1)
            {
                String error = "Terminal Services is not available";
                throw new VsiException(error, VSIConstantsInterface.VSI_HYPERV_TERMINAL_SERVICE_NOT_AVAILABLE);
            }
		        }        
        catch (Exception e)
        {
            // This catch wraps every exception raised in the try, including the two VsiExceptions
            // thrown above, into a new VsiException with VSI_DISCOVER_GENERAL_FAILURE whose
            // message carries the original text.
            Trace.logError(TRACE_CONTEXT, "::VMM getVMConsoleInfo() Failed collecting Vm status or/and vm's hyperV remote connect port: " + e.toString());
            throw new VsiException("Discover failed. Exception: " + e.toString(), VSIConstantsInterface.VSI_DISCOVER_GENERAL_FAILURE);
        }

        // The port is stored as text and only after a successful lookup.
        queryObject.getPropertyMap().setProperty(KeyNamesEnum.VM_CONSOLE_HOST_REMOTE_CONNECT_PORT.getKey(), String.valueOf(iListenerPort));
        
        Trace.logInfo(TRACE_CONTEXT, "::VMM getVMConsoleInfo() END");
    }
    
    private String convertToProcessorUnit(String sUnitValue, boolean bWithUnit) 
    {
        // Formats a MHz value in steps of 1000 with at most two decimals: 2600 gives 2.6 GHz, 800
        // gives 800 MHz and 1000000 gives 1 THz. With bWithUnit false the unit is dropped, and
        // trim removes the trailing space.
        if(sUnitValue != null && !sUnitValue.equals(""))
        {
            // The value is parsed as a float and truncated to a long, so 2600.9 becomes 2600. Zero
            // or negative values return 0, as do null and empty input. Non-numeric text throws
            // NumberFormatException, because this parse sits outside the try.
            long lUnitValue = Float.valueOf(sUnitValue).longValue();
            
        	if(lUnitValue <= 0)
            {
                return "0";
            }
            
            String finalValue = "";
            String[] byteUnits = { "MHz", "GHz", "THz"};
    
            int uCount = 0;
            double dKB = 1000;
            
            try
            {    
                double dValue = (double) lUnitValue;
    
                // A value of 1000000000 or more divides past THz, so indexing byteUnits fails and
                // the catch falls back to the raw number with MHz.
                while (dValue >= dKB)
                {
                    dValue = dValue / dKB;
                    uCount++;
                }
    
                DecimalFormat format = new DecimalFormat("#.##");
                finalValue = format.format(dValue) + " " + (bWithUnit ? byteUnits[uCount] : "");
            }
            catch (Exception exp)
            {
                finalValue = lUnitValue + " " + (bWithUnit ? byteUnits[0] : "");
                Trace.logError("VirtualizationUtils::convertToMemoryUnit()", exp.getMessage());
            }
    
            return finalValue.trim();
        }
        else
        {
            return "0";
        }
    }   
}
