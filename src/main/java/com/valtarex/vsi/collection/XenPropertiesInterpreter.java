/*
 * Converts records read through the Xen API into PropertyMap objects keyed by KeyNamesEnum keys.
 * Each public static method takes one record type, logs its entry through Trace, builds a fresh
 * map and, for a non-null record, copies selected fields into it. Along the way it turns numbers
 * into strings, derives sizes, differences and percentages, and turns timestamps into
 * GregorianCalendar values. The methods share only the constants below, keep no state between
 * calls and can be called in any order, each returning its own map. A null record gives an empty
 * map, except in interpretSRInfo, which returns null instead.
 */
package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;
import com.xensource.xenapi.Bond;
import com.xensource.xenapi.Console;
import com.xensource.xenapi.Crashdump;
import com.xensource.xenapi.Event;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.HostCpu;
import com.xensource.xenapi.HostMetrics;
import com.xensource.xenapi.HostPatch;
import com.xensource.xenapi.Network;
import com.xensource.xenapi.PBD;
import com.xensource.xenapi.PIF;
import com.xensource.xenapi.PIFMetrics;
import com.xensource.xenapi.Pool;
import com.xensource.xenapi.PoolPatch;
import com.xensource.xenapi.SM;
import com.xensource.xenapi.SR;
import com.xensource.xenapi.Task;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.User;
import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VBDMetrics;
import com.xensource.xenapi.VDI;
import com.xensource.xenapi.VIF;
import com.xensource.xenapi.VIFMetrics;
import com.xensource.xenapi.VLAN;
import com.xensource.xenapi.VM;
import com.xensource.xenapi.VMGuestMetrics;
import com.xensource.xenapi.VMMetrics;
import com.xensource.xenapi.VTPM;

import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

/**
 * Class to interpret Xen SDK properties into a PropertyMap.
 *
 */
public class XenPropertiesInterpreter {
	
	/**
	 * Prefixed to each method's name to build the context string passed to Trace.logInfo, so log
	 * lines show which interpreter ran.
	 */
	private static final String TRACE_CONTEXT = "VSI-XenPropertiesInterpreter::";
	
	// Constants for converting units.
	private static final long MEGABYTE = 1024*1024;
	private static final long GIGABYTE = 1024*1024*1024;
	/**
	 * Used as value * KILOBYTE / MEGABYTE to turn kilobytes into whole megabytes, e.g. 2097152 KB
	 * * 1024 / 1048576 = 2048 MB; the long arithmetic truncates any remainder.
	 */
	private static final long KILOBYTE = 1024;
	
	
	/**
	 * Copies the VM's name, uuid, description and user version, then collapses the Xen power state
	 * into one of three strings; a null record gives an empty map.
	 */
	public static PropertyMap interpretVMInfo(VM.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretVMInfo","About to interpretVMInfo VM.Record");
		PropertyMap propMap = new PropertyMap();
		
		if (r != null) {
	    propMap.setProperty(KeyNamesEnum.VM_NAME.getKey(), r.nameLabel);
	    propMap.setProperty(KeyNamesEnum.VM_UUID.getKey(), r.uuid); 
	    propMap.setProperty(KeyNamesEnum.VM_DESCRIPTION.getKey(), r.nameDescription);
	    propMap.setProperty(KeyNamesEnum.VM_VERSION.getKey(), r.userVersion.toString());
	    
	    // PAUSED and SUSPENDED both report "suspended" and RUNNING reports "poweredOn". Every
	    // other state falls through to "poweredOff", including a null powerState, since each ==
	    // test is then false.
	    String szPowerState = "";
	    if((r.powerState == Types.VmPowerState.PAUSED)||(r.powerState == Types.VmPowerState.SUSPENDED)) {
	    	szPowerState = "suspended";
	    } else {
	    	if(r.powerState == Types.VmPowerState.RUNNING) {
	    		szPowerState = "poweredOn";
	    	} else {
	    		szPowerState = "poweredOff";
	    	}
	    }
	    propMap.setProperty(KeyNamesEnum.VM_POWER_STATE.getKey(), szPowerState);
	    
		}
		return propMap;
	}
	
	/**
	 * Fills in memory size, VCPU count, summed VCPU utilisation and boot time from a VM metrics
	 * record.
	 */
	public static PropertyMap interpretVMMetricsInfo(VMMetrics.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretVMMetricsInfo","About to interpretVMMetricsInfo VMMetrics.Record");
		PropertyMap propMap = new PropertyMap();
		
		if (r != null) {
			// Integer division by MEGABYTE truncates: 536870912 bytes gives "512", and anything
			// under 1048576 bytes gives "0".
			propMap.setProperty(KeyNamesEnum.VM_MEM_SIZE_MB.getKey(), Long.toString(r.memoryActual.longValue()/MEGABYTE)); 
			propMap.setProperty(KeyNamesEnum.VM_NUM_CPU.getKey(), Long.toString(r.VCPUsNumber.longValue()));
			// Adds up the utilisation value of every VCPU entry, so two VCPUs at 0.25 and 0.5
			// store "0.75" and an empty map stores "0.0". Each value is cast to Double, so a value
			// of another type throws ClassCastException.
			Double cpuSum = 0.0;
			Iterator i = r.VCPUsUtilisation.keySet().iterator();
			while (i.hasNext()){
			    Object key = i.next();
			    cpuSum += (Double)r.VCPUsUtilisation.get(key);
			}
			propMap.setProperty(KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey(), cpuSum.toString());
			
			// startTime is turned into a calendar in the default time zone, and the calendar
			// object itself is stored, not a string.
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(r.startTime.getTime());
			propMap.setProperty(KeyNamesEnum.VM_BOOT_TIME.getKey(), gc);
		}
		return propMap;
	}
	
	/**
	 * Derives the guest OS name, IP addresses and memory figures from guest metrics, which the
	 * record holds as string maps.
	 */
	public static PropertyMap interpretVMGuestMetricsInfo(VMGuestMetrics.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretVMGuestMetricsInfo","About to interpretVMGuestMetricsInfo VMGuestMetrics.Record");
		PropertyMap propMap = new PropertyMap();
		
		if (r != null) {
			
			// Keeps only the text before the first '|' of the os_version name, so "A|B|C" yields
			// "A". A missing name, or one with no tokens such as "" or "|", leaves the empty
			// string.
			String szGuestOSName = "";
			if(r.osVersion.get("name") != null) {
				StringTokenizer st = new StringTokenizer((String)r.osVersion.get("name"),"|");
				if(st.hasMoreTokens())
					szGuestOSName = st.nextToken();
			}
			propMap.setProperty(KeyNamesEnum.VM_GUEST_OS.getKey(), szGuestOSName);
			// Both the single address and the address array depend on a "0/ip" entry; without it
			// neither key is set.
			if(r.networks.get("0/ip")!= null)
				propMap.setProperty(KeyNamesEnum.VM_IP_ADDRESS.getKey(), r.networks.get("0/ip"));
			if(r.networks.get("0/ip")!= null) {
				// The array is sized by the total number of entries in networks, and slot n is
				// filled from the "n/ip" key; a slot whose key is absent holds null.
				int count = r.networks.size();
				String[] addresses = new String[count];
				for(int index = 0 ; index < count; index++)
					addresses[index] = (String)r.networks.get(index+"/ip");
				propMap.setProperty(KeyNamesEnum.VM_NIC_IPADDRESS.getKey(), addresses);
			}
			propMap.setProperty(KeyNamesEnum.VM_CONFIG_GUEST_ID.getKey(), r.uuid);
			
			// Missing or empty total and free values default to "0", so the parsing below never
			// sees null or an empty string. Other non-numeric text still makes the Long and Double
			// constructors throw NumberFormatException.
			String szTotal = (String)r.memory.get("total");
			if(szTotal == null || szTotal.equals(""))
				szTotal = "0";
			String szFree = (String)r.memory.get("free");
			if(szFree == null || szFree.equals(""))
				szFree = "0";
			
			// With total "2097152" and free "1048576", the total is 2048 MB, used is 1024.0 as a
			// double and 1024 as a long, and the percentage is 50. The Long form truncates, while
			// the Double form keeps any fraction.
			Long lTotalMb  = new Long(szTotal) * KILOBYTE / MEGABYTE;
			Double dUsed= (new Double(szTotal) - new Double(szFree)) * KILOBYTE / MEGABYTE;
			String szUsed = dUsed.toString();
			Long lUsed = (new Long(szTotal) - new Long(szFree)) * KILOBYTE / MEGABYTE;
			// With total and free both "0", this divides 0.0 by 0.0 and gives NaN, which
			// Math.round turns into 0.
			Double dPercentUsed = (dUsed*100) / ((new Double(szTotal) * KILOBYTE / MEGABYTE));
			Long lPercentUsed = Math.round(dPercentUsed);
			
			propMap.setProperty(KeyNamesEnum.VM_GUEST_MEM_USAGE_MB.getKey(), szUsed); 
			propMap.setProperty(KeyNamesEnum.HOST_HW_MEM_USAGE_MB.getKey(), lTotalMb.toString());
			propMap.setProperty(KeyNamesEnum.VM_MEM_USAGE_MB.getKey(), lUsed.toString());
			propMap.setProperty(KeyNamesEnum.VM_MEM_PERCENT_USED_BY.getKey(), lPercentUsed.toString());
			propMap.setProperty(KeyNamesEnum.VM_STORAGE_CAP_KB.getKey(), szTotal);
		}
		return propMap;
	}
	
	/**
	 * Copies host identity, version, CPU, NIC and datastore counts, API version, iSCSI name and
	 * boot time from a host record.
	 */
	public static PropertyMap interpretHostInfo(Host.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretHostInfo","About to interpretHostInfo Host.Record");
		PropertyMap propertyMap = new PropertyMap();
		
		if (r != null) {
			propertyMap.setProperty(KeyNamesEnum.HOST_IP_ADDRESS.getKey(), r.address);
			propertyMap.setProperty(KeyNamesEnum.HOST_NAME.getKey(), r.hostname);
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_DNS_NAME.getKey(), r.nameLabel);
			propertyMap.setProperty(KeyNamesEnum.HOST_HW_UUID.getKey(), r.uuid);
			
			// Joins whichever of brand, version and build are present, adding a space before the
			// last two. For "X", "1.2" and "99" this gives "X 1.2 99", and a missing brand leaves
			// a leading space. The StringBuilder object itself is stored, not a String.
			StringBuilder szSW_Version = new StringBuilder();
			if (r.softwareVersion.containsKey("product_brand")) {
				szSW_Version.append((String)r.softwareVersion.get("product_brand"));
			}
			if (r.softwareVersion.containsKey("product_version")) {
				szSW_Version.append(" ").append((String)r.softwareVersion.get("product_version"));
			}
			if (r.softwareVersion.containsKey("build_number")) {
				szSW_Version.append(" ").append((String)r.softwareVersion.get("build_number"));
			}
			propertyMap.setProperty(KeyNamesEnum.HOST_HW_VERSION.getKey(), szSW_Version);
			
			// The number of host CPU references is reported as both the core count and the logical
			// CPU count.
			propertyMap.setProperty(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey(), Integer.toString(r.hostCPUs.size()));
			propertyMap.setProperty(KeyNamesEnum.HOST_HW_NUM_LOG_CPU.getKey(), Integer.toString(r.hostCPUs.size()));
			// Set to the fixed string "connected", whatever the record holds.
			propertyMap.setProperty(KeyNamesEnum.HOST_HW_CONN_STATE.getKey(), "connected");
			// Formats as vendor, a space, then major.minor, e.g. "V 1.3" for vendor "V", major 1
			// and minor 3.
			String szAPIVersion = r.APIVersionVendor + " " + r.APIVersionMajor.toString() + "." + r.APIVersionMinor.toString();
			propertyMap.setProperty(KeyNamesEnum.HOST_ISCSI_IQN.getKey(), r.otherConfig.get("iscsi_iqn"));
			propertyMap.setProperty(KeyNamesEnum.HOST_API_VERSION.getKey(), szAPIVersion);
			propertyMap.setProperty(KeyNamesEnum.HOST_HW_NUM_NICS.getKey(), Integer.toString(r.PIFs.size()));
			propertyMap.setProperty(KeyNamesEnum.HOST_HW_NUM_DATASTORES.getKey(), Integer.toString(r.PBDs.size()));
			
			// boot_time comes from other_config. Dots become spaces and trim drops them at the
			// ends, so "3600." becomes "3600", which the next lines turn into 3600000 ms.
			String szTime = ((String)r.otherConfig.get("boot_time")).replace('.', ' ').trim();
			GregorianCalendar gc = new GregorianCalendar();
			// The parsed number is taken as epoch seconds and set in the default time zone.
			gc.setTimeInMillis(new Long(szTime) * 1000L);
			propertyMap.setProperty(KeyNamesEnum.HOST_HW_BOOT_TIME.getKey(), gc);
		}
		
		return propertyMap;
	}
		
	/**
	 * Copies a host CPU's model name, speed, utilisation and vendor.
	 */
	public static PropertyMap interpretHostCpuRecord(HostCpu.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretHostCpuInfo","About to interpretHostCpuInfo HostCpu.Record");
		PropertyMap propMap = new PropertyMap();
		
		if (r != null) {
			propMap.setProperty(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey(), r.modelname);
			propMap.setProperty(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(), Long.toString(r.speed.longValue()));
			// utilisation is turned into text and parsed back as a Float, so it is stored with
			// float precision.
			Float cpuUsage = Float.parseFloat(""+r.utilisation);
		    propMap.setProperty(KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(), cpuUsage.toString());
		    
		    // The CPU vendor stands in for the hardware model
		    propMap.setProperty(KeyNamesEnum.HOST_HW_MODEL.getKey(), r.vendor);
		}
		return propMap;
	}

	/**
	 * Total and free memory are stored as reported, with no unit conversion, and used memory is
	 * their difference, e.g. 8000 - 3000 = 5000.
	 */
	public static PropertyMap interpretHostMetricsInfo(HostMetrics.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretHostMetricsInfo","About to interpretHostMetricsInfo HostMetrics.Record");
		PropertyMap propMap = new PropertyMap();
		
		if (r != null) {
			Long totalMem = r.memoryTotal;
			Long freeMem = r.memoryFree;
			Long usedMem = totalMem - freeMem;
			
			propMap.setProperty(KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey(), totalMem.toString()); 
			propMap.setProperty(KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey(), usedMem.toString());
			propMap.setProperty(KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(), freeMem.toString());
		}
		
		return propMap;
	}
	
	/**
	 * Unlike the other methods, this returns null rather than an empty map, both for a null record
	 * and for an SR whose other_config has xenserver_tools_sr set to "true". Callers must check
	 * the result for null.
	 */
	public static PropertyMap interpretSRInfo(SR.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretSRInfo","About to interpretSRInfo SR.Record");
		PropertyMap propMap = null;
		
		if (r != null) { 
			// Any value other than exactly "true", including a missing key (which leaves ""),
			// keeps the SR.
			String szXenTools = "";
			if (r.otherConfig.containsKey("xenserver_tools_sr"))
				szXenTools = (String)r.otherConfig.get("xenserver_tools_sr");
			if (!szXenTools.equals("true")) {
				propMap = new PropertyMap();
				propMap.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_NAME.getKey(), r.nameLabel);
				propMap.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_TYPE.getKey(), r.type);
				propMap.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey(), r.physicalSize.toString());
				
				// Free space is physical size minus physical utilisation, e.g. 100 - 30 = 70; the
				// Long fields are unboxed for the subtraction and boxed again.
				Long freeSpace = r.physicalSize - r.physicalUtilisation;
				propMap.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey(), freeSpace.toString());
				propMap.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_SHARED.getKey(), r.shared);
				propMap.setProperty(KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey(), r.physicalUtilisation.toString());
				propMap.setProperty(KeyNamesEnum.VM_UUID.getKey(), r.uuid);
			} 
		}
		return propMap;
	}
	
	/**
	 * Copies a physical interface's device, DNS, gateway, MAC and IP as given, and turns its VLAN
	 * and MTU numbers into strings.
	 */
	public static PropertyMap interpretPIFInfo(PIF.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretPIFInfo","About to interpretPIFInfo PIF.Record");
		PropertyMap propMap = new PropertyMap();
		
		if (r != null) {
			propMap.setProperty(KeyNamesEnum.HOST_HW_NIC_DEVICE.getKey(), r.device);
			propMap.setProperty(KeyNamesEnum.HOST_HW_NIC_DNS.getKey(), r.DNS);
			propMap.setProperty(KeyNamesEnum.HOST_HW_NIC_GATEWAY.getKey(), r.gateway);
		    propMap.setProperty(KeyNamesEnum.HOST_HW_NIC_MACADDRESS.getKey(), r.MAC);
			propMap.setProperty(KeyNamesEnum.HOST_HW_NIC_IPADDRESS.getKey(), r.IP);
			propMap.setProperty(KeyNamesEnum.HOST_HW_NIC_VLAN.getKey(), r.VLAN.toString());
			propMap.setProperty(KeyNamesEnum.HOST_HW_NIC_MTU.getKey(), r.MTU.toString());
		}
		return propMap;
	}

	/**
	 * Copies a virtual interface's MAC, device, MTU, status and attachment flag; the flag is
	 * stored as the record's object, not as text.
	 */
	public static PropertyMap interpretVIFInfo(VIF.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretVIFInfo","About to interpretVIFInfo VIF.Record");
		PropertyMap propMap = new PropertyMap();
		
		if (r != null) {
			propMap.setProperty(KeyNamesEnum.VM_NIC_MACADDRESS.getKey(), r.MAC); 
			propMap.setProperty(KeyNamesEnum.VM_NIC_DEVICE.getKey(), r.device);
			propMap.setProperty(KeyNamesEnum.VM_NIC_MTU.getKey(), r.MTU.toString());
		    propMap.setProperty(KeyNamesEnum.VM_NIC_STATUS_CODE.getKey(), r.statusCode.toString());
		    propMap.setProperty(KeyNamesEnum.VM_NIC_CONNECTED.getKey(), r.currentlyAttached);
		    propMap.setProperty(KeyNamesEnum.VM_NIC_STATUS_DETAIL.getKey(), r.statusDetail);
		}
		return propMap;
	}
	
	/**
	 * Copies a network's label, description and bridge name.
	 */
	public static PropertyMap interpretNetworkInfo(Network.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretNetworkInfo", "About to interpretNetworkInfo Network.Record");
		PropertyMap propMap = new PropertyMap();
		
		if (r != null) {
			propMap.setProperty(KeyNamesEnum.HOST_HW_NET_NAME.getKey(), r.nameLabel);
			propMap.setProperty(KeyNamesEnum.HOST_HW_NETWORK_NAME.getKey(), r.nameLabel);	// same value under both keys
			propMap.setProperty(KeyNamesEnum.HOST_HW_NET_DESC.getKey(), r.nameDescription);
			propMap.setProperty(KeyNamesEnum.HOST_HW_NETWORK_BRIDGE_NAME.getKey(), r.bridge);
		}
		return propMap;
	}
	
	/**
	 * Copies physical NIC metrics, turning speed and read/write rates into strings.
	 */
	public static PropertyMap interpretPIFMetricsInfo(PIFMetrics.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretPIFMetricsInfo", "About to interpretPIFMetricsInfo PIFMetrics.Record");
		PropertyMap propMap = new PropertyMap();
		
		if (r != null) {
			propMap.setProperty(KeyNamesEnum.HOST_HW_NET_VSWITCH_NAME.getKey(), r.deviceName);
			propMap.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_SPEED.getKey(), r.speed.toString());
			propMap.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE.getKey(), r.deviceId);
			propMap.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_VENDOR.getKey(), r.vendorName);
			propMap.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_VENDORID.getKey(), r.vendorId);
			propMap.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_READ_SPEED.getKey(), r.ioReadKbs.toString());
			propMap.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_WRITE_SPEED.getKey(), r.ioWriteKbs.toString());
			propMap.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_PCI_PATH.getKey(), r.pciBusPath);
			// A true duplex flag reports "Full"; false keeps "Half".
			String szDuplex = "Half";
			if(r.duplex) {
				szDuplex = "Full";
			}
			propMap.setProperty(KeyNamesEnum.HOST_HW_NET_ADAPTERS_DUPLEX.getKey(), szDuplex);
		}
		return propMap;
	}

	/**
	 * Stores only the read and write rates of a virtual interface, as strings.
	 */
	public static PropertyMap interpretVIFMetricsInfo(VIFMetrics.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretVIFMetricsInfo", "About to interpretVIFMetricsInfo VIFMetrics.Record");
		PropertyMap propMap = new PropertyMap();
		
		if (r != null) {
			propMap.setProperty(KeyNamesEnum.VM_NIC_READ_SPEED.getKey(), r.ioReadKbs.toString());
			propMap.setProperty(KeyNamesEnum.VM_NIC_WRITE_SPEED.getKey(), r.ioWriteKbs.toString());
		}
		return propMap;
	}

	/**
	 * Copies a virtual block device's fields; the status code, type and bootable flag are turned
	 * into strings with toString.
	 */
	public static PropertyMap interpretVBDInfo(VBD.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretVBDInfo", "About to interpretVBDInfo VBD.Record");
		PropertyMap propMap = new PropertyMap();
		
		if (r != null) {
			propMap.setProperty(KeyNamesEnum.VM_VBD_DEVICE.getKey(), r.device);
			propMap.setProperty(KeyNamesEnum.VM_VBD_STATUS_CODE.getKey(), r.statusCode.toString());
			propMap.setProperty(KeyNamesEnum.VM_VBD_STATUS_DETAIL.getKey(), r.statusDetail);
			propMap.setProperty(KeyNamesEnum.VM_VBD_USER_DEVICE.getKey(), r.userdevice);
			propMap.setProperty(KeyNamesEnum.VM_VBD_TYPE.getKey(), r.type.toString());
			propMap.setProperty(KeyNamesEnum.VM_VBD_BOOTABLE.getKey(), r.bootable.toString());
		}
		return propMap;
	}
	
	/**
	 * Stores only the read and write rates of a virtual block device, as strings.
	 */
	public static PropertyMap interpretVBDMetricsInfo(VBDMetrics.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretVBDMetricsInfo", "About to interpretVBDMetricsInfo VBDMetrics.Record");
		PropertyMap propMap = new PropertyMap();
		
		if (r != null) {
			propMap.setProperty(KeyNamesEnum.VM_VBD_READ_SPEED.getKey(), r.ioReadKbs.toString());
			propMap.setProperty(KeyNamesEnum.VM_VBD_WRITE_SPEED.getKey(), r.ioWriteKbs.toString());
		}
		return propMap;
	}

	/**
	 * Free space is virtual size minus physical utilisation, e.g. 10737418240 - 2147483648 =
	 * 8589934592. The location is stored under both the disk-path and the VDI-location keys, and
	 * the read-only and sharable flags are stored as objects.
	 */
	public static PropertyMap interpretVDIInfo(VDI.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretVDIInfo", "About to interpretVDIInfo VDI.Record");
		PropertyMap propMap = new PropertyMap();
		
		if (r != null) {
			Long lDiskSz = r.virtualSize;
			Long lUsedSz = r.physicalUtilisation;
			Long lFreeSz = lDiskSz - lUsedSz;
			
			propMap.setProperty(KeyNamesEnum.VM_VDI_NAME.getKey(), r.nameLabel);
			propMap.setProperty(KeyNamesEnum.VM_VDI_DESC.getKey(), r.nameDescription);
			propMap.setProperty(KeyNamesEnum.VM_DISK_PATH.getKey(), r.location);
			propMap.setProperty(KeyNamesEnum.VM_VDI_LOCATION.getKey(), r.location);
			propMap.setProperty(KeyNamesEnum.VM_VDI_IS_READ_ONLY.getKey(), r.readOnly);
			propMap.setProperty(KeyNamesEnum.VM_VDI_IS_SHARABLE.getKey(), r.sharable);
			propMap.setProperty(KeyNamesEnum.VM_VDI_IS_MANAGED.getKey(), r.managed.toString());
			propMap.setProperty(KeyNamesEnum.VM_DISK_CAPACITY_BY.getKey(), lDiskSz.toString());
			propMap.setProperty(KeyNamesEnum.VM_DISK_FREE_SPACE_BY.getKey(), lFreeSz.toString());
			propMap.setProperty(KeyNamesEnum.VM_UUID.getKey(), r.uuid);
		}
		return propMap;
	}

	/**
	 * Stores only the VLAN tag, as a string.
	 */
	public static PropertyMap interpretVLANInfo(VLAN.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretVLANInfo", "About to interpretVLANInfo VLAN.Record");
		PropertyMap propMap = new PropertyMap();
		
		if (r != null) {
			propMap.setProperty(KeyNamesEnum.VM_VLAN_TAG.getKey(), r.tag.toString());
		}
		return propMap;
	}
	
	/**
	 * Stores the console location as the host address and the protocol enum as a string.
	 */
	public static PropertyMap interpretConsoleInfo(Console.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretConsoleInfo", "About to interpretConsoleInfo Consoel.Record");
		PropertyMap propMap = new PropertyMap();
		
		if (r != null) {
			propMap.setProperty(KeyNamesEnum.VM_CONSOLE_HOST_ADDRESS.getKey(), r.location);
		    propMap.setProperty(KeyNamesEnum.VM_CONSOLE_PROTOCOL.getKey(), r.protocol.toString());
		}
		return propMap;
	}
	
	public static PropertyMap interpretEventInfo(Event.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretEventInfo", "About to interpretEventInfo Event.Record");
		PropertyMap propMap = new PropertyMap();
		
		
		return propMap;
	}
	
	public static PropertyMap interpretCrashDumpInfo(Crashdump.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretCrashdumpInfo", "About to interpretCrashdumpInfo Crashdump.Record");
		PropertyMap propMap = new PropertyMap();
		
		
		return propMap;
	}
	
	public static PropertyMap interpretPBDInfo(PBD.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretPBDInfo", "About to interpretPBDInfo PBD.Record");
		PropertyMap propMap = new PropertyMap();
		
		
		return propMap;
	}
	
	public static PropertyMap interpretSMInfo(SM.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretSMInfo", "About to interpretSMInfo SM.Record");
		PropertyMap propMap = new PropertyMap();
		
		
		return propMap;
	}
	
	public static PropertyMap interpretTaskInfo(Task.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretTaskInfo", "About to interpretTaskInfo Task.Record");
		PropertyMap propMap = new PropertyMap();
		
		
		return propMap;
	}
	
	public static PropertyMap interpretPoolInfo(Pool.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretPoolInfo", "About to interpretPoolInfo Pool.Record");
		PropertyMap propMap = new PropertyMap();
		
		return propMap;
	}
	
	public static PropertyMap interpretUserInfo(User.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretUserInfo", "About to interpretUserInfo User.Record");
		PropertyMap propMap = new PropertyMap();
		
		
		return propMap;
	}
	
	public static PropertyMap interpretVTPMInfo(VTPM.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretVTPMInfo", "About to interpretVTPMInfo VTPM.Record");
		PropertyMap propMap = new PropertyMap();
		
		
		return propMap;
	}
	
	public static PropertyMap interpretPoolPatchInfo(PoolPatch.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretPoolPatchInfo", "About to interpretPoolPatchInfo PoolPatch.Record");
		PropertyMap propMap = new PropertyMap();
		
		
		return propMap;
	}
	
	/**
	 * Copies a host patch's description, name and version. The applied flag, host reference and
	 * applied timestamp are stored as the objects the record holds, without turning them into
	 * strings.
	 */
	public static PropertyMap interpretHostPatchInfo(HostPatch.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretHostPatchInfo", "About to interpretHostPatchInfo HostPatch.Record");
		PropertyMap propMap = new PropertyMap();
		if (r != null) {			
			propMap.setProperty(KeyNamesEnum.HOST_SW_PATCH_DESCRIPTION.getKey(), r.nameDescription);
			propMap.setProperty(KeyNamesEnum.HOST_SW_PATCH_APPLIED.getKey(), r.applied);
			propMap.setProperty(KeyNamesEnum.HOST_SW_PATCH_HOST.getKey(), r.host);
			propMap.setProperty(KeyNamesEnum.HOST_SW_PATCH_NAME.getKey(), r.nameLabel);
			propMap.setProperty(KeyNamesEnum.HOST_SW_PATCH_VERSION.getKey(), r.version);
			propMap.setProperty(KeyNamesEnum.HOST_SW_PATCH_APPLIED_DATE.getKey(), r.timestampApplied);
		}
		return propMap;
	}
	
	public static PropertyMap interpretBondInfo(Bond.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretBondInfo", "About to interpretBondInfo Bond.Record");
		PropertyMap propMap = new PropertyMap();
		
		
		return propMap;
	}

	/**
	 * Copies license_params entries under license keys, then tries to replace the raw expiry
	 * string with a UTC calendar. A null record or null licenseParams gives an empty map.
	 */
	public static PropertyMap interpretHostLicenseInfo(Host.Record r) {
		Trace.logInfo(TRACE_CONTEXT + "interpretHostInfo", "About to interpretHostLicenseInfo Host.Record");
		PropertyMap propertyMap = new PropertyMap();
		
		if (r != null && r.licenseParams != null) {
			Map licenseInfo = r.licenseParams;
			
			// Values come from a raw Map and are stored as the objects found; a missing key stores
			// whatever setProperty does with null.
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_LIC_TYPE.getKey(), licenseInfo.get("sku_type"));
			
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_NAME.getKey(), licenseInfo.get("sku_marketing_name"));
			
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_ISSUER_NAME.getKey(), licenseInfo.get("name"));
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_COMPANY_NAME.getKey(), licenseInfo.get("company"));
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_EXPIRES_DATE.getKey(), licenseInfo.get("expiry"));
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_SOCKETS.getKey(), licenseInfo.get("sockets"));
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_PRODUCT_CODE.getKey(), licenseInfo.get("productcode"));
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_SERIAL.getKey(), licenseInfo.get("serialnumber"));
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_VERSION.getKey(), licenseInfo.get("version"));
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_RESTRICTED_CONNECTION.getKey(), licenseInfo.get("restrict_connection"));
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_RESTRICTED_POOL_STORAGE.getKey(), licenseInfo.get("restrict_pool_attached_storage"));
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_RESTRICTED_POOL.getKey(), licenseInfo.get("restrict_pooling"));
			propertyMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_RESTRICTED_VLAN.getKey(), licenseInfo.get("restrict_vlan"));
	
			// The expiry is read back from the map and cast to String. If it is absent or fails
			// the shape check below, the raw value stays stored under the expiry key.
			String rawDate = (String)propertyMap.getProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_EXPIRES_DATE.getKey());
			if (rawDate != null) {
				Trace.logInfo(TRACE_CONTEXT + "interpretHostInfo", "XEN API provided an expiration data of" + rawDate );
				// expects yyyyMMddTHH:mm:ss followed by a single zone character
				int timeDelimiter =  rawDate.indexOf("T");
				int hourDelimiter = rawDate.indexOf(":");
				int secondsDelimiter = rawDate.lastIndexOf(":");
				// Accepts the string only if a 'T' appears after position 0 and the first and last
				// colons are different and both come after it; otherwise no calendar is built.
				if ((timeDelimiter > 0 && timeDelimiter < rawDate.toString().length())
						&& (hourDelimiter > timeDelimiter && secondsDelimiter > timeDelimiter)
						&& (hourDelimiter != secondsDelimiter)) {				
					// The year is characters 0 to 3 and the month 4 to 5, and the day runs from 6
					// up to the 'T'. The hour and minute lie between the delimiters, and the
					// seconds run from the last colon to the character before the final one, which
					// is dropped. A non-digit in any slice makes parseInt throw
					// NumberFormatException.
					int year = Integer.parseInt(rawDate.substring(0, 4));
					int month = Integer.parseInt(rawDate.substring(4, 6)) -1; 	// calendar months are zero-based
					int dayOfMonth = Integer.parseInt(rawDate.substring(6, timeDelimiter));
					int hourOfDay = Integer.parseInt(rawDate.substring(timeDelimiter+1, hourDelimiter));
					int minute =  Integer.parseInt(rawDate.substring(hourDelimiter+1, secondsDelimiter));
					int seconds =  Integer.parseInt(rawDate.substring(secondsDelimiter+1,rawDate.length()-1));
					// A SimpleTimeZone with offset 0 makes the fields below be read as UTC, not in
					// the default zone.
					GregorianCalendar gc = new GregorianCalendar(new SimpleTimeZone(0, "expires"));
					gc.set(year, month, dayOfMonth, hourOfDay, minute, seconds);
					// Overwrites the raw expiry string under the same key, so callers see either a
					// String or a GregorianCalendar there.
					propertyMap.setProperty(KeyNamesEnum.HOST_SW_LIC_FEATURE_EXPIRES_DATE.getKey(), gc);
				}
			}

		}
		return propertyMap;
	}
}
