/*
 * Collects inventory and state for one Xen virtual machine and stores it in the shared query
 * object's property map. The constructor looks the VM up by the query's object id and keeps its
 * record, and every later call reads from that one record. collectData maps each requested topic
 * to private gatherers that make further XenAPI calls for disks, storage repositories, interfaces
 * and networks. getStatus and getInProgressOperations answer only from the stored record.
 */
package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.Network;
import com.xensource.xenapi.PIF;
import com.xensource.xenapi.SR;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VDI;
import com.xensource.xenapi.VIF;
import com.xensource.xenapi.VM;
import com.xensource.xenapi.VMGuestMetrics;
import com.xensource.xenapi.VMMetrics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class XenVMCollector extends XenEntityCollector {

	private static final String TRACE_CONTEXT = "VSI-XenVMCollector::";

	/**
	 * Set once by the constructor and never refreshed, so power state and current operations
	 * reflect the moment the collector was built.
	 */
	private VM.Record vmRecord = null;

	/**
	 * The VMs must be loaded before the record lookup, and a missing VM aborts construction with
	 * an entity-not-found error, so no instance ever holds a null record.
	 */
	public XenVMCollector(QueryWrapper qw) throws VsiException {
		super(qw);		
		loadVMs();
		vmRecord = getVmRecord(queryObject.getObjectId());
		if( vmRecord == null ) {
			String error = "Did not find Virtual machine in XenSystem with id: " + queryObject.getObjectId();
			Trace.logError(TRACE_CONTEXT + "XenVMCollector", error);
			VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_ENTITY_NOT_FOUND);					
			throw vsiException;
		}
		// The trace prefix doubles as the collector type and is set only after the lookup
		// succeeds.
		collectorType = TRACE_CONTEXT;
	}

	@Override
	public QueryObject collectData() throws VsiException {
		Trace.logInfo(TRACE_CONTEXT + "collectData", "About to collectData.");
		ArrayList<VSIConstantsInterface.CollectionTopicsEnum> topics = queryWrapper.getTopics();
		// An empty topic list means collect everything, and any list containing the hardware-all
		// topic is cut down to that single topic so nothing is gathered twice.
		if( topics.isEmpty() || topics.contains( VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_ALL)) {
			Trace.logInfo(TRACE_CONTEXT + "collectData", "Topic list was empty or contained TOPIC_HARDWARE_ALL. Will collect all.");
			topics.clear();
			topics.add( VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_ALL);
		}
		// Topics run in list order and each writes into the same query object. If an unknown topic
		// throws, results stored by earlier topics remain in place.
		for(VSIConstantsInterface.CollectionTopicsEnum i: topics) {
			switch(i) {
			// Alarm, event, task and console topics are accepted but only logged, so they add no
			// data.
			case TOPIC_ALARMS_DEFINITION: 
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_ALARMS_DEFINITION requested");
				break;
			case TOPIC_ALARMS_TRIGGERED: 
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_ALARMS_TRIGGERED requested");
				break;
			// Hardware-all covers datastores, summary and disks, but not NICs or the per-interface
			// network list.
			case TOPIC_HARDWARE_ALL: 
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HARDWARE_ALL requested");			
				getVMDatastores();
				getVMSummary();
				getVMDisksInfo();
				break;
			case TOPIC_EVENTS: 
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_EVENTS requested");
				break;
			case TOPIC_TASKS: 
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_TASKS requested");
				break;
			case TOPIC_VM_DISK: 
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_VM_DISK requested");
				getVMDisksInfo();
				break;
			case TOPIC_VM_NICS: 
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_VM_NICS requested");
				getVMNicInfo();
				break;
			// The summary topic also gathers networks, which the hardware-all topic does not do.
			case TOPIC_VM_SUMMARY: 
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_VM_SUMMARY requested");
				getVMSummary();
				getVMNetworkInfo();
				break;
			case TOPIC_VM_DATASTORE: 
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_VM_DATASTORE requested");
				getVMDatastores();
				break;
			case TOPIC_VM_CONSOLE: 
				Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_VM_CONSOLE requested");
				break;
			default: 	
				String error = "Unknown topic requested: " + i;				
				Trace.logError(TRACE_CONTEXT + "collectData", error);
				VsiException vsiException = new VsiException( error, VSIConstantsInterface.VSI_COLLECTION_TOPIC_NOT_FOUND);					
				throw vsiException;							
			}
		}
		return queryObject;
	}
	
	/**
	 * Gets Xen VMs summary information.
	 * 
	 * @throws VsiException
	 */
	private void getVMSummary() throws VsiException {
		Trace.logInfo(TRACE_CONTEXT + "getVMSummary", "About to getVMSummary");
		ArrayList vmList = new ArrayList();
		ArrayList vmDisks = new ArrayList();

		PropertyMap propMap = new PropertyMap(); 
		// Only a failure in the base record or building the list is fatal here. The guest, metrics
		// and host lookups below each fail on their own without stopping the rest.
		try {
			// get all VM information.  This is just our base information
			propMap = XenPropertiesInterpreter.interpretVMInfo(vmRecord);					

			//now try to get some guest info
			try {
				// Guest metrics exist only when guest tools report in. Any exception here,
				// including a failed read, leaves a tools-not-installed note under the tools key
				// instead.
				VMGuestMetrics.Record vmGMRecord = vmRecord.guestMetrics.getRecord(xenConnection);
				PropertyMap guestMetrics = XenPropertiesInterpreter.interpretVMGuestMetricsInfo( vmGMRecord);

				// now merge it with our property map
				propMap.mergePropertyMaps(guestMetrics);
			} catch( Exception ex) {
				Trace.logError(TRACE_CONTEXT + "getVMSummary", "Error reading VMGuestMetrics.Record.  Exception: " + ex.toString());			
				propMap.setProperty( VSIConstantsInterface.KeyNamesEnum.VM_TOOLS.getKey(), "Xen server tools not installed");
			}

			//now try to get some metrics
			try {
				VMMetrics.Record vmMetricsRecord = vmRecord.metrics.getRecord(xenConnection);
				PropertyMap metrics = XenPropertiesInterpreter.interpretVMMetricsInfo( vmMetricsRecord);
				propMap.mergePropertyMaps( metrics);
			} catch( Exception ex) {
				Trace.logError(TRACE_CONTEXT + "getVMSummary", "Error reading VMMetrics.Record.  Exception: " + ex.toString());			
			}
			
			//now get some host information
			try {
				// The host comes from the VM's resident-on reference. For a VM that is not
				// running, a failed read is logged and the host name is omitted.
				Host host = vmRecord.residentOn;
				Host.Record hostRecord = host.getRecord( xenConnection);				
				propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey(), hostRecord.hostname);
			} catch( Exception ex) {
				Trace.logError(TRACE_CONTEXT + "getVMSummary", "Error reading Host.Record.  Exception: " + ex.toString());			
			}

			vmList.add(propMap);

		} catch( Exception ex) {
			Trace.logError(TRACE_CONTEXT + "getVMSummary", "Error reading VM.Record.  Exception: " + ex.toString());			
			throw new VsiException("Error processing virtual machine information", VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR);
		}		

		// The value is a list that always holds exactly one map, and it replaces any earlier value
		// under this key.
		queryObject.getPropertyMap().setProperty("VIRTUALMACHINE", vmList);
	}

	/**
	 * Gets Xen VMs disk information.
	 * 
	 * @throws VsiException
	 */
	private void getVMDisksInfo() throws VsiException {
		Trace.logInfo(TRACE_CONTEXT + "getVMDisksInfo", "About to getVMDisksInfo");
		ArrayList<PropertyMap> diskList = new ArrayList<PropertyMap>();

		Set vbds = vmRecord.VBDs;
		Iterator it = vbds.iterator();
		// The next call sits inside the try, so the iterator has already advanced when a lookup
		// fails. A broken disk is logged and skipped, and the list can end up shorter than the VBD
		// set.
		while( it.hasNext()) {
			PropertyMap propMap = new PropertyMap();			
			try {
				VBD vbd = (VBD)it.next();
				VBD.Record vbdRecord = vbd.getRecord(xenConnection);
				// Each VBD is followed to its VDI, whose record supplies the disk properties. With
				// no VBDs an empty list is still merged.
				VDI vdi = vbd.getVDI(xenConnection);
				VDI.Record vdiRecord = vdi.getRecord(xenConnection);

				// now get xen info and add it to our Property map list
				diskList.add( XenPropertiesInterpreter.interpretVDIInfo( vdiRecord));

			} catch( Exception ex) {
				Trace.logError(TRACE_CONTEXT + "getVMSummary", "Error processing VDI record. Exception: " + ex.toString());							
			}			
		}
    	Trace.logInfo(TRACE_CONTEXT + "getVMDisksInfo", "A total of " + diskList.size() + " Disks were collected.");
		queryObject.getPropertyMap().mergeProperties("VM DISKS", diskList);		
	}	
	
	/**
	 * Gets the VMs datastore information.
	 * 
	 * @throws VsiException
	 */
	private void getVMDatastores() throws VsiException {
		Trace.logInfo(TRACE_CONTEXT + "getVMDatastores", "About to getVMDatastores");
		ArrayList<PropertyMap> dsList = new ArrayList<PropertyMap>();
		PropertyMap propMap = null;
		
		Set vbds = vmRecord.VBDs;
		Iterator it = vbds.iterator();
		// Each VBD is traced VBD to VDI to SR. Entries are not deduplicated, so two disks on one
		// SR yield two datastore maps.
		while( it.hasNext()) {
			try {
				VBD vbd = (VBD)it.next();
				VDI vdi = vbd.getVDI(xenConnection);
				VDI.Record vdiRecord = vdi.getRecord(xenConnection);
				SR sr = vdiRecord.SR;
				SR.Record srRecord = sr.getRecord( xenConnection);			
				propMap = XenPropertiesInterpreter.interpretSRInfo( srRecord);
				// A null result from the interpreter is skipped rather than added.
				if(propMap != null) {
					dsList.add(propMap);
				}				
			} catch( Exception ex) {
				Trace.logError(TRACE_CONTEXT + "getVMDatastores", "Error processing SR record. Exception: " + ex.toString());							
			}			
		}
		Trace.logInfo(TRACE_CONTEXT + "getVMDatastoreInfo", "A total of " + dsList.size() + " Datastores were collected.");
		queryObject.getPropertyMap().mergeProperties( "DATASTORE", dsList);			
	}
	
	/**
	 * Gets Xen VMs Physical network card and Virtual network card information.
	 * 
	 * @throws VsiException
	 */
	private void getVMNicInfo() throws VsiException {
		Trace.logInfo(TRACE_CONTEXT + "getVMNicInfo", "About to getVMNicInfo");
		ArrayList nicList = new ArrayList();
		ArrayList vifList = new ArrayList();

		Set vifs = vmRecord.VIFs;
		Iterator it = vifs.iterator();
		// Each VIF builds one map from its own record, the VM's guest metrics and its network. Any
		// exception, for example unreadable guest metrics, drops that VIF's whole entry.
		while( it.hasNext()) {
			PropertyMap propMap = new PropertyMap(); 
			try {
				VIF vif = (VIF)it.next();
				VIF.Record vfiRecord = vif.getRecord(xenConnection);				
				// get VIF information
				propMap = XenPropertiesInterpreter.interpretVIFInfo( vfiRecord);

				//get guest metrics
				VMGuestMetrics.Record vmGMRecord = vmRecord.guestMetrics.getRecord(xenConnection);
				PropertyMap guestMetrics = XenPropertiesInterpreter.interpretVMGuestMetricsInfo( vmGMRecord);
				propMap.mergePropertyMaps(guestMetrics);

				//now lets get some network info
				Network.Record networkRecord = vfiRecord.network.getRecord(xenConnection);
				propMap.mergePropertyMaps(XenPropertiesInterpreter.interpretNetworkInfo(networkRecord));
				Set pIfs = networkRecord.PIFs;
				Iterator i = pIfs.iterator();
				while( i.hasNext()) {
					PIF pif = (PIF)i.next();
					PIF.Record pIfRecord = pif.getRecord(xenConnection);
					// For each physical interface on the network that reports DNS, IP and gateway,
					// the guest metrics and network maps are merged into the entry again.
					if( !pIfRecord.DNS.isEmpty() && !pIfRecord.IP.isEmpty() && !pIfRecord.gateway.isEmpty()) {
						propMap.mergePropertyMaps(XenPropertiesInterpreter.interpretVMGuestMetricsInfo( vmGMRecord));
						propMap.mergePropertyMaps(XenPropertiesInterpreter.interpretNetworkInfo( networkRecord));
					}
				}

				nicList.add(propMap);

			} catch( Exception ex) {
				Trace.logError(TRACE_CONTEXT + "getVMNicInfo", "Error processing VIF record. Exception: " + ex.toString());							
			}			
		}
		Trace.logInfo(TRACE_CONTEXT + "getVMNicInfo", "A total of " + nicList.size() + " Nic cards were collected.");
		queryObject.getPropertyMap().mergeProperties( "VM NICS", nicList);		
	}
	
	/**
	 * Gets network information for this VM.
	 * 
	 * @throws VsiException
	 */
	private void getVMNetworkInfo() throws VsiException {
		Trace.logInfo(TRACE_CONTEXT + "getVMNetworkInfo", "About to getVMNetworkInfo");
		ArrayList networkList = new ArrayList();
		
		Set vifs = vmRecord.VIFs;
		Iterator it = vifs.iterator();
		// One network map is added per VIF, so two VIFs on the same network give two
		// identical-source entries.
		while( it.hasNext()) {
			PropertyMap propMap = new PropertyMap();			
			try {
				VIF vif = (VIF)it.next();
				VIF.Record vfiRecord = vif.getRecord(xenConnection);				
				Network.Record networkRecord = vfiRecord.network.getRecord(xenConnection);
				propMap =XenPropertiesInterpreter.interpretNetworkInfo(networkRecord);
				networkList.add(propMap);
			} catch( Exception ex) {
				Trace.logError(TRACE_CONTEXT + "getVMNetworkInfo", "Error processing VIF record. Exception: " + ex.toString());							
			}			
		}
		Trace.logInfo(TRACE_CONTEXT + "getVMNetworkInfo", "A total of " + networkList.size() + " Networks were collected.");
		queryObject.getPropertyMap().mergeProperties( "NETWORK", networkList);		
	}

	@Override
	public QueryObject getStatus() throws VsiException {
		Trace.logInfo(TRACE_CONTEXT + "getStatus", "About to getStatus.");

		// translate Xen powerstate to valtarex power state
		int powerStatus = VSIConstantsInterface.STATUS_VM_POWER_OFF;
		if( vmRecord.powerState == Types.VmPowerState.PAUSED || vmRecord.powerState == Types.VmPowerState.SUSPENDED) {
			powerStatus = VSIConstantsInterface.STATUS_VM_POWER_SUSPENDED;
		} else 	if( vmRecord.powerState == Types.VmPowerState.RUNNING) {
			powerStatus = VSIConstantsInterface.STATUS_VM_POWER_ON;
		}
		queryObject.getPropertyMap().setProperty("ROOT DEVICE", powerStatus);		
		return queryObject;
	}

	@Override
	public QueryObject getInProgressOperations() throws VsiException {
		Trace.logInfo(TRACE_CONTEXT + "getOperations", "About to getOperations");
		Map inProgressOperations = vmRecord.currentOperations;
		// The key is written only when operations are in progress. With none, nothing is set and
		// any earlier value is left as it was.
		if(inProgressOperations.size() > 0) {
			queryObject.getPropertyMap().setProperty("ROOT DEVICE OPERATIONS", inProgressOperations);
		}
		
		return queryObject;
	}
}
