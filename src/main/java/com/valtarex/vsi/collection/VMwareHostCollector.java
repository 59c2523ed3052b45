/*
 * Collects inventory, configuration, status and licensing data for one VMware host and stores each
 * section in the shared queryObject property map under a section name such as "NETWORKING" or
 * "LICENSE FEATURES". The constructor resolves the host reference by UUID. collectData then walks
 * the requested topics: some topics call helper methods that run their own property-collector
 * queries, and the rest queue simple filters that run together in one combined query, whose host
 * and VM results are merged at the end. The network helpers share state: updateSwitchMaps refills
 * two per-switch maps that findSwitchOwnerOfPhysicalNic and getPortGroupsInformation read, so
 * adapters must be read before port groups for a switch. License data combines usage, availability
 * and assignment queries made against the license manager.
 */
package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.externals.VSIConstantsInterface.CollectionTopicsEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.VMwareLicenseType;
import com.valtarex.vsi.utils.SearchByProperty;
import com.valtarex.vsi.utils.Validation;
import com.vmware.vim25.ArrayOfAutoStartPowerInfo;
import com.vmware.vim25.ArrayOfHostFirewallRuleset;
import com.vmware.vim25.ArrayOfHostHostBusAdapter;
import com.vmware.vim25.ArrayOfHostPortGroup;
import com.vmware.vim25.ArrayOfHostVirtualSwitch;
import com.vmware.vim25.ArrayOfLicenseFeatureInfo;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfPhysicalNic;
import com.vmware.vim25.AutoStartPowerInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostFirewallRule;
import com.vmware.vim25.HostFirewallRuleset;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostPortGroup;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostSystemResourceInfo;
import com.vmware.vim25.HostVirtualSwitch;
import com.vmware.vim25.KeyAnyValue;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.LicenseAvailabilityInfo;
import com.vmware.vim25.LicenseFeatureInfo;
import com.vmware.vim25.LicenseFeatureInfoState;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.LicenseReservationInfo;
import com.vmware.vim25.LicenseServerSource;
import com.vmware.vim25.LicenseSource;
import com.vmware.vim25.LicenseUsageInfo;
import com.vmware.vim25.LocalLicenseSource;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PhysicalNic;
import com.vmware.vim25.PhysicalNicHintInfo;
import com.vmware.vim25.PhysicalNicIpHint;
import com.vmware.vim25.PhysicalNicLinkInfo;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.VirtualMachinePowerState;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Host-specific collector. The connection fields srvMngr, _service and _sic, plus queryWrapper,
 * queryObject and mngObjRef, are not declared here and come from VMwareEntityCollector; every
 * query below runs against mngObjRef, the host found in the constructor.
 */
public class VMwareHostCollector extends VMwareEntityCollector {

	/**
	 * Resolves to "VSI-VMwareHostCollector::". Each log call appends a method name to it, and the
	 * constructor also stores it as collectorType.
	 */
	private static final String TRACE_CONTEXT = "VSI-" + VMwareHostCollector.class.getSimpleName() + "::";
	
	//LicenseFeatureInfo object.
	private class LicenseFeature {
		/**
		 * Every field starts as an empty string rather than null, so a feature built only partly,
		 * such as one whose state was never set, still yields "" for the property maps in
		 * getLicenseInfo.
		 */
		private String name = "";
		private String available = "";
		private String total = "";
		private String featureState = "";
		private String key = "";
		
		public LicenseFeature() {

		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAvailable() {
			return available;
		}

		public void setAvailable(String available) {
			this.available = available;
		}

		public String getTotal() {
			return total;
		}

		public void setTotal(String total) {
			this.total = total;
		}

		public String getFeatureState() {
			return featureState;
		}

		public void setFeatureState(String featureState) {
			this.featureState = featureState;
		}

		public String getKey() {
			return key;
		}
		
		/**
		 * Single-line text form of the feature for logging, with fields in the order name, key,
		 * feature state, total, available.
		 */
		public String toString(){
			return "Name:" + getName() + " ,Key:" + getKey() + ",,FeatureState: " + getFeatureState() + " ,Total: " + getTotal() + " ,Available:" + getAvailable();  
		}

		public void setKey(String key) {
			this.key = key;
		}
	}
	
	// Keep an array of physical adapters and port groups for each vSwitch owned by this Host. These maps will be populated when calling updateSwitchMaps.
	private HashMap<String, ArrayList<String>> switchPhysicalAdapters =  new HashMap<String, ArrayList<String>>();
	/**
	 * Keys are vSwitch names. The values list the port group keys that each switch names, which
	 * getPortGroupsInformation matches against HostPortGroup keys; switchPhysicalAdapters holds
	 * pnic keys in the same way. updateSwitchMaps clears and refills both maps on every call, and
	 * clean sets them to null, so network topics cannot run on this collector after clean.
	 */
	private HashMap<String, ArrayList<String>> switchPortGroups =  new HashMap<String, ArrayList<String>> ();
	
	/**
	 * Static and shared by all instances, filled once by the block below. It maps a license
	 * edition or feature key to a VMwareLicenseType. getLicenseInfo uses it to spot ESX platform
	 * licenses (express, full, vmtn) and to read a type's unit owner. A key that is not listed
	 * gives null.
	 */
	static HashMap<String, VMwareLicenseType> vmwareLicenses = new HashMap();
	static
	{
		vmwareLicenses.put("backup", VMwareLicenseType.LIC_BACKUP);
		vmwareLicenses.put("das", VMwareLicenseType.LIC_DAS);
		vmwareLicenses.put("drs", VMwareLicenseType.LIC_DRS);
		vmwareLicenses.put("esxExpress", VMwareLicenseType.LIC_ESX_EXPRESS);
		vmwareLicenses.put("esxFull", VMwareLicenseType.LIC_ESX_FULL);
		vmwareLicenses.put("esxHost", VMwareLicenseType.LIC_ESX_HOST);
		vmwareLicenses.put("esxVmtn", VMwareLicenseType.LIC_ESX_VMTN);
		vmwareLicenses.put("gsxHost", VMwareLicenseType.LIC_GSX_HOST);
		vmwareLicenses.put("iscsi", VMwareLicenseType.LIC_ISCSI);
		vmwareLicenses.put("nas", VMwareLicenseType.LIC_NAS);
		vmwareLicenses.put("san", VMwareLicenseType.LIC_SAN);
		vmwareLicenses.put("vc", VMwareLicenseType.LIC_VC);
		vmwareLicenses.put("vmotion", VMwareLicenseType.LIC_VMOTION);
		vmwareLicenses.put("vsmp", VMwareLicenseType.LIC_VSMP);
		// "eval" and "esxEnterprise" reuse the express and full types, so every platform test in
		// getLicenseInfo treats them as ESX platform licenses too.
		vmwareLicenses.put("eval", VMwareLicenseType.LIC_ESX_EXPRESS);
		vmwareLicenses.put("esxEnterprise", VMwareLicenseType.LIC_ESX_FULL);
	}

	/**
	 * 
	 * @param qw QueryWrapper used to generate the query
	 * @throws VsiException in case an error occurs during the execution of the query
	 */
	public VMwareHostCollector(QueryWrapper qw) throws VsiException {
		// The host lookup below reads srvMngr and queryObject, which this class never assigns, so
		// they must be ready once the superclass constructor returns.
		super(qw);

		// The UUID is the object id carried by the query; a null result means no host on the
		// server matched it.
		mngObjRef = SearchByProperty.findHostByUuid(srvMngr, queryObject.getObjectId());
		// Failing fast with VSI_COLLECTION_ENTITY_NOT_FOUND means any collector that is built has
		// a non-null host reference for the rest of its methods.
		if (mngObjRef == null){
			String error = "Did not find Host in VMware System with id: " + queryObject.getObjectId();
			Trace.logError(TRACE_CONTEXT+"VMwareHostCollector", error);
			VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_ENTITY_NOT_FOUND); 
			throw vsiException;
		}
		collectorType = TRACE_CONTEXT;
	}
	
	

	/**
	 * Cleans this VMwareHostCollector by releasing all object references
	 */
	@Override
	public void clean() {
		// The maps are released before the superclass clears its own references. After this,
		// updateSwitchMaps would fail on clear(), so the collector is not meant to be reused.
		switchPhysicalAdapters = null;
		switchPortGroups = null;
		super.clean();
	}



	/**
	 * Collects information for the different 'topic' requested in the QueryWrapper of this collector
	 */
	@Override
	public QueryObject collectData() throws VsiException {
		// Results build up in queryObject in two ways: some helpers write their sections straight
		// into it, and the filters queued in propFilterSpec run once after the loop and are merged
		// in. The same queryObject instance is returned.
		Trace.logInfo(TRACE_CONTEXT+"collectData", "About to collectData.");
		
		// Retrieve the topic list from the QueryWrapper
		ArrayList<CollectionTopicsEnum> topics = queryWrapper.getTopics();
		Trace.logInfo(TRACE_CONTEXT+"collectData", "Topics: " + topics.toString());
		
		// Holds filters for topics whose data can be read directly as properties. Running them
		// together after the loop costs one server round trip instead of one per topic.
		ArrayList<PropertyFilterSpec> propFilterSpec = new ArrayList<PropertyFilterSpec>();
		
		//Some special cases.
		if (topics.contains(CollectionTopicsEnum.TOPIC_HARDWARE_VSWITCH_INFO)){
			// The vSwitch drill-down is exclusive: when this topic is present, every other topic
			// in the list is ignored and no filters are run.
			Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_HARDWARE_VSWITCH_INFO requested");
			// The switch to drill into comes from the incoming request's own properties, not from
			// anything collected here.
			String vSwitchName = (String) queryObject.getProperty(KeyNamesEnum.HOST_HW_NET_VSWITCH_NAME.getKey());
			// An empty name means the caller sent no switch. The drill-down is skipped and
			// queryObject comes back with nothing added.
			if ("".equals(vSwitchName)){
				Trace.logError(TRACE_CONTEXT+"getNetworkAdaptersInformation", "Did not find key HOST_HW_NET_VSWITCH_NAME.");
			} else {
				// Order matters: getNetworkAdaptersInformation refreshes the switch maps, and
				// getPortGroupsInformation then reads switchPortGroups. Swapping the calls would
				// read empty or stale maps. The port-group call writes PORT GROUPS, VIRTUALMACHINE
				// and VIRTUALMACHINENETWORKING itself, so its return value is not needed.
				queryObject.getPropertyMap().setProperty("NETWORK ADAPTERS", getNetworkAdaptersInformation(vSwitchName));
				getPortGroupsInformation(vSwitchName);
			}
		} else {
			// If the query topic list was empty or TOPIC_HARDWARE_ALL was requested, then all topics will be collected
			if (topics.isEmpty() || topics.contains(CollectionTopicsEnum.TOPIC_HARDWARE_ALL)) {
				// Replacing the list with a single TOPIC_HARDWARE_ALL entry means any other topics
				// listed beside it, such as events, tasks, alarms or the resource drill-down, are
				// dropped for this request.
				Trace.logInfo(TRACE_CONTEXT+"collectData", "Topic list was empty or contained TOPIC_HARDWARE_ALL. Will collect all.");
				topics.clear();
				topics.add(CollectionTopicsEnum.TOPIC_HARDWARE_ALL);
			}
			// Each topic either queues filters for the combined query or calls a helper that
			// queries and writes its own section. A topic listed twice queues its filters twice
			// and repeats its helper queries.
			for (CollectionTopicsEnum i : topics) {
				switch (i) {
				case TOPIC_HARDWARE_ALL:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_HARDWARE_ALL requested");
					// ALL queues the general summary, processor, memory, hosted-VM, DNS/route and
					// start/stop filters, and runs every section helper directly.
					propFilterSpec.add(VMwareDataCollectorFilters.getEntitySummaryFilter(mngObjRef, VMwareDataCollectorFilters.HOST_GENERAL_FILTER));
					propFilterSpec.add(VMwareDataCollectorFilters.getSimpleFilter(mngObjRef, VMwareDataCollectorFilters.HOST_PROCESSOR_FILTER));
					propFilterSpec.add(VMwareDataCollectorFilters.getSimpleFilter(mngObjRef, VMwareDataCollectorFilters.HOST_MEM_FILTER));
					
					// ALL always queues filters, so the block after the loop also runs and sets
					// DATASTORE a second time with a fresh storage query.
					queryObject.getPropertyMap().setProperty("DATASTORE", getStorageInformation());
					
					propFilterSpec.add(VMwareDataCollectorFilters.getInfoForVMsInHostFilter(mngObjRef, VMwareDataCollectorFilters.VM_GENERAL_FILTER));
					propFilterSpec.add(VMwareDataCollectorFilters.getSimpleFilter(mngObjRef, VMwareDataCollectorFilters.HOST_DNS_ROUTE_FILTER));
					propFilterSpec.add(VMwareDataCollectorFilters.getSimpleFilter(mngObjRef, VMwareDataCollectorFilters.HOST_START_STOP_FILTER));

					// getResourceAllocInfo writes both RESOURCE ALLOC and RESOURCE ALLOC DRILL,
					// fetching the config of every resource node.
					getResourceAllocInfo();
					
					queryObject.getPropertyMap().setProperty("VMS START STOP", getVMStartStopInformation());
					// Besides returning the switch rows, getNetworkingInformation writes PORT
					// GROUPS and, through the port-group helpers, VIRTUALMACHINE. The
					// combined-filter block runs later and sets VIRTUALMACHINE last, with the full
					// VM list of the host.
					queryObject.getPropertyMap().setProperty("NETWORKING", getNetworkingInformation());
					queryObject.getPropertyMap().setProperty("STORAGE ADAPTERS", getStorageAdapterInformation());
					// An empty switch name turns off the drill-down filter, so every physical NIC
					// of the host is returned.
					queryObject.getPropertyMap().setProperty("NETWORK ADAPTERS", getNetworkAdaptersInformation(""));
					queryObject.getPropertyMap().setProperty("SECURITY PROFILE", getFirewallInfo());
					// Merges a license row into HOSTSYSTEM before the filter results are merged
					// there at the end.
					getLicenseInfo();
					break;
				case TOPIC_HARDWARE_GENERAL:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_HARDWARE_GENERAL requested");
					// Same three filters as the start of ALL, just queued in a different order.
					propFilterSpec.add(VMwareDataCollectorFilters.getEntitySummaryFilter(mngObjRef, VMwareDataCollectorFilters.HOST_GENERAL_FILTER));
					propFilterSpec.add(VMwareDataCollectorFilters.getSimpleFilter(mngObjRef, VMwareDataCollectorFilters.HOST_MEM_FILTER));
					propFilterSpec.add(VMwareDataCollectorFilters.getSimpleFilter(mngObjRef, VMwareDataCollectorFilters.HOST_PROCESSOR_FILTER));
					break;
				case TOPIC_HARDWARE_PROCESSORS:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_HARDWARE_PROCESSORS requested");
					propFilterSpec.add(VMwareDataCollectorFilters.getSimpleFilter(mngObjRef, VMwareDataCollectorFilters.HOST_PROCESSOR_FILTER));
					break;
				case TOPIC_HARDWARE_MEMORY:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_HARDWARE_MEMORY requested");
					propFilterSpec.add(VMwareDataCollectorFilters.getSimpleFilter(mngObjRef, VMwareDataCollectorFilters.HOST_MEM_FILTER));
					break;
				case TOPIC_HARDWARE_STORAGE:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_HARDWARE_STORAGE requested");
					// Storage has no filter. If it is the only topic, propFilterSpec stays empty,
					// the block after the loop is skipped and the datastores are queried just
					// once.
					queryObject.getPropertyMap().setProperty("DATASTORE", getStorageInformation());
					break;
				case TOPIC_HARDWARE_NETWORKING:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_HARDWARE_NETWORKING requested");
					queryObject.getPropertyMap().setProperty("NETWORKING", getNetworkingInformation());
					break;
				case TOPIC_HARDWARE_STORAGE_ADAPTERS:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_HARDWARE_STORAGE_ADAPTERS requested");
					queryObject.getPropertyMap().setProperty("STORAGE ADAPTERS", getStorageAdapterInformation());
					break;
				case TOPIC_HARDWARE_NETWORK_ADAPTERS:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_HARDWARE_NETWORK_ADAPTERS requested");
					queryObject.getPropertyMap().setProperty("NETWORK ADAPTERS", getNetworkAdaptersInformation(""));
					break;
				case TOPIC_HOSTED_VIRTUAL_MACHINES:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_HOSTED_VIRTUAL_MACHINES requested");
					// Queues the general VM filter for VMs on this host. After the combined query,
					// each resulting VM map gets the host name and a VM_UUID.
					propFilterSpec.add(VMwareDataCollectorFilters.getInfoForVMsInHostFilter(mngObjRef, VMwareDataCollectorFilters.VM_GENERAL_FILTER));
					break;
				case TOPIC_SOFTWARE_LICENSED_FEATURES:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_SOFTWARE_LICENSED_FEATURES requested");
					getLicenseInfo();
					break;
				case TOPIC_SOFTWARE_DNS_ROUTING:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_SOFTWARE_DNS_ROUTING requested");
					propFilterSpec.add(VMwareDataCollectorFilters.getSimpleFilter(mngObjRef, VMwareDataCollectorFilters.HOST_DNS_ROUTE_FILTER));
					break;
				case TOPIC_SOFTWARE_VM_START_STOP:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_SOFTWARE_VM_START_STOP requested");
					// Start/stop needs both the host's auto-start properties from the filter and
					// the per-VM rows built by getVMStartStopInformation, which makes its own
					// query.
					propFilterSpec.add(VMwareDataCollectorFilters.getSimpleFilter(mngObjRef, VMwareDataCollectorFilters.HOST_START_STOP_FILTER));
					queryObject.getPropertyMap().setProperty("VMS START STOP", getVMStartStopInformation());
					break;
				case TOPIC_SOFTWARE_SECURITY_PROFILE:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_SOFTWARE_SECURITY_PROFILE requested");
					queryObject.getPropertyMap().setProperty("SECURITY PROFILE", getFirewallInfo());
					break;
				case TOPIC_SOFTWARE_RESOURCE_ALLOC:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_SOFTWARE_RESOURCE_ALLOC requested");
					getResourceAllocInfo();
					break;
				case TOPIC_SOFTWARE_RESOURCE_ALLOC_DRILL:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_SOFTWARE_RESOURCE_ALLOC_DRILL requested");
					// The drill-down reads HOST_SW_RES_ALLOC_KEY from the request, usually a key
					// that an earlier RESOURCE ALLOC reply returned.
					getResourceAllocDrillInfo();
					break;
				case TOPIC_EVENTS:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_EVENTS requested");
					// getEvents, getTasks and getAlarms are inherited; this class only stores what
					// they return under their section names.
					queryObject.getPropertyMap().setProperty("EVENTS", getEvents());
					break;
				case TOPIC_TASKS:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_TASKS requested");
					queryObject.getPropertyMap().setProperty("TASKS", getTasks());
					break;
				case TOPIC_ALARMS_DEFINITION:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_ALARMS_DEFINITION requested");
					queryObject.getPropertyMap().setProperty("ALARMS DEFINITION", getAlarms(CollectionTopicsEnum.TOPIC_ALARMS_DEFINITION));
					break;
				case TOPIC_ALARMS_TRIGGERED:
					Trace.logInfo(TRACE_CONTEXT+"collectData", "TOPIC_ALARMS_TRIGGERED requested");
					queryObject.getPropertyMap().setProperty("ALARMS TRIGGERED", getAlarms(CollectionTopicsEnum.TOPIC_ALARMS_TRIGGERED));
					break;
				default:
					// An unknown topic stops the loop with VSI_COLLECTION_TOPIC_NOT_FOUND.
					// Sections already written by helpers stay in queryObject, but queued filters
					// never run.
					String error = "Unknown topic requested: " + i;
					Trace.logError(TRACE_CONTEXT+"collectData", error);
					VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_TOPIC_NOT_FOUND); 
					throw vsiException;
				}
			}
			
			if (!propFilterSpec.isEmpty()) {
				Trace.logInfo(TRACE_CONTEXT+"collectData", "Will process list of PropertyFilterSpecs");
				
				// All queued filters run in a single call; the result holds one ObjectContent per
				// matched object, from the host and its VMs.
				ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr, propFilterSpec.toArray(new PropertyFilterSpec[propFilterSpec.size()]));
				if (ocs.length > 0) {
					// processObjectContents groups the results into lists keyed by object type,
					// such as HOSTSYSTEM, VIRTUALMACHINE and NETWORK.
					PropertyMap propertyMap = processObjectContents(ocs);
					ArrayList hostList = (ArrayList) propertyMap.getProperty("HOSTSYSTEM");
					String hostName = null;
					// Only the first host entry is used for the name; with no host entry, hostName
					// stays null and the VMs are not stamped with a host.
					if (hostList != null && hostList.size() > 0) {
						PropertyMap hostPropMap = (PropertyMap) hostList.get(0);
						hostName = hostPropMap.getProperty(KeyNamesEnum.HOST_NAME.getKey()).toString();
					}
					ArrayList vmArrayList = (ArrayList) propertyMap.getProperty("VIRTUALMACHINE"); 
					Iterator i = vmArrayList.iterator();
					while (i.hasNext())
					{
						// Each VM map is changed in place, so the changes show up in vmArrayList,
						// which is stored below.
						PropertyMap vmMap = (PropertyMap)i.next();
						
						if (hostName != null) {
							vmMap.setProperty(KeyNamesEnum.HOST_NAME.getKey(), hostName);
						}
						
						// Set the VM UUID since it is equal to the VM name
						vmMap.setProperty(KeyNamesEnum.VM_UUID.getKey(), vmMap.getProperty(KeyNamesEnum.VM_NAME.getKey()));
					}
					// HOSTSYSTEM is merged rather than set, the same call getLicenseInfo uses, so
					// a host license row merged earlier is combined with these host properties.
					queryObject.getPropertyMap().mergeProperties("HOSTSYSTEM", (ArrayList) propertyMap.getProperty("HOSTSYSTEM"));
					queryObject.getPropertyMap().setProperty("NETWORK", (ArrayList) propertyMap.getProperty("NETWORK"));
					queryObject.getPropertyMap().setProperty("VIRTUALMACHINE", vmArrayList);
					// Refreshes the datastore section whenever filter results came back, even if a
					// storage topic already set it in the loop.
					queryObject.getPropertyMap().setProperty("DATASTORE", getStorageInformation());
					// The temporary grouping map is emptied once its lists have been handed to
					// queryObject.
					propertyMap.emptyPropertyMap();
					propertyMap = null;
				} else {
					Trace.logInfo(TRACE_CONTEXT+"collectData", "Nothing was collected from the list of PropertyFilterSpecs");
				}
			}
			propFilterSpec.clear();
			propFilterSpec = null;
		}
		// The same instance the helpers wrote into, now holding every requested section.
		return queryObject;
	}

	// Example property: config.network.vswitch ,an array of HostVirtualSwitch
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getNetworkingInformation() throws VsiException {
		Trace.logInfo(TRACE_CONTEXT+"getNetworkingInformation", "About to get NetworkingInformation");
		// A single-property filter: ocs[0] is the host and its first property is the vswitch
		// array.
		ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr, new PropertyFilterSpec[] { 
			VMwareDataCollectorFilters.getSimpleFilter(this.mngObjRef, new String[] {"config.network.vswitch"})});
		ArrayList networking = new ArrayList();
		// Starts as an empty array, so if the cast or read below fails, propVal stays empty and
		// the "empty" branch logs.
		HostVirtualSwitch[] propVal = new HostVirtualSwitch[0];
		if ( Validation.isListValid(ocs)) {
			try {
				// Get the data we need. We queried only for config.network.vswitch
				// so we can index to the first element. It is an array of HostVirtualSwitch
				ArrayOfHostVirtualSwitch aohvs = (ArrayOfHostVirtualSwitch) ocs[0].getPropSet(0).getVal();
				// Any failure between the cast and this read is caught and only logged, so a
				// missing property gives an empty result instead of an exception.
				propVal = aohvs.getHostVirtualSwitch();
			} catch (Exception e) {
				Trace.logError(TRACE_CONTEXT+"getNetworkingInformation", "Unable to get Array of virtual switches.", e);
			}
			if (Validation.isListValid(propVal)) {
				// For each switch found, we will generate a map with the following properties
				// KeyNamesEnum.HOST_HW_NET_VSWITCH_NAME
				// KeyNamesEnum.HOST_HW_NET_VSWITCH_PORTS
				// KeyNamesEnum.HOST_HW_NET_PORT_GROUPS
				// KeyNamesEnum.HOST_HW_NET_PHY_ADAPTERS
		    	for ( HostVirtualSwitch vSwitch : propVal) {
			    	PropertyMap propertyMap = new PropertyMap();
			    	String name = "";
			    	String adapters = "";
			    	String ports = "";
			    	String portGroups = "";
			    	name = vSwitch.getName ();
			    	// getNumPorts is the configured port count of the switch, turned into a
			    	// decimal string for the row.
			    	ports = Integer.valueOf ( vSwitch.getNumPorts () ).toString();
			    	
			    	String[] szPortGroup = vSwitch.getPortgroup ();
			    	// The counts stay "" rather than "0" when the switch lists no port groups or
			    	// pnics. For example, a switch with two pnics and no port groups gets adapters
			    	// "2" and portGroups "".
			    	if (szPortGroup != null)
			    		portGroups = Integer.valueOf ( vSwitch.getPortgroup().length).toString();
			    	
			    	String[] szPnic = vSwitch.getPnic ();
			    	if (szPnic != null)
			    		adapters = Integer.valueOf ( vSwitch.getPnic().length).toString();
			    	
			    	propertyMap.setProperty(KeyNamesEnum.HOST_HW_NET_VSWITCH_NAME.getKey(), name);
			    	propertyMap.setProperty(KeyNamesEnum.HOST_HW_NET_VSWITCH_PORTS.getKey(), ports);
			    	// The number of Port Groups
			    	propertyMap.setProperty(KeyNamesEnum.HOST_HW_NET_PORT_GROUPS.getKey(), portGroups);
			    	// The number of physical adapters
			    	propertyMap.setProperty(KeyNamesEnum.HOST_HW_NET_PHY_ADAPTERS.getKey(), adapters);
			    	// The ID specifif for this row and to be used later on for a drill down (i.e.the CLI will have to send the key on a new request)
			    	propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_KEY.getKey(), name + "vm");
			    	// One row per switch, in the order the server listed them.
			    	networking.add(propertyMap);
		    	}
		    	Trace.logInfo(TRACE_CONTEXT+"getNetworkingInformation", "A total of " + networking.size() + " Virtual Switches were collected.");
			} else {
				Trace.logError(TRACE_CONTEXT+"getNetworkingInformation", "Array of virtual switch is empty.");
			}
		}
		else {
			Trace.logError(TRACE_CONTEXT+"getNetworkingInformation", "The property config.network.vswitch was not found.");
		}
		
		// Clean references
		ocs = null;
		
		// For each virtual switch, call getNetworkAdaptersInformation (which refreshes the switch maps of physical adapters and port groups)
		// and collect the port groups owned by the switch.
		
		ArrayList<PropertyMap> portList = new ArrayList<PropertyMap>();
		// Second pass over the collected switches. Each one triggers several server queries:
		// switch config, network hints, pnics, port groups and VM networks. Time grows with the
		// number of switches.
		for(Iterator in = networking.iterator(); in.hasNext(); ){
			PropertyMap propMap = (PropertyMap)in.next();
			String switchName = (String) propMap.getProperty(KeyNamesEnum.HOST_HW_NET_VSWITCH_NAME.getKey());
			// Called only to refresh switchPortGroups before the port group read on the next line.
			getNetworkAdaptersInformation(switchName); // Return value not used
			// Each call also overwrites PORT GROUPS, VIRTUALMACHINE and VIRTUALMACHINENETWORKING
			// for that one switch. After the loop the VM keys hold the last switch's VMs, and PORT
			// GROUPS is replaced by the combined list right after.
			ArrayList<PropertyMap> portGrpList = getPortGroupsInformation(switchName);
			portList.addAll(portGrpList);
		}
    	//Need to put portgrps in query object here.
		queryObject.getPropertyMap().setProperty("PORT GROUPS", portList);
		
		// Returns only the switch rows; port groups go into queryObject instead.
		return networking;
	}

	/**
	 * Queries the datastores of the host through getDatastoreFilter. Each one is interpreted into
	 * a map, then gains derived used-space, filesystem and device fields, and the list is
	 * returned.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private ArrayList getStorageInformation() throws VsiException {
		Trace.logInfo(TRACE_CONTEXT+"getStorageInformation", "About to get Storage Information");
		ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr, new PropertyFilterSpec[] {VMwareDataCollectorFilters.getDatastoreFilter(mngObjRef)});
		ArrayList datastoreList = new ArrayList();
		if (Validation.isListValid(ocs)) {
			for (ObjectContent oc : ocs) {
				// interpretDatastoreInfo supplies the base keys. The derived fields below are
				// added only when the values they come from are present.
				PropertyMap propertyMap = VMwarePropertiesInterpreter.interpretDatastoreInfo(oc);
				
				/*
				 * HOST_HW_DATASTORE_USED_BY
				 */
				if (propertyMap.containsKey(KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey())
							&&
					propertyMap.containsKey(KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey())) {
					String scapacity = (String)propertyMap.getProperty(KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey());
					String sfree = (String)propertyMap.getProperty(KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey());
					// Capacity and free space arrive as decimal strings, in the units the
					// interpreter used. For example, capacity "500" and free "120" give "380". A
					// value that is not a number throws NumberFormatException out of the method.
					Long lused = new Long(scapacity) - new Long(sfree);
					propertyMap.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey(), lused.toString());
				}
				
				/*
				 * HOST_HW_DATASTORE_FILESYSTEM
				 */
				if (propertyMap.containsKey(KeyNamesEnum.HOST_HW_DATASTORE_VERSION.getKey())
						&&
				propertyMap.containsKey(KeyNamesEnum.HOST_HW_DATASTORE_TYPE.getKey())) {
					String version = (String)propertyMap.getProperty(KeyNamesEnum.HOST_HW_DATASTORE_VERSION.getKey());
					String type = (String)propertyMap.getProperty(KeyNamesEnum.HOST_HW_DATASTORE_TYPE.getKey());
					// Type and version are joined with no separator; for example, type "VMFS" and
					// version "3" give "VMFS3".
					propertyMap.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_FILESYSTEM.getKey(), type + version);
				}
				
				/*
				 *  HOST_HW_DATASTORE_DEVICE
				 */
				String device = getDeviceForDatastore(propertyMap);
				propertyMap.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_DEVICE.getKey(), device);
				datastoreList.add(propertyMap);
			}
			Trace.logInfo(TRACE_CONTEXT+"getStorageInformation", "A total of " + datastoreList.size() + " Datastores were collected.");
		} else {
			Trace.logError(TRACE_CONTEXT+"getStorageInformation", "Unable to retrieve Storage Information.");
		}
		
		// Clean references
		ocs = null;
		// Empty when the query returned nothing, and an error is logged in that case.
		return datastoreList;
	}

	// config.storageDevice.hostBusAdapter
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList getStorageAdapterInformation() throws VsiException {
		// Builds one row per host bus adapter with its model, SAN id and device name.
		Trace.logInfo(TRACE_CONTEXT+"getStorageAdapterInformation", "About to getStorageAdapterInformation");
		ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr, 
	    	new PropertyFilterSpec[] { 
	    		VMwareDataCollectorFilters.getSimpleFilter(
	    			this.mngObjRef, new String[] {"config.storageDevice.hostBusAdapter"})});
	    
		ArrayList storageAdapters = new ArrayList();
		// Starts as an empty array so that a failed read falls through to the "empty" log instead
		// of throwing.
		HostHostBusAdapter[] propVal = new HostHostBusAdapter[0];
		if ( Validation.isListValid(ocs) ) {
			try {
				// Get the data we need. We queried only for config.storageDevice.hostBusAdapter
				// so we can index to the first element in the PropertySet. It is an array of HostHostBusAdapter
				
				ArrayOfHostHostBusAdapter aohhba = (ArrayOfHostHostBusAdapter) ocs[0].getPropSet(0).getVal();
				propVal = aohhba.getHostHostBusAdapter();
			} catch (Exception e) {
				Trace.logError(TRACE_CONTEXT+"getStorageAdapterInformation", "Unable to get Array of Storage adapters.", e);
			}
			if (Validation.isListValid(propVal)) {
				// For each adapter found, we will populate a map with:
				// HOST_HW_STORAGE_ADAPTER_TYPE
				// HOST_HW_STORAGE_ADAPTER_SAN_ID
				for ( HostHostBusAdapter bus : propVal) {
					PropertyMap propertyMap = new PropertyMap();
					// Only iSCSI adapters have a SAN id here; for any other adapter class the id
					// stays "".
					String sanId = "";
					String type = "";
					String device = "";
					
					// iSCSI adapters use their iSCSI name as SAN id
					if (bus instanceof com.vmware.vim25.HostInternetScsiHba) {
						sanId = ((HostInternetScsiHba)bus).getIScsiName();
					}
					// The adapter's model string is what is reported as its type.
					type = bus.getModel();
					device = bus.getDevice();
					
					propertyMap.setProperty(KeyNamesEnum.HOST_HW_STORAGE_ADAPTER_TYPE.getKey(), type);
					propertyMap.setProperty(KeyNamesEnum.HOST_HW_STORAGE_ADAPTER_SAN_ID.getKey(), sanId);
					propertyMap.setProperty(KeyNamesEnum.HOST_HW_STORAGE_ADAPTER_DEVICE.getKey(), device);
					storageAdapters.add(propertyMap);
				}
				Trace.logInfo(TRACE_CONTEXT+"getStorageAdapterInformation", "A total of " + storageAdapters.size() + " Storage adapters were collected.");
			} else {
				Trace.logInfo(TRACE_CONTEXT+"getStorageAdapterInformation", "Array of Storage adapters is empty.");
			}
		} else {
			Trace.logInfo(TRACE_CONTEXT+"getStorageAdapterInformation", "The property config.storageDevice.hostBusAdapter was not found.");
		}
		
		// Clean references
		ocs = null;
		propVal = null;
		// Empty when the property was missing or the host has no adapters.
		return storageAdapters;
	}

	// Fills in the maps with the list of Physical Adapters owned by each switch as well as the list of Port Groups owned by each switch
	private void updateSwitchMaps() throws VsiException {
		// Refills the switch maps from one fresh read of config.network.vswitch.
		Trace.logInfo(TRACE_CONTEXT+"updateSwitchMaps", "About to update Switch Maps");
		ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr, new PropertyFilterSpec[] { 
				VMwareDataCollectorFilters.getSimpleFilter(this.mngObjRef, new String[] { "config.network.vswitch"}) });
		HostVirtualSwitch[] propVal = new HostVirtualSwitch[0];
		// The maps are cleared before the query, so a failed read leaves them empty rather than
		// holding data from an earlier call.
		switchPhysicalAdapters.clear();
		switchPortGroups.clear();
		// Check config.network.vswitch (an array of HostVirtualSwitch)
		// For each switch process: getPnic and getPortGroup
		if (Validation.isListValid(ocs)) {
			try {
				ArrayOfHostVirtualSwitch aohvs = (ArrayOfHostVirtualSwitch) ocs[0].getPropSet(0).getVal();
				propVal = aohvs.getHostVirtualSwitch();
			} catch (Exception e) {
				Trace.logError(TRACE_CONTEXT+"updateSwitchMaps", "Unable to get Array of virtual switches.", e);
			}
			if (Validation.isListValid(propVal)) {
				// Switch names are map keys, so a name that appears twice keeps only the last
				// switch's lists.
				for(HostVirtualSwitch vSwitch : propVal){
					String name = vSwitch.getName();
					// Put on Map the host's Physical Adapters owned by this switch
					switchPhysicalAdapters.put(name, createArrayListFromArray(vSwitch.getPnic())); 
					// Put on Map the host's Port Groups owned by this switch
					switchPortGroups.put(name, createArrayListFromArray(vSwitch.getPortgroup())); 
				}
			} else {
				// If no switch were found then we cannot do anything else here
				Trace.logInfo(TRACE_CONTEXT+"updateSwitchMaps", "Array of virtual switch is empty.");
			}
		} else {
			Trace.logInfo(TRACE_CONTEXT+"updateSwitchMaps", "The property config.network.vswitch was not found.");
		}
		
		// Clean references
		ocs = null;
		propVal = null;
	}

	// Converts a String[] to an ArrayList<String>
	private ArrayList<String> createArrayListFromArray(String[] array){
		// A null or empty array gives an empty list, so values in the switch maps are never null,
		// and findSwitchOwnerOfPhysicalNic can call contains on them directly.
		ArrayList<String> list = new ArrayList<String>();
	    if (Validation.isListValid(array)) {
	    	for (String str : array){
	    		list.add(str);
	    	}
	    }
	    return list;
	}
	
	// Checks the owner of the Physical adapter using the map with the physical adapter list for each vSwitch
	private String findSwitchOwnerOfPhysicalNic(String myPnic){
		// Linear scan over all switches using pnic keys, not device names. If a key were listed
		// under two switches, the first one in HashMap order wins, and that order is not fixed.
		Set<Entry<String, ArrayList<String>>> entries = switchPhysicalAdapters.entrySet();
		for (Entry<String, ArrayList<String>> e : entries){
			String vSwitchName = e.getKey();
			ArrayList<String> pnics = e.getValue(); 
			if (pnics.contains(myPnic)){
				Trace.logInfo(TRACE_CONTEXT+"findSwitchOwnerOfPnic", vSwitchName + " is the switch owner for pnic: " + myPnic);
				return vSwitchName;
			}
		}
		Trace.logInfo(TRACE_CONTEXT+"findSwitchOwnerOfPnic", "vSwitch owner not found for pnic: " + myPnic);
		// "" means no owner. It never equals a non-empty drill-down name, so unowned NICs drop out
		// of drill-downs.
		return "";
	}

	// Creates a map of device->network names (uses Network System to return the possible networks that can be connected from their various HostPhysicalNics.)
	private HashMap<String, String> getNetworkMap() throws VsiException{
		// First reads the host's networkSystem reference, then asks it for network hints with an
		// empty device list. Each hint becomes a device-to-subnets entry.
		PhysicalNicHintInfo[] pnhifArray = new PhysicalNicHintInfo[0];
		ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr, new PropertyFilterSpec[] { 
				VMwareDataCollectorFilters.getSimpleFilter(this.mngObjRef, new String[] { "configManager.networkSystem"}) });
		if (Validation.isListValid(ocs) && Validation.isListValid(ocs[0].getPropSet())){
			try {
				ManagedObjectReference hostNetworkSystem = (ManagedObjectReference) ocs[0].getPropSet()[0].getVal();
				if (hostNetworkSystem != null){
					// This is a direct service call, not a property read. Any exception is logged
					// and pnhifArray stays empty, so the returned map is empty and no adapter row
					// gets a networks value.
					pnhifArray = _service.queryNetworkHint(hostNetworkSystem, new String[0]);
				} else {
					Trace.logError(TRACE_CONTEXT+"getNetworkAdaptersInformation", "Network System is null for this host");
				}
			} catch (Exception ex) {
				String error = "Exception attempting to queryNetworkHint. ";
				Trace.logError("VMwareEntityCollector:getNetworkAdaptersInformation", error, ex);
				new VsiException(error + ex.getMessage(), VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);
			}
		} else {
			Trace.logError(TRACE_CONTEXT+"getNetworkAdaptersInformation", "Unable to get configManager.networkSystem");
		}
		
		// Create the map networkMap (from the array of pnhifArray)
		HashMap<String, String> networkMap = new HashMap<String, String>();
		if (Validation.isListValid(pnhifArray)){
			for (PhysicalNicHintInfo pnhif : pnhifArray){
				String device = pnhif.getDevice();
				String network = "";
				PhysicalNicIpHint[] pnihArray = pnhif.getSubnet();
				if (Validation.isListValid(pnihArray)){
					for (PhysicalNicIpHint subnet : pnihArray){
						// Each subnet is followed by a space. For example, subnets A and B give "A
						// B " with a trailing space, and a device with no subnets maps to "".
						network += subnet.getIpSubnet() + " ";
					}
				} else {
					Trace.logError(TRACE_CONTEXT+"getNetworkAdaptersInformation", "No PhysicalNicIpHint collected for PhysicalNicHintInfo: " + device);
				}
				networkMap.put(device, network);
			}
		} else {
			Trace.logError(TRACE_CONTEXT+"getNetworkAdaptersInformation", "No PhysicalNicHintInfo collected. Will not be able to find the networks for this host");
		}
		
		// Do clean up here
		ocs = null;
		pnhifArray = null;
		// Keys are device names such as those from PhysicalNic.getDevice, which is how
		// getNetworkAdaptersInformation looks them up.
		return networkMap;
	}
	
	// config.network.pnic (an array of PhysicalNic)
	// When vSwitchName is not empty, only the physical adapters owned by that vSwitch are returned.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList getNetworkAdaptersInformation(String vSwitchName) throws VsiException {
		// Returns one row per physical NIC, or only the NICs owned by vSwitchName when it is not
		// empty. The switch maps and the device-to-networks map must be built first.
		Trace.logInfo(TRACE_CONTEXT+"getNetworkAdaptersInformation", "About to get NetworkAdaptersInformation");
		// Must run before the loop, because findSwitchOwnerOfPhysicalNic reads the maps it
		// refills.
		updateSwitchMaps(); // No return value but updates the maps
		
		// Construct the map (will relate Physical Adapter name with Network name)
		HashMap<String, String> networkMap = getNetworkMap();
		
		boolean drillDownOnVSwitch = false;
		// "" is the signal for "all adapters", and both collectData and getNetworkingInformation
		// pass it that way.
		if ("".equals(vSwitchName)){
			Trace.logInfo(TRACE_CONTEXT+"getNetworkAdaptersInformation", "Will not do a drill down");
		} else {
			drillDownOnVSwitch = true;
			Trace.logInfo(TRACE_CONTEXT+"getNetworkAdaptersInformation", "Will do a drill down on: " + vSwitchName);
		}

		ArrayList networkAdapters = new ArrayList();
		PhysicalNic[] propVal = new PhysicalNic[0];
		ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr, new PropertyFilterSpec[] { 
		    		VMwareDataCollectorFilters.getSimpleFilter(this.mngObjRef, new String[] {"config.network.pnic"})});
		if (Validation.isListValid(ocs) && Validation.isListValid(ocs[0].getPropSet())) {
			ArrayOfPhysicalNic aopn = (ArrayOfPhysicalNic) ocs[0].getPropSet()[0].getVal(); 
			propVal = aopn.getPhysicalNic();
			
		    for(PhysicalNic pnic : propVal){
				PropertyMap propertyMap = new PropertyMap();
				String vSwitch = "";
				String speed = "";
				String duplex = "";
				String device = "";
				
				vSwitch = findSwitchOwnerOfPhysicalNic(pnic.getKey()); // using key I can retrieve the owner (n case of Network System's QuerynetworkHint I would use device)
				// With no drill-down every NIC is kept; otherwise only an exact owner match is
				// kept. For example, when drilling into "vSwitch0", a NIC owned by "vSwitch1" and
				// an unowned NIC (owner "") are both skipped.
				if (!drillDownOnVSwitch || vSwitchName.equals(vSwitch)){
					device = pnic.getDevice();
					PhysicalNicLinkInfo pnli = pnic.getLinkSpeed();
					// Speed and duplex stay "" when the NIC reports no link speed; otherwise speed
					// is in Mb, for example "1000", and duplex is "true" or "false".
					if (pnli != null){
						duplex = Boolean.valueOf(pnic.getLinkSpeed().isDuplex()).toString();
						speed = Integer.valueOf(pnic.getLinkSpeed().getSpeedMb()).toString();
					}
					propertyMap.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey(), device);
					propertyMap.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_DUPLEX.getKey(), duplex);
					propertyMap.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_SPEED.getKey(), speed);
					propertyMap.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_VSWITCH.getKey(), vSwitch);
					// The owner is stored under both the adapter key and the switch name key, so
					// adapter rows can be matched with port group rows, which also carry
					// HOST_HW_NET_VSWITCH_NAME.
					propertyMap.setProperty(KeyNamesEnum.HOST_HW_NET_VSWITCH_NAME.getKey(), vSwitch);
					// A device with no hint entry gets no networks key at all, while a device with
					// a hint but no subnets gets "".
					if (networkMap.containsKey(device)){
						propertyMap.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_NETWORKS.getKey(), networkMap.get(device));
					}
					networkAdapters.add(propertyMap);
				} else {
					Trace.logInfo(TRACE_CONTEXT+"getNetworkAdaptersInformation", "Owner of pNic does not match drill down switch, will skip pnic record.");
				}
		    }
		    Trace.logInfo(TRACE_CONTEXT+"getNetworkingInformation", "A total of " + networkAdapters.size() + " Network Adapters were collected.");
		} else {
			Trace.logError(TRACE_CONTEXT+"getNetworkAdaptersInformation", "Unable to get Physical Nics with config.network.pnic");
		}

		// Clean references
		propVal = null;
		networkMap = null;
		// Empty when the pnic property could not be read.
		return networkAdapters;
	}
	
	// config.network.portgroup
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ArrayList getPortGroupsInformation(String vSwitchName) throws VsiException {
		// Returns the port groups of one switch. As side effects, it sets PORT GROUPS and, through
		// getVMsforPortGroups, the VM sections. It depends on switchPortGroups having been
		// refreshed just before.
		Trace.logInfo(TRACE_CONTEXT+"getPortGroupsInformation", "About to get PortGroups Information");
		// The port group property is read before checking whether the switch has any port groups,
		// so this query also runs when none will match.
		ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr, 
				new PropertyFilterSpec[] {VMwareDataCollectorFilters.getSimpleFilter(this.mngObjRef, new String[] {"config.network.portgroup"})});
	    
	    ArrayList portGroups = new ArrayList();
	    ArrayList portGroupsNames = new ArrayList();
	    // The switch's port group keys from the last updateSwitchMaps call. When the list fails
	    // Validation.isListValid, the query result is ignored and the error branch logs.
	    ArrayList<String> portgroupsForSwitch = switchPortGroups.get(vSwitchName);
	    if (Validation.isListValid(portgroupsForSwitch)){
		    HostPortGroup[] propVal = new HostPortGroup[0];
			if (Validation.isListValid(ocs) && Validation.isListValid(ocs[0].getPropSet())) {
				ArrayOfHostPortGroup aohpg = (ArrayOfHostPortGroup) ocs[0].getPropSet()[0].getVal();
				propVal = aohpg.getHostPortGroup();
			    for(HostPortGroup portGroup : propVal){
					PropertyMap propertyMap = new PropertyMap();
					String key = "";
					String vland = "";
					String name = "";
					key = portGroup.getKey();
					// Port groups are matched to the switch by key, as listed on the switch, not
					// by name.
					if (portgroupsForSwitch.contains(key)) {
						name = portGroup.getSpec().getName();
						// The VLAN id of the spec, as a decimal string.
						vland = Integer.valueOf(portGroup.getSpec().getVlanId()).toString();
						// Names are gathered because VMs refer to their networks by objects whose
						// names are compared against these.
						portGroupsNames.add(name);
						propertyMap.setProperty(KeyNamesEnum.HOST_HW_PORTGROUP_NAME.getKey(), name);
						propertyMap.setProperty(KeyNamesEnum.HOST_HW_PORTGROUP_VLAND.getKey(), vland);
						propertyMap.setProperty(KeyNamesEnum.HOST_HW_NET_VSWITCH_NAME.getKey(), vSwitchName);
						portGroups.add(propertyMap);
					}
			    }
			    Trace.logInfo(TRACE_CONTEXT+"getPortGroupsInformation", "A total of " + portGroups.size() + " PortGroups were collected for vSwitch: " + vSwitchName);
			} else {
				Trace.logError(TRACE_CONTEXT+"getPortGroupsInformation", "Unable to get PortGroups with config.network.portgroup");
			}
			propVal = null;
		} else {
			Trace.logError(TRACE_CONTEXT+"getPortGroupsInformation", "Did not find port groups in switchPortGroups map for switch: " + vSwitchName);
		}
		// Written even when empty, so an earlier value for this key is replaced.
		queryObject.getPropertyMap().setProperty("PORT GROUPS", portGroups);
		if (! portGroupsNames.isEmpty()){
			// VM lookup runs only when at least one port group matched, so a switch with no port
			// groups leaves the VM sections as they were.
			getVMsforPortGroups(portGroupsNames, vSwitchName);
		} else {
			Trace.logError(TRACE_CONTEXT+"getPortGroupsInformation", "No port groups for switch, will not try to collect VMs for switch");
		}
		
		// Do some clean up
		ocs = null;
		portGroupsNames = null;
		portgroupsForSwitch = null;
		return portGroups;
	}

	// Collects the VMs connected to each port group by querying the name and network of the host's VMs
	@SuppressWarnings("unchecked")
	private void getVMsforPortGroups(ArrayList portGroupsNames, String switchName) throws VsiException{
		// Builds one row per VM connection to one of the given port groups, tagged with the switch
		// key, and stores the list under two section names.
		Trace.logInfo(TRACE_CONTEXT+"getVMsforPortGroups", "About to getVMsforPortGroups");
		ArrayList vms = new ArrayList();
		// Asks only for each VM's name and network list, using the hosted-VM filter of this host.
		ObjectContent[] ocs = VMwareDataCollector
				.executePropertyFilter(
						srvMngr,
						new PropertyFilterSpec[] { VMwareDataCollectorFilters
								.getInfoForVMsInHostFilter(this.mngObjRef,
										new String[] { "name", "network" }) });
		if ( Validation.isListValid(ocs) ) {
			for (ObjectContent oc : ocs) {
				String objType = oc.getObj().getType();
				// Objects of any other type returned by the hosted-VM filter are skipped.
				if ("VirtualMachine".equalsIgnoreCase(objType)) {
					String vmname = null;
					ManagedObjectReference[] networkList = null;
					DynamicProperty[] dProps = oc.getPropSet();
					if ( Validation.isListValid(dProps) ) {
						for (DynamicProperty dProp : dProps) {
							String propName = dProp.getName();
							if ("name".equals(propName)){
								vmname = (String) dProp.getVal();
							} else if ("network".equals(propName)){
								ArrayOfManagedObjectReference aomof = (ArrayOfManagedObjectReference) dProp.getVal();
								networkList = aomof.getManagedObjectReference();
							}
						}
						// A VM that lacks either property is skipped without a log.
						if ((vmname != null) && (networkList != null)){
							for (ManagedObjectReference network : networkList){
								// One extra server call per network reference of every VM, to turn
								// it into a name that can be compared.
								String networkName = VMwareDataCollector.getManagedEntityName(srvMngr, network);
								// A VM connected to two matching port groups yields two rows, one
								// per port group.
								if (portGroupsNames.contains(networkName)){
									PropertyMap propertyMap = new PropertyMap();
									propertyMap.setProperty(KeyNamesEnum.VM_NAME.getKey(), vmname);
									propertyMap.setProperty(KeyNamesEnum.HOST_HW_PORTGROUP_NAME.getKey(), networkName);
									// switchName plus "vm", for example "vSwitch0vm", the same
									// value getNetworkingInformation gives that switch's row, so
									// VM rows can be linked back to it.
									propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_KEY.getKey(), switchName + "vm");
									vms.add(propertyMap);
								}
							}
						}
					} else {
						Trace.logError(TRACE_CONTEXT+"getVMsforPortGroups", "Unable to get one VM");
					}
				}
			}
			Trace.logInfo(TRACE_CONTEXT+"getVMsforPortGroups", "A total of " + vms.size() + " VMs were collected");
		} else {
			Trace.logError(TRACE_CONTEXT+"getVMsforPortGroups", "Unable to get VMs for this Host");
		}
		
		// free up references
		ocs = null;
		// The same list object is stored under both VIRTUALMACHINE and VIRTUALMACHINENETWORKING.
		queryObject.getPropertyMap().setProperty("VIRTUALMACHINE", vms);
		queryObject.getPropertyMap().setProperty("VIRTUALMACHINENETWORKING", vms);
	}

	// config.autoStart.powerInfo
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList getVMStartStopInformation() throws VsiException {
		// Builds one row per VM on the host. VMs with an auto-start entry whose start action is
		// not "None" get their own settings, with host defaults filling any SystemDefault or -1
		// values. All other VMs get a row that uses the host defaults.
		Trace.logInfo(TRACE_CONTEXT+"getVMStartStopInformation", "About to get VMStartStop Information");
		// If the host properties are missing, the defaults stay as set here: auto-start disabled,
		// stop action "", and both delays 0.
		AutoStartPowerInfo[] aspiList = new AutoStartPowerInfo[0];
		Map<String, String> vms = new HashMap<String, String>();
		ArrayList startStopInfo = new ArrayList();
		String hostStopAction = "";
		Integer hostStartDelay = 0;
		Integer hostStopDelay = 0;
		boolean autoStartMngrEnabled = false;
		// This filter returns the host object, with its auto-start properties, and the VM objects,
		// with their names and references, in one result.
		ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr,
			new PropertyFilterSpec[] {VMwareDataCollectorFilters.getHostVMStartStopFilter(this.mngObjRef)});
	    if (Validation.isListValid(ocs)) {
	    	for(ObjectContent oc : ocs){
	    		String objType = oc.getObj().getType();
	    		if ("HostSystem".equalsIgnoreCase(objType)){
	    			Trace.logInfo(TRACE_CONTEXT+"getVMStartStopInformation", "Found Host: " + oc.getObj().get_value());
					DynamicProperty[] dProps = oc.getPropSet();
					if ( Validation.isListValid(dProps) ) {
						for(DynamicProperty dProp : dProps){
							String propName = dProp.getName();
							if ("config.autoStart.defaults.enabled".equals(propName)){
								autoStartMngrEnabled = ( (Boolean) dProp.getVal() ).booleanValue();
							} else if ("config.autoStart.defaults.stopAction".equals(propName)){
								hostStopAction = (String) dProp.getVal();
							} else if ("config.autoStart.defaults.startDelay".equals(propName)){
								hostStartDelay = (Integer) dProp.getVal();
							} else if ("config.autoStart.defaults.stopDelay".equals(propName)){
								hostStopDelay = (Integer) dProp.getVal();
							} else if ("config.autoStart.powerInfo".equals(propName)){
								ArrayOfAutoStartPowerInfo aoaspi = (ArrayOfAutoStartPowerInfo) dProp.getVal();
								// The power info list is kept for after the loop, because VM names
								// have to be gathered first.
								aspiList = aoaspi.getAutoStartPowerInfo();
							}
						}
					} else {
						Trace.logError(TRACE_CONTEXT+"getVMStartStopInformation", "Unable to get Host Information. No DynamicProperty []");
					}
	    		} else if ("VirtualMachine".equalsIgnoreCase(objType)){
	    			String name = "";
	    			String key = "";
					DynamicProperty[] dProps = oc.getPropSet();
					if ( Validation.isListValid(dProps) ) {
						for(DynamicProperty dProp : dProps){
							String propName = dProp.getName();
							if ("summary.config.name".equals(propName)){
								name = (String) dProp.getVal();
							} else if ("summary.vm".equals(propName)){
								// The managed-object value is the same id that
								// AutoStartPowerInfo.getKey() carries, which is how rows are
								// matched to names below.
								key = ((ManagedObjectReference) dProp.getVal()).get_value();
							}
						}
						// A VM without a summary.vm property is stored under "", so several such
						// VMs collapse into a single entry.
						vms.put(key, name);
						Trace.logInfo(TRACE_CONTEXT+"getVMStartStopInformation", "Found VM with name: " + name);
					} else {
						Trace.logError(TRACE_CONTEXT+"getVMStartStopInformation", "Unable to get VM Information. No DynamicProperty []");
					}
	    		}
	    	}
	    } else {
	    	Trace.logError(TRACE_CONTEXT+"getVMStartStopInformation", "Unable to get VMStartStop Information");
	    }
	    if (Validation.isListValid(aspiList)){
	    	for (AutoStartPowerInfo aspi : aspiList){
	    		PropertyMap propertyMap = new PropertyMap();
	    		String vmKey = aspi.getKey().get_value();
	    		String vmStartAction = aspi.getStartAction();
	    		// A VM whose start action is "None" gets no row here and stays in vms, so it shows
	    		// up later among the default rows with auto "false".
	    		if (! "None".equalsIgnoreCase(vmStartAction)){
		    		String vmStopAction = aspi.getStopAction();
		    		if ("SystemDefault".equalsIgnoreCase(vmStopAction)){
		    			// "SystemDefault" is resolved to the host's default stop action, so the
		    			// row shows the action that takes effect.
		    			vmStopAction = hostStopAction;
		    		}
		    		Integer vmStartDelay = aspi.getStartDelay();
		    		// -1 means "use the host default". For example, with a host start delay of 120
		    		// and a VM value of -1, the row shows "120".
		    		if (vmStartDelay.intValue() == -1){
		    			vmStartDelay = hostStartDelay;
		    		}
		    		Integer vmStopDelay = aspi.getStopDelay();
		    		if (vmStopDelay.intValue() == -1){
		    			vmStopDelay = hostStopDelay;
		    		}
		    		
		    		Integer vmStstartOrder = aspi.getStartOrder();
		    		// Removing the VM keeps it out of the default pass below. The name is null
		    		// when the power info refers to a VM that this query did not return.
		    		String vmName = vms.remove(vmKey);
		    		startStopInfo.add(getMapForVMStartStopInfo("true", vmStartDelay.toString(), vmStopDelay.toString(), vmStopAction, vmStstartOrder.toString(), vmName));
	    		}
	    	}
	    } else {
	    	Trace.logInfo(TRACE_CONTEXT+"getVMStartStopInformation", "No AutoStartPowerInfo list configured for this host");
	    }
	    
	    // All vms that remain on the vms map have no auto start info defined for them and should have as startStopAction the stopActionSystemDefault value.
	    Set<Entry<String, String>> entries = vms.entrySet();
	    for (Entry<String, String> e : entries){
	    	// Default rows use order "-1" and the host's delays and stop action.
	    	startStopInfo.add(getMapForVMStartStopInfo("false", hostStartDelay.toString(), hostStopDelay.toString(), hostStopAction, "-1", (String)e.getValue()));
	    }
	    
	    // Clean up
	    aspiList = null;
	    vms = null;
	    
	    Trace.logInfo(TRACE_CONTEXT+"getVMStartStopInformation", "A total of " + startStopInfo.size() + " VMs were collected for start/stop info.");
	    return startStopInfo;
	}

	/**
	 * All values arrive as strings; order is the configured start order, or "-1" for VMs without
	 * an entry.
	 */
	private PropertyMap getMapForVMStartStopInfo(String auto, String startDelay, String stopDelay, String action, String order, String name){
		PropertyMap propertyMap = new PropertyMap();
		propertyMap.setProperty(KeyNamesEnum.HOST_SW_VM_START_STOP_AUTO_ENABLED.getKey(), auto);
		propertyMap.setProperty(KeyNamesEnum.HOST_SW_VM_START_DELAY_SEC.getKey(), startDelay);
		propertyMap.setProperty(KeyNamesEnum.HOST_SW_VM_STOP_DELAY_SEC.getKey(), stopDelay);
		propertyMap.setProperty(KeyNamesEnum.HOST_SW_VM_STOP_ACTION.getKey(), action);
		propertyMap.setProperty(KeyNamesEnum.HOST_SW_VM_START_ORDER.getKey(), order);
		propertyMap.setProperty(KeyNamesEnum.VM_NAME.getKey(), name);
		return propertyMap;
	}

	// config.firewall.ruleset (Map with the HostFirewallRule object)
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList getFirewallInfo() throws VsiException {
		// Builds one row per firewall ruleset with its label, enabled flag and the joined ports
		// and protocols of its rules.
		Trace.logInfo(TRACE_CONTEXT+"getFirewallInfo", "About to get Firewall Information");
		ObjectContent[] ocs = VMwareDataCollector
		.executePropertyFilter(
			srvMngr,
			new PropertyFilterSpec[] { 
				VMwareDataCollectorFilters.getSimpleFilter(
					this.mngObjRef, new String[] { "config.firewall.ruleset" }) });
		ArrayList firewallInfo = new ArrayList();
		if ( Validation.isListValid(ocs) && Validation.isListValid(ocs[0].getPropSet())) {
			ArrayOfHostFirewallRuleset aohfrs = (ArrayOfHostFirewallRuleset) ocs[0].getPropSet()[0].getVal();
			HostFirewallRuleset[] rulesetArray = aohfrs.getHostFirewallRuleset();
			if (Validation.isListValid(rulesetArray)) {
				for (HostFirewallRuleset ruleset : rulesetArray) {
					PropertyMap propertyMap = new PropertyMap();
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_SECURITY_LABEL.getKey(), ruleset.getLabel());
					// The enabled flag is written as "true" or "false".
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_SECURITY_ENABLED.getKey(), Boolean.valueOf(ruleset.isEnabled()).toString());
					// Adds the port and protocol keys to this same row, and adds nothing when the
					// ruleset has no rules.
					processFirewallRule(ruleset.getRule(), propertyMap);
					firewallInfo.add(propertyMap);
				}
				Trace.logInfo(TRACE_CONTEXT+"getFirewallInfo", "A total of " + firewallInfo.size() + " Firewall info were collected.");
			} else {
				Trace.logError(TRACE_CONTEXT+"getFirewallInfo", "Firewall rulesets Information with config.firewall.ruleset");
			}
		} else {
			Trace.logError(TRACE_CONTEXT+"getFirewallInfo", "Unable to get Firewall rulesets Information with config.firewall.ruleset");
		}
		ocs = null;
		return firewallInfo;
	}
	
	// Just to process the map of Firewall Rules (this is just a supporting method for the getFirewallInfo)
	private void processFirewallRule(HostFirewallRule[] rules, PropertyMap propertyMap){
		// Folds a ruleset's rules into three comma-joined strings: inbound ports, outbound ports
		// and protocols.
		Trace.logInfo(TRACE_CONTEXT+"processFirewallRule", "About to process list of HostFirewallRule");
		HashSet<String> incomigPorts;
		HashSet<String> outgoinPorts;
		HashSet<String> protocols;
		StringBuilder outportBuilder;
		StringBuilder inportBuilder;
		StringBuilder protoBuilder;
		if ( Validation.isListValid(rules) ) {
			// HashSets remove duplicates, so two rules for the same port yield one entry. The
			// joined order follows set iteration, not rule order.
			incomigPorts = new HashSet<String>();
			outgoinPorts = new HashSet<String>();
			protocols = new HashSet<String>();
			outportBuilder = new StringBuilder();
			inportBuilder = new StringBuilder();
			protoBuilder = new StringBuilder();
			String portStr;
			for (HostFirewallRule rule : rules) {
				// Protocols are upper-cased before being added to the set, so "tcp" and "TCP"
				// collapse into one "TCP".
				protocols.add(rule.getProtocol().toUpperCase());
				Integer port = rule.getPort();
				Integer endport = rule.getEndPort();
				// A rule with an end port becomes a range. For example, port 8000 with end port
				// 8100 gives "8000-8100"; with no end port it gives "8000".
				portStr = port.toString() + (endport == null ? "" : "-" + endport.toString());
				// The direction is compared by its string form; a rule with any other direction
				// adds no port, though its protocol is still recorded.
				if ("inbound".equalsIgnoreCase(rule.getDirection().toString()))
					incomigPorts.add(portStr);
				else if ("outbound".equalsIgnoreCase(rule.getDirection().toString()))
					outgoinPorts.add(portStr);
			}
			// Entries are joined with commas and no spaces, for example "80,443".
			for(String str : incomigPorts){
				if (inportBuilder.length() != 0)
					inportBuilder.append(",");
				inportBuilder.append(str);
			}
			for(String str : outgoinPorts){
				if (outportBuilder.length() != 0)
					outportBuilder.append(",");
				outportBuilder.append(str);
			}
			for(String str : protocols){
				if (protoBuilder.length() != 0)
					protoBuilder.append(",");
				protoBuilder.append(str);
			}
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_SECURITY_IN_PORTS.getKey(), inportBuilder.toString());
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_SECURITY_OUT_PORTS.getKey(), outportBuilder.toString());
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_SECURITY_PROTOCOLS.getKey(), protoBuilder.toString());
		} else {
			// With no rules, none of the three keys is set on the row.
			Trace.logError(TRACE_CONTEXT+"processFirewallRule", "List of HostFirewallRule is empty");
		}
	}
	
	// runtime.connectionState
	@SuppressWarnings("unchecked")
	public QueryObject getStatus() throws VsiException {
		// Stores the host's connection status under "ROOT DEVICE", its maintenance and reboot
		// flags, and a power status for each VM keyed by VM name, all in queryObject.
		Trace.logInfo(TRACE_CONTEXT+"getStatus", "About to getStatus");
		ObjectContent[] ocs = VMwareDataCollector
		.executePropertyFilter(
			srvMngr,
			new PropertyFilterSpec[] { 
				VMwareDataCollectorFilters.getHostStatusFilter(this.mngObjRef) });
		
		// The host counts as not responding unless a "connected" state is actually read.
		int status = VSIConstantsInterface.STATUS_NOT_RESPONDING;
		HostSystemConnectionState connState = HostSystemConnectionState.notResponding;

		if ( Validation.isListValid(ocs)) {
	    	for(ObjectContent oc : ocs){
	    		String objType = oc.getObj().getType();
	    		if ("HostSystem".equalsIgnoreCase(objType)){
					DynamicProperty[] dProps = oc.getPropSet();
					if ( Validation.isListValid(dProps) ) {
						for(DynamicProperty dProp : dProps){
							String propName = dProp.getName();
							if ("summary.runtime.connectionState".equals(propName)){
								connState = (HostSystemConnectionState) dProp.getVal();
								// Only "connected" maps to OK. "disconnected" and "notResponding"
								// map to not responding, and any other state keeps the value it
								// already has.
								if ("connected".equalsIgnoreCase(connState.getValue())){
									status = VSIConstantsInterface.STATUS_OK;
								} else if ("disconnected".equalsIgnoreCase(connState.getValue())){
									status = VSIConstantsInterface.STATUS_NOT_RESPONDING;
								} else  if ("notResponding".equalsIgnoreCase(connState.getValue())){
									status = VSIConstantsInterface.STATUS_NOT_RESPONDING;
								}
								Trace.logInfo(TRACE_CONTEXT+"getStatus", "Found status for the host: " + connState.toString());
							} else if ("summary.runtime.inMaintenanceMode".equals(propName)) {
								queryObject.getPropertyMap().setProperty(KeyNamesEnum.HOST_IN_MAINTENANCE_MODE.toString(), dProp.getVal().toString());
							} else if ("capability.rebootSupported".equals(propName)) {
								// Check if the reboot of the host is supported
								queryObject.getPropertyMap().setProperty(KeyNamesEnum.HOST_REBOOT_SUPPORTED.toString(), dProp.getVal().toString());
							}
						}
					} else {
						Trace.logError(TRACE_CONTEXT+"getStatus", "Unable to get status for this Host. No DynamicProperty []");
					}
	    		} else if ("VirtualMachine".equalsIgnoreCase(objType)){
	    			String vmName = null;
	    			String mksConnections = "0";
	    			// A VM without a power state property is reported as powered off.
	    			VirtualMachinePowerState vmPowerState = VirtualMachinePowerState.poweredOff;
	    			int powerStatus = VSIConstantsInterface.STATUS_VM_POWER_OFF;
					DynamicProperty[] dProps = oc.getPropSet();
					if ( Validation.isListValid(dProps) ) {
						for(DynamicProperty dProp : dProps){
							String propName = dProp.getName();
							if ("summary.config.name".equals(propName)){
								vmName = dProp.getVal().toString();
							} else if ("summary.runtime.powerState".equals(propName)){
								vmPowerState = (VirtualMachinePowerState) dProp.getVal();
							} else if ("summary.runtime.numMksConnections".equals(propName)){
								mksConnections = dProp.getVal().toString();
							}
						}
						// A powered-on VM with console (MKS) connections counts as in use. For
						// example, "2" connections gives STATUS_VM_IN_USE and "0" gives
						// STATUS_VM_POWER_ON.
						if ("poweredOn".equalsIgnoreCase(vmPowerState.getValue())){
							if (Integer.parseInt(mksConnections) > 0){
								powerStatus = VSIConstantsInterface.STATUS_VM_IN_USE;
							} else {
								powerStatus = VSIConstantsInterface.STATUS_VM_POWER_ON;
							}
						} else if ("suspended".equalsIgnoreCase(vmPowerState.getValue())){
							powerStatus = VSIConstantsInterface.STATUS_VM_POWER_SUSPENDED;
						} else if ("poweredOff".equalsIgnoreCase(vmPowerState.getValue())){
							powerStatus = VSIConstantsInterface.STATUS_VM_POWER_OFF;
						}
						if (vmName != null){
							Trace.logInfo(TRACE_CONTEXT+"getStatus", "Found status for VM: " + vmName + " status: " + vmPowerState.toString());
							// The VM's name itself is used as the property key in the root map.
							queryObject.getPropertyMap().setProperty(vmName, powerStatus);
						}
					} else {
						Trace.logError(TRACE_CONTEXT+"getStatus", "Unable to get status for a VM. No DynamicProperty []");
					}
	    		}
	    	}
	    } else {
	    	Trace.logError(TRACE_CONTEXT+"getStatus", "Unable to get status for this host");
	    }
		
		ocs = null;
  	    // The host status is written even when the query failed, in which case it stays not
  	    // responding.
  	    queryObject.getPropertyMap().setProperty("ROOT DEVICE", status);
		return queryObject;
	}

	// Generates license information and adds it to the queryObject
	private void getLicenseInfo() throws VsiException {
		// Produces three results: a host license row merged into HOSTSYSTEM, and the LICENSE
		// FEATURES and LICENSE ADD ONS lists. Availability data is fetched at host and at vCenter
		// scope, then reservations and leftover features are sorted into those lists.
		Trace.logInfo(TRACE_CONTEXT+"getLicenseInfo", "About to getLicenseInfo");
		// Set when the usage info carried no feature list and features were rebuilt from assigned
		// licenses. It makes leftover features report "licensed" instead of "notUsed".
		boolean bApi40 = false;
		ArrayList hostLicInfo = new ArrayList();
		ArrayList hostLicFeatures = new ArrayList();
		ArrayList hostLicAddOns = new ArrayList();
		PropertyMap hostLicInfoMap = new PropertyMap();
		ManagedObjectReference lm = _sic.getLicenseManager();

		// Cache the features of the host and vCenter available licences.
		//List of Host License features will be collected on "LICENSE FEATURES" of the queryObject.
		//List of Add-on license features will be collected on "LICENSE ADD ONS" of the queryObject.
		
		//Prepare a list of the Host features available (that can be used as reference to identify from the bulk of license information)
		HashMap<String, LicenseFeature> hostLicenseFeatureMap = fillLicenseFeatureMap(lm, this.mngObjRef);
		Trace.logInfo(TRACE_CONTEXT+"getLicenseInfo", "Retrieved hostLicenseFeatureMap");
    		
		//Prepare a list of vCenter features available
		HashMap<String, LicenseFeature> vcLicenseFeatureMap = fillLicenseFeatureMap(lm, null);
		Trace.logInfo(TRACE_CONTEXT+"getLicenseInfo", "Retrieved vcLicenseFeatureMap");
		
	    LicenseUsageInfo lui = null;
	    try {
	      // A failure here aborts license collection with a VsiException before anything is
	      // written to queryObject.
	      lui = _service.queryLicenseUsage(lm, this.mngObjRef);
	    } catch (RemoteException ex) {
	      String error = "Exception attempting to queryLicenseUsage. ";
	      Trace.logError(TRACE_CONTEXT+"getLicenseInfo", error, ex);
	      VsiException vsiException = new VsiException(error + ex.getMessage(), VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex); 
	      throw vsiException;
	    }
		
		if (lui != null)
	    {
	      try
	      {
	        // A server source marks the feature file as unavailable and records the server host; a
	        // local source marks the file as available.
	        if (lui.isSourceAvailable())
	        {
	          LicenseSource licSrc = lui.getSource();
	          if (licSrc instanceof LicenseServerSource){
	        	  hostLicInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_FILE_AVAILABLE.getKey(), Boolean.FALSE.toString());
	            LicenseServerSource licServerSrc = (LicenseServerSource)licSrc;
	            String source = licServerSrc.getLicenseServer();
	            // Takes the part after the first "@", for example "27000@licsrv" gives "licsrv".
	            // Without an "@", it takes the part before the first ":", for example
	            // "licsrv:27000" gives "licsrv".
	            String[] src = source.split("@");
	            if (src.length >= 2)
	            {
	            	hostLicInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_SERVER_AVAILABLE.getKey(), src[1]);
	            }
	            else
	            {
	              src = source.split(":");
	              if (src.length >= 1){
	            	  hostLicInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_SERVER_AVAILABLE.getKey(), src[0]);
	              }
	            }
	          }else if (licSrc instanceof LocalLicenseSource){
	        	  hostLicInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_FILE_AVAILABLE.getKey(), Boolean.TRUE.toString());
	          }
	        }
	      } catch (Exception e) {
	        Trace.logError(TRACE_CONTEXT+"getLicenseInfo", "Exception trying to get license source", e);
	      }

	      //Obtain the feature info
		 LicenseFeatureInfo[] lfiList = lui.getFeatureInfo();
	      // No feature list in the usage info. The fallback reports the license as served by
	      // srvMngr's address and rebuilds the list from the licenses assigned to this host.
	      if (lfiList == null)
	      {
	        //No feature info in the usage info: build it from the assigned licenses instead.
	    	  
	    	hostLicInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_FILE_AVAILABLE.getKey(), Boolean.FALSE.toString());
	        hostLicInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_SERVER_AVAILABLE.getKey(), srvMngr.getIp());
	        hostLicInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_FEA_STATE.getKey(), "licensed");
	        
	        //Expecting to reach this clause for ESX 4.0 machines
	        ArrayList<LicenseFeatureInfo> aList = new ArrayList<LicenseFeatureInfo>();
		    String szEntityName = null;
		    if ( this.mngObjRef != null ) {
		    	szEntityName = this.mngObjRef.toString();
		    }
		    
	        LicenseAssignmentManagerLicenseAssignment[] laList = getAssignedLicenses(lm, szEntityName);
	        
	        //For ESX 4.0 Hack
   		 	bApi40 = true; 
	        for(LicenseAssignmentManagerLicenseAssignment la : laList)
	        {
	          LicenseManagerLicenseInfo lmli = la.getAssignedLicense();	          
	          VMwareLicenseType licType = VMwareHostCollector.vmwareLicenses.get(lmli.getEditionKey());
	          // An ESX platform edition supplies the license type name shown on the host row.
	          if ((VMwareLicenseType.LIC_ESX_EXPRESS.equals(licType)) || (VMwareLicenseType.LIC_ESX_FULL.equals(licType)) || (VMwareLicenseType.LIC_ESX_VMTN.equals(licType)))
	          {
	        	  hostLicInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_LIC_TYPE.getKey(), lmli.getName());
	          }
	          
	          // Each property keyed "feature" holds a KeyValue of feature key and feature name. It
	          // becomes a LicenseFeatureInfo marked enabled.
	          KeyAnyValue[] kav = lmli.getProperties();
	          for (int i = 0; i < kav.length; i++)
	          {
	            if (kav[i].getKey().equals("feature"))
	            {
	              LicenseFeatureInfo lf = new LicenseFeatureInfo();
	              KeyValue kv = (KeyValue)kav[i].getValue();
	              lf.setKey(kv.getKey());
	              lf.setFeatureName(kv.getValue());
	              lf.setState(LicenseFeatureInfoState.enabled);
	              aList.add(lf);
	            }
	          }
	        }
	        
	        int sz = aList.size();
	        lfiList = new LicenseFeatureInfo[sz];
	        for (int ix = 0; ix < sz; ix++) {
	        	lfiList[ix] = (LicenseFeatureInfo) aList.get(ix);
	        }
	      }

	      // Features not reserved below stay in this map and are reported in the leftover pass.
	      // ESX platform features are left out so they never appear as feature rows.
	      HashMap<String, LicenseFeatureInfo> licenseFeatureInfoMap = new HashMap();
	      if (Validation.isListValid(lfiList)) {
	    	for (LicenseFeatureInfo lfi : lfiList){
	    		
	    		//General/Platform Feature are ignored.
	    		VMwareLicenseType licType = VMwareHostCollector.vmwareLicenses.get(lfi.getKey());
	    		if ((VMwareLicenseType.LIC_ESX_EXPRESS.equals(licType)) || (VMwareLicenseType.LIC_ESX_FULL.equals(licType)) || (VMwareLicenseType.LIC_ESX_VMTN.equals(licType)))
				{
					continue;
				}
		      licenseFeatureInfoMap.put(lfi.getKey(), lfi);
	    	}
	      } else {
	    	  Trace.logError(TRACE_CONTEXT+"getLicenseInfo", "No information available about LicenseFeatureInfo");
	      }

	      LicenseReservationInfo[] lriList = lui.getReservationInfo();
	      if (Validation.isListValid(lriList)) {
	      	for (LicenseReservationInfo lri : lriList){	    	  
	    	  PropertyMap licInfoMap =  new PropertyMap();
	    	  String required = "";
	    	  String licState = "";
	    	  LicenseFeature lf = null;
	    	  String key = lri.getKey();
	    	  //Look in the Host License Map and if it is an addon, try looking in the VC license map.
	    	  if (hostLicenseFeatureMap.containsKey(key)){
	    		  Trace.logInfo(TRACE_CONTEXT+"getLicenseInfo", "Found License feature: " + key + " in the Host map.");
	    		  lf = hostLicenseFeatureMap.get(key);
	    		  VMwareLicenseType licType = VMwareHostCollector.vmwareLicenses.get(lri.getKey());
	    		  // Several ESX platform keys can be reserved; whichever is reserved last sets the
	    		  // host row's license type.
	    		  if ((VMwareLicenseType.LIC_ESX_EXPRESS.equals(licType)) || (VMwareLicenseType.LIC_ESX_FULL.equals(licType)) || (VMwareLicenseType.LIC_ESX_VMTN.equals(licType)))
					{
						//We could have more than one type for ESX. We will take this value as the License type as it comes from the allocation type of license from the host.
						hostLicInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_LIC_TYPE.getKey(), lf.getName());
					}
	    		  required = Integer.valueOf(lri.getRequired()).toString();
	    		  licState = lri.getState().toString();
	    	  } else if (vcLicenseFeatureMap.containsKey(key)){
	    		  Trace.logInfo(TRACE_CONTEXT+"getLicenseInfo", "Found License feature: " + key + " in the VC map.");
	    		  lf = vcLicenseFeatureMap.get(key);
	    		  required = Integer.valueOf(lri.getRequired()).toString();
	    		  licState = lri.getState().toString();
	    	  } else {
	    		  Trace.logError(TRACE_CONTEXT+"getLicenseInfo", "License feature: " + key + " is not in the Host or VC maps.");
	    	  }	    	  
	    	  if (lf != null){
	    		  // Removing the key stops the leftover pass from reporting the same feature a
	    		  // second time.
	    		  licenseFeatureInfoMap.remove(lri.getKey());
	    		  licInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_NAME.getKey(), lf.getName());
	    		  licInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_LIC_STATE.getKey(), licState);
	    		  licInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_FEA_STATE.getKey(), lf.getFeatureState());
	    		  licInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_REQUIRED.getKey(), required);
	    		  licInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_AVAILABLE.getKey(), lf.getAvailable());
	    		  licInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_TOTAL.getKey(), lf.getTotal());	    		  
	    		  if (hostLicenseFeatureMap.containsKey(key)){
	    			  hostLicFeatures.add(licInfoMap);
	    			  //The VMware Consolidated Backup feature is reported as an add-on
	    			  if (lf.getName().equalsIgnoreCase("VMware Consolidated Backup")){
	    				  hostLicFeatures.remove(licInfoMap);
	    				  hostLicAddOns.add(licInfoMap);
	    			  }
	    		  } else if (vcLicenseFeatureMap.containsKey(key)){
	    			  hostLicAddOns.add(licInfoMap);
	    		  }	    		  
	    	  } else {
	    		  Trace.logError(TRACE_CONTEXT+"getLicenseInfo", "License feature object is null for: " + key);
	    	  }
	      	}
	      } else {
	    	  Trace.logError(TRACE_CONTEXT+"getLicenseInfo", "No information available about LicenseReservationInfo");
	      }
	      
	      // Features that had no reservation: required is "0", and the state is "notUsed", or
	      // "licensed" in the fallback case.
	      Collection<LicenseFeatureInfo> lfiColl = licenseFeatureInfoMap.values();
	      for (LicenseFeatureInfo lfi : lfiColl)
	      {
	    	PropertyMap licInfoMap =  new PropertyMap();
	        String required = "0";
	        String licState = "notUsed";
	        if(bApi40)
	        {
	        	licState = "licensed";
	        }
	        LicenseFeature lf = null;
	        String key = lfi.getKey();
	        //Look in the Host License Map and if not consider to be an addon, try looking in the VC license map.
	        if (hostLicenseFeatureMap.containsKey(key)){
	      	  lf = hostLicenseFeatureMap.get(key);
	        } else if (vcLicenseFeatureMap.containsKey(key)){
	      	  lf = vcLicenseFeatureMap.get(key);
	        } else {
	      	  //if present in neither map, then create the feature from the information in featureInfo
	      	  lf = new LicenseFeature();
	      	  lf.setAvailable("0");
	      	  lf.setTotal("0");
	      	  lf.setKey(key);
	      	  LicenseFeatureInfoState state = lfi.getState();
	      	  if(state != null)
	      	  {
	      		  lf.setFeatureState(state.toString());
	      	  }
	      	  lf.setName(lfi.getFeatureName());
	        }
	        
	        //Populate the property map for this license
	        if (lf != null){
	      	  licInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_NAME.getKey(), lf.getName());
	      	  licInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_LIC_STATE.getKey(), licState);
	      	  licInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_FEA_STATE.getKey(), lf.getFeatureState());
	      	  licInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_REQUIRED.getKey(), required);
	      	  licInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_AVAILABLE.getKey(), lf.getAvailable());
	      	  licInfoMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_TOTAL.getKey(), lf.getTotal());

	      	  VMwareLicenseType licType = VMwareHostCollector.vmwareLicenses.get(key);
	      	  //If unassigned to the host, it might be an add-on or another host feature. 
	      	  if (hostLicenseFeatureMap.containsKey(key) || licType.getUnitOwnerType().equals("HostSystem")){
	      		  hostLicFeatures.add(licInfoMap);
	      	  } else if (vcLicenseFeatureMap.containsKey(key) || licType.getUnitOwnerType().equals("VirtualCenter")){
	      		  hostLicAddOns.add(licInfoMap);
	      	  } 
	        } else {
	      	  Trace.logError(TRACE_CONTEXT+"getLicenseInfo", "License feature object is null for: " + key);
	        }	        
	      }
	      
	      // The host row is added only when usage info exists; otherwise HOSTSYSTEM is merged with
	      // an empty list.
	      hostLicInfo.add(hostLicInfoMap);
	    }
		else {
			Trace.logError(TRACE_CONTEXT+"getLicenseInfo", "LicenseUsageInfo is null");
		}
		
		Trace.logInfo(TRACE_CONTEXT+"getLicenseInfo", "A total of " + hostLicenseFeatureMap.size() + " Host License Features info were collected.");
		Trace.logInfo(TRACE_CONTEXT+"getLicenseInfo", "A total of " + hostLicAddOns.size() + " Add On License Features info were collected.");
		// The feature and add-on lists are set even when empty, replacing any earlier values.
		queryObject.getPropertyMap().mergeProperties("HOSTSYSTEM", hostLicInfo);
		queryObject.getPropertyMap().setProperty("LICENSE FEATURES", hostLicFeatures);
		queryObject.getPropertyMap().setProperty("LICENSE ADD ONS", hostLicAddOns);
	}
	
	/*
	 * Returns a map which contains the license Features available. For the particular host if the entity provided or the vCenter level if not. 
	 */	
	private HashMap<String, LicenseFeature> fillLicenseFeatureMap(ManagedObjectReference licenseManager, ManagedObjectReference mngObjRef) throws VsiException{
		//A LicenseFeature object will not contain the information for HOST_SW_LIC_FEATURE_TYPE and HOST_SW_LIC_FEATURE_REQUIRED. This will be filled in getLicenseInfo.
		HashMap<String, LicenseFeature> licenseFeatureMap = new HashMap<String, LicenseFeature>();
		LicenseAvailabilityInfo[] laiList = new LicenseAvailabilityInfo[0];

		try{
			// A null mngObjRef asks for vCenter-level availability; a host reference asks for that
			// host.
			laiList = _service.queryLicenseSourceAvailability(licenseManager, mngObjRef);				
		}
		catch (RemoteException ex)
		{
			String error = "Exception attempting to queryLicenseSourceAvailability. ";
			Trace.logError(TRACE_CONTEXT+"fillLicenseFeatureMap", error, ex);
			
			//Fall back to the licenses assigned through the license assignment manager
    		try {
    			String entityName = null;
	    		if (mngObjRef != null)
	    			entityName = mngObjRef.toString();
	    		LicenseAssignmentManagerLicenseAssignment[] laList = getAssignedLicenses(licenseManager, entityName);
	
      			for(LicenseAssignmentManagerLicenseAssignment la : laList)
		        {
			          LicenseManagerLicenseInfo lmli = la.getAssignedLicense();
			          int nTotal = lmli.getTotal();
			          int nUsed = lmli.getUsed();
			          // Available is total minus used; for example, total 16 and used 6 give "10".
			          // Every feature of the same license gets the same counts.
			          int nAvail =  nTotal - nUsed;
			          
			          String szTotal = Integer.toString(lmli.getTotal());
			          String szAvail = Integer.toString(nAvail); 
			          KeyAnyValue[] kav = lmli.getProperties();
			          for (int i = 0; i < kav.length; i++)
			          {
				            if (kav[i].getKey().equals("feature"))
				            {
				              LicenseFeature lf = new LicenseFeature();
				              lf.setTotal(szTotal);
				              lf.setAvailable(szAvail);
				              KeyValue kv = (KeyValue)kav[i].getValue();
				              lf.setKey(kv.getKey());
				              lf.setName(kv.getValue());		              
				              lf.setFeatureState("enabled");
				              licenseFeatureMap.put(lf.getKey(), lf);
				            }
			          }
		        }
      			Trace.logInfo(TRACE_CONTEXT+"fillLicenseFeatureMap", "A total of " + licenseFeatureMap.size() + " LicenseFeature were added to the map.");
	            return licenseFeatureMap;   
    		}catch(Exception e){
    			String rerror = "Exception attempting to return LicenseManager featureInfo. ";
				Trace.logError(TRACE_CONTEXT+"fillLicenseFeatureMap", rerror, e);
  	          	return licenseFeatureMap;  	          	
    		}	   	  	   
		}

		if (Validation.isListValid(laiList)) {
      	for (LicenseAvailabilityInfo lai : laiList){      	  	      	
      	  LicenseFeature lf = new LicenseFeature(); 
      	  lf.setName(lai.getFeature().getFeatureName());
      	  LicenseFeatureInfoState state =lai.getFeature().getState();
      	  if(state != null)
      	  {
      		  lf.setFeatureState(state.toString());
      	  }
      	  // Available and total come straight from the availability record, as decimal strings.
      	  lf.setAvailable(Integer.valueOf(lai.getAvailable()).toString());
      	  lf.setTotal(Integer.valueOf(lai.getTotal()).toString());
      	  lf.setKey(lai.getFeature().getKey());
      	  licenseFeatureMap.put(lf.getKey(), lf);
      	}
		} else {
	    	  Trace.logError(TRACE_CONTEXT+"fillLicenseFeatureMap", "No information available about LicenseAvailabilityInfo");
		}
				
		Trace.logInfo(TRACE_CONTEXT+"fillLicenseFeatureMap", "A total of " + licenseFeatureMap.size() + " LicenseFeature were added to the map.");
		return licenseFeatureMap;
	}

	 /**
	  * Reads the license manager's licenseAssignmentManager reference, then asks it for the
	  * licenses assigned to entityId. Returns null if the reference was not found or any step
	  * threw.
	  */
	 private LicenseAssignmentManagerLicenseAssignment[] getAssignedLicenses(ManagedObjectReference lm, String entityId){
		 Trace.logInfo(TRACE_CONTEXT+"getAssignedLicenses", "Start");
		 LicenseAssignmentManagerLicenseAssignment[] lamla = null;
		 try
		    {
			 ManagedObjectReference mngObj = null;
			 // A single-property filter on the license manager itself, not on the host.
			 ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(this.srvMngr, new PropertyFilterSpec[] { VMwareDataCollectorFilters.getSimpleFilter(lm, new String[] { "licenseAssignmentManager" }) });
			 if (Validation.isListValid(ocs))
			              for (ObjectContent oc : ocs) {
			                PropertyMap propertyMap = new PropertyMap();
			                DynamicProperty[] dProps = oc.getPropSet();
			                if (Validation.isListValid(dProps))
			                  for (DynamicProperty dProp : dProps) {
			                    String propName = dProp.getName();
			                    if ("licenseAssignmentManager".equals(propName)) {
			                      mngObj = (ManagedObjectReference) dProp.getVal();
			                      // The break ends only the property loop; the outer loop goes on,
			                      // but the reference found last is the one used.
			                      break;
			                    }
			                  }
			              }
			        if(mngObj != null)
			            lamla = _service.queryAssignedLicenses(mngObj, entityId);
		    }
		    catch (Exception e)
		    {
		    	Trace.logError(TRACE_CONTEXT+"getAssignedLicenses", "Exception attempting to getAssignedLicenses. Error:" + e.toString());
		    }
		    Trace.logInfo(TRACE_CONTEXT+"getAssignedLicenses", "Start");
		    return lamla;
		 
	 }
	 
	 /**
	  * Returns the first featureInfo array found on the license manager, or an empty array when it
	  * is absent or the read fails.
	  */
	 private LicenseFeatureInfo[] getLicenseFeatureInfo(ManagedObjectReference lm){
		 LicenseFeatureInfo[] lfiList = new LicenseFeatureInfo[0];

		 try
		    {
		        //Obtain the feature list
	            ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(this.srvMngr, new PropertyFilterSpec[] { VMwareDataCollectorFilters.getSimpleFilter(lm, new String[] { "featureInfo" }) });
	            if (Validation.isListValid(ocs)) {
	              for (ObjectContent oc : ocs) {
	                PropertyMap propertyMap = new PropertyMap();
	                String objType = oc.getObj().getType();
	                DynamicProperty[] dProps = oc.getPropSet();
	                if (Validation.isListValid(dProps)) {
	                  for (DynamicProperty dProp : dProps) {
	                    String propName = dProp.getName();
	                    if ("featureInfo".equals(propName)) {
	                      ArrayOfLicenseFeatureInfo alfi = (ArrayOfLicenseFeatureInfo)dProp.getVal();
	                      lfiList = alfi.getLicenseFeatureInfo();
	                      return lfiList;
	                    }
	                  }
	                }
	              }
	            }
		    }
		    catch (Exception e)
		    {
		    	Trace.logError(TRACE_CONTEXT+"getLicenseFeatureInfo", "Error occurred trying to retrieve license feature info. Error:" + e.toString());
		    }
		    
		    return lfiList;
	 }
	 
	 //systemResources
	/*
	systemResources
	|--HostSystemResourceInfo[]
	   |--key: host/Resources
	   |--childConfig []
	   |--config
	   |--child []
	      |--0
	      |  |--key: host/Resources/Mem
	      |  |--config
	      |  |--childConfig []
	      |  |--child []
	      |--1
	      |  |--key: host/Resources/vmware
	      |  |--config
	      |  |--childConfig []
	      |  |--child []
	         |--0
	         |  |--key: host/Resources/vmware/Linux
	         |  |--config
	         |  |--childConfig []
	         |--1
	            |--key: host/Resources/vmware/Windows
	            |--config
	            |--childConfig []
	*/
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void getResourceAllocInfo() throws VsiException {
		// Flattens the host's resource tree into RESOURCE ALLOC rows, then fetches each node's
		// config into RESOURCE ALLOC DRILL rows, one server query per node.
		Trace.logInfo(TRACE_CONTEXT+"getResourceAllocInfo", "About to get Resource Allocation Info");
		ObjectContent[] ocs = VMwareDataCollector
		      .executePropertyFilter(
		        srvMngr,
		        new PropertyFilterSpec[] { 
			        VMwareDataCollectorFilters.getSimpleFilter(
			          this.mngObjRef, new String[] { "systemResources"}) });
		ArrayList hostSystemResources = new ArrayList();
		ArrayList hostResourcesDetails = new ArrayList();
		if (Validation.isListValid(ocs) && Validation.isListValid(ocs[0].getPropSet())) {
			// The root HostSystemResourceInfo; its children are walked by
			// processHostSystemResourceInfo.
			HostSystemResourceInfo hostSystemResourceInfo = (HostSystemResourceInfo) ocs[0].getPropSet()[0].getVal();
			// "systemResources" is the root of the property paths that each node's key is built
			// from.
			processHostSystemResourceInfo(hostSystemResources, hostSystemResourceInfo, "systemResources");	
		}	
		else {
			Trace.logError(TRACE_CONTEXT+"getResourceAllocInfo", "Unable to retrieve property: systemResources");
		}
		Trace.logInfo(TRACE_CONTEXT+"getResourceAllocInfo", "A total of " + hostSystemResources.size() + " System recources were collected.");
		queryObject.getPropertyMap().setProperty("RESOURCE ALLOC", hostSystemResources);

		Iterator i =  hostSystemResources.iterator();
		PropertyMap propMap;
		while (i.hasNext()){
			propMap = (PropertyMap) i.next();
			// The key is a full property path that the next query can use as is, followed by
			// ".config".
			String key = propMap.getProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_KEY.getKey()).toString();
			String allocName = propMap.getProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_NAME.getKey()).toString();
			//Same collection as getResourceAllocDrillInfo, for each resource
			Trace.logInfo(TRACE_CONTEXT+"getResourceAllocDrillInfo", "About to get Resource Allocation Drill Info");
			// One query per node, so a tree of N nodes costs N extra round trips.
			ObjectContent[] ocsResource = VMwareDataCollector
			      .executePropertyFilter(
			        srvMngr,
			        new PropertyFilterSpec[] { 
				        VMwareDataCollectorFilters.getSimpleFilter(
				          this.mngObjRef, new String[] { key + ".config"}) });
			if (Validation.isListValid(ocsResource) && Validation.isListValid(ocsResource[0].getPropSet())) {
				ResourceConfigSpec resourceConfigSpec = (ResourceConfigSpec) ocsResource[0].getPropSet()[0].getVal();
				if (resourceConfigSpec != null) {
					PropertyMap propertyMap =  new PropertyMap();				
					// CPU values go under the MHZ keys and memory values under the MB keys below,
					// each as the string form of the allocation field.
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_RESERVATION_MHZ.getKey(), resourceConfigSpec.getCpuAllocation().getReservation().toString());
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_LIMIT_MHZ.getKey(), resourceConfigSpec.getCpuAllocation().getLimit().toString());
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_SHARES.getKey(), Integer.valueOf(resourceConfigSpec.getCpuAllocation().getShares().getShares()).toString());
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_EXPAND.getKey(), resourceConfigSpec.getCpuAllocation().getExpandableReservation().toString());
					
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_RESERVATION_MB.getKey(), resourceConfigSpec.getMemoryAllocation().getReservation().toString());
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey(), resourceConfigSpec.getMemoryAllocation().getLimit().toString());
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_SHARES.getKey(), Integer.valueOf(resourceConfigSpec.getMemoryAllocation().getShares().getShares()).toString());
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_EXPAND.getKey(), resourceConfigSpec.getMemoryAllocation().getExpandableReservation().toString());

					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_NAME.getKey(), allocName);
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_KEY.getKey(), key);
					
					hostResourcesDetails.add(propertyMap);
					// The same list object is stored again on each pass, so the final value holds
					// every detail row collected.
					queryObject.getPropertyMap().setProperty("RESOURCE ALLOC DRILL", hostResourcesDetails);
	            } else {
	    			Trace.logError(TRACE_CONTEXT+"getResourceAllocDrillInfo", "ResourceConfigSpec is null");
	    		}
			} else {
				Trace.logError(TRACE_CONTEXT+"getResourceAllocDrillInfo", "Unable to retrieve property: " + key + ".config");
			}
		}
	}

	/**
	 * Depth-first walk that adds a row for each node before its children, each with its name,
	 * parent name and property path.
	 */
	private void processHostSystemResourceInfo(ArrayList hostSystemResources, HostSystemResourceInfo hostSystemResourceInfo, String chainKey){			
		if (hostSystemResourceInfo != null){
			Trace.logInfo(TRACE_CONTEXT+"processHostSystemResourceInfo", "About to get process HostSystem Resource Info with property: " + chainKey);
			String myChainKey = chainKey;			
			String key = hostSystemResourceInfo.getKey();
			// Keys are slash paths. For example, "host/Resources/vmware/Linux" gives name "Linux"
			// and parent "vmware".
			String[] temp = key.split("/");
			String name = temp[temp.length -1];
			String parentName = "";
			// A key with no slash keeps the incoming path and has no parent. Otherwise the full
			// key is appended as a child selector; for example, the root "host/Resources" gives
			// systemResources.child["host/Resources"], and its child Mem adds
			// .child["host/Resources/Mem"] to that.
			if (temp.length > 1){
				parentName = temp[temp.length -2];
				myChainKey += ".child[\"" + key + "\"]";
			}
			PropertyMap propertyMap =  new PropertyMap();
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_NAME.getKey(), name);
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_PARENT.getKey(), parentName);
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_KEY.getKey(), myChainKey);
			hostSystemResources.add(propertyMap);
			Trace.logInfo(TRACE_CONTEXT+"processHostSystemResourceInfo", "Found system Resource: " + name + " with parent: " + parentName + " and key: " + myChainKey);
			
			HostSystemResourceInfo[] hostSystemResourceList = hostSystemResourceInfo.getChild();
			if (hostSystemResourceList != null){
				for (HostSystemResourceInfo resource : hostSystemResourceList){
					processHostSystemResourceInfo(hostSystemResources, resource, myChainKey);
				}
			}
		} else {
			Trace.logError(TRACE_CONTEXT+"processHostSystemResourceInfo", "HostSystemResourceInfo is null");
		}
	}
	
	//config
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void getResourceAllocDrillInfo() throws VsiException {
		//Look for the key on the query object.
		String key = (String)queryObject.getPropertyMap().getProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_KEY.getKey());
		// An empty key means the request did not name a resource, so nothing is queried or
		// written.
		if ("".equals(key)){
			Trace.logError(TRACE_CONTEXT+"getResourceAllocDrillInfo", "Did not find key HOST_SW_RES_ALLOC_KEY.");
		} else {
			Trace.logInfo(TRACE_CONTEXT+"getResourceAllocDrillInfo", "About to get Resource Allocation Drill Info");
			ObjectContent[] ocs = VMwareDataCollector
			      .executePropertyFilter(
			        srvMngr,
			        new PropertyFilterSpec[] { 
				        VMwareDataCollectorFilters.getSimpleFilter(
				          this.mngObjRef, new String[] { key + ".config"}) });
			// The key is used unchanged as a property path, such as one built by
			// processHostSystemResourceInfo, with ".config" appended.
			if (Validation.isListValid(ocs) && Validation.isListValid(ocs[0].getPropSet())) {
				ResourceConfigSpec resourceConfigSpec = (ResourceConfigSpec) ocs[0].getPropSet()[0].getVal();
				if (resourceConfigSpec != null) {
					ArrayList hostSystemResources = new ArrayList();
					PropertyMap propertyMap =  new PropertyMap();				
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_RESERVATION_MHZ.getKey(), resourceConfigSpec.getCpuAllocation().getReservation().toString());
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_LIMIT_MHZ.getKey(), resourceConfigSpec.getCpuAllocation().getLimit().toString());
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_SHARES.getKey(), Integer.valueOf(resourceConfigSpec.getCpuAllocation().getShares().getShares()).toString());
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_EXPAND.getKey(), resourceConfigSpec.getCpuAllocation().getExpandableReservation().toString());
					
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_RESERVATION_MB.getKey(), resourceConfigSpec.getMemoryAllocation().getReservation().toString());
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey(), resourceConfigSpec.getMemoryAllocation().getLimit().toString());
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_SHARES.getKey(), Integer.valueOf(resourceConfigSpec.getMemoryAllocation().getShares().getShares()).toString());
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_EXPAND.getKey(), resourceConfigSpec.getMemoryAllocation().getExpandableReservation().toString());
					
					// A single row, and unlike the rows from getResourceAllocInfo it carries no
					// name or key.
					hostSystemResources.add(propertyMap);
					queryObject.getPropertyMap().setProperty("RESOURCE ALLOC DRILL", hostSystemResources);
	            } else {
	    			Trace.logError(TRACE_CONTEXT+"getResourceAllocDrillInfo", "ResourceConfigSpec is null");
	    		}
			} else {
				Trace.logError(TRACE_CONTEXT+"getResourceAllocDrillInfo", "Unable to retrieve property: " + key + ".config");
			}
		}
	}

}
