/*
 * Collects Hyper-V host inventory and status into the QueryObject inherited from
 * HyperVEntityCollector, answering the topics held by the QueryWrapper. collectData sends each
 * topic to a gatherer. Most gatherers come in pairs: a PowerShell variant runs a named script
 * through PSUtils and reads its parsed rows, and a j-interop variant issues WQL through the
 * inherited virtualizationServices and cimServices dispatches. The service manager's isPSAvailable
 * flag picks the variant on every call. Results land either in a host PropertyMap merged under
 * "HOSTSYSTEM" or as named lists on the query object's property map, which every gatherer writes
 * to.
 */
package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.ConnectionFactory;
import com.valtarex.vsi.common.HostSystem;
import com.valtarex.vsi.common.HyperVServiceManager;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VirtualMachine;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.discover.HyperVDiscovery;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.externals.VSIConstantsInterface.CollectionTopicsEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;
import com.valtarex.vsi.utils.PSUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jinterop.dcom.impls.automation.IJIEnumVariant;

/**
 * The class relies on fields from its parent: queryWrapper, queryObject, srvMngr and the two WMI
 * dispatches. The j-interop methods assume those dispatches are already connected to the host. The
 * PowerShell methods instead hand the whole queryObject to PSUtils.executePowerShell together with
 * the script text, so they need only what that object carries.
 */
public class HyperVHostCollector extends HyperVEntityCollector {

	private static final String TRACE_CONTEXT = "VSI-HyperVHostCollector::";

	// Hyper-V System Resource Types
	private static final int CPU_RESOURCE_TYPE = 3;
	/**
	 * MEMORY_RESOURCE_TYPE and CPU_RESOURCE_TYPE are the only ResourceType values for which both
	 * resource collectors read AllocationUnits, Capacity and Reserved. Records of any other type
	 * get only name, parent, description, type text and subtype.
	 */
	private static final int MEMORY_RESOURCE_TYPE = 4;
	/**
	 * SYSTEM_RESOURCE_TYPE and SYSTEM_RESOURCE_ALLOCATION are the collect-type codes passed to
	 * getResourceAllocInfo. Code 1 selects Msvm_ResourcePool and fills the "RESOURCE TYPE" lists,
	 * including a health state. Code 2 selects Msvm_ResourceAllocationSettingData and fills the
	 * "RESOURCE ALLOC" lists, without a health state.
	 */
	private static final int SYSTEM_RESOURCE_TYPE = 1;
	private static final int SYSTEM_RESOURCE_ALLOCATION = 2;
	/**
	 * Script names are handed to PSUtils.getPSScript together with the service manager's locale.
	 * Each script is then run with a "computer" variable set to the query object's address; the
	 * resource pool script also receives a "wmiobject" variable.
	 */
	private final String GET_HARDWARE_PROCESSORS_PS_SCRIP = "getHardwareProcessors.ps1";
	private final String GET_HARDWARE_MEMORY_PS_SCRIP = "getHardwareMemory.ps1";
	private final String GET_HARDWARE_STORAGE_PS_SCRIP = "getHardwareStorage.ps1";
	private final String GET_HARDWARE_NETWORKING_PS_SCRIP = "getHardwareNetworking.ps1";
	private final String GET_HARDWARE_NETADAPTERS_PS_SCRIP = "getHardwareNetworkAdapters.ps1";
	private final String GET_RESOURCE_POOL_PS_SCRIPT = "getResourcePool.ps1";
	private final String GET_VIRTUAL_SERVICE_PS_SCRIPT = "getVirtualServiceSettings.ps1";
	private final String HYPER_V_LOC_KEY = "-Computername";
	private final String RESOURCE_POOL_QUERY_KEY = "-VirtualizationWMIObject";
	
	private final String GET_HOST_MEM_SCRIPT = "getHostMemory.ps1";
	private final String GET_HARDWARE_GENERAL_SCRIPT = "getHardwareGeneral.ps1";
	
	// Hyper V Host Summary Positions
	private final int HOST_SUMMARY_MEM_GEN_CAPTION = 0;
	/**
	 * The HOST_SUMMARY values are compared with the numeric "Title" field of each row parsed in
	 * getHardwareGeneralPS. Title 0 carries total memory and system identity, 1 free memory and
	 * the OS name, 2 one processor, 3 host identity and state, 4 and 5 the VM and NIC counts, 6
	 * the agent version, 7 and 8 one disk each, and 9 one virtual switch.
	 */
	private final int HOST_SUMMARY_MEMORY_CAPTION = 1;
	private final int HOST_SUMMARY_PROCESSOR_CAPTION = 2;
	private final int HOST_SUMMARY_GEN_CAPTION = 3;
	private final int HOST_SUMMARY_VM_CAPTION = 4;
	private final int HOST_SUMMARY_NIC_CAPTION = 5;
	private final int HOST_SUMMARY_PRODUCT_CAPTION = 6;
	private final int HOST_SUMMARY_STORAGE_CAPTION = 7;
	private final int HOST_SUMMARY_DRIVE_CAPTION = 8;
	private final int HOST_SUMMARY_NETWORK_CAPTION = 9;

	/**
	 * This is set by the constructor's cast. Its isPSAvailable flag and getLocale value steer
	 * every gatherer below, while collectData reads the inherited srvMngr and getStatus reads the
	 * wrapper's service manager directly.
	 */
	private HyperVServiceManager m_hyperVSM = null;

	/**
	 * The superclass is initialised first from the same wrapper. The cast below throws
	 * ClassCastException when the wrapper's service manager is not a HyperVServiceManager, so a
	 * collector can only be built for Hyper-V wrappers.
	 */
	public HyperVHostCollector(QueryWrapper qw) throws VsiException {
		super(qw);
		m_hyperVSM = (HyperVServiceManager) qw.getServiceManager();
	}

	/******
	 * This method iterates through the TopicsEnums contained within the
	 * QueryWrapper. If the list is empty or contains TOPIC_HARDWARE_ALL,
	 * only TOPIC_HARDWARE_ALL is collected.
	 * 
	 * @Returns QueryObject which is the same object that this class was
	 *          initialized with on creation.
	 * @throws VsiException
	 *             If an unknown topic is requested or the collection fails.
	 */
	@Override
	public QueryObject collectData() throws VsiException {
		Trace.logInfo(TRACE_CONTEXT, "collectData() About to collectData.");
		// The topic list returned by the wrapper is normalised in place. An empty list, or any
		// list containing TOPIC_HARDWARE_ALL, is cleared and refilled with TOPIC_HARDWARE_ALL
		// alone. For example, [TOPIC_EVENTS, TOPIC_HARDWARE_ALL] collects hardware only and no
		// events.
		ArrayList<CollectionTopicsEnum> topics = queryWrapper.getTopics();
		PropertyMap hostProperties;
		ArrayList<PropertyMap> cpuList;
		if (topics.isEmpty() || topics.contains(CollectionTopicsEnum.TOPIC_HARDWARE_ALL)) {
			Trace.logInfo(TRACE_CONTEXT + "collectData", "Topic list was empty or contained TOPIC_HARDWARE_ALL. Will collect all.");
			//set value to All Hardware
			topics.clear();
			topics.add(CollectionTopicsEnum.TOPIC_HARDWARE_ALL);
		}
		// hostProperties starts with the unit name under HOST_NAME and is shared by every topic in
		// the loop. Each hardware topic merges further keys into this same map instead of creating
		// its own.
		hostProperties = new PropertyMap();
		hostProperties.setProperty(KeyNamesEnum.HOST_NAME.getKey(), queryWrapper.getQueryObject().getUnitName());
		cpuList = new ArrayList<PropertyMap>();

		// Topics run in list order. The switch either fills hostProperties or stores named lists
		// directly on the query object's map. Several topics only log, and still take part in the
		// merge step that follows the switch.
		for (CollectionTopicsEnum i : topics) {
			switch (i) {
			case TOPIC_HOSTED_VIRTUAL_MACHINES:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HOSTED_VIRTUAL_MACHINES requested");
				this.queryObject.getPropertyMap().setProperty("VIRTUALMACHINE", getHostedVirtualMachines());
				break;
			case TOPIC_HOSTED_HOSTS:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HOSTED_HOSTS requested");
				break;
			case TOPIC_HARDWARE_ALL:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HARDWARE_ALL requested");
				// Under TOPIC_HARDWARE_ALL, the totals built from every processor entry are merged
				// into the host map. The raw processor list, storage, virtual switches and
				// physical adapters are stored as four separate lists. An empty processor list
				// skips the totals but is still stored.
				cpuList = getHardwareProcessors();
				if (cpuList.size() > 0) {
					hostProperties.mergePropertyMaps(buildCPUTotals(cpuList));
				}
				this.queryObject.getPropertyMap().setProperty("HOSTSYSTEM PROCESSORS", cpuList);
				this.queryObject.getPropertyMap().setProperty("STORAGE ADAPTERS", this.getStorageInformation());
				this.queryObject.getPropertyMap().setProperty("NETWORKING", this.getNetworkInformation());
				this.queryObject.getPropertyMap().setProperty("NETWORK ADAPTERS", this.getNetworkAdaptersInformation());
				break;
			case TOPIC_HARDWARE_GENERAL:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HARDWARE_GENERAL requested");	
				// In PowerShell mode, a single script call fills general, memory, processor,
				// storage and network data; getHardwareGeneralPS also writes its lists straight
				// onto the query object. Without PowerShell, the j-interop pieces are called one
				// after another: memory, then processors with their totals, then general data,
				// then product data.
				if(srvMngr.isPSAvailable()){
					hostProperties.mergePropertyMaps(getHardwareGeneralPS());					
				}else{
					hostProperties.mergePropertyMaps(getHardwareMemory());
					cpuList = getHardwareProcessors();
					if (cpuList.size() > 0) {
						hostProperties.mergePropertyMaps(buildCPUTotals(cpuList));
					}
					hostProperties.mergePropertyMaps(getHardwareGeneral());
					hostProperties.mergePropertyMaps(getHardwareProduct());
					this.queryObject.getPropertyMap().setProperty("HOSTSYSTEM PROCESSORS", cpuList);
				}
				break;
			case TOPIC_HARDWARE_PROCESSORS:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HARDWARE_PROCESSORS requested");
				cpuList = getHardwareProcessors();
				if (cpuList.size() > 0) {
					// Only the first processor map is merged, because both getHardwareProcessors
					// variants write the processor count, the logical count and the hyperthreading
					// flag onto entry 0.
					hostProperties.mergePropertyMaps(cpuList.get(0));
				}
				this.queryObject.getPropertyMap().setProperty("HOSTSYSTEM PROCESSORS", cpuList);
				break;
			case TOPIC_HARDWARE_MEMORY:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HARDWARE_MEMORY requested");
				hostProperties.mergePropertyMaps(getHardwareMemory());
				break;
			case TOPIC_HARDWARE_STORAGE:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HARDWARE_STORAGE requested");
				// Under TOPIC_HARDWARE_STORAGE, the storage list is stored as "DATASTORE".
				// TOPIC_HARDWARE_ALL stores the same data under "STORAGE ADAPTERS" instead.
				this.queryObject.getPropertyMap().setProperty("DATASTORE", this.getStorageInformation());
				break;
			case TOPIC_HARDWARE_STORAGE_ADAPTERS:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HARDWARE_STORAGE_ADAPTERS requested");
				break;
			case TOPIC_HARDWARE_NETWORKING:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HARDWARE_NETWORKING requested");
				this.queryObject.getPropertyMap().setProperty("NETWORKING", this.getNetworkInformation());
				break;
			case TOPIC_HARDWARE_NETWORK_ADAPTERS:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HARDWARE_NETWORK_ADAPTERS requested");
				this.queryObject.getPropertyMap().setProperty("NETWORK ADAPTERS", this.getNetworkAdaptersInformation());
				break;
			case TOPIC_SOFTWARE_UPDATE:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_SOFTWARE_UPDATE requested");
				break;
			case TOPIC_SOFTWARE_LICENSED_FEATURES:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_SOFTWARE_LICENSED_FEATURES requested");
				break;
			case TOPIC_SOFTWARE_DNS_ROUTING:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_SOFTWARE_DNS_ROUTING requested");
				break;
			case TOPIC_SOFTWARE_VM_START_STOP:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_SOFTWARE_VM_START_STOP requested");
				break;
			case TOPIC_SOFTWARE_SECURITY_PROFILE:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_SOFTWARE_SECURITY_PROFILE requested");
				break;
			case TOPIC_SOFTWARE_RESOURCE_TYPE:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_SOFTWARE_RESOURCE_TYPE requested");
				// The resource collectors write their lists onto the query object themselves, so
				// there is no return value to store here.
				getResourceAllocInfo(SYSTEM_RESOURCE_TYPE);
				break;
			case TOPIC_SOFTWARE_RESOURCE_TYPE_DRILL:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_SOFTWARE_RESOURCE_TYPE_DRILL requested");
				break;
			case TOPIC_SOFTWARE_RESOURCE_ALLOC:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_SOFTWARE_RESOURCE_ALLOC requested");
				getResourceAllocInfo(SYSTEM_RESOURCE_ALLOCATION);
				break;
			case TOPIC_SOFTWARE_RESOURCE_ALLOC_DRILL:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_SOFTWARE_RESOURCE_ALLOC_DRILL requested");
				break;
			case TOPIC_EVENTS:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_EVENTS requested");
				this.queryObject.getPropertyMap().setProperty("EVENTS", this.getEvents());
				break;
			case TOPIC_TASKS:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_TASKS requested");
				break;
			case TOPIC_ALARMS_DEFINITION:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_ALARMS_DEFINITION requested");
				break;
			case TOPIC_ALARMS_TRIGGERED:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_ALARMS_TRIGGERED requested");
				break;
			case TOPIC_VIRTUAL_SERVICE_SETTINGS:
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_VIRTUALIZATION_SERVICE requested");
				this.queryObject.getPropertyMap().setProperty("VIRTUAL SERVICE SETTINGS", getVirtualServiceSettings());
				break;
			// Any topic not named above aborts the whole collection with
			// VSI_COLLECTION_TOPIC_NOT_FOUND. Entries already stored for earlier topics stay on
			// the query object, but the merge step below is not reached for the failing topic.
			default:
				String error = "Unknown topic requested: " + i;
				Trace.logError(TRACE_CONTEXT + "collectData", error);
				VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_TOPIC_NOT_FOUND);
				throw vsiException;
			}
			// These merges sit inside the topic loop, so they run after every topic. Each pass
			// merges a new one-element list holding the shared hostProperties under "HOSTSYSTEM".
			// In j-interop mode, storage and virtual switches are also queried again on each pass
			// and merged under "DATASTORE" and "NETWORK".
			ArrayList<PropertyMap> hosts = new ArrayList<PropertyMap>();
			hosts.add(hostProperties);
			this.queryObject.getPropertyMap().mergeProperties("HOSTSYSTEM", hosts);
			
			if (srvMngr.isPSAvailable() == false){
				this.queryObject.getPropertyMap().mergeProperties("DATASTORE", getStorageInformation());
				this.queryObject.getPropertyMap().mergeProperties("NETWORK", getNetworkInformation());
			}
		}
		Trace.logInfo(TRACE_CONTEXT, "collectData() Finished collectData.");
		// The returned object is the same queryObject that every setter above filled.
		return queryObject;
	}

	/**
	 * @return The QueryObject this collector was created with.
	 */
	@Override
	public QueryObject getInProgressOperations() throws VsiException {
		// The query object is returned as it stands, without any call to the host.
		return queryObject;
	}

	/**
	 * Discovers the Hyper-V host and stores the host status under
	 * "ROOT DEVICE" and the power status of each virtual machine under its name.
	 * 
	 * @return the QueryObject with the status values set.
	 * @throws VsiException if the status could not be retrieved.
	 */
	@Override
	public QueryObject getStatus() throws VsiException {
		Trace.logInfo(TRACE_CONTEXT + "getStatus", "Retrieving Hyper-V status information");
		// The status starts as STATUS_NOT_RESPONDING. It becomes STATUS_OK only when discovery
		// reports the host state "connected", compared without regard to case.
		int status = VSIConstantsInterface.STATUS_NOT_RESPONDING;
		HostSystem hs;
		String szVmName;
		int powerStatus;
		JISession session = null;
		try {
			QueryObject qo = queryWrapper.getQueryObject();
			//We will not need to get a new connection on powershell, because they will be run via remote powershell, not java
			if(!((HyperVServiceManager)queryWrapper.getServiceManager()).isPSAvailable()){
				// Only the j-interop path opens a session, and the finally block destroys it, so its
				// handles stay off the shared service manager, whose handles discovery reads. In
				// PowerShell mode the session stays null and nothing is destroyed.
				session = ConnectionFactory.getInstance().getHyperVSession(qo.getDomainName(), qo.getUserName(), qo.getPassword());
				IJIDispatch dispatch = ConnectionFactory.getInstance().getHyperVDispatchInterface(qo.getAddress(), session);
				IJIDispatch virtualizationServices = ConnectionFactory.getInstance().getHyperVVirtualizationServices(dispatch, qo.getAddress());
				IJIDispatch cimServices = ConnectionFactory.getInstance().getHyperVCIMServices(dispatch, qo.getAddress());
			}
			// A new HyperVDiscovery is run against the same wrapper. The HostSystem it returns
			// supplies both the host state and the virtual machine list used below.
			HyperVDiscovery disc = new HyperVDiscovery();
			hs = (HostSystem) disc.discover(queryWrapper);
			if (hs.getState().equalsIgnoreCase("connected")) {
				status = VSIConstantsInterface.STATUS_OK;
			}
			Trace.logInfo(TRACE_CONTEXT + "getStatus", "Found status for host: " + status);
			// Get all the working VM from Host System.
			for (Iterator it = hs.getVirtualMachines().iterator(); it.hasNext();) {
				VirtualMachine vm = (VirtualMachine) it.next();
				try {
					szVmName = vm.getName();
					// Each VM defaults to powered off. The states "poweredOn" and "suspended",
					// compared without regard to case, map to the on and suspended codes, so any
					// other state string also reads as off.
					powerStatus = VSIConstantsInterface.STATUS_VM_POWER_OFF;
					if (vm.getState().equalsIgnoreCase("poweredOn")) {
						powerStatus = VSIConstantsInterface.STATUS_VM_POWER_ON;
					} else if (vm.getState().equalsIgnoreCase("suspended")) {
						powerStatus = VSIConstantsInterface.STATUS_VM_POWER_SUSPENDED;
					}
					// The power code is stored with the VM's own name as the key, so two VMs with
					// the same name leave only the later code. A VM with a null name gets a power
					// code computed but nothing stored.
					if (szVmName != null) {
						Trace.logInfo(TRACE_CONTEXT + "getStatus", "Found status for VM: " + szVmName + " status: " + (vm.getState()).toString());
						queryObject.getPropertyMap().setProperty(szVmName, powerStatus);
					}
				} catch (Exception ex) {
					// A failure on one VM is logged and the loop continues, so one bad record does
					// not lose the status of the remaining machines.
					Trace.logError(TRACE_CONTEXT + "getStatus", "Unable to get status for a Virtual machine.");
				}
			}
		} catch (Exception ex) {
			// since getStatus is doing private discovery, just throw the jIntorop exception as vsi exception
			String error = "Exception attempting to retrive properties from Hyper-V System. ";
			Trace.logError(TRACE_CONTEXT + "getStatus()", error, ex);
			// Any failure outside the per-VM block, including one from discovery, is rethrown as
			// VSI_COLLECTION_GENERAL_ERROR with the cause attached. In that case "ROOT DEVICE" is
			// never written, because that line follows the try statement.
			VsiException vsiException = new VsiException(error + ex.getMessage(), VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);
			throw vsiException;
		}finally {
			try {
				if(session != null){
					// Teardown errors are only logged. This keeps a failed destroy from replacing
					// either the normal result or the exception already leaving the try block.
					JISession.destroySession(session);				
				}				
			} catch (JIException jie) {
				Trace.logError(TRACE_CONTEXT, "::getStatus() Unable to destroy j-interop session. Exception: " +jie.toString());				
			}
		}
		// This line is reached only when the try block succeeded, so it stores STATUS_OK or
		// STATUS_NOT_RESPONDING next to the per-VM codes.
		queryObject.getPropertyMap().setProperty("ROOT DEVICE", status);
		return queryObject;
	}

	/**
	 * @return virtual service settings, read through PowerShell or j-interop
	 * @throws VsiException
	 */
	private ArrayList<PropertyMap> getVirtualServiceSettings() throws VsiException{
		
		Trace.logInfo(TRACE_CONTEXT + "getVirtualServiceSettings", "Start - Retrieving Virtual service settings from Hyper-V server");
		ArrayList<PropertyMap> aList = null;
		// The mode is chosen on every call from the service manager. The j-interop branch returns
		// one merged settings map unless its queries fail. The PowerShell branch returns one map
		// when the script yields any row. In both cases the list is empty otherwise.
		if(m_hyperVSM.isPSAvailable()){
			aList = getVirtualServiceSettingsPS();
		}else{
			aList = getVirtualServiceSettingsJInterop();
		}
		Trace.logInfo(TRACE_CONTEXT + "getVirtualServiceSettings", "Finish - Retrieving Virtual service settings from Hyper-V server");
		return aList;
	}
	
	/**
	 * Collects resource pool information through PowerShell or j-interop.
	 * @param nCollectType
	 * @throws VsiException
	 */
	private void getResourceAllocInfo(int nCollectType) throws VsiException{
		Trace.logInfo(TRACE_CONTEXT + "getResourceAllocInfo", "Start Retrieving resource pool information from Hyper-V server");
		// Neither branch returns data; both write their lists onto the query object. They differ
		// on an unknown collect type: the PowerShell branch throws a VsiException, while the
		// j-interop branch logs and returns.
		if(m_hyperVSM.isPSAvailable()){
			getResourcePoolPS(nCollectType);
		}else{
			getResourceAllocInfoJInterop(nCollectType);
		}
		Trace.logInfo(TRACE_CONTEXT + "getResourceAllocInfo", "Finish Retrieving resource pool information from Hyper-V server");
	}
	
	/***
	 * This method retrieves general information from HyperV host and brings information back in a PropertyMap
	 * 
	 * @Precondition : Connection to host must have been finished, and 
	 *               "virtualizationServices" must be already defined and instantiated.
	 * @return HostSystem PropertyMap 
	 *         
	 */
	public PropertyMap getHardwareGeneral() {
		Trace.logInfo(TRACE_CONTEXT, "::getHardwareGeneral()" + "Retrieving general hardware information from hyper-v server");
		// One map collects the answers of four WQL queries. Each query has its own try block, so a
		// failure in one is logged and the keys from the other three are still returned.
		// HOST_API_VERSION is set after all of them, so it is present even when every query
		// failed.
		PropertyMap hgProperties = new PropertyMap();
		// Hosting computer system from Msvm_ComputerSystem
		try {
			//setup query.
			JIVariant[] results = virtualizationServices.callMethodA("ExecQuery", new Object[] { new JIString("select * from Msvm_ComputerSystem where Caption ='Hosting Computer System'"), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
			// ExecQuery takes the WQL text and three optional parameters. The first result is the
			// object set, whose "_NewEnum" enumerator and "Count" value drive the loop below.
			IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());
			JIVariant variant = wbemObjectSet_dispatch.get("_NewEnum");
			IJIComObject object2 = variant.getObjectAsComObject();
			IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object2.queryInterface("00020404-0000-0000-C000-000000000046"));
			// get total number of server objects returned
			JIVariant count = wbemObjectSet_dispatch.get("Count");
			int hostCount = count.getObjectAsInt();
			// Each next(1) call yields one result wrapped in an array. The inner loop reads
			// element 0 of that array.
			for (int i = 0; i < hostCount; i++) {
				Object[] enumValues = enumVARIANT.next(1);
				JIArray enumArray = (JIArray) enumValues[0];
				Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();			
				for (int j = 0; j < enumArrayObj.length; j++) {
					IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
					//ElementName is the property for the name or id of the host system
					JIVariant hostVariant = wbemObjectDispatch.get("ElementName", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						hgProperties.setProperty(KeyNamesEnum.HOST_SW_DNS_NAME.getKey(), hostVariant.getObjectAsString().getString());
					}
					
					//Caption is the property for server model
					hostVariant = wbemObjectDispatch.get("Caption", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						hgProperties.setProperty(KeyNamesEnum.HOST_HW_TYPE.getKey(), hostVariant.getObjectAsString().getString());
					}
					// The IP address comes from the query object rather than from WMI, so it is
					// set for every returned row even when the WMI name fields are null.
					hgProperties.setProperty(KeyNamesEnum.HOST_IP_ADDRESS.getKey(), queryObject.getAddress());
					
					//EnabledState is the property for server state like running, disabled, stances etc
					hostVariant = wbemObjectDispatch.get("EnabledState", new Object[] { new Integer(1) })[0];
					// A null EnabledState counts as Disconnected. Only the value 2 gives
					// Connected, so a value of 3, for instance, is reported as Disconnected.
					if(!hostVariant.isNull() && hostVariant.getObjectAsInt() == 2){
						// Connected
						hgProperties.setProperty(KeyNamesEnum.HOST_HW_CONN_STATE.getKey(), "Connected");
					}else{
						hgProperties.setProperty(KeyNamesEnum.HOST_HW_CONN_STATE.getKey(), "Disconnected");						
					}
				}				
			}
		}catch (Exception ex) {
			Trace.logError(TRACE_CONTEXT + "getHardwareGeneral()", "Error reading Msvm_ComputerSystem data.  Exception: " + ex.toString());
		}
		
		// Number of virtual machines
		try {
			//setup query.
			JIVariant[] results = virtualizationServices.callMethodA("ExecQuery", new Object[] { new JIString("select * from Msvm_ComputerSystem where ElementName <> Name"), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
			IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());
			JIVariant variant = wbemObjectSet_dispatch.get("_NewEnum");
			IJIComObject object2 = variant.getObjectAsComObject();
			IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object2.queryInterface("00020404-0000-0000-C000-000000000046"));
			// get total number of server objects returned
			JIVariant count = wbemObjectSet_dispatch.get("Count");
			// The VM count is just the Count of Msvm_ComputerSystem rows whose ElementName differs
			// from their Name. No row of that set is read.
			int vmCount = count.getObjectAsInt();
			hgProperties.setProperty(KeyNamesEnum.HOST_HW_NUM_VMS.getKey(), vmCount);			
		}catch (Exception ex) {
			Trace.logError(TRACE_CONTEXT + "getHardwareGeneral()", "Error reading Msvm_ComputerSystem data.  Exception: " + ex.toString());
		}
		
		// Number of network adapters using the l2nd driver
		try {
			//setup query.
			JIVariant[] results = cimServices.callMethodA("ExecQuery", new Object[] { new JIString("select * from Win32_NetworkAdapterConfiguration where ServiceName = 'l2nd'"), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
			IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());
			JIVariant variant = wbemObjectSet_dispatch.get("_NewEnum");
			IJIComObject object2 = variant.getObjectAsComObject();
			IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object2.queryInterface("00020404-0000-0000-C000-000000000046"));
			// get total number of server objects returned
			JIVariant count = wbemObjectSet_dispatch.get("Count");
			// The NIC count is the number of Win32_NetworkAdapterConfiguration rows whose
			// ServiceName is 'l2nd'. getNetworkAdaptersInformationJInterop uses the same filter.
			int nicCount = count.getObjectAsInt();
			hgProperties.setProperty(KeyNamesEnum.HOST_HW_NUM_NICS.getKey(), nicCount);		
		}catch (Exception ex) {
			Trace.logError(TRACE_CONTEXT + "getHardwareGeneral()", "Error reading Win32_NetworkAdapterConfiguration data.  Exception: " + ex.toString());
		}
		
		// System type, manufacturer, model, processor counts and domain from Win32_ComputerSystem
		try {
			//setup query.
			JIVariant[] results = cimServices.callMethodA("ExecQuery", new Object[] { new JIString("select * from Win32_ComputerSystem"), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
			IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());
			JIVariant variant = wbemObjectSet_dispatch.get("_NewEnum");
			IJIComObject object2 = variant.getObjectAsComObject();
			IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object2.queryInterface("00020404-0000-0000-C000-000000000046"));
			// get total number of server objects returned
			JIVariant count = wbemObjectSet_dispatch.get("Count");
			int hostCount = count.getObjectAsInt();
			for (int i = 0; i < hostCount; i++) {
				Object[] enumValues = enumVARIANT.next(1);
				JIArray enumArray = (JIArray) enumValues[0];
				Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();			
				for (int j = 0; j < enumArrayObj.length; j++) {
					IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
					//SystemType is stored as the hardware version
					JIVariant hostVariant = wbemObjectDispatch.get("SystemType", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						hgProperties.setProperty(KeyNamesEnum.HOST_HW_VERSION.getKey(), hostVariant.getObjectAsString().getString());
					}
					
					//Manufacturer is stored as the hardware model
					hostVariant = wbemObjectDispatch.get("Manufacturer", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						hgProperties.setProperty(KeyNamesEnum.HOST_HW_MODEL.getKey(), hostVariant.getObjectAsString().getString());
					}
					
					hostVariant = wbemObjectDispatch.get("Model", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						hgProperties.setProperty(KeyNamesEnum.HOST_HW_VENDOR.getKey(), hostVariant.getObjectAsString().getString());
					}
					
					// NumberOfProcessors is stored under HOST_HW_NUM_CPU_CORES and
					// NumberOfLogicalProcessors under HOST_HW_NUM_LOG_CPU. The hyperthreading test
					// after the loop compares these two keys.
					hostVariant = wbemObjectDispatch.get("NumberOfProcessors", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						hgProperties.setProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey(), hostVariant.getObjectAsInt());
					}
					
					hostVariant = wbemObjectDispatch.get("NumberOfLogicalProcessors", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						hgProperties.setProperty(KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey(), hostVariant.getObjectAsInt());
					}
					
					//Domain is the property for the dns routing domain
					hostVariant = wbemObjectDispatch.get("Domain", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						hgProperties.setProperty(KeyNamesEnum.HOST_SW_DNS_ROUTE_DOMAIN.getKey(), hostVariant.getObjectAsString().getString());
					}
				}			
			}
			//Check to see if hyperthread is in use.
			int numPhyPr = Integer.parseInt(hgProperties.getProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey()).toString());
			int numLogPr = Integer.parseInt(hgProperties.getProperty(KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey()).toString());
			// Hyperthreading is reported active when logical processors outnumber the processor
			// count: 2 and 8 give true, 4 and 4 give false. Both values are read back from the map
			// as strings and parsed, so a value that does not parse throws into the catch below
			// and the flag is not written.
			if(numPhyPr < numLogPr){
				hgProperties.setProperty(KeyNamesEnum.HOST_HW_HYPERTHREAD_ACTIVE.getKey(), true);
			}else{
				hgProperties.setProperty(KeyNamesEnum.HOST_HW_HYPERTHREAD_ACTIVE.getKey(), false);		
			}
		}catch (Exception ex) {
			Trace.logError(TRACE_CONTEXT + "getHardwareGeneral()", "Error reading Win32_ComputerSystem data.  Exception: " + ex.toString());
		}
		
		//API versions
		hgProperties.setProperty(KeyNamesEnum.HOST_API_VERSION.getKey(), "Microsoft Hyper-V");
		return hgProperties;
	}
	
	public PropertyMap getHardwareMemory() {
		Trace.logInfo(TRACE_CONTEXT + "getHardwareMemory", "Start - Retrieving Memory info from Hyper-V server");
		PropertyMap memProperties = new PropertyMap();
		Trace.logInfo(TRACE_CONTEXT + "getHardwareMemory", "Start - Retrieving hardware processor info from Hyper-V server");
		// Both variants build and return a new map. With their sources available, it holds total
		// memory, free memory, the OS name, a derived used-memory figure and the summed VM
		// allocation.
		if(m_hyperVSM.isPSAvailable()){
			memProperties = getHardwareMemoryPS();
		}else{
			memProperties = getHardwareMemoryJInterop();
		}
		Trace.logInfo(TRACE_CONTEXT + "getHardwareMemory", "Finish - Retrieving hardware memory from Hyper-V server");
		return memProperties;
	}
	
	public PropertyMap getHardwareMemoryPS() {
		Trace.logInfo(TRACE_CONTEXT + "::" + "getHardwareMemoryPS()", "About to get CPU Hardware data");
		PropertyMap memProperties = new PropertyMap();
		//setup info and make the calls to the Powershell Utilities Service
		// to request the service executes the script and process the results
		PSUtils psUtils = new PSUtils();
		// The script is loaded for the manager's locale and run with "computer" set to the host
		// address. processData then splits the output into one map per row, with "VMName" passed
		// as the row key field.
		String Loc = m_hyperVSM.getLocale();
		StringBuilder getVMsScript = psUtils.getPSScript(GET_HARDWARE_MEMORY_PS_SCRIP, Loc);
		HashMap<String, String> scriptVars = new HashMap<String, String>();
		scriptVars.put("computer", queryObject.getAddress());
		String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, Loc);
		ArrayList<HashMap<String,Object>> pList = psUtils.processData(results, "VMName");
		// The sum runs across all VM rows and is rewritten after each one, so the stored value
		// ends as the total of every NumberOfBlocks that parsed.
		long vmMemoryAllocated = 0;
		for(int i = 0; i < pList.size(); i++){
			HashMap<String, Object> hMap = pList.get(i);
		// The row named "SystemInfo" carries host memory and OS data. Every other row is treated
		// as a virtual machine and only its NumberOfBlocks is used.
		String szName = (String) hMap.get("VMName");
		//This entry is system information
		if(szName.equals("SystemInfo")){
			
			if(hMap.containsKey("TotalPhysicalMemory")){
				memProperties.setProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey(), (String)hMap.get("TotalPhysicalMemory") );			
			}
			
			if(hMap.containsKey("FreePhysicalMemory")){
				memProperties.setProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(), (String)hMap.get("FreePhysicalMemory") );			
			}
			//Get OS Name and Service Pack
			String szOSName = "";
			if(hMap.containsKey("Caption")){
				szOSName = (String)hMap.get("Caption");
			}
				
			String szVersion = "";
			if(hMap.containsKey("CDSVersion")){
				szVersion = (String)hMap.get("CDSVersion");
			}			
			// The OS name is always written as caption, comma, version, with an empty string for
			// each missing part. When both parts are absent the stored text is just ", ".
			memProperties.setProperty(KeyNamesEnum.HOST_OS_NAME.getKey(), (szOSName + ", " + szVersion) );
			//Do the math
			if(memProperties.getProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()) != null && !memProperties.getProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()).toString().isEmpty() && memProperties.getProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey()) != null && !memProperties.getProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey()).toString().isEmpty()){
				// Free memory is multiplied by 1000 and then subtracted from the total. For
				// example, total "8000000000" and free "2000000" give a free value of 2000000000
				// and used memory of 6000000000. The scaled free value then replaces the original
				// under HOST_HW_MEM_FREE_MB. A value that does not parse is not caught here.
				String totalMem = memProperties.getProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()).toString();
				String freeMem = memProperties.getProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey()).toString();
				long freeMemInLong = Long.parseLong(freeMem) * 1000;
				long usedMemInInt = Long.parseLong(totalMem) - freeMemInLong;
				memProperties.setProperty(KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey(), Long.toString(usedMemInInt));
				memProperties.setProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(), Long.toString(freeMemInLong));
			}
		}else{
			//This entry is VM information
			if(hMap.containsKey("NumberOfBlocks")){
				String szNOB = (String)hMap.get("NumberOfBlocks");
				try{
					// A NumberOfBlocks value that does not parse is logged and skipped, and the
					// running total keeps its previous value. Rows of "1024", "x" and "2048"
					// therefore give "3072".
					vmMemoryAllocated += Long.parseLong(szNOB);
				}catch(Exception ex){
					Trace.logError(TRACE_CONTEXT + "getHardwareMemoryPS", "Could Not parse long value. Exception: " + ex.toString() );
				}
			}
			memProperties.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey(), String.valueOf(vmMemoryAllocated));
		}
		}
		return memProperties;
	}
	
	public PropertyMap getHardwareMemoryJInterop() {
		PropertyMap memProperties = new PropertyMap();		
		Trace.logInfo(TRACE_CONTEXT + "getHardwareMemoryJInterop", "Start - Retrieving Memory info from Hyper-V server");
		try {
			//Get Total Physical Memory
			String szQuery = "select * from Win32_ComputerSystem";
			// getWbemObj runs the WQL through cimServices, and getEnumVariant wraps the set's
			// enumerator. Only TotalPhysicalMemory is taken from Win32_ComputerSystem.
			IJIDispatch wbemObjectSet_dispatch = HyperVPropertiesIntepreter.getWbemObj(cimServices, szQuery); // Throws VsiException
			// Enum will actually iterate through each class found in the query.
			IJIEnumVariant enumVARIANT = HyperVPropertiesIntepreter.getEnumVariant(wbemObjectSet_dispatch);
			// get total number of server objects returned
			JIVariant count = wbemObjectSet_dispatch.get("Count");
			int hostCount = count.getObjectAsInt();
			for (int i = 0; i < hostCount; i++) {
				Object[] enumValues = enumVARIANT.next(1);
				JIArray enumArray = (JIArray) enumValues[0];
				Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
				for (int j = 0; j < enumArrayObj.length; j++) {
					IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
					JIVariant hostVariant = wbemObjectDispatch.get("TotalPhysicalMemory", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						memProperties.setProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey(), hostVariant.getObjectAsString().getString());
					}
				}			
			}	
			// Query for free memory and hosting OS name
			szQuery = "select * from Win32_OperatingSystem";
			// Win32_OperatingSystem supplies free memory, the OS caption and the service pack,
			// through the same enumerate-and-read pattern as the first query.
			wbemObjectSet_dispatch = HyperVPropertiesIntepreter.getWbemObj(cimServices, szQuery); // Throws VsiException
			// Enum will actually iterate through each class found in the query.
			enumVARIANT = HyperVPropertiesIntepreter.getEnumVariant(wbemObjectSet_dispatch);
			// get total number of server objects returned
			count = wbemObjectSet_dispatch.get("Count");
			hostCount = count.getObjectAsInt();
			for (int i = 0; i < hostCount; i++) {
				Object[] enumValues = enumVARIANT.next(1);
				JIArray enumArray = (JIArray) enumValues[0];
				Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
				for (int j = 0; j < enumArrayObj.length; j++) {
					IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
					JIVariant hostVariant = wbemObjectDispatch.get("FreePhysicalMemory", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						memProperties.setProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(), hostVariant.getObjectAsString().getString());
					}
					
					String osName = "";
					hostVariant = wbemObjectDispatch.get("Caption", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						osName = hostVariant.getObjectAsString().getString();
					}
					
					hostVariant = wbemObjectDispatch.get("CSDVersion", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						// The OS name is written only when CSDVersion is present. A caption
						// without a service pack is read but not stored.
						memProperties.setProperty(KeyNamesEnum.HOST_OS_NAME.getKey(), (osName + ", " +  hostVariant.getObjectAsString().getString()));
					}
				}			
			}
			//Do the math
			if(memProperties.getProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()) != null && !memProperties.getProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()).toString().isEmpty() && memProperties.getProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey()) != null && !memProperties.getProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey()).toString().isEmpty()){
				// This runs only when both the total and the free value are present and non-empty.
				// It uses the free-times-1000 derivation shown in getHardwareMemoryPS, so both
				// variants report the same units.
				String totalMem = memProperties.getProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()).toString();
				String freeMem = memProperties.getProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey()).toString();
				long freeMemInLong =  Long.parseLong(freeMem) * 1000;
				long usedMemInInt = Long.parseLong(totalMem) - freeMemInLong;
				memProperties.setProperty(KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey(), Long.toString(usedMemInInt));
				memProperties.setProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(), Long.toString(freeMemInLong));
			}
			//Add up the memory of the running virtual machines
			ArrayList<String> vmList = HyperVPropertiesIntepreter.getRunningVirtualMachines(virtualizationServices);				
			// Allocated memory is summed over running virtual machines using
			// HyperVPropertiesIntepreter.getVMMemory, reading each VM's VM_MEM_SIZE_MB. A VM whose
			// value is missing or does not parse adds nothing, so 2048, 4096 and one failure give
			// "6144".
			String vm = null;
			PropertyMap memoryAllocatedProp = null;
			long vmMemoryAllocated = 0;
			for (Iterator it = vmList.iterator(); it.hasNext();) {
				vm = (String) it.next();
				memoryAllocatedProp = HyperVPropertiesIntepreter.getVMMemory(vm, virtualizationServices);
				//Add up VM memory
				try{
					vmMemoryAllocated += Long.parseLong(memoryAllocatedProp.getProperty(KeyNamesEnum.VM_MEM_SIZE_MB.getKey()).toString());
				}catch(Exception ex){
					//do nothing
				}
			}
			memProperties.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey(), String.valueOf(vmMemoryAllocated));
			
		}catch (Exception ex) {
			// Any exception ends the method early. Keys set before it stay in the map, and that
			// map is still returned.
			Trace.logError(TRACE_CONTEXT + "getHardwareMemoryJInterop()", "Error reading hyper-v memory info.  Exception: " + ex.toString());
		}
		Trace.logInfo(TRACE_CONTEXT + "getHardwareMemoryJInterop", "Finished - Retrieving Memory info from Hyper-V server");
		return memProperties;
	}

	private ArrayList<PropertyMap> getStorageInformation() {
		Trace.logInfo(TRACE_CONTEXT, "::getStorageInformation()" + "Retrieving storage information");
		ArrayList<PropertyMap> storageList = null;
		// Both variants return a non-null list, which the size logged below relies on.
		if(m_hyperVSM.isPSAvailable()){
			storageList = getStorageInformationPS();
		}else{
			storageList = getStorageInformationJInterop();
		}		
		Trace.logInfo(TRACE_CONTEXT, "::getStorageInformation() A total of " + storageList.size() + " storage devices were collected.");
		return storageList;
	}
	
	public ArrayList<PropertyMap> getStorageInformationPS() {
		Trace.logInfo(TRACE_CONTEXT + "::" + "getHardwareStoragePS()", "About to get Storage Hardware data");
		ArrayList<PropertyMap> storageList = new ArrayList<PropertyMap>();
		//setup info and make the calls to the Powershell Utilities Service
		// to request the service executes the script and process the results
		PSUtils psUtils = new PSUtils();
		String Loc = m_hyperVSM.getLocale();
		StringBuilder getVMsScript = psUtils.getPSScript(GET_HARDWARE_STORAGE_PS_SCRIP, Loc);
		HashMap<String, String> scriptVars = new HashMap<String, String>();
		scriptVars.put("computer", queryObject.getAddress());
		String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, Loc);
		// Each parsed row becomes one datastore map, even when none of the expected keys is
		// present. The list length therefore equals the number of rows.
		ArrayList<HashMap<String,Object>> pList = psUtils.processData(results, "Name");
		for(int i = 0; i < pList.size(); i++){
			PropertyMap storeProperties = new PropertyMap();
			HashMap<String, Object> hMap = pList.get(i);
			String szCapacity = null;
			String szFree = null;
			if(hMap.containsKey("Name")){
				storeProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_NAME.getKey(), hMap.get("Name") );			
			}
			if(hMap.containsKey("Size")){
				szCapacity = (String)hMap.get("Size");
				storeProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey(), szCapacity );			
			}
			if(hMap.containsKey("FreeSpace")){
				szFree = (String)hMap.get("FreeSpace");
				storeProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey(), szFree );			
			}
			//Set Used space
			if(szCapacity != null && szFree != null && szCapacity != "" && szFree != ""){
				// Used space is capacity minus free space: Size "500000000000" and FreeSpace
				// "120000000000" give "380000000000". A value that is not numeric is logged, and
				// the used key is left out for that row only.
				try{
					Long lused = new Long(szCapacity) - new Long(szFree);
					storeProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey(), lused.toString() );							
				}catch(Exception e){
					Trace.logError(TRACE_CONTEXT + "getHardwareStoragePS", "Error converting to long. Exception: " + e.toString());
				}				
			}
			
			if(hMap.containsKey("FileSystem")){
				storeProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_FILESYSTEM.getKey(), (String)hMap.get("FileSystem") );			
			}
			
			if(hMap.containsKey("DeviceID")){
				storeProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_DEVICE.getKey(), (String)hMap.get("DeviceID") );			
			}
			
			if(hMap.containsKey("DriveType")){
				storeProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_TYPE.getKey(), (String)hMap.get("DriveType") );							
			}
			
			// ProviderName is written under the same HOST_HW_DATASTORE_DEVICE key as DeviceID, and
			// later. A row carrying both keeps ProviderName.
			if(hMap.containsKey("ProviderName")){
				storeProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_DEVICE.getKey(), (String)hMap.get("ProviderName") );							
			}
			
			storageList.add(storeProperties);
		}
		Trace.logInfo(TRACE_CONTEXT + "::" + "getHardwareStoragePS()", "Done collecting storage information");
		return storageList;
	}

	/*************************************************************************************************************************
	 * This method queries Windows Management Instrumentation for the logical disks and the mapped logical disks.
	 * 
	 * @return
	 *        DATASTOREs of devices
	 */
	private ArrayList<PropertyMap> getStorageInformationJInterop() {
		Trace.logInfo(TRACE_CONTEXT + "::" + "getStorageInformationJInterop()", "Retrieving storage information");
		ArrayList<PropertyMap> storageList = new ArrayList<PropertyMap>();
		try {
			// Only the six listed columns are requested. The set's Count bounds the loop, and each
			// pass reads one logical disk into its own map.
			String szQuery = "select Name, Size, FileSystem, FreeSpace, DeviceID, DriveType from Win32_LogicalDisk";
			IJIDispatch wbemObjectSet_dispatch = HyperVPropertiesIntepreter.getWbemObj(cimServices, szQuery); // Throws VsiException if something went wrong
			IJIEnumVariant enumVARIANT = HyperVPropertiesIntepreter.getEnumVariant(wbemObjectSet_dispatch);
			JIVariant count = wbemObjectSet_dispatch.get("Count");
			int itemCount = count.getObjectAsInt();
			// After this loop, addMappedDriversInformation appends mapped network drives to the
			// same list. An exception anywhere in the local scan jumps to the catch, which skips
			// that step and keeps only the disks already added.
			for (int i = 0; i < itemCount; i++) {
				Object[] enumValues = enumVARIANT.next(1);
				JIArray enumArray = (JIArray) enumValues[0];
				Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
				for (int j = 0; j < enumArrayObj.length; j++) {
					IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());		
					PropertyMap hgProperties = new PropertyMap();
					
					JIVariant hostVariant = wbemObjectDispatch.get("Name", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						hgProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_NAME.getKey(), hostVariant.getObjectAsString().getString());
					}
					
					String scapacity = null;
					hostVariant = wbemObjectDispatch.get("Size", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						scapacity = hostVariant.getObjectAsString().getString();
						hgProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey(), scapacity);
					}
					
					String sfree = null;
					hostVariant = wbemObjectDispatch.get("FreeSpace", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						sfree = hostVariant.getObjectAsString().getString();
						hgProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey(), sfree);
					}
					
					//Set Used value
					if (scapacity != null && sfree != null)
					{
						// Used space is derived only when both Size and FreeSpace are non-null. A
						// text that is not numeric throws NumberFormatException, which ends the
						// whole scan through the outer catch.
						Long lused = new Long(scapacity) - new Long(sfree);
						hgProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey(), lused.toString());						    		  
					}
					
					hostVariant = wbemObjectDispatch.get("FileSystem", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						hgProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_FILESYSTEM.getKey(), hostVariant.getObjectAsString().getString());		
					}
					
					hostVariant = wbemObjectDispatch.get("DeviceID", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						hgProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_DEVICE.getKey(), hostVariant.getObjectAsString().getString());		
					}					
					
					// Get DriveType and translate number to string
					hostVariant = wbemObjectDispatch.get("DriveType", new Object[] { new Integer(1) })[0];
					// DriveType is read without a null check. driverTypeToString turns the numeric
					// code into the stored type text.
					hgProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_TYPE.getKey(), HyperVPropertiesIntepreter.driverTypeToString(hostVariant.getObjectAsInt()));
					
					// Add logical disk entry to DataStore;
					storageList.add(hgProperties);
				}				
			}
			//Get the mapped logical disk
			addMappedDriversInformation(storageList);			
		} catch (Exception ex) {
			Trace.logError(TRACE_CONTEXT, "::getStorageInformation() Error reading Win32_LogicalDisk data.  Exception: " + ex.toString());
		}
		// The returned list holds every entry added before any failure, local disks first and then
		// mapped drives.
		Trace.logInfo(TRACE_CONTEXT, "::getStorageInformation() A total of "+ storageList.size() + " storage devices were collected.");
		return storageList;
	}
	
	/**
	 * Appends one entry per Win32_MappedLogicalDisk row to the caller's list. It returns false
	 * when the query or any row fails; rows added before the failure remain in the list.
	 */
	boolean addMappedDriversInformation(ArrayList storageList) {
		Trace.logInfo(TRACE_CONTEXT, "::addMappedDriversInformation() Adding mapped drivers information");
		JIVariant[] results = null;
		try {
			results = cimServices.callMethodA("ExecQuery", new Object[] { new JIString("Select Name, Size, FileSystem, FreeSpace, ProviderName From Win32_MappedLogicalDisk"),
			JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
			IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());
			// get all instructions from the variant
			JIVariant enumVariant = wbemObjectSet_dispatch.get("_NewEnum");
			// create enum variant
			IJIComObject object2 = enumVariant.getObjectAsComObject();
			IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object2.queryInterface("00020404-0000-0000-C000-000000000046"));
			// number of mapped disks returned
			JIVariant count = wbemObjectSet_dispatch.get("Count");
			int nCpuCnt = count.getObjectAsInt();
			for (int i = 0; i < nCpuCnt; i++) {
				Object[] enumValues = enumVARIANT.next(1);
				JIArray enumArray = (JIArray) enumValues[0];
				Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
				PropertyMap hgProperties = new PropertyMap();

				IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
				// get Name
				JIVariant hostVariant = wbemObjectDispatch.get("Name", new Object[] { new Integer(1) })[0];
				if(hostVariant.getObjectAsString() != null){
					hgProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_NAME.getKey(), hostVariant.getObjectAsString().getString());
				}
				
				String scapacity = null;
				hostVariant = wbemObjectDispatch.get("Size", new Object[] { new Integer(1) })[0];
				if(!hostVariant.isNull()){
					scapacity = hostVariant.getObjectAsString().getString();
					hgProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey(), scapacity);
				}
				
				String sfree = null;
				hostVariant = wbemObjectDispatch.get("FreeSpace", new Object[] { new Integer(1) })[0];
				if(!hostVariant.isNull()){
					sfree = hostVariant.getObjectAsString().getString();
					hgProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey(), sfree);
				}
				
				//Set Used value
				if (scapacity != null && sfree != null)
				{
					// This is the same capacity-minus-free rule as for local disks: Size "1000"
					// and FreeSpace "400" store "600".
					Long lused = new Long(scapacity) - new Long(sfree);
					hgProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey(), lused.toString());						    		  
				}
				
				// get FileSystem
				hostVariant = wbemObjectDispatch.get("FileSystem", new Object[] { new Integer(1) })[0];
				if(!hostVariant.isNull()){
					hgProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_FILESYSTEM.getKey(), hostVariant.getObjectAsString().getString());		
				}
				
				//ProviderName is stored as the device
				hostVariant = wbemObjectDispatch.get("ProviderName", new Object[] { new Integer(1) })[0];
				if(!hostVariant.isNull()){
					hgProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_DEVICE.getKey(), hostVariant.getObjectAsString().getString());		
				}
				// Get DriveType (10) which is "remote drive type" to set DriveType
				hgProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_TYPE.getKey(), HyperVPropertiesIntepreter.driverTypeToString(10));
				// Add mapped disk entry to DataStore;
				storageList.add(hgProperties);
			}
		} catch (Exception ex) {
			Trace.logError(TRACE_CONTEXT, "::addMappedDriversInformation() Error reading Win32_MappedLogicalDisk data.  Exception: " + ex.toString());
			return false;
		}
		return true;
	}

	/**
	 * This gets network information of the server at large (not its
	 * full-fledged managed objects)
	 * 
	 * @Precondition QueryWrapper must have the hostname defined, and must have
	 *               been successfully connected.
	 * @return NETWORKING maps of virtual switches
	 */
	public ArrayList<PropertyMap> getNetworkInformation() {
		Trace.logInfo(TRACE_CONTEXT, "::getNetworkInformation() Retrieving network information virtual switch");
		ArrayList<PropertyMap> networkList = new ArrayList<PropertyMap>();
		try {
			// Exceptions from either variant are caught here, so the caller receives an empty list
			// instead of an error.
			if(m_hyperVSM.isPSAvailable()){
				networkList = getNetworkInformationPS();
			}else{
				networkList = getNetworkInformationJInterop();
			}
		} catch (Exception ex) {
			Trace.logError(TRACE_CONTEXT, "::getNetworkInformation() Error reading Msvm_VirtualSwitch data.  Exception: " + ex.toString());
		}
		return networkList;
	}

	public ArrayList<PropertyMap> getNetworkInformationPS() {
		Trace.logInfo(TRACE_CONTEXT + "::" + "getNetworkInformationPS()", "About to get Network Hardware data");
		ArrayList<PropertyMap> networkList = new ArrayList<PropertyMap>();
		//setup info and make the calls to the Powershell Utilities Service
		// to request the service executes the script and process the results
		PSUtils psUtils = new PSUtils();
		String Loc = m_hyperVSM.getLocale();
		StringBuilder getVMsScript = psUtils.getPSScript(GET_HARDWARE_NETWORKING_PS_SCRIP, Loc);
		HashMap<String, String> scriptVars = new HashMap<String, String>();
		scriptVars.put("computer", queryObject.getAddress());
		String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, Loc);
		// Rows are parsed with "ElementName" as the row key field, and each row becomes one
		// virtual-switch map.
		ArrayList<HashMap<String,Object>> pList = psUtils.processData(results, "ElementName");
		//ok retrieved information, now process data
		for(int i = 0; i < pList.size(); i++){
			HashMap<String, Object> hMap = pList.get(i);
			PropertyMap netProperties = new PropertyMap();
			// The switch name fills both the network name and the adapter device key. This matches
			// how the j-interop variant reports a switch.
			if(hMap.containsKey("ElementName")){
				netProperties.setProperty(KeyNamesEnum.HOST_HW_NETWORK_NAME.getKey(), (String)hMap.get("ElementName") );			
				netProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey(), (String)hMap.get("ElementName") );	
			}
			if(hMap.containsKey("Speed")){
				netProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_RATE.getKey(), (String)hMap.get("Speed") );						
			}
			if(hMap.containsKey("NetConnectionID")){
				netProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_NAME.getKey(), (String)hMap.get("NetConnectionID") );						
			}
			// NetConnectionStatus is stored as an int. A value that is not numeric is logged and
			// the state key is omitted from that map.
			if(hMap.containsKey("NetConnectionStatus")){
				try{
					netProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_STATE.getKey(), Integer.valueOf((String)hMap.get("NetConnectionStatus")).intValue());						
				}catch(Exception e){
					Trace.logError(TRACE_CONTEXT + "getNetworkingInformationPS", "Error converting string to integer. Exception:" + e.toString());	
				}
			}
		networkList.add(netProperties);
		}		
		Trace.logInfo(TRACE_CONTEXT + "::" + "getHardwareNetworkPS()", "Done collecting network information");
		return networkList;
	}
	
	public ArrayList<PropertyMap> getNetworkInformationJInterop() {
		Trace.logInfo(TRACE_CONTEXT + "::" + "getNetworkInformationJInterop()", "Retrieving network information virtual switch");
		
		ArrayList<PropertyMap> networkList = new ArrayList<PropertyMap>();
		try {
			String szQuery = "select * from Msvm_VirtualSwitch";
			// Virtual switches come from Msvm_VirtualSwitch on the virtualization dispatch. The
			// physical adapter details for each switch then come from cimServices in
			// addNetworkAdapterInformation.
			IJIDispatch wbemObjectSet_dispatch = HyperVPropertiesIntepreter.getWbemObj(virtualizationServices, szQuery); // Throws VsiException if something went wrong
			IJIEnumVariant enumVARIANT = HyperVPropertiesIntepreter.getEnumVariant(wbemObjectSet_dispatch);
			JIVariant count = wbemObjectSet_dispatch.get("Count");
			int hostCount = count.getObjectAsInt();
			for (int i = 0; i < hostCount; i++) {
				Object[] enumValues = enumVARIANT.next(1);
				JIArray enumArray = (JIArray) enumValues[0];
				Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
				PropertyMap hgProperties = new PropertyMap();
				for (int j = 0; j < enumArrayObj.length; j++) {
					IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
					JIVariant hostVariant = wbemObjectDispatch.get("ElementName", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						hgProperties.setProperty(KeyNamesEnum.HOST_HW_NETWORK_NAME.getKey(), hostVariant.getObjectAsString().getString());
					}
					
					// The same ElementName text serves two purposes: it is the device key, and it
					// is the Win32_NetworkAdapter Name looked up for rate, connection name and
					// status.
					String virtualSwitch = hostVariant.getObjectAsString().getString();
					hgProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey(), virtualSwitch);
					//The following method will add rate, name, and status of network adapter
					addNetworkAdapterInformation(virtualSwitch, hgProperties);
					// Add network switches to Network List;
					networkList.add(hgProperties);
				}				
			}
		} catch (Exception ex) {
			Trace.logError(TRACE_CONTEXT, "::getNetworkInformation() Error reading Msvm_VirtualSwitch data.  Exception: " + ex.toString());
		}
		Trace.logInfo(TRACE_CONTEXT, "::getNetworkInformation() A total of " + networkList.size() + " Virtual switches were collected.");
		return networkList;
	}	

	/**
	 * This method reads the physical network adapter of a virtual switch 
	 * and adds its rate, name and connection status to the given map.
	 * @param virtualSwitch
	 * @param hgProperties
	 * @return false if the adapter information could not be read
	 */
	boolean addNetworkAdapterInformation(String virtualSwitch, PropertyMap hgProperties) {
		Trace.logInfo(TRACE_CONTEXT, "::addNetworkAdapterInformation() Adding network information to virtual switch " + virtualSwitch);
		JIVariant[] results = null;
		IJIDispatch wbemServices_dispatch = null;
		// A null switch name skips the lookup and still returns true, leaving the map unchanged.
		if (virtualSwitch != null) {
			// Escape the switch name for use inside a WQL string literal
			String escapedSwitch = virtualSwitch.replace("\\", "\\\\").replace("'", "\\'");
			// Each row matching both AdapterTypeId = 0 and the switch name overwrites rate,
			// connection name and state. With several matches, the last row's values remain.
			String szQuery = "Select Speed, NetConnectionID, NetConnectionStatus From Win32_NetworkAdapter Where AdapterTypeId = 0 and Name='" + escapedSwitch + "'";
			try {
					IJIDispatch wbemObjectSet_dispatch = HyperVPropertiesIntepreter.getWbemObj(cimServices, szQuery); // Throws VsiException if something went wrong
					IJIEnumVariant enumVARIANT = HyperVPropertiesIntepreter.getEnumVariant(wbemObjectSet_dispatch);
					JIVariant count = wbemObjectSet_dispatch.get("Count");
					int nNetCnt = count.getObjectAsInt();	
					for (int i = 0; i < nNetCnt; i++) {
						Object[] enumValues = enumVARIANT.next(1);
						JIArray enumArray = (JIArray) enumValues[0];
						Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
						JIVariant variant = null;
						IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
						variant = wbemObjectDispatch.get("Speed", new Object[] { new Integer(1) })[0];
						// These fields have no null checks. A null value throws, the catch logs
						// it, and the method returns false with whatever fields were already set.
						hgProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_RATE.getKey(), variant.getObjectAsString().getString());
						
						// get adapterName
						variant = wbemObjectDispatch.get("NetConnectionID", new Object[] { new Integer(1) })[0];
						hgProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_NAME.getKey(), variant.getObjectAsString().getString());
							
						// get networkStatus
						variant = wbemObjectDispatch.get("NetConnectionStatus", new Object[] { new Integer(1) })[0];
						hgProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_STATE.getKey(), variant.getObjectAsInt());
					}
			}catch (Exception ex) {
					Trace.logError(TRACE_CONTEXT, "::addNetworkAdapterInformation() Unable to add Physical Network Adapter Win32_NetworkAdapter to virtual switch: "
							+ virtualSwitch + ". Exception: " + ex.toString());
					return false;
				}
		}
		return true;
	}

	/**
	 * populates property map
	 * 
	 * @param cpuList
	 * @return
	 */
	public PropertyMap buildCPUTotals(ArrayList cpuList) {
		// Every total starts with a default value, so the string lookups below always find their
		// key. Both the processor count and the core count equal the number of list entries, so
		// three entries give "3" for each.
		PropertyMap cpuTotals = new PropertyMap();
		int nCpuCnt = cpuList.size();
		cpuTotals.setProperty(KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey(), Integer.toString(nCpuCnt));
		cpuTotals.setProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey(), Integer.toString(nCpuCnt));
		cpuTotals.setProperty(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey(), "");
		cpuTotals.setProperty(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(), "");
		cpuTotals.setProperty(KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(), "0.0");
		cpuTotals.setProperty(KeyNamesEnum.HOST_HW_MODEL.getKey(), "");
		String entry = "";
		String entryUsage = "";
		int entryLen = 0;
		for (Iterator it = cpuList.iterator(); it.hasNext();) {
			PropertyMap hostCpu = (PropertyMap) it.next();
			// Gather list of models
			entry = (String) hostCpu.get(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey());
			// Distinct values are joined with commas, using a substring test: models A, B, A give
			// "A,B". Because the test uses indexOf, a value that appears inside an earlier entry
			// is also treated as already present.
			if (entry != null && cpuTotals.get(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey()).toString().indexOf(entry) == -1) {
				entryLen = cpuTotals.get(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey()).toString().length();
				cpuTotals.setProperty(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey(), cpuTotals.get(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey()).toString()
						+ ((entryLen > 0) ? "," : "") + entry);
			}
			// Gather list of clock speeds
			entry = hostCpu.get(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey()).toString();
			// Clock speed is read with toString() and no null check, so every entry needs
			// HOST_HW_CPU_MHZ. Speeds 2400, 2400 and 3000 give "2400,3000".
			if (entry != null && cpuTotals.get(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey()).toString().indexOf(entry) == -1) {
				entryLen = cpuTotals.get(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey()).toString().length();
				cpuTotals.setProperty(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(), cpuTotals.get(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey()) + ((entryLen > 0) ? "," : "")
						+ entry);
			}				
			
			// add to cpu usage
			if(hostCpu.containsKey(KeyNamesEnum.HOST_HW_CPU_USAGE.getKey())){
				// Usage values are summed as floats over the entries that have one. Values 10 and
				// 25 give "35.0", and with no usage values the total stays "0.0".
				entryUsage = ("" + hostCpu.get(KeyNamesEnum.HOST_HW_CPU_USAGE.getKey()).toString()); 
				Float fUsage = Float.parseFloat(entryUsage) + Float.parseFloat(""+ cpuTotals.get(KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey()).toString());
				cpuTotals.setProperty(KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(), "" + fUsage);
			}			
			// System Model
			entry = (String) hostCpu.get(KeyNamesEnum.HOST_HW_MODEL.getKey());
			// Per-processor HOST_HW_MODEL values, taken from Manufacturer by both processor
			// gatherers, are joined with the same comma and substring rule.
			if (entry != null && cpuTotals.get(KeyNamesEnum.HOST_HW_MODEL.getKey()).toString().indexOf(entry) == -1) {
				entryLen = cpuTotals.get(KeyNamesEnum.HOST_HW_MODEL.getKey()).toString().length();
				cpuTotals.setProperty(KeyNamesEnum.HOST_HW_MODEL.getKey(), cpuTotals.get(KeyNamesEnum.HOST_HW_MODEL.getKey()).toString()
						+ ((entryLen > 0) ? "," : "") + entry);
			}
		}
		return cpuTotals;
	}

	/**
	 * This method retrieves information from HyperV host and brings information back in a PropertyMap
	 * 
	 * @Precondition : Connection to host must have been finished. 
	 * @return PropertyMap with VMM Agent version. 
	 *         
	 */
	private PropertyMap getHardwareProduct() {
		// The map stays empty when no installed product matches the caption or the query fails.
		// Otherwise HOST_HW_VMM_AGENT holds "Version " followed by the product version; with
		// several rows, the last one wins.
		PropertyMap prProperties = new PropertyMap();
		try {
			//setup query.
			JIVariant[] results = cimServices.callMethodA("ExecQuery", new Object[] { new JIString("select * from Win32_Product where Caption ='Microsoft System Center Virtual Machine Manager Agent (x64)'"), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
			IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());
			JIVariant variant = wbemObjectSet_dispatch.get("_NewEnum");
			IJIComObject object2 = variant.getObjectAsComObject();
			IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object2.queryInterface("00020404-0000-0000-C000-000000000046"));
			// get total number of server objects returned
			JIVariant count = wbemObjectSet_dispatch.get("Count");
			int hostCount = count.getObjectAsInt();
			for (int i = 0; i < hostCount; i++) {
				Object[] enumValues = enumVARIANT.next(1);
				JIArray enumArray = (JIArray) enumValues[0];
				Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();			
				for (int j = 0; j < enumArrayObj.length; j++) {
					IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
					JIVariant hostVariant = wbemObjectDispatch.get("Version", new Object[] { new Integer(1) })[0];
					if(!hostVariant.isNull()){
						prProperties.setProperty(KeyNamesEnum.HOST_HW_VMM_AGENT.getKey(), ("Version " + hostVariant.getObjectAsString().getString()));
					}
				}				
			}
		}catch (Exception ex) {
			Trace.logError(TRACE_CONTEXT + "getHardwareProduct()", "Error reading Win32_Product data.  Exception: " + ex.toString());
		}
		return prProperties;
	}

	/**
	 * @return event list, currently always empty
	 */
	private List getEvents() {
		List eventList = new ArrayList();
		return eventList;
	}
	
	
	/**
	 * This method retrieves general information about all the networkAdapters attached to HyperV host
	 * and brings information back in an Array List of PropertyMap
	 * @return Array of PropertyMap of Networkadapters
	 *         
	 */
	public ArrayList<PropertyMap> getNetworkAdaptersInformation(){
		Trace.logInfo(TRACE_CONTEXT + "::" + "getNetworkAdaptersInformation()", "About to get Network Adapters");
		ArrayList<PropertyMap> networkList = new ArrayList<PropertyMap>();
		try {
			// Errors from either variant are logged here, and the empty list created above is
			// returned in their place.
			if(m_hyperVSM.isPSAvailable()){
				networkList = getNetworkAdaptersInformationPS();
			}else{
				networkList = getNetworkAdaptersInformationJInterop();
			}
		} catch (Exception ex) {
			Trace.logError(TRACE_CONTEXT, "::getNetworkInformation() Error reading Msvm_VirtualSwitch data.  Exception: " + ex.toString());
		}
		Trace.logInfo(TRACE_CONTEXT, "::getNetworkAdaptersInformation() A total of " + networkList.size() + " Network Adapters were collected.");
		return networkList;
	}
	
	/**
	 * This method retrieves general information about all the networkAdapters attached to HyperV host
	 * through PowerShell and brings information back in an Array List of PropertyMap
	 *         
	 */
	public ArrayList<PropertyMap> getNetworkAdaptersInformationPS(){
		Trace.logInfo(TRACE_CONTEXT + "::" + "getNetworkAdaptersInformationPS()", "About to get Network Adapters Hardware data");
		ArrayList<PropertyMap> networkList = new ArrayList<PropertyMap>();
		//setup info and make the calls to the Powershell Utilities Service
		// to request the service executes the script and process the results
		PSUtils psUtils = new PSUtils();
		String Loc = m_hyperVSM.getLocale();
		StringBuilder getVMsScript = psUtils.getPSScript(GET_HARDWARE_NETADAPTERS_PS_SCRIP, Loc);
		HashMap<String, String> scriptVars = new HashMap<String, String>();
		scriptVars.put("computer", queryObject.getAddress());
		String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, Loc);
		// Each parsed row becomes one adapter map. Every check below treats a null or empty string
		// as absent.
		ArrayList<HashMap<String,Object>> pList = psUtils.processData(results, "Name");
		//ok retrieved information, now process data
		for(int i = 0; i < pList.size(); i++){
			HashMap<String, Object> hMap = pList.get(i);
			PropertyMap netAdapter = new PropertyMap();

			if(hMap.get("Description") != null && !hMap.get("Description").toString().isEmpty()){
				netAdapter.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey(), hMap.get("Description"));		
			}			
			
			if(hMap.get("MACAddress") != null && !hMap.get("MACAddress").toString().isEmpty()){
				netAdapter.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_MACADDRESS.getKey(), hMap.get("MACAddress"));
			}
			
			// The IPAddress text is split on spaces. The first token goes to the IPv4 key and the
			// second to the IPv6 key; a value with three addresses keeps only the first two.
			if(hMap.get("IPAddress") != null && !hMap.get("IPAddress").toString().isEmpty()){
				//IPAddress will be one or more ip addresses.  we care for the first two ipv4, ipv6  
				String szAddresses = (String)hMap.get("IPAddress");
				if(szAddresses != null && !szAddresses.equals("")){
					StringTokenizer st = new StringTokenizer(szAddresses, " ");
					netAdapter.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_IPV4.getKey(), st.nextToken());
					if(st.hasMoreTokens()){
						netAdapter.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_IPV6.getKey(), st.nextToken());
					}
				}
			}
			
			if(hMap.get("Speed") != null && !hMap.get("Speed").toString().isEmpty()){
				netAdapter.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_RATE.getKey(), (String)hMap.get("Speed") );	
			}
			
			if(hMap.get("NetConnectionID") != null && !hMap.get("NetConnectionID").toString().isEmpty()){
				netAdapter.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_NAME.getKey(), (String)hMap.get("NetConnectionID") );
			}
			
			if(hMap.get("NetConnectionStatus") != null && !hMap.get("NetConnectionStatus").toString().isEmpty()){
				try{
					netAdapter.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_STATE.getKey(), Integer.valueOf((String)hMap.get("NetConnectionStatus")).intValue());						
				}catch(Exception e){
					Trace.logError(TRACE_CONTEXT + "getNetworkingInformationPS", "Error converting string to integer. Exception:" + e.toString());	
				}
			}
			// The map is added even when no field was present, so the list length equals the
			// number of rows.
			networkList.add(netAdapter);
		}		
		Trace.logInfo(TRACE_CONTEXT + "::" + "getHardwareNetworkAdaptersPS()", "Done collecting network information");
		return networkList;
		
	}

	/**
	 * This method retrieves the network adapters using the l2nd driver through j-interop.
	 * Configuration entries are matched to adapters by Index and DeviceID.
	 */
	public ArrayList<PropertyMap> getNetworkAdaptersInformationJInterop(){
		Trace.logInfo(TRACE_CONTEXT + "::" + "getNetworkAdaptersInformationJInterop()", "About to get Network Adapters");
		// Configuration rows are first collected into a map keyed by their Index as text. Adapters
		// from the second query are then joined to them by DeviceID. An adapter therefore appears
		// in the result only when both queries return it.
		HashMap<String, Object> networkAdaptersConfiguration = new HashMap<String, Object>();
		ArrayList<PropertyMap> networkAdapterList = new ArrayList<PropertyMap>();
		String szQuery = "Select Index, Description, MACAddress, IPAddress From Win32_NetworkAdapterConfiguration Where ServiceName = 'l2nd'";
		try {
			IJIDispatch wbemObjectSet_dispatch = HyperVPropertiesIntepreter.getWbemObj(cimServices, szQuery); // Throws VsiException if something went wrong
			IJIEnumVariant enumVARIANT = HyperVPropertiesIntepreter.getEnumVariant(wbemObjectSet_dispatch);
			JIVariant count = wbemObjectSet_dispatch.get("Count");
			int nCpuCnt = count.getObjectAsInt();
			for (int i = 0; i < nCpuCnt; i++) {
				Object[] enumValues = enumVARIANT.next(1);
				JIArray enumArray = (JIArray) enumValues[0];
				Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
				JIVariant variant = null;
				IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
				PropertyMap netAdapter = new PropertyMap();
				variant = wbemObjectDispatch.get("Index", new Object[] { new Integer(1) })[0];
				String index = "";
				// A null Index leaves the key as "". All such rows share that one slot, and the
				// last one read wins.
				if(!variant.isNull()){
					index = String.valueOf(variant.getObjectAsInt());
				}
				variant = wbemObjectDispatch.get("Description", new Object[] { new Integer(1) })[0];
				if(!variant.isNull()){
					netAdapter.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey(), variant.getObjectAsString().getString());
				}
				variant = wbemObjectDispatch.get("MACAddress", new Object[] { new Integer(1) })[0];
				if(!variant.isNull()){
					netAdapter.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_MACADDRESS.getKey(), variant.getObjectAsString().getString());
				}
				// first address is ipv4, second ipv6
				variant = wbemObjectDispatch.get("IPAddress");
				// IPAddress is an array property, read without the index argument. The first
				// element goes to the IPv4 key and the second to IPv6, so a two-element array
				// fills both keys.
				if(!variant.isNull()){
					JIArray arrObj = variant.getObjectAsArray();
					JIVariant[] newValue = (JIVariant[]) arrObj.getArrayInstance();
					if(newValue != null && newValue.length > 0){
						if(newValue.length >= 1){
							netAdapter.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_IPV4.getKey(), newValue[0].getObjectAsString().getString());
						}
						if(newValue.length >= 2){
							netAdapter.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_IPV6.getKey(), newValue[1].getObjectAsString().getString());
						}
					}
				}
				// A row whose Index repeats an earlier one replaces that earlier map.
				networkAdaptersConfiguration.put(index, netAdapter);
			}
		} catch (Exception ex) {
			Trace.logError(TRACE_CONTEXT + "::" + "getNetworkAdaptersInformationJInterop()", "Unable to get Physical Network Adapters Win32_NetworkAdapterConfiguration data. Exception: " + ex.toString());
		}
		// When the first query produced nothing, whether because it returned no rows or because it
		// failed, the adapter query is skipped and an empty list is returned.
		if(networkAdaptersConfiguration.size() > 0){
			Trace.logInfo(TRACE_CONTEXT + "::" + "getNetworkAdaptersInformation()", "About to get Network Adapters Configuration");
			try {
				szQuery = "Select DeviceID, Speed, NetConnectionID, NetConnectionStatus From Win32_NetworkAdapter Where ServiceName = 'l2nd'";
				IJIDispatch wbemObjectSet_dispatch = HyperVPropertiesIntepreter.getWbemObj(cimServices, szQuery); // Throws VsiException if something went wrong
				IJIEnumVariant enumVARIANT = HyperVPropertiesIntepreter.getEnumVariant(wbemObjectSet_dispatch);
				JIVariant count = wbemObjectSet_dispatch.get("Count");
				int nCpuCnt = count.getObjectAsInt();
				for (int i = 0; i < nCpuCnt; i++) {
					Object[] enumValues = enumVARIANT.next(1);
					JIArray enumArray = (JIArray) enumValues[0];
					Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
					JIVariant variant = null;
					IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
					PropertyMap netAdapterProperties = null;
					variant = wbemObjectDispatch.get("DeviceID", new Object[] { new Integer(1) })[0];
					String deviceId = "";
					if(!variant.isNull()){
						deviceId = variant.getObjectAsString().getString();
					}
					// For example, configuration Index 7 is stored under "7". An adapter with
					// DeviceID "7" adds its speed, connection name and status to that same map,
					// which is then added to the result. Adapters without a matching configuration
					// are ignored.
					if(networkAdaptersConfiguration.containsKey(deviceId)){
						netAdapterProperties = (PropertyMap) networkAdaptersConfiguration.get(deviceId);
						variant = wbemObjectDispatch.get("Speed", new Object[] { new Integer(1) })[0];
						if(!variant.isNull()){
							netAdapterProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_RATE.getKey(), variant.getObjectAsString().getString());
						}
						variant = wbemObjectDispatch.get("NetConnectionID", new Object[] { new Integer(1) })[0];
						if(!variant.isNull()){
							netAdapterProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_NAME.getKey(), variant.getObjectAsString().getString());
						}
						variant = wbemObjectDispatch.get("NetConnectionStatus", new Object[] { new Integer(1) })[0];
						if(!variant.isNull()){
							netAdapterProperties.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_STATE.getKey(), variant.getObjectAsInt());
						}
						networkAdapterList.add(netAdapterProperties);
					}
				}
			} catch (Exception ex) {
				Trace.logError(TRACE_CONTEXT, "::getNetworkAdaptersInformation() Unable to get Physical Network Adapters from Win32_NetworkAdapterConfiguration. Exception: " + ex.toString());
			}
		}
		Trace.logInfo(TRACE_CONTEXT, "::getNetworkAdaptersInformation() A total of " + networkAdapterList.size() + " Network Adapters were collected.");
		return networkAdapterList;
	}

	public ArrayList<PropertyMap> getHardwareProcessors() {
		Trace.logInfo(TRACE_CONTEXT + "getHardwareProcessorsJInterop", "Start - Retrieving hardware processor info from Hyper-V server");
		ArrayList<PropertyMap> cpuList = null;
		// Both variants return a non-null list. Entry 0, when present, carries the totals that
		// collectData merges.
		if(m_hyperVSM.isPSAvailable()){
			cpuList = getHardwareProcessorsPS();
		}else{
			cpuList = getHardwareProcessorsJInterop();
		}
		Trace.logInfo(TRACE_CONTEXT + "getHardwareProcessorsJInterop", "Finish - Retrieving hardware processor from Hyper-V server");
		return cpuList;
	}

	public ArrayList<PropertyMap> getHardwareProcessorsPS() {
		Trace.logInfo(TRACE_CONTEXT + "::" + "getHardwareProcessorsPS()", "About to get CPU Hardware data");
		ArrayList<PropertyMap> cpuList = new ArrayList<PropertyMap>();
		int numberOfLogicalProcessors = 0;
		//setup info and make the calls to the Powershell Utilities Service
		// to request the service executes the script and process the results
		PSUtils psUtils = new PSUtils();
		String Loc = m_hyperVSM.getLocale();
		StringBuilder getVMsScript = psUtils.getPSScript(GET_HARDWARE_PROCESSORS_PS_SCRIP, Loc);
		HashMap<String, String> scriptVars = new HashMap<String, String>();
		scriptVars.put("computer", queryObject.getAddress());
		String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, Loc);
		ArrayList<HashMap<String,Object>> pList = psUtils.processData(results, "Name");
		// nCpuCnt is the number of parsed rows. It becomes both the processor count and the core
		// count stored on entry 0.
		int nCpuCnt = pList.size();
		for(int i = 0; i < pList.size(); i++){
			PropertyMap cpuProperties = new PropertyMap();
			HashMap<String, Object> hMap = pList.get(i);
			if(hMap.containsKey("Manufacturer")){
				cpuProperties.setProperty(KeyNamesEnum.HOST_HW_MODEL.getKey(), hMap.get("Manufacturer"));
			}
			if(hMap.containsKey("MaxClockSpeed")){
				cpuProperties.setProperty(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(), hMap.get("MaxClockSpeed"));
			}
			if(hMap.containsKey("LoadPercentage")){
				cpuProperties.setProperty(KeyNamesEnum.HOST_HW_CPU_USAGE.getKey(), hMap.get("LoadPercentage"));
			}
			if(hMap.containsKey("Name")){
				cpuProperties.setProperty(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey(), hMap.get("Name"));
			}
			// Logical processor counts are summed across rows. A value that is not numeric is
			// logged and adds nothing.
			if(hMap.containsKey("NumberOfLogicalProcessors")){
				String szNLP = (String)hMap.get("NumberOfLogicalProcessors");
				try{
					numberOfLogicalProcessors += Integer.valueOf(szNLP).intValue();
				}catch(Exception e){
					Trace.logError(TRACE_CONTEXT + "getHardwareProcessorsPS", "Exception processing NumberOfLogicalProcessors: " + e.toString());
				}
			}
			cpuList.add(cpuProperties);
		}
		// Totals are stored on the first processor entry
		if(nCpuCnt > 0){
			// Totals go on entry 0 only when at least one row exists. Two rows with 8 logical
			// processors each give NUM_PHY_CPU "2", NUM_LOG_CPU "16" and the hyperthreading flag
			// true. When logical processors do not outnumber rows, the flag key is left unset.
			cpuList.get(0).setProperty(KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey(), String.valueOf(nCpuCnt));
			cpuList.get(0).setProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey(), String.valueOf(nCpuCnt));
			cpuList.get(0).setProperty(KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey(), String.valueOf(numberOfLogicalProcessors));
			if(numberOfLogicalProcessors > nCpuCnt){
				cpuList.get(0).setProperty(KeyNamesEnum.HOST_HW_HYPERTHREAD_ENABLED.getKey(), true);
			}
		}
		Trace.logInfo(TRACE_CONTEXT + "::" + "getHardwareProcessorsPS()", "A total of " + cpuList.size() + " CPU were collected.");
		return cpuList;
	}

	public ArrayList<PropertyMap> getHardwareProcessorsJInterop() {
		Trace.logInfo(TRACE_CONTEXT + "::" + "getHardwareProcessorsJInterop()", "About to get CPU Hardware data");
		ArrayList<PropertyMap> cpuList = new ArrayList<PropertyMap>();
		try {
			// Only the five listed columns are read. Each row becomes one map, and the logical
			// counts are summed across rows.
			String szQuery = "Select Manufacturer, MaxClockSpeed, NumberOfLogicalProcessors, LoadPercentage, Name From Win32_Processor";
			IJIDispatch wbemObjectSet_dispatch = HyperVPropertiesIntepreter.getWbemObj(cimServices, szQuery); // Throws VsiException if something went wrong
			IJIEnumVariant enumVARIANT = HyperVPropertiesIntepreter.getEnumVariant(wbemObjectSet_dispatch);
			JIVariant count = wbemObjectSet_dispatch.get("Count");
			int nCpuCnt = count.getObjectAsInt();
			int numberOfLogicalProcessors = 0;
			for (int i = 0; i < nCpuCnt; i++) {
				Object[] enumValues = enumVARIANT.next(1);
				JIArray enumArray = (JIArray) enumValues[0];
				Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
				JIVariant variant = null;
				IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
				PropertyMap cpuProperties = new PropertyMap();
				variant = wbemObjectDispatch.get("Manufacturer", new Object[] { new Integer(1) })[0];
				if(!variant.isNull()){
					cpuProperties.setProperty(KeyNamesEnum.HOST_HW_MODEL.getKey(), variant.getObjectAsString().getString());
				}
				variant = wbemObjectDispatch.get("MaxClockSpeed", new Object[] { new Integer(1) })[0];
				if(!variant.isNull()){
					// MaxClockSpeed and LoadPercentage are read as ints and stored as decimal
					// strings, the form buildCPUTotals joins and parses.
					cpuProperties.setProperty(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(), String.valueOf(variant.getObjectAsInt()));
				}
				variant = wbemObjectDispatch.get("LoadPercentage", new Object[] { new Integer(1) })[0];
				if(!variant.isNull()){
					cpuProperties.setProperty(KeyNamesEnum.HOST_HW_CPU_USAGE.getKey(), String.valueOf(variant.getObjectAsInt()));
				}
				variant = wbemObjectDispatch.get("Name", new Object[] { new Integer(1) })[0];
				if(!variant.isNull()){
					cpuProperties.setProperty(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey(), variant.getObjectAsString().getString());
				}
				variant = wbemObjectDispatch.get("NumberOfLogicalProcessors", new Object[] { new Integer(1) })[0];
				if(!variant.isNull()){
					numberOfLogicalProcessors += variant.getObjectAsInt();
				}
				cpuList.add(cpuProperties);
			}
			// Totals are stored on the first processor entry
			cpuList.get(0).setProperty(KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey(), String.valueOf(nCpuCnt));
			// With zero rows, get(0) throws IndexOutOfBoundsException. The catch logs it and the
			// empty list is returned, which collectData's size checks then pass over.
			cpuList.get(0).setProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey(), String.valueOf(nCpuCnt));
			cpuList.get(0).setProperty(KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey(), String.valueOf(numberOfLogicalProcessors));
			if(numberOfLogicalProcessors > nCpuCnt){
				cpuList.get(0).setProperty(KeyNamesEnum.HOST_HW_HYPERTHREAD_ENABLED.getKey(), true);
			}
		} catch (Exception ex) {
			Trace.logError(TRACE_CONTEXT, "::getHardwareProcessors() Unable to get Hardware Processors Win32_Processor data. Exception: " + ex.toString());
		}
		Trace.logInfo(TRACE_CONTEXT, "::getHardwareProcessors() A total of " + cpuList.size() + " CPU were collected.");
		return cpuList;
	}

	
	/**
	 * Collects the VM summary of all virtual machines hosted on this Hyper-V server
	 * by running a HyperVVMCollector with the TOPIC_VM_SUMMARY topic.
	 * The host topics of the QueryWrapper are restored afterwards.
	 *   
	 * @Returns ArrayList\<PropertyMap> List of virtual machine summaries, empty on failure.
	 */
	private ArrayList<PropertyMap> getHostedVirtualMachines() {		
		Trace.logInfo(TRACE_CONTEXT, "::getHostVirtualMachines" +
			"Retrieving virtual machine records from Hyper-V server");		
		ArrayList<PropertyMap> vmList = new ArrayList<PropertyMap>();
		
		try {
			// The VM collector shares this collector's wrapper, so the topic list is swapped to
			// TOPIC_VM_SUMMARY alone for its run. The host topics are held in hostTopics so they
			// can be put back after collectData returns.
			HyperVVMCollector vmCollector = new HyperVVMCollector(queryWrapper, false);
			ArrayList<CollectionTopicsEnum> vmTopics = new ArrayList<CollectionTopicsEnum>();
			ArrayList<CollectionTopicsEnum> hostTopics = queryWrapper.getTopics();
			// we will get only VM summary of all the hosted VM
			vmTopics.add(CollectionTopicsEnum.TOPIC_VM_SUMMARY);
			queryWrapper.setTopics(vmTopics);
			vmCollector.setCollectAllFlag(true);
			// The VM list is read from the returned object's "VIRTUALMACHINE" property. On a
			// VsiException, the empty list created above is returned.
			vmList = (ArrayList<PropertyMap>)vmCollector.collectData().getProperty("VIRTUALMACHINE");
			queryWrapper.setTopics(hostTopics);
		} catch (VsiException e) {
			Trace.logError(TRACE_CONTEXT, "::getHostedVirtualMachines() failed to get summary for all hosted vm." +
					"Error: " + e.getMessage());
		}		
		Trace.logInfo(TRACE_CONTEXT, "::getHostVirtualMachines() Retrieved " + vmList.size() + " virtual machine(s) records from Hyper-V server");
		return vmList;
	}
	
	public ArrayList<PropertyMap> getVirtualServiceSettingsJInterop()throws VsiException{
		
		Trace.logInfo(TRACE_CONTEXT + "getVirtualServiceSettingsJInterop", "Retrieving Virtual service settings from Hyper-V server");
		ArrayList<PropertyMap> vsProperties = new ArrayList<PropertyMap>();
		// One map is shared by both queries and by every row. Later rows overwrite earlier values,
		// and the list ends with a single combined entry.
		PropertyMap propertyMap = new PropertyMap();
		//on finishing pulling information we will add propertMap to this list.
		try{
			//setup query.
			IJIDispatch wbemObjectSet_dispatch = HyperVPropertiesIntepreter.getWbemObj(virtualizationServices, "select * from Msvm_VirtualSystemManagementService"); 
			IJIEnumVariant enumVARIANT = HyperVPropertiesIntepreter.getEnumVariant(wbemObjectSet_dispatch);
			// The set's Count is fetched through DCOM again on every loop test.
			for (int i = 0; i < wbemObjectSet_dispatch.get("Count").getObjectAsInt(); i++) {
				Object[] enumValues = enumVARIANT.next(1);
				JIArray enumArray = (JIArray) enumValues[0];
				Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
				for (int j = 0; j < enumArrayObj.length; j++) {

					IJIDispatch wbemObj = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_NAME.getKey(), HyperVPropertiesIntepreter.getWbemString(wbemObj, "Caption")); 
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_DESC.getKey(), HyperVPropertiesIntepreter.getWbemString(wbemObj, "Description")); 
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_LABEL.getKey(), HyperVPropertiesIntepreter.getWbemString(wbemObj, "Name")); 
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_SYS_NAME.getKey(), HyperVPropertiesIntepreter.getWbemString(wbemObj, "SystemName")); 
					// SimpleDateFormat.parse reads only as much text as the pattern needs, so a
					// longer WMI timestamp is parsed from its first fourteen digits. Text that
					// does not begin that way raises ParseException; it is logged and the date key
					// is left out.
					DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
					String szInstallDate = HyperVPropertiesIntepreter.getWbemString(wbemObj, "InstallDate");
					String szLastUpdate = HyperVPropertiesIntepreter.getWbemString(wbemObj, "TimeOfLastStateChange");
					try
					{
						Calendar dCal = Calendar.getInstance( );
						dCal.setTime(df.parse(szInstallDate));
						propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_INSTALL_DATE.getKey(), dCal); 						
					}
					catch(ParseException pe)
					{
						Trace.logError(TRACE_CONTEXT + "getVirtualServiceSettingsJInterop", "Error parsing install date: " + szInstallDate + " Exception: " + pe.toString());
					}

					try
					{
						Calendar dCal = Calendar.getInstance( );				
						dCal.setTime(df.parse(szLastUpdate));
						propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_LAST_UPDATED.getKey(), dCal);	
					}
					catch(ParseException pe)
					{
						Trace.logError(TRACE_CONTEXT + "getVirtualServiceSettingsJInterop", "Error parsing last updated date: " + szLastUpdate + " Exception: " + pe.toString());
					}
					
				}				
			}	

			//Get other information for virtualization service via a different table Msvm_VirtualSystemManagementServiceSettingData
			wbemObjectSet_dispatch = HyperVPropertiesIntepreter.getWbemObj(virtualizationServices, "select * from Msvm_VirtualSystemManagementServiceSettingData"); 
			// This second table supplies the default external data root, the default virtual disk
			// path and the MAC address range.
			enumVARIANT = HyperVPropertiesIntepreter.getEnumVariant(wbemObjectSet_dispatch);
			for (int i = 0; i < wbemObjectSet_dispatch.get("Count").getObjectAsInt(); i++) {
				Object[] enumValues = enumVARIANT.next(1);
				JIArray enumArray = (JIArray) enumValues[0];
				Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
				for (int j = 0; j < enumArrayObj.length; j++) {
					IJIDispatch wbemObj = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_DATA_ROOT.getKey(), HyperVPropertiesIntepreter.getWbemString(wbemObj, "DefaultExternalDataRoot")); 
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_VIRTUAL_PATH.getKey(), HyperVPropertiesIntepreter.getWbemString(wbemObj, "DefaultVirtualHardDiskPath")); 
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MAX_MAC_ADDR.getKey(), HyperVPropertiesIntepreter.getWbemString(wbemObj, "MaximumMacAddress")); 
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MIN_MAC_ADDR.getKey(), HyperVPropertiesIntepreter.getWbemString(wbemObj, "MinimumMacAddress")); 
				}				
			}	
			// The map is added only after both queries finish. An exception in either query leaves
			// the returned list empty.
			vsProperties.add(propertyMap);
		}catch(Exception ex){
			Trace.logError(TRACE_CONTEXT + "getVirtualServiceSettingsJInterop()", "Error reading Msvm_ data.  Exception: " + ex.toString());
		}
		
		return vsProperties;
	}
	
	/*************************************************************************************************************************
	 * Collects resources through j-interop: Msvm_ResourcePool entries for type 1 and 
	 * Msvm_ResourceAllocationSettingData entries for type 2. Results are stored in the QueryObject.
	 *  
	 * @precondition: A connection must have been established prior to calling this. <p>
	 * @throws: VsiException
	 */	
	public void getResourceAllocInfoJInterop(int nCollectType) throws VsiException{
		Trace.logInfo(TRACE_CONTEXT + "getResourceAllocInfoJInterop", "Retrieving resource pool information from Hyper-V server");
		String szSelect = "";
		// An unknown collect type is logged and ignored here. getResourcePoolPS throws for the
		// same input.
		switch (nCollectType)
		{
			case SYSTEM_RESOURCE_TYPE:	
				szSelect = "select * from Msvm_ResourcePool";
				break;
			case SYSTEM_RESOURCE_ALLOCATION:
				szSelect = "select * from Msvm_ResourceAllocationSettingData";
				break;
			default:
				Trace.logInfo(TRACE_CONTEXT + "getResourceAllocInfoJInterop", "Invalid type " + nCollectType + "specified. No collection has been attempted");
				return;
		}
		
		// hostSystemResources receives a short map per record with name and InstanceID.
		// hostSystemResourcesDetails receives the full record, in the same order.
		ArrayList hostSystemResources = new ArrayList();
		ArrayList hostSystemResourcesDetails = new ArrayList();
		Object enumArrayObj[] = null;
		try{
			//setup query.
			IJIDispatch wbemObjectSet_disp = HyperVPropertiesIntepreter.getWbemObj(virtualizationServices, szSelect); 
			IJIEnumVariant enumVAR = HyperVPropertiesIntepreter.getEnumVariant(wbemObjectSet_disp);
			for (int i = 0; i < wbemObjectSet_disp.get("Count").getObjectAsInt(); i++) {
				Object[] enumValues = enumVAR.next(1);
				JIArray enumArray = (JIArray) enumValues[0];
				enumArrayObj = (Object[]) enumArray.getArrayInstance();
				PropertyMap propertyMap = new PropertyMap();
				PropertyMap resDetailsMap = new PropertyMap();
				// A failure on any record is logged and ends the whole collection with a return.
				// Lists stored after earlier records remain on the query object.
				try
				{
					for (int j = 0; j < enumArrayObj.length; j++) {
						IJIDispatch wbemObj = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
						
						String szCaption = HyperVPropertiesIntepreter.getWbemString(wbemObj, "Caption");
						String szDesc = HyperVPropertiesIntepreter.getWbemString(wbemObj, "Description");	
						String szPoolId = HyperVPropertiesIntepreter.getWbemString(wbemObj, "InstanceID");	
						int nHealth = 0;
						// HealthState is read only for resource pools. Allocation setting data
						// keeps 0, which is also the value shown in the trace line.
						if(nCollectType == SYSTEM_RESOURCE_TYPE)
						{
							nHealth = HyperVPropertiesIntepreter.getWbemInt(wbemObj, "HealthState");
						}
						int nResType = HyperVPropertiesIntepreter.getWbemInt(wbemObj, "ResourceType");
						String szResSubType = HyperVPropertiesIntepreter.getWbemString(wbemObj, "ResourceSubType");
						if(nResType == CPU_RESOURCE_TYPE || nResType == MEMORY_RESOURCE_TYPE)
						{
							String szAllocUnits = HyperVPropertiesIntepreter.getWbemString(wbemObj, "AllocationUnits");
							String szCapacity = HyperVPropertiesIntepreter.getWbemString(wbemObj, "Capacity");
							String szReserved = HyperVPropertiesIntepreter.getWbemString(wbemObj, "Reserved");
							

							//AllocationUnits: MB - memory	MHZ - CPU
							if(szAllocUnits.equalsIgnoreCase("MB") || szAllocUnits.equalsIgnoreCase("Megabyte"))
							{
								// The units "MB" or "Megabyte" send Capacity and Reserved to the
								// memory keys, and "MHZ" sends them to the CPU keys, all compared
								// without regard to case. A CPU or memory record with other units
								// sets neither pair.
								resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey(), szCapacity);
								resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_RESERVATION_MB.getKey(), szReserved);
							}
							if(szAllocUnits.equalsIgnoreCase("MHZ"))
							{
								resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_LIMIT_MHZ.getKey(), szCapacity);
								resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_RESERVATION_MHZ.getKey(), szReserved);
							}													
						}	
						propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_NAME.getKey(), szCaption); 
						// HOST_SW_RES_ALLOC_PARENT carries InstanceID in both the summary map and
						// the detail map. This gives the two lists a shared key for pairing
						// entries.
						propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_PARENT.getKey(), szPoolId); //set to InstanceID value
						
						resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_NAME.getKey(), szCaption);
						resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_PARENT.getKey(), szPoolId);
						resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_DESC.getKey(), szDesc);
						resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_TYPE.getKey(), HyperVPropertiesIntepreter.resourceTypeToString(nResType)); //HOST_SW_RES_ALLOC_TYPE is string version of ResourceType property
						if(nCollectType == SYSTEM_RESOURCE_TYPE)
						{
							resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_STATE.getKey(), HyperVPropertiesIntepreter.healthStateToString(nHealth));
						}
						resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_SUBTYPE.getKey(), szResSubType);
						Trace.logFine(TRACE_CONTEXT + "getResourceTypesJInterop", "Retrieved Data:  Caption:" + szCaption + " PoolId:" + szPoolId + " Desc: " + szDesc + " Type:" + nResType + " SubType:" + szResSubType + " Health State:" + nHealth);
						// Both lists are stored on the query object again after every record,
						// replacing the previous value with the same growing list. Partial results
						// therefore survive a later failure.
						hostSystemResources.add(propertyMap);
						hostSystemResourcesDetails.add(resDetailsMap);
						//Based on result type, put the proper key in property map
						if(nCollectType == SYSTEM_RESOURCE_ALLOCATION)
						{
							queryObject.getPropertyMap().setProperty("RESOURCE ALLOC", hostSystemResources);
							queryObject.getPropertyMap().setProperty("RESOURCE ALLOC DRILL", hostSystemResourcesDetails);
						}
						else
						{
							queryObject.getPropertyMap().setProperty("RESOURCE TYPE", hostSystemResources);
							queryObject.getPropertyMap().setProperty("RESOURCE TYPE DRILL", hostSystemResourcesDetails);
						}
					}
				}catch(Exception e){
					Trace.logError(TRACE_CONTEXT + "getResourceAllocInfoJInterop()", "Failed to process resource pool record. Attempting to read next record. Exception: " + e.toString());		
					return;
				}
			}
		}catch(Exception ex){
			Trace.logError(TRACE_CONTEXT + "getResourceAllocInfoJInterop()", "Error reading Msvm_ data.  Exception: " + ex.toString());
		}
	}

	
	/**
	 * Runs the virtual service settings PowerShell script and maps the first
	 * returned entry to a PropertyMap.
	 * @return
	 * @throws VsiException 
	 */
	public ArrayList<PropertyMap>  getVirtualServiceSettingsPS() throws VsiException {
		Trace.logInfo(TRACE_CONTEXT + "getVirtualServiceSettingsPS", "Retrieving Virtual service settings from Hyper-V server");
		
		ArrayList<PropertyMap> vsProperties = new ArrayList<PropertyMap>();
		PropertyMap propertyMap = new PropertyMap();
		
		PSUtils psUtils = new PSUtils();
		String Loc = m_hyperVSM.getLocale();
		StringBuilder getVMsScript = psUtils.getPSScript(GET_VIRTUAL_SERVICE_PS_SCRIPT, Loc);
		HashMap<String, String> scriptVars = new HashMap<String, String>();
		scriptVars.put("computer", queryObject.getAddress());
		String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, Loc);
		// Only the first parsed row is used. With no rows, the list is returned empty.
		ArrayList<HashMap<String,Object>> rpList = psUtils.processData(results, "Name");
		if(!rpList.isEmpty()){
			HashMap<String, Object> hMap = rpList.get(0);
	
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_NAME.getKey(), hMap.get("Caption")); 
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_DESC.getKey(), hMap.get("Description")); 
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_LABEL.getKey(), hMap.get("Name")); 
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_SYS_NAME.getKey(), hMap.get("SystemName")); 
			DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			String szInstallDate = (String) hMap.get("InstallDate");
			String szLastUpdate = (String) hMap.get("TimeOfLastStateChange");
			try
			{
				Calendar dCal = Calendar.getInstance( );
				dCal.setTime(df.parse(szInstallDate));
				propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_INSTALL_DATE.getKey(), dCal); 						
			}
			catch(ParseException pe)
			{
				Trace.logError(TRACE_CONTEXT + "getVirtualServiceSettingsPS", "Error parsing install date: " + szInstallDate + " Exception: " + pe.toString());
			}

			try
			{
				Calendar dCal = Calendar.getInstance( );				
				dCal.setTime(df.parse(szLastUpdate));
				propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_LAST_UPDATED.getKey(), dCal);	
			}
			catch(ParseException pe)
			{
				Trace.logError(TRACE_CONTEXT + "getVirtualServiceSettingsPS", "Error parsing last updated date: " + szLastUpdate + " Exception: " + pe.toString());
			}
			// hMap.get gives null for a missing key, and that null is passed on to setProperty
			// unchanged.
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_DATA_ROOT.getKey(), hMap.get("DefaultExternalDataRoot")); 
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_VIRTUAL_PATH.getKey(), hMap.get("DefaultVirtualHardDiskPath")); 
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MAX_MAC_ADDR.getKey(), hMap.get("MaximumMacAddress")); 
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MIN_MAC_ADDR.getKey(), hMap.get("MinimumMacAddress")); 
			vsProperties.add(propertyMap);
		}
		return vsProperties;
	}
	
	public void getResourcePoolPS(int nCollectType) throws VsiException{
		Trace.logInfo(TRACE_CONTEXT + "getResourcePoolPS", "Start powershell resource pool collection");
		String szQuery = "";
		// The collect type picks the WMI class name handed to the script as "wmiobject". Any value
		// other than 1 or 2 throws VSI_COLLECTION_GENERAL_ERROR before the script runs.
		switch(nCollectType){
			case SYSTEM_RESOURCE_TYPE:
				szQuery = "Msvm_ResourcePool";
				break;
			case SYSTEM_RESOURCE_ALLOCATION:
				szQuery = "Msvm_ResourceAllocationSettingData";
				break;
			default:
				String error = "Invalid collect type. Could not determine WMI table connection. ";
				Trace.logError(TRACE_CONTEXT + "getResourcePoolPS()", error);
				VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR);
				throw vsiException;
		}
		
		//setup info and make the calls to the Powershell Utilities Service
		// to request the service executes the script and process the results
		PSUtils psUtils = new PSUtils();
		String Loc = m_hyperVSM.getLocale();
		StringBuilder getVMsScript = psUtils.getPSScript(GET_RESOURCE_POOL_PS_SCRIPT, Loc);
		HashMap<String, String> scriptVars = new HashMap<String, String>();
		scriptVars.put("computer", queryObject.getAddress());
		scriptVars.put("wmiobject", szQuery);
		String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, Loc);
		ArrayList<HashMap<String,Object>> rpList = psUtils.processData(results, "Name");
		
		ArrayList<PropertyMap> hsResources = new ArrayList<PropertyMap>();
		ArrayList<PropertyMap> hsResourcesDetails = new ArrayList<PropertyMap>();
		
		for(int i = 0; i < rpList.size(); i++){
			HashMap<String, Object> hMap = rpList.get(i);
			PropertyMap propertyMap = new PropertyMap();
			PropertyMap resDetailsMap = new PropertyMap();
			String szCaption = (String) hMap.get("Caption");
			String szPoolId = (String) hMap.get("InstanceID");
			String szDesc = (String) hMap.get("Description");
			int nHealth = 0;
			// Health and resource type arrive as strings. A missing or non-numeric value falls
			// back to 0 with an error logged, so "abc" becomes type 0 and skips the CPU and memory
			// branch.
			if(nCollectType == SYSTEM_RESOURCE_TYPE)
			{
				try{
					String szHealth = (String) hMap.get("HealthState");
					nHealth = Integer.valueOf(szHealth);
				}catch(Exception e){
					Trace.logError(TRACE_CONTEXT + "getResourcePoolPS", "Invalid Health State");	
					nHealth = 0;
				}
			}
			int nResType = 0;
			try{
				String szResType = (String) hMap.get("ResourceType");
				nResType = Integer.valueOf(szResType);
			}catch(Exception e){
				Trace.logError(TRACE_CONTEXT + "getResourcePoolPS", "Invalid resource type");	
				nResType = 0;
			}
			String szResSubType = (String) hMap.get("ResourceSubType");
			// Units are sent to the memory or CPU keys by the same rule as in
			// getResourceAllocInfoJInterop, so both modes produce identical detail keys.
			if(nResType == CPU_RESOURCE_TYPE || nResType == MEMORY_RESOURCE_TYPE)
			{
				String szAllocUnits = (String) hMap.get("AllocationUnits");
				String szCapacity = (String) hMap.get("Capacity");
				String szReserved = (String) hMap.get("Reserved");
				//AllocationUnits: MB - memory	MHZ - CPU
				if(szAllocUnits.equalsIgnoreCase("MB") || szAllocUnits.equalsIgnoreCase("Megabyte"))
				{
					resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey(), szCapacity);
					resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_RESERVATION_MB.getKey(), szReserved);
				}
				if(szAllocUnits.equalsIgnoreCase("MHZ"))
				{
					resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_LIMIT_MHZ.getKey(), szCapacity);
					resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_RESERVATION_MHZ.getKey(), szReserved);
				}													
			}	
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_NAME.getKey(), szCaption); 
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_PARENT.getKey(), szPoolId); //set to InstanceID value
			
			resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_NAME.getKey(), szCaption);
			resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_PARENT.getKey(), szPoolId);
			resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_DESC.getKey(), szDesc);
			resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_TYPE.getKey(), HyperVPropertiesIntepreter.resourceTypeToString(nResType));
			if(nCollectType == SYSTEM_RESOURCE_TYPE)
			{
				resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_STATE.getKey(), HyperVPropertiesIntepreter.healthStateToString(nHealth));
			}
			resDetailsMap.setProperty(KeyNamesEnum.HOST_SW_RES_ALLOC_SUBTYPE.getKey(), szResSubType);
			Trace.logFine(TRACE_CONTEXT + "getResourceTypes", "Retrieved Data:  Caption:" + szCaption + " PoolId:" + szPoolId + " Desc: " + szDesc + " Type:" + nResType + " SubType:" + szResSubType + " Health State:" + nHealth);
			// A row with unparsable numbers is still stored with zeros, and both lists are stored
			// again after every row. With zero rows, nothing is written to the query object.
			hsResources.add(propertyMap);
			hsResourcesDetails.add(resDetailsMap);
			//Based on result type, put the proper key in property map
			if(nCollectType == SYSTEM_RESOURCE_ALLOCATION)
			{
				queryObject.getPropertyMap().setProperty("RESOURCE ALLOC", hsResources);
				queryObject.getPropertyMap().setProperty("RESOURCE ALLOC DRILL", hsResourcesDetails);
			}
			else
			{
				queryObject.getPropertyMap().setProperty("RESOURCE TYPE", hsResources);
				queryObject.getPropertyMap().setProperty("RESOURCE TYPE DRILL", hsResourcesDetails);
			}
		}		
	}
	
	
	/**
	 * This method retrieves general information from HyperV host through PowerShell and brings information back in a PropertyMap
	 * 
	 * @return HostSystem PropertyMap 
	 *         
	 */
	public PropertyMap getHardwareGeneralPS() {
		Trace.logInfo(TRACE_CONTEXT, "::getHardwareGeneralPS()" + "Retrieving general hardware information from hyper-v server using powershell");
		PropertyMap hostProperties = new PropertyMap();
		PSUtils psUtils = new PSUtils();
		String Loc = m_hyperVSM.getLocale();
		StringBuilder getVMsScript = psUtils.getPSScript(GET_HARDWARE_GENERAL_SCRIPT, Loc);
		HashMap<String, String> scriptVars = new HashMap<String, String>();
		scriptVars.put("computer", queryObject.getAddress());
		String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, Loc);
		// Rows are parsed with "Title" as the row key field and "=" passed as a separator. Each
		// row's Title number selects the summary section it fills.
		ArrayList<HashMap<String,Object>> hostSummary = psUtils.processData(results, "Title", "=");
		
		ArrayList<PropertyMap> cpuList = null;
		ArrayList<PropertyMap> storageList = null;
		ArrayList<PropertyMap> networkList = null;
		String manufacturer = "";
		for(int entry =0; entry < hostSummary.size(); ++entry){
			HashMap<String, Object> summaryEntry = hostSummary.get(entry);
			if(summaryEntry.containsKey("Title")){
				// Title is parsed with parseInt, so a non-numeric Title throws
				// NumberFormatException out of this method. Rows without a Title are skipped, and
				// unknown numbers fall to the default branch.
				switch(Integer.parseInt(summaryEntry.get("Title").toString())){
					case HOST_SUMMARY_MEM_GEN_CAPTION:
					{
						// Fields are read with toString() on the raw values, so a row of this
						// section needs every key the case reads.
						hostProperties.setProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey(), summaryEntry.get("TotalPhysicalMemory").toString());
						hostProperties.setProperty(KeyNamesEnum.HOST_HW_VERSION.getKey(), summaryEntry.get("SystemType").toString());
						// The manufacturer is kept in a local so that the processor case can
						// restore HOST_HW_MODEL after buildCPUTotals overwrites it. This works
						// only when the Title 0 row comes before the processor rows.
						manufacturer = summaryEntry.get("Manufacturer").toString();
						hostProperties.setProperty(KeyNamesEnum.HOST_HW_MODEL.getKey(), summaryEntry.get("Manufacturer").toString());
						hostProperties.setProperty(KeyNamesEnum.HOST_HW_VENDOR.getKey(), summaryEntry.get("Model").toString());
						hostProperties.setProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey(), summaryEntry.get("NumberOfProcessors").toString());
						hostProperties.setProperty(KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey(), summaryEntry.get("NumberOfLogicalProcessors").toString());
						hostProperties.setProperty(KeyNamesEnum.HOST_SW_DNS_ROUTE_DOMAIN.getKey(), summaryEntry.get("Domain").toString());
						//Check to see if hyperthread is in use.
						if(hostProperties.getProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey()).toString() != null && !hostProperties.getProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey()).toString().isEmpty() && hostProperties.getProperty(KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey()).toString() != null && !hostProperties.getProperty(KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey()).toString().isEmpty()){
							// The hyperthreading rule is the same as in getHardwareGeneral: 2
							// processors with 8 logical give true, and equal counts give false.
							int numPhyPr = Integer.parseInt(hostProperties.getProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey()).toString());
							int numLogPr = Integer.parseInt(hostProperties.getProperty(KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey()).toString());
							if(numPhyPr < numLogPr){
								hostProperties.setProperty(KeyNamesEnum.HOST_HW_HYPERTHREAD_ACTIVE.getKey(), true);
							}else{
								hostProperties.setProperty(KeyNamesEnum.HOST_HW_HYPERTHREAD_ACTIVE.getKey(), false);		
							}
						}						
						break;
					}
					case	HOST_SUMMARY_MEMORY_CAPTION:
					{
						// The used-memory math below needs the total set by the Title 0 row, so it
						// runs only when that row came first. It uses the same free-times-1000
						// step as the memory gatherers.
						hostProperties.setProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(), summaryEntry.get("FreePhysicalMemory").toString());			
						//Get OS Name and Service Pack
						String osName = summaryEntry.get("Caption").toString();				
						String servicePack = summaryEntry.get("CSDVersion").toString();
						// The OS name is set only when both the caption and the service pack are
						// non-empty.
						if(!osName.isEmpty() && !servicePack.isEmpty()){
							hostProperties.setProperty(KeyNamesEnum.HOST_OS_NAME.getKey(), (osName + ", " + servicePack));
						}
						//Do the math
						if(hostProperties.getProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()) != null && !hostProperties.getProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()).toString().isEmpty() && hostProperties.getProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey()) != null && !hostProperties.getProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey()).toString().isEmpty()){
							String totalMem = hostProperties.getProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()).toString();
							String freeMem = hostProperties.getProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey()).toString();
							long freeMemInLong = Long.parseLong(freeMem) * 1000;
							long usedMemInInt = Long.parseLong(totalMem) - freeMemInLong;
							hostProperties.setProperty(KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey(), Long.toString(usedMemInInt));
							hostProperties.setProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(), Long.toString(freeMemInLong));
						}		
						break;
					}
					case	HOST_SUMMARY_PROCESSOR_CAPTION:
					{
						if(cpuList == null){
							cpuList = new ArrayList<PropertyMap>();
						}						
						PropertyMap cpuProperties = new PropertyMap();
						// Each processor row appends one map and recomputes the totals over the
						// whole list so far. After the last row, the host map holds totals for
						// every processor, and the same list object is stored as "HOSTSYSTEM
						// PROCESSORS".
						cpuProperties.setProperty(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(), Integer.parseInt(summaryEntry.get("MaxClockSpeed").toString()));
						cpuProperties.setProperty(KeyNamesEnum.HOST_HW_CPU_USAGE.getKey(), Integer.parseInt(summaryEntry.get("LoadPercentage").toString()));
						cpuProperties.setProperty(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey(), summaryEntry.get("Name").toString());
						cpuList.add(cpuProperties);
						if(cpuList.size() > 0){
							hostProperties.mergePropertyMaps(buildCPUTotals(cpuList));
							hostProperties.setProperty(KeyNamesEnum.HOST_HW_MODEL.getKey(), manufacturer);		
							queryObject.getPropertyMap().setProperty("HOSTSYSTEM PROCESSORS", cpuList);
						}
						break;
					}
					case	HOST_SUMMARY_GEN_CAPTION:
					{
						hostProperties.setProperty(KeyNamesEnum.HOST_SW_DNS_NAME.getKey(), summaryEntry.get("ElementName").toString());
						hostProperties.setProperty(KeyNamesEnum.HOST_HW_TYPE.getKey(), summaryEntry.get("Caption").toString());
						// The IP address comes from the query object, as in the j-interop variant.
						hostProperties.setProperty(KeyNamesEnum.HOST_IP_ADDRESS.getKey(), queryObject.getAddress());
						//EnabledState is the property for server state like running, disabled, stances etc
						String enabledState = summaryEntry.get("EnabledState").toString();
						// An EnabledState of "2" gives Connected and any other number gives
						// Disconnected. An empty value leaves the key unset, and a non-numeric one
						// throws from parseInt.
						if(enabledState != null && !enabledState.isEmpty()){
							if(Integer.parseInt(enabledState) == 2){
								// Connected
								hostProperties.setProperty(KeyNamesEnum.HOST_HW_CONN_STATE.getKey(), "Connected");
							}else{
								hostProperties.setProperty(KeyNamesEnum.HOST_HW_CONN_STATE.getKey(), "Disconnected");						
							}
						}
						break;
					}
					case	HOST_SUMMARY_VM_CAPTION:
					{
						// The VM and NIC counts are stored as the script's strings, whereas the
						// j-interop variant stores ints.
						hostProperties.setProperty(KeyNamesEnum.HOST_HW_NUM_VMS.getKey(), summaryEntry.get("NumberOfVms").toString());
						break;
					}
					case	HOST_SUMMARY_NIC_CAPTION:
					{
						hostProperties.setProperty(KeyNamesEnum.HOST_HW_NUM_NICS.getKey(), summaryEntry.get("NumberOfNics").toString());	
						break;
					}
					case	HOST_SUMMARY_PRODUCT_CAPTION:
					{
						// A non-empty version is stored with the "Version " prefix, the same form
						// getHardwareProduct uses.
						String vmmAgent = summaryEntry.get("Version").toString();
						if(vmmAgent != null && !vmmAgent.isEmpty()){
							hostProperties.setProperty(KeyNamesEnum.HOST_HW_VMM_AGENT.getKey(), ("Version " + vmmAgent));
						}
						break;
					}
					case	HOST_SUMMARY_STORAGE_CAPTION:
					{
						if(storageList == null){
							storageList = new ArrayList<PropertyMap>();
						}						
						PropertyMap storageProperties = new PropertyMap();
						// The name is always set, so every storage row is added. Capacity, free
						// and used are set only when both sizes are non-empty: Size "1000" and
						// FreeSpace "250" store used "750".
						storageProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_NAME.getKey(), summaryEntry.get("Name").toString());
						String scapacity = summaryEntry.get("Size").toString();
						String sfree = summaryEntry.get("FreeSpace").toString();
						//Set Used value
						if (scapacity != null && !scapacity.isEmpty() && sfree != null && !sfree.isEmpty())
						{
							Long lused = new Long(scapacity) - new Long(sfree);
							storageProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey(), summaryEntry.get("Size").toString());
							storageProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey(), summaryEntry.get("FreeSpace").toString());
							storageProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey(), lused.toString());                                  
						}						
						if(storageProperties.getSize() > 0){
							storageList.add(storageProperties);	
						}
						break;
					}
					case	HOST_SUMMARY_DRIVE_CAPTION:
					{
						if(storageList == null){
							storageList = new ArrayList<PropertyMap>();
						}
						PropertyMap driveProperties = new PropertyMap();
						// A drive row is added only when it carries a name or both sizes. A row
						// with all three empty adds nothing.
						if(!summaryEntry.get("Name").toString().isEmpty()) {
							driveProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_NAME.getKey(), summaryEntry.get("Name").toString());
						}
						String szcapacity = summaryEntry.get("Size").toString();
						String szfree = summaryEntry.get("FreeSpace").toString();
						//Set Used value
						if (szcapacity != null && !szcapacity.isEmpty() && szfree != null && !szfree.isEmpty())
						{
							Long lused = new Long(szcapacity) - new Long(szfree);
							driveProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey(), summaryEntry.get("Size").toString());
							driveProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey(), summaryEntry.get("FreeSpace").toString());
							driveProperties.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey(), lused.toString());                                  
						}						
						if(driveProperties.getSize() > 0){
							storageList.add(driveProperties);	
						}
						break;
					}
					case	HOST_SUMMARY_NETWORK_CAPTION:
					{
						if(networkList == null){
							networkList = new ArrayList<PropertyMap>();
						}
						PropertyMap networkProperties = new PropertyMap();
						// Each network row appends a map holding only the switch name. The growing
						// list is merged under "NETWORK" after every row.
						networkProperties.setProperty(KeyNamesEnum.HOST_HW_NETWORK_NAME.getKey(), summaryEntry.get("ElementName").toString());	
						networkList.add(networkProperties);
						if(networkList != null){
							queryObject.getPropertyMap().mergeProperties("NETWORK", networkList);
						}
						break;
					}
					default:
						//do nothing
						break;					
				}
			}
		}		
		// Rows from sections 7 and 8 share one list, which is merged once under "DATASTORE" after
		// all rows are read.
		if(storageList != null){
			queryObject.getPropertyMap().mergeProperties("DATASTORE", storageList);
		}
		Trace.logInfo(TRACE_CONTEXT, "::getHardwareGeneralPS()Finish Retrieving general hardware information from hyper-v server using powershell");
		// The returned map holds host-level keys only. Processors, storage and networks have
		// already been placed on the query object.
		return hostProperties;
	}
	

}
