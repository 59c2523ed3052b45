/*
 * Discovers the inventory of a VMware endpoint by sending one property-collector query from the
 * root folder for host and virtual machine properties, then turning the returned objects into
 * HostSystem and VirtualMachine models. discover drives the work: it builds each model through
 * buildVirtualMachine or buildHostSystem, keys the models by managed object reference value, and
 * then attaches each virtual machine to the host whose key matches its host reference.
 * getSystemType decides the shape of the result, either a VirtualCenter holding every host or a
 * single HostSystem. Every failure leaves discover as a VsiException.
 */
package com.valtarex.vsi.discover;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.collection.VMwareDataCollectorFilters;
import com.valtarex.vsi.collection.VMwarePropertiesInterpreter;
import com.valtarex.vsi.common.HostSystem;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VMwareServiceManager;
import com.valtarex.vsi.common.VirtualCenter;
import com.valtarex.vsi.common.VirtualMachine;
import com.valtarex.vsi.common.VirtualObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.vmware.vim25.ArrayOfHostVirtualNic;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.ServiceContent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class VMwareDiscovery extends Discovery
{
	/**
	 * Prefix joined with the method name to form the context of each trace entry.
	 */
	private static final String TRACE_CONTEXT = "VMwareDiscovery::";

	@Override
	public VirtualObject discover(QueryWrapper qw)
		throws VsiException
	{
		VirtualObject vo = null;
		QueryObject qo = qw.getQueryObject();
		Trace.logInfo(TRACE_CONTEXT+"discover", "User: "+qo.getUserName()+" IpAddr:"+qo.getAddress()+" Port:"+qo.getPort()+" Object Type: "+qo.getObjectType()+" Object Id: "+qo.getObjectId());
		// The wrapper must carry a VMware service manager; any other type fails this cast, and the
		// general handler below wraps that failure in a VsiException.
		VMwareServiceManager vmsm = (VMwareServiceManager) qw.getServiceManager();
		try {
			Trace.logInfo(TRACE_CONTEXT+"discover", "Discovering VMware specific device");

			// Every built model shares this endpoint identity, for example port 443 gives an
			// identity ending in ":443".
			String systemId = qo.getAddress()+":"+qo.getPort();
			ServiceContent sc = vmsm.getServiceContent();
			PropertySpec vmSpec = VMwareDataCollectorFilters.getSimplePropertySpec("VirtualMachine",VMwareDataCollectorFilters.VM_DISCOVERY_FILTER);
			PropertySpec haSpec = VMwareDataCollectorFilters.getSimplePropertySpec("HostSystem",VMwareDataCollectorFilters.HOST_DISCOVERY_FILTER);

			ManagedObjectReference rfRef = vmsm.getServiceContent().getRootFolder();
			// Both property specs go into one filter rooted at the root folder, so a single
			// retrieveProperties call returns the host and virtual machine objects together.
			PropertyFilterSpec pfSpec = VMwareDataCollectorFilters.getRecursiveFilter(rfRef,new PropertySpec[]{haSpec,vmSpec});
			Trace.logInfo(TRACE_CONTEXT+"discover", "Getting Property Collector");
			ManagedObjectReference pcRef = vmsm.getServiceContent().getPropertyCollector();
			Trace.logInfo(TRACE_CONTEXT+"discover", "Retrieving properties");
			ObjectContent[] ocary = vmsm.getVimPortType().retrieveProperties(pcRef,new PropertyFilterSpec[]{pfSpec});

			// Always created, but filled and returned only for a VirtualCenter target; for an ESX
			// target it stays unused.
			VirtualCenter vc = new VirtualCenter();
			if(getSystemType(qo)==VSIConstantsInterface.VMWARE_VIRTUAL_CENTER){
				vc.setName("VirtualCenter "+qo.getAddress());
				vc.setState("running");
				vc.setDescription(sc.getAbout().getFullName());
				vc.setVersion(sc.getAbout().getVersion());
				vc.setIP(qo.getAddress());
				vc.setType(VSIConstantsInterface.VMWARE_VIRTUAL_CENTER);
				// The id is the current time in milliseconds, so each discovery run gives the
				// VirtualCenter a different id.
				vc.setId((new Long(System.currentTimeMillis()).toString()));
				vc.setSystemId(qo.getAddress()+":"+qo.getPort());
				vc.setVirtualKey("vc-"+qo.getAddress());
				// Assigned here as well as after the loop, so a VirtualCenter target still returns
				// its root object when the query yields no content.
				vo = vc;
			}
			// Both maps are keyed by managed object reference value, which is also what a virtual
			// machine's host key must equal for the two to be joined later.
			HashMap vmLookup = new HashMap();
			HashMap esxLookup = new HashMap();
			if(ocary!=null){
				ObjectContent oc = null;
				ManagedObjectReference mor = null;
				DynamicProperty[] pcary = null;
				DynamicProperty pc = null;
				for(int oci=0;oci<ocary.length;oci++){
					oc = ocary[oci];
					mor = oc.getObj();
					pcary = oc.getPropSet();
					//Process VirtualMachine objectContent
					if(mor.getType().equalsIgnoreCase("VirtualMachine")){
						String vmName = mor.get_value();
						PropertyMap pVmMap = VMwarePropertiesInterpreter.interpretVMInfo(oc);
						// A null interpretation drops the virtual machine from the result rather
						// than failing the whole discovery.
						if(pVmMap!=null){
							vmLookup.put(mor.get_value(),buildVirtualMachine(systemId,vmName,pVmMap));
						}
					}
					//Process HostSystem objectContent
					else if(mor.getType().equalsIgnoreCase("HostSystem")){
						String esxName = mor.get_value();
						PropertyMap pEsxMap = VMwarePropertiesInterpreter.interpretESXHostSystemInfo(oc);
						if(pEsxMap!=null){
							Trace.logInfo(TRACE_CONTEXT+"discover", "Adding HOST "+esxName+" to esxLookup table");
							esxLookup.put(mor.get_value(),buildHostSystem(systemId,esxName,pEsxMap));
						}
					}
				}

				Set vmSet = vmLookup.keySet();
				String vmKey = null;
				VirtualMachine vm = null;
				String hostKey = null;
				Trace.logInfo(TRACE_CONTEXT+"discover", "Adding VirtualMachines to HostSystems");
				Iterator it = vmSet.iterator();
				// Joining is done only after the loop has built every host, so the order in which
				// the collector returns objects does not matter.
				while(it.hasNext()){
					vmKey = (String)it.next();
					Trace.logInfo("VMwareDiscovery:discover","Processing VirtualMachine: "+vmKey);
					vm = (VirtualMachine)vmLookup.get(vmKey);
					hostKey = vm.getHostKey();
					// Virtual machines without a host reference, or whose host is missing from the
					// map, are left out of the returned tree entirely.
					if(hostKey==null || hostKey.equals("")){
						Trace.logInfo(TRACE_CONTEXT+"discover","VirtualMachine "+vmKey+"has NO host reference");
						continue;
					}
					Trace.logInfo(TRACE_CONTEXT+"discover","Host System: "+hostKey+" owns VirtualMachine:"+vmKey);
					if(esxLookup.containsKey(hostKey)){
						HostSystem host = (HostSystem)esxLookup.get(hostKey);
						host.addVirtualMachine(vm);
						// The map keeps the same HostSystem instance it already held, so the added
						// virtual machine is visible through it.
						esxLookup.put(hostKey,host);
					}
					else{
						Trace.logInfo(TRACE_CONTEXT+"discover","HostKey: "+hostKey+" is NOT in the esxLookup table");
					}
				}
				if(getSystemType(qo)==VSIConstantsInterface.VMWARE_VIRTUAL_CENTER){
					Set esxSet = esxLookup.keySet();
					String esxKey = null;
					Iterator it1 = esxSet.iterator();
					while(it1.hasNext()){
						esxKey = (String)it1.next();
						// Hosts are added in HashMap iteration order, which is not the order the
						// collector returned them.
						vc.addHostSystem((HostSystem)esxLookup.get(esxKey));
					}
					vo = vc;
				}
				else if(qo.getObjectType()==VSIConstantsInterface.VMWARE_ESX_SERVER){
					Set esxSet = esxLookup.keySet();
					String esxKey = null;
					Iterator it1 = esxSet.iterator();
					// Only the first host that iteration yields becomes the result; with several
					// hosts present, which one is returned is not fixed.
					if(it1.hasNext()){
						esxKey = (String)it1.next();
						vo = (HostSystem)esxLookup.get(esxKey);
					}
				}
				else{
					Trace.logInfo(TRACE_CONTEXT+"discover", "Invalid object type");
				}
			}
			else{
				Trace.logInfo(TRACE_CONTEXT+"discover", "No properties found retrieved!");
			}
			// Null is returned when the object type matches neither branch, or when an ESX target
			// yields no host.
			return vo;
		}
		catch(VsiException vsie){
			Trace.logError(TRACE_CONTEXT+"discover", "Failed discovery.  Error: "+vsie.toString());
			// A VsiException passes through unchanged so its own error code reaches the caller.
			throw vsie;
		}
		catch(Exception e){
			Trace.logError(TRACE_CONTEXT+"discover", "Failed discovery.  Error: "+e.toString());
			// Every other exception, including cast and null failures while building models, is
			// reduced to the general discovery failure code with its text kept in the message.
			throw new VsiException("Discover failed. Exception: "+e.toString(),VSIConstantsInterface.VSI_DISCOVER_GENERAL_FAILURE);
		}
	}
	
	// Falls back to the object type when no reference type is set
	private int getSystemType(QueryObject qo){
		// discover uses this to choose between the VirtualCenter and ESX shapes; for example,
		// reference type 0 with an ESX object type yields the ESX shape.
		int referenceType = qo.getReferenceType();
		if(referenceType==0){
			referenceType = qo.getObjectType();
		}
		return referenceType;
	}

	/**
	 * Copies the interpreted virtual machine properties into a model; each value is cast to
	 * String, so a property holding another type fails the whole discovery.
	 */
	private VirtualMachine buildVirtualMachine(String systemId, String vmKey, PropertyMap propertyMap) {
		VirtualMachine vm = new VirtualMachine();
		vm.setSystemId(systemId);
		// The host key is what discover matches against the HostSystem map keys to place this
		// virtual machine.
		vm.setHostKey((String)propertyMap.getProperty(VSIConstantsInterface.KeyNamesEnum.VM_HOST_NAME.getKey()));
		vm.setType(VSIConstantsInterface.VMWARE_VIRTUAL_MACHINE);
		vm.setDescription((String)propertyMap.getProperty(VSIConstantsInterface.KeyNamesEnum.VM_DESCRIPTION.getKey()));
		vm.setIP((String)propertyMap.getProperty(VSIConstantsInterface.KeyNamesEnum.VM_IP_ADDRESS.getKey()));
		vm.setId((String)propertyMap.getProperty(VSIConstantsInterface.KeyNamesEnum.VM_UUID.getKey()));
		vm.setName((String)propertyMap.getProperty(VSIConstantsInterface.KeyNamesEnum.VM_NAME.getKey()));
		vm.setVersion((String)propertyMap.getProperty(VSIConstantsInterface.KeyNamesEnum.VM_VERSION.getKey()));
		vm.setState((String)propertyMap.getProperty(VSIConstantsInterface.KeyNamesEnum.VM_POWER_STATE.getKey()));
		vm.setGuestId((String)propertyMap.getProperty(VSIConstantsInterface.KeyNamesEnum.VM_CONFIG_GUEST_ID.getKey()));
		vm.setGuestName((String)propertyMap.getProperty(VSIConstantsInterface.KeyNamesEnum.VM_GUEST_OS.getKey()));
		// The virtual key is the managed object reference value, the same string that keys this
		// model in the lookup map.
		vm.setVirtualKey(vmKey);
		return vm;
	}
	
	/**
	 * Builds a host model whose address list comes from its network interfaces, console ones
	 * first, then ordinary ones.
	 */
	private HostSystem buildHostSystem(String systemId, String hstKey, PropertyMap propertyMap) {
		Trace.logInfo(TRACE_CONTEXT+"buildHostSystem","Building host system");
		HostSystem hs = new HostSystem();
		String szIpAddr = "";		
		if(propertyMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_NETWORK_CONSOLE_VNIC.getKey())){
			ArrayOfHostVirtualNic arHostVirtualNic = (ArrayOfHostVirtualNic)propertyMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_NETWORK_CONSOLE_VNIC.getKey());
			HostVirtualNic[] consoleVnic = arHostVirtualNic.getHostVirtualNic();
			if(consoleVnic!=null){
				Trace.logInfo(TRACE_CONTEXT+"buildHostSystem","Number of console vnics: "+consoleVnic.length);
				for(int i=0;i<consoleVnic.length;i++){
					HostVirtualNic hvn = (HostVirtualNic)consoleVnic[i];
					szIpAddr = hvn.getSpec().getIp().getIpAddress();
					Trace.logInfo(TRACE_CONTEXT+"buildHostSystem","Console VNIC Ip address: "+szIpAddr);
					if(szIpAddr!=null && !szIpAddr.equals("") && !szIpAddr.equals("0.0.0.0")){
						// Only the first accepted address becomes the primary IP; it is also added
						// to the list, so the primary address always appears in both places.
						if(hs.numIPs()==0){
							Trace.logInfo(TRACE_CONTEXT+"buildHostSystem","Host Address (Console VNIC): "+szIpAddr+" set !");
							hs.setIP(szIpAddr);
						}
						hs.addIP(szIpAddr);
					}
				}
			}
		}
		if(propertyMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_NETWORK_VNIC.getKey())){
			ArrayOfHostVirtualNic arHostVirtualNic = (ArrayOfHostVirtualNic)propertyMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_NETWORK_VNIC.getKey());
			HostVirtualNic[] vnic = arHostVirtualNic.getHostVirtualNic();
			if(vnic!=null){
				Trace.logInfo(TRACE_CONTEXT+"buildHostSystem","Number of vnics: "+vnic.length);
				for(int j=0;j<vnic.length;j++){
					HostVirtualNic hvn = (HostVirtualNic)vnic[j];
					szIpAddr = hvn.getSpec().getIp().getIpAddress();
					Trace.logInfo(TRACE_CONTEXT+"buildHostSystem","VNIC Ip address: "+szIpAddr);
					if(szIpAddr!=null && !szIpAddr.equals("") && !szIpAddr.equals("0.0.0.0")){
						// Reached with no addresses only when no console interface gave a usable
						// one, so an ordinary interface supplies the primary IP only in that case.
						if(hs.numIPs()==0){
							Trace.logInfo(TRACE_CONTEXT+"buildHostSystem","Host Address (VNIC): "+szIpAddr+" set !");
							hs.setIP(szIpAddr);
						}
						hs.addIP(szIpAddr);
					}
				}
			}
		}
		String name = (String)propertyMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey());
		// An empty host name is replaced by the primary IP chosen above.
		if(name.equalsIgnoreCase("")){
			name = hs.getIP();
		}
		hs.setName(name);
		hs.setSystemId(systemId);
		hs.setType(VSIConstantsInterface.VMWARE_ESX_SERVER);
		hs.setDescription((String)propertyMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_VERSION.getKey()));
		String szProductId = (String)propertyMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_PRODUCT_LINE_ID.getKey());
		Trace.logInfo(TRACE_CONTEXT+"buildHostSystem","Product ID: "+szProductId);
		// Only the product line id embeddedEsx marks the host as embedded; any other value leaves
		// the flag untouched.
		if(szProductId.equalsIgnoreCase("embeddedEsx")){
			hs.setEmbedded(true);
		}
		hs.setId((String)propertyMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_UUID.getKey()));
		hs.setVersion((String)propertyMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PRODUCT_VERSION.getKey()));
		hs.setState((String)propertyMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CONN_STATE.getKey()));
		hs.setDomainName((String)propertyMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_NAME.getKey()));
		// The virtual key is the host's managed object reference value, the same key virtual
		// machines refer to through their host key.
		hs.setVirtualKey(hstKey);
		return hs;
	}
}
