/*
 * Holds the shared constants for code that connects to VMware, Xen and Microsoft virtualization
 * platforms. It defines numeric platform and connection-type codes, object type names, collection
 * topics and their key strings, and enums for operations, licenses and events that carry an owner
 * object type as text. It also holds protocol, locale, encoding, error and status codes. No logic
 * runs here except the enum constructors, which store their arguments through their own setters
 * when each enum is first loaded. Many strings repeat as separate literals, so equal values must
 * be kept in step by hand.
 */
package com.valtarex.vsi.externals;

/**
 * Every field in an interface is implicitly public, static and final, so the written modifiers
 * change nothing. The int and String fields are compile-time constants, which the Java compiler
 * copies into each class that reads them, so changing a value needs every user recompiled. The
 * nested enums are implicitly static members.
 */
public interface VSIConstantsInterface {
	// Virtual System Types

	public final static int VIRTUAL_SYSTEM_ALL = 200;
	/**
	 * Platform codes run from 200 to 203, with VIRTUAL_SYSTEM_ALL at 200. XEN_SERVER and
	 * XEN_VIRTUAL_MACHINE further down reuse 200 and 201, so one switch cannot take constants with
	 * equal values from both groups as case labels.
	 */
	public final static int VIRTUAL_SYSTEM_VMWARE = 201;
	public final static int VIRTUAL_SYSTEM_XEN = 202;
	public final static int VIRTUAL_SYSTEM_MICROSOFT = 203;

	// Virtual machine power states
	public final static String VM_POWER_ON_STATE = "poweredOn";
	/**
	 * Power states are exact, case-sensitive text, so equals treats poweredOn and PoweredOn as
	 * different. Nothing here maps them onto the int STATUS_VM_ codes.
	 */
	public final static String VM_POWER_OFF_STATE = "poweredOff";
	public final static String VM_SUSPENDED_STATE = "suspended";

	// for defining virtualization types
	public final static String OBJ_TYPE_HOSTSYSTEM = "HostSystem";
	/**
	 * The enums below repeat HostSystem, VirtualMachine and VirtualCenter as their own literals
	 * rather than referring to these fields, so editing a value here leaves those copies
	 * unchanged.
	 */
	public final static String OBJ_TYPE_DATASTORE = "Datastore";
	public final static String OBJ_TYPE_DATACENTER = "Datacenter";
	public final static String OBJ_TYPE_NETWORK = "Network";
	public final static String OBJ_TYPE_VIRTUAL_MACHINE = "VirtualMachine";
	public final static String OBJ_TYPE_VIRTUAL_CENTER = "VirtualCenter";
	public final static String OBJ_TYPE_RESOURCE_POOL = "ResourcePool";
	/**
	 * Name and value differ here: OBJ_TYPE_CLUSTER holds ClusterComputeResource, and KEY_CLUSTER
	 * below is that text upper-cased.
	 */
	public final static String OBJ_TYPE_CLUSTER = "ClusterComputeResource";
	public final static String OBJ_TYPE_COMP_RESOURCE = "ComputeResource";
	public final static String OBJ_TYPE_FOLDER = "Folder";
	public static final String OBJ_TYPE_SERVICE_INSTANCE = "ServiceInstance";
	public static final String OBJ_TYPE_AUTHORIZATION_MANAGER = "AuthorizationManager";
	public final static String OBJ_TYPE_SESSION_MANAGER = "SessionManager";
	public final static String OBJ_TYPE_XEN_SERVER = "XenServer";

	// Microsoft SCVMM
	public final static String OBJ_TYPE_SYSTEM_CENTER = "SystemCenter";
	public final static String OBJ_TYPE_HYPERV = "HyperV";
	
	//  Collection topics
	public enum CollectionTopicsEnum {
		/**
		 * The topics carry no data. Their ordinals follow declaration order, so adding a topic
		 * anywhere but at the end shifts every later ordinal() value. valueOf accepts only the
		 * exact constant name and throws IllegalArgumentException otherwise.
		 */
		TOPIC_HARDWARE_ALL,
		TOPIC_HARDWARE_PROCESSORS,
		TOPIC_HARDWARE_MEMORY,	
		TOPIC_HARDWARE_STORAGE,
		TOPIC_HARDWARE_NETWORKING,
		TOPIC_HARDWARE_STORAGE_ADAPTERS,
		TOPIC_HARDWARE_NETWORK_ADAPTERS,
		TOPIC_HARDWARE_GENERAL,
		TOPIC_HARDWARE_VSWITCH_INFO,
		TOPIC_SOFTWARE_LICENSED_FEATURES,
		TOPIC_SOFTWARE_UPDATE,
		TOPIC_SOFTWARE_DNS_ROUTING,
		TOPIC_SOFTWARE_VM_START_STOP,
		TOPIC_SOFTWARE_SECURITY_PROFILE,
		TOPIC_SOFTWARE_RESOURCE_ALLOC,
		TOPIC_HOSTED_VIRTUAL_MACHINES,
		TOPIC_EVENTS,
		TOPIC_TASKS,
		TOPIC_ALARMS_DEFINITION,
		TOPIC_ALARMS_TRIGGERED,
		TOPIC_SOFTWARE_RESOURCE_ALLOC_DRILL, 
		TOPIC_DATACENTERS,
		TOPIC_CLUSTERS,
		TOPIC_HOSTED_HOSTS,
		TOPIC_RESOURCE_POOLS,
		
		TOPIC_VM_SUMMARY,
		TOPIC_VM_CONSOLE,
		TOPIC_VM_DISK,
		TOPIC_VM_NICS,
		TOPIC_VM_DATASTORE,	
		
		TOPIC_SOFTWARE_RESOURCE_TYPE,
		TOPIC_SOFTWARE_RESOURCE_TYPE_DRILL,
		TOPIC_VIRTUAL_SERVICE_SETTINGS,
		
		// Microsoft specific topics
		TOPIC_HYPERV_VIRTUAL_MACHINES
		
	}// END CollectionTopicsEnum


	//Virtual operation type enums:
	public enum VsiOperationType {
		// Power operations
		OPERATION_TURN_ON_VM("VirtualMachine", "power"),
		/**
		 * Each constant passes the owner object type first and the category second, the reverse of
		 * the field order below. OPERATION_TURN_ON_VM("VirtualMachine", "power") gets
		 * operationUnit VirtualMachine and operationType power. Only the two host reboot entries
		 * use HostSystem as their unit.
		 */
		OPERATION_TURN_OFF_VM("VirtualMachine", "power"),
		OPERATION_RESET_VM("VirtualMachine", "power"),
		OPERATION_SUSPEND_VM("VirtualMachine", "power"),
		OPERATION_RESUME_VM("VirtualMachine", "power"),
		OPERATION_FORCE_RESET_VM("VirtualMachine", "power"),
		OPERATION_FORCE_SHUTDOWN_VM("VirtualMachine", "power"),
		OPERATION_HARD_REBOOT_HOST("HostSystem", "power"),
		OPERATION_SOFT_REBOOT_HOST("HostSystem", "power"),
		
		//Rename operations
		OPERATION_RENAME_VM("VirtualMachine", "config");
		
		private String operationType;
		private String operationUnit;
		
		/**
		 * Both arguments go through the setters rather than straight into the fields, so a check
		 * added to a setter also runs while each constant is built. An exception there would
		 * surface as ExceptionInInitializerError on first use of the enum.
		 */
		VsiOperationType(String operationUnit, String operationType){
			this.setOperationType(operationType);
			this.setOperationUnit(operationUnit);
		}//end VsiOperationType()

		public String getOperationType() {
			return operationType;
		}//end getOperationType()

		/**
		 * Each enum constant is one shared instance, so this setter changes the value for every
		 * user in the JVM. The same holds for setOperationUnit and for the setters of the enums
		 * below.
		 */
		public void setOperationType(String operationType) {
			this.operationType = operationType;
		}//end setOperationType()

		public String getOperationUnit() {
			return operationUnit;
		}//end getOperationUnit()

		public void setOperationUnit(String operationUnit) {
			this.operationUnit = operationUnit;
		}//end setOperationUnit()
		
	}

	// License type definitions to associate a license
	// with its owner type (virtual center, host system).
	public enum VMwareLicenseType {
		
		/**
		 * LIC_DRS, LIC_DAS, LIC_ESX_HOST, LIC_VC and LIC_VMOTION are owned by VirtualCenter, and
		 * the other nine licenses by HostSystem.
		 */
		LIC_BACKUP("HostSystem"),
		LIC_DRS("VirtualCenter"),
		LIC_DAS("VirtualCenter"),
		LIC_ESX_EXPRESS("HostSystem"),
		LIC_ESX_FULL("HostSystem"),
		LIC_ESX_HOST("VirtualCenter"),
		LIC_ESX_VMTN("HostSystem"),
		LIC_GSX_HOST("HostSystem"),
		LIC_ISCSI("HostSystem"),
		LIC_NAS("HostSystem"),
		LIC_SAN("HostSystem"),
		LIC_VC("VirtualCenter"),
		LIC_VMOTION("VirtualCenter"),
		LIC_VSMP("HostSystem");
		
		/**
		 * The constructor may precede the field declaration. Because unitOwnerType has no
		 * initializer, the value set here is not overwritten afterward.
		 */
		VMwareLicenseType(String unitOwnerType){
			this.setUnitOwnerType(unitOwnerType);
		}

		private String unitOwnerType;

		public String getUnitOwnerType() {
			return unitOwnerType;
		}

		public void setUnitOwnerType(String unitOwnerType) {
			this.unitOwnerType = unitOwnerType;
		}
	}

	// Event types with the owner type of the affected unit.
	public enum VsiEventType{
		/**
		 * The HOST_ entries are owned by HostSystem and the last three EVENT_THREAD_ entries by
		 * VirtualCenter. Every other entry is owned by VirtualMachine, including RECORD and both
		 * XEN_ entries.
		 */
		VM_CREATED("VirtualMachine"),
		VM_REMOVED("VirtualMachine"),
		VM_CHANGED("VirtualMachine"),
		VM_HOT_MIGRATING("VirtualMachine"),
		VM_MIGRATING("VirtualMachine"),
		VM_MIGRATED("VirtualMachine"),
		/**
		 * XEN_MIGRATED and XEN_POWERED_ON are constants distinct from VM_MIGRATED and
		 * VM_POWERED_ON, so testing for one never matches the other.
		 */
		XEN_MIGRATED("VirtualMachine"),
		VM_MIGRATE_FAILED("VirtualMachine"),
		VM_SUSPENDED("VirtualMachine"),
		VM_SUSPEND_FAILED("VirtualMachine"),
		VM_POWERED_OFF("VirtualMachine"),
		VM_POWER_OFF_FAILED("VirtualMachine"),
		VM_PAUSED("VirtualMachine"),
		VM_SAVING_STATE("VirtualMachine"),
		VM_STOPPING("VirtualMachine"),
		VM_PAUSING("VirtualMachine"),
		VM_RESUMING("VirtualMachine"),
		VM_UNKNOWN("VirtualMachine"),
		VM_RESETTING("VirtualMachine"),
		VM_CLONED("VirtualMachine"),
		VM_DEPLOYED("VirtualMachine"),
		VM_RESET_FAILED("VirtualMachine"),
		VM_POWERED_ON("VirtualMachine"),
		VM_OPERATION_IN_PROGRESS("VirtualMachine"),
		XEN_POWERED_ON("VirtualMachine"),
		VM_POWER_ON_FAILED("VirtualMachine"),
		VM_RENAME_FAILED("VirtualMachine"),
		VM_IP_CHANGED("VirtualMachine"),
		VM_MANAGED("VirtualMachine"),
		VM_NAME_CHANGED("VirtualMachine"),
		VM_RELOCATING("VirtualMachine"),
		VM_RELOCATED("VirtualMachine"),
		VM_RELOCATE_FAILED("VirtualMachine"),
		RECORD("VirtualMachine"),
		HOST_STARTED("HostSystem"),
		HOST_SHUTDOWN("HostSystem"),
		VM_INVALID_STATE("VirtualMachine"),
		HOST_ADDED("HostSystem"),
		HOST_CONNECTED("HostSystem"),
		HOST_REMOVED("HostSystem"),
		HOST_HARD_REBOOT_FAILED("HostSystem"),
		HOST_SOFT_REBOOT_FAILED("HostSystem"),
		HOST_SOFT_REBOOT("HostSystem"),
		HOST_HARD_REBOOT("HostSystem"),
		HOST_SOFT_REBOOT_STARTED("HostSystem"),
		HOST_HARD_REBOOT_STARTED("HostSystem"),
		EVENT_THREAD_TIMEOUT("VirtualCenter"),
		EVENT_THREAD_RECOVERED("VirtualCenter"),
		EVENT_THREAD_ERROR("VirtualCenter");
			
		VsiEventType(String unitOwnerType){
			this.setUnitOwnerType(unitOwnerType);
		}

		private String unitOwnerType;

		public String getUnitOwnerType() {
			return unitOwnerType;
		}

		public void setUnitOwnerType(String unitOwnerType) {
			this.unitOwnerType = unitOwnerType;
		}
	}

	//			Enumeration:	Key Name:
	public enum KeyNamesEnum{
		/**
		 * Callers read each constant's text with getKey. Not every key equals the constant name,
		 * so a stored key has to be looked up by scanning values() and comparing getKey, because
		 * valueOf only takes the name.
		 */
		HOST_HW_PRODUCT_VERSION 					("HOST_HW_PRODUCT_VERSION"),
		HOST_IP_ADDRESS								("HOST_IP_ADDRESS"),
		HOST_NAME									("HOST_NAME"),
		HOST_HW_TYPE								("HOST_HW_TYPE"),
		HOST_HW_UUID 								("HOST_HW_UUID"),
		HOST_HW_VENDOR								("HOST_HW_VENDOR"),
		HOST_HW_MODEL 								("HOST_HW_MODEL"),
		HOST_HW_CPU_NO 								("HOST_HW_CPU_NO"),
		HOST_HW_HYPERTHREAD_ACTIVE					("HOST_HW_HYPERTHREAD_ACTIVE"),
		HOST_HW_VMOTION_ENABLED 					("HOST_HW_VMOTION_ENABLED"),
		HOST_HW_CPU_MHZ 							("HOST_HW_CPU_MHZ"),
		HOST_HW_CPU_MODEL 							("HOST_HW_CPU_MODEL"),
		HOST_HW_NUM_CPU_CORES 						("HOST_HW_NUM_CPU_CORES"),
		HOST_HW_CONN_STATE 							("HOST_HW_CONN_STATE"),
		HOST_HW_NUM_VMS 							("HOST_HW_NUM_VMS"),
		HOST_HW_NUM_NICS 							("HOST_HW_NUM_NICS"),
		HOST_HW_NUM_LOG_CPU							("HOST_HW_NUM_LOG_CPU"),
		HOST_HW_VERSION 							("HOST_HW_VERSION"),
		HOST_HW_NETWORK_NAME 						("HOST_HW_NETWORK_NAME"),
		HOST_HW_NETWORK_BRIDGE_NAME 				("HOST_HW_NETWORK_BRIDGE_NAME"),
		HOST_HW_NUM_PHY_CPU 						("HOST_HW_NUM_PHY_CPU"),
		HOST_HW_HYPERTHREAD_ENABLED 				("HOST_HW_HYPERTHREAD_ENABLED"),
		HOST_HW_NUM_DATASTORES 						("HOST_HW_NUM_DATASTORES"),
		HOST_HW_PHY_MEM_TOTAL_BY					("HOST_HW_PHY_MEM_TOTAL_BY"),
		HOST_HW_PHY_MEM_CONSOLE_BY 					("HOST_HW_PHY_MEM_CONSOLE_BY"),
		HOST_HW_STATUS 								("HOST_HW_STATUS"),
		HOST_HW_CPU_USAGE_MHZ 						("HOST_HW_CPU_USAGE_MHZ"),
		HOST_HW_CPU_USAGE 							("HOST_HW_CPU_USAGE"),
		HOST_HW_MEM_USAGE_MB 						("HOST_HW_MEM_USAGE_MB"),
		HOST_HW_MEM_FREE_MB 						("HOST_HW_MEM_FREE_MB"),
		HOST_HW_MEM_SYSTEM 							("HOST_HW_MEM_SYSTEM"),
		HOST_HW_BOOT_TIME 							("HOST_HW_BOOT_TIME"),
		HOST_IN_MAINTENANCE_MODE 					("HOST_IN_MAINTENANCE_MODE"),
		HOST_REBOOT_SUPPORTED 						("HOST_REBOOT_SUPPORTED"),
		HOST_ISCSI_IQN								("HOST_ISCSI_IQN"),
		HOST_HW_MANUFACTURER 						("HOST_HW_MANUFACTURER"),
		HOST_HW_DATASTORE_TYPE 						("HOST_HW_DATASTORE_TYPE"),
		HOST_HW_DATASTORE_CAPACITY_BY 				("HOST_HW_DATASTORE_CAPACITY_BY"),
		HOST_HW_DATASTORE_FREE_SPACE_BY 			("HOST_HW_DATASTORE_FREE_SPACE_BY"),
		HOST_HW_DATASTORE_NAME 						("HOST_HW_DATASTORE_NAME"),	
		HOST_HW_DATASTORE_DEVICE					("HOST_HW_DATASTORE_DEVICE"),
		HOST_HW_DATASTORE_SHARED					("HOST_HW_DATASTORE_SHARED"),
		HOST_HW_DATASTORE_CONTENT_TYPE				("HOST_HW_DATASTORE_CONTENT_TYPE"),
		HOST_HW_DATASTORE_USED_BY					("HOST_HW_DATASTORE_USED_BY"),
		HOST_HW_DATASTORE_VERSION					("HOST_HW_DATASTORE_VERSION"),
		HOST_HW_DATASTORE_BLOCK_SIZE_MB				("HOST_HW_DATASTORE_BLOCK_SIZE_MB"),
		HOST_HW_DATASTORE_DISKNAME					("HOST_HW_DATASTORE_DISKNAME"),
		HOST_HW_DATASTORE_PARTITION					("HOST_HW_DATASTORE_PARTITION"),
		HOST_HW_DATASTORE_FILESYSTEM				("HOST_HW_DATASTORE_FILESYSTEM"),
		HOST_HW_DATASTORE_LOCATION					("HOST_HW_DATASTORE_LOCATION"),
		HOST_HW_DATASTORE_SERVER					("HOST_HW_DATASTORE_SERVER"),
		HOST_HW_NET_VSWITCH_NAME 					("HOST_HW_NET_VSWITCH_NAME"),
		HOST_HW_NET_VSWITCH_PORTS 					("HOST_HW_NET_VSWITCH_PORTS"),
		HOST_HW_NET_ADAPTERS_DEVICE 				("HOST_HW_NET_ADAPTERS_DEVICE"),
		HOST_HW_NET_ADAPTERS_DUPLEX 				("HOST_HW_NET_ADAPTERS_DUPLEX"),
		HOST_HW_NET_ADAPTERS_SPEED 					("HOST_HW_NET_ADAPTERS_SPEED"),
		HOST_HW_NET_ADAPTERS_VSWITCH 				("HOST_HW_NET_ADAPTERS_VSWITCH"),	
		HOST_HW_NET_ADAPTERS_NETWORKS 				("HOST_HW_NET_ADAPTERS_NETWORKS"),
		HOST_HW_NET_PORT_GROUPS 					("HOST_HW_NET_PORT_GROUPS"),
		HOST_HW_NET_PHY_ADAPTERS					("HOST_HW_NET_PHY_ADAPTERS"),
		HOST_HW_NET_CONFIGURED						("HOST_HW_NET_CONFIGURED"),
		HOST_HW_PORTGROUP_NAME 						("HOST_HW_PORTGROUP_NAME"),
		HOST_HW_PORTGROUP_VLAND 					("HOST_HW_PORTGROUP_VLAND"),
		HOST_HW_STORAGE_ADAPTER_TYPE 				("HOST_HW_STORAGE_ADAPTER_TYPE"),
		HOST_HW_STORAGE_ADAPTER_SAN_ID 				("HOST_HW_STORAGE_ADAPTER_SAN_ID"),
		HOST_HW_STORAGE_ADAPTER_DEVICE 				("HOST_HW_STORAGE_ADAPTER_DEVICE"),
		HOST_HW_NET_ADAPTERS_VENDOR					("HOST_HW_NET_ADAPTERS_VENDOR"),
		HOST_HW_NET_ADAPTERS_VENDORID				("HOST_HW_NET_ADAPTERS_VENDORID"),
		HOST_HW_NET_ADAPTERS_READ_SPEED				("HOST_HW_NET_ADAPTERS_READ_SPEED"),
		HOST_HW_NET_ADAPTERS_WRITE_SPEED			("HOST_HW_NET_ADAPTERS_WRITE_SPEED"),
		HOST_HW_NET_ADAPTERS_PCI_PATH 				("HOST_HW_NET_ADAPTERS_PCI_PATH"),
		HOST_HW_NET_NAME 							("HOST_HW_NET_NAME"),
		HOST_HW_NET_DESC 							("HOST_HW_NET_DESC"),
		HOST_HW_NIC_DEVICE 							("HOST_HW_NIC_DEVICE"),
		HOST_HW_NIC_DNS 							("HOST_HW_NIC_DNS"),
		HOST_HW_NIC_GATEWAY 						("HOST_HW_NIC_GATEWAY"),
		HOST_HW_NIC_IPADDRESS 						("HOST_HW_NIC_IPADDRESS"),
		HOST_HW_NIC_MACADDRESS 						("HOST_HW_NIC_MACADDRESS"),
		HOST_HW_NIC_VLAN 							("HOST_HW_NIC_VLAN"),
		HOST_HW_NIC_MTU								("HOST_HW_NIC_MTU"),	
		HOST_HW_NET_ADAPTERS_NAME 					("HOST_HW_NET_ADAPTERS_NAME"),	
		HOST_HW_NET_ADAPTERS_RATE 					("HOST_HW_NET_ADAPTERS_RATE"),
		HOST_HW_NET_ADAPTERS_MACADDRESS 			("HOST_HW_NET_ADAPTERS_MACADDRESS"),
		HOST_HW_NET_ADAPTERS_IPV4 					("HOST_HW_NET_ADAPTERS_IPV4"),	
		HOST_HW_NET_ADAPTERS_IPV6 					("HOST_HW_NET_ADAPTERS_IPV6"),			
		HOST_HW_NET_ADAPTERS_STATE 					("HOST_HW_NET_ADAPTERS_STATE"),	
		HOST_SW_DNS_NAME 							("HOST_SW_DNS_NAME"),
		HOST_SW_DNS_ROUTE_NAME 						("HOST_SW_DNS_ROUTE_NAME"),
		HOST_SW_DNS_ROUTE_DOMAIN 					("HOST_SW_DNS_ROUTE_DOMAIN"),
		HOST_SW_DNS_ROUTE_DHCP_ENABLED 				("HOST_SW_DNS_ROUTE_DHCP_ENABLED"),
		HOST_SW_DNS_ROUTE_PRE_SERVER 				("HOST_SW_DNS_ROUTE_PRE_SERVER"),
		HOST_SW_DNS_ROUTE_ALT_SERVER 				("HOST_SW_DNS_ROUTE_ALT_SERVER"),	
		HOST_SW_DNS_ROUTE_CONSOLE_GATE 				("HOST_SW_DNS_ROUTE_CONSOLE_GATE"),
		HOST_SW_DNS_ROUTE_KERNEL_GATE 				("HOST_SW_DNS_ROUTE_KERNEL_GATE"),
		HOST_SW_VM_START_STOP_AUTO_ENABLED 			("HOST_SW_VM_START_STOP_AUTO_ENABLED"),
		HOST_SW_VM_START_DELAY_SEC 					("HOST_SW_VM_START_DELAY_SEC"),	
		HOST_SW_VM_STOP_DELAY_SEC 					("HOST_SW_VM_STOP_DELAY_SEC"),
		HOST_SW_VM_STOP_ACTION 						("HOST_SW_VM_STOP_ACTION"),	
		HOST_SW_VM_START_STOP_AUTO_TOTAL 			("HOST_SW_VM_START_STOP_AUTO_TOTAL"),	
		HOST_SW_VM_START_ORDER 						("HOST_SW_VM_START_ORDER"),	
		HOST_SW_RES_ALLOC_NAME 						("HOST_SW_RES_ALLOC_NAME"),	
		HOST_SW_RES_ALLOC_PARENT 					("HOST_SW_RES_ALLOC_PARENT"),	
		HOST_SW_RES_ALLOC_KEY 						("HOST_SW_RES_ALLOC_KEY"),
		HOST_SW_RES_ALLOC_CPU_RESERVATION_MHZ 		("HOST_SW_RES_ALLOC_CPU_RESERVATION_MHZ"),
		HOST_SW_RES_ALLOC_CPU_LIMIT_MHZ 			("HOST_SW_RES_ALLOC_CPU_LIMIT_MHZ"),	
		HOST_SW_RES_ALLOC_CPU_SHARES 				("HOST_SW_RES_ALLOC_CPU_SHARES"),
		HOST_SW_RES_ALLOC_CPU_EXPAND 				("HOST_SW_RES_ALLOC_CPU_EXPAND"),	
		HOST_SW_RES_ALLOC_MEM_RESERVATION_MB		("HOST_SW_RES_ALLOC_MEM_RESERVATION_MB"),
		HOST_SW_RES_ALLOC_MEM_LIMIT_MB 				("HOST_SW_RES_ALLOC_MEM_LIMIT_MB"),
		HOST_SW_RES_ALLOC_MEM_SHARES 				("HOST_SW_RES_ALLOC_MEM_SHARES"),
		HOST_SW_RES_ALLOC_MEM_EXPAND 				("HOST_SW_RES_ALLOC_MEM_EXPAND"),
		HOST_SW_RES_ALLOC_DESC 						("HOST_SW_RES_ALLOC_DESC"),
		HOST_SW_RES_ALLOC_TYPE 						("HOST_SW_RES_ALLOC_TYPE"),
		HOST_SW_RES_ALLOC_SUBTYPE 					("HOST_SW_RES_ALLOC_SUBTYPE"),	
		HOST_SW_RES_ALLOC_STATE 					("HOST_SW_RES_ALLOC_STATE"),
		HOST_SW_RES_ALLOC_INSTALL_DATE 				("HOST_SW_RES_ALLOC_INSTALL_DATE"),	
		HOST_SW_RES_ALLOC_SYS_NAME 					("HOST_SW_RES_ALLOC_SYS_NAME"),	
		HOST_SW_RES_ALLOC_LAST_UPDATED 				("HOST_SW_RES_ALLOC_LAST_UPDATED"),	
		HOST_SW_RES_ALLOC_LABEL 					("HOST_SW_RES_ALLOC_LABEL"),	
		HOST_SW_RES_ALLOC_DATA_ROOT 				("HOST_SW_RES_ALLOC_DATA_ROOT"),	
		HOST_SW_RES_ALLOC_VIRTUAL_PATH 				("HOST_SW_RES_ALLOC_VIRTUAL_PATH"),	
		HOST_SW_RES_ALLOC_MAX_MAC_ADDR 				("HOST_SW_RES_ALLOC_MAX_MAC_ADDR"),		
		HOST_SW_RES_ALLOC_MIN_MAC_ADDR 				("HOST_SW_RES_ALLOC_MIN_MAC_ADDR"),	
		HOST_SW_SECURITY_LABEL 						("HOST_SW_SECURITY_LABEL"),	
		HOST_SW_SECURITY_ENABLED 					("HOST_SW_SECURITY_ENABLED"),	
		HOST_SW_SECURITY_IN_PORTS 					("HOST_SW_SECURITY_IN_PORTS"),	
		HOST_SW_SECURITY_OUT_PORTS 					("HOST_SW_SECURITY_OUT_PORTS"),
		HOST_SW_SECURITY_PROTOCOLS 					("HOST_SW_SECURITY_PROTOCOLS"),
		HOST_NETWORK_VNIC 							("HOST_NETWORK_VNIC"),	
		HOST_NETWORK_CONSOLE_VNIC 					("HOST_NETWORK_CONSOLE_VNIC"),	
		HOST_PRODUCT_LINE_ID 						("HOST_PRODUCT_LINE_ID"),	
		HOST_SW_LIC_FEATURE_LIC_TYPE 				("HOST_SW_LIC_FEATURE_LIC_TYPE"),
		HOST_SW_LIC_FEATURE_FILE_AVAILABLE 			("HOST_SW_LIC_FEATURE_FILE_AVAILABLE"),	
		HOST_SW_LIC_FEATURE_SERVER_AVAILABLE 		("HOST_SW_LIC_FEATURE_SERVER_AVAILABLE"),
		HOST_SW_LIC_FEATURE_LIC_SERVER 				("HOST_SW_LIC_FEATURE_LIC_SERVER"),	
		HOST_SW_LIC_FEATURE_NAME 					("HOST_SW_LIC_FEATURE_NAME"),	
		HOST_SW_LIC_FEATURE_LIC_STATE 				("HOST_SW_LIC_FEATURE_LIC_STATE"),
		HOST_SW_LIC_FEATURE_FEA_STATE 				("HOST_SW_LIC_FEATURE_FEA_STATE"),
		HOST_SW_LIC_FEATURE_REQUIRED 				("HOST_SW_LIC_FEATURE_REQUIRED"),
		HOST_SW_LIC_FEATURE_AVAILABLE 				("HOST_SW_LIC_FEATURE_AVAILABLE"),
		HOST_SW_LIC_FEATURE_TOTAL 					("HOST_SW_LIC_FEATURE_TOTAL"),
		HOST_SW_LIC_FEATURE_COMPANY_NAME 			("HOST_SW_LIC_FEATURE_COMPANY_NAME"),	
		HOST_SW_LIC_FEATURE_ISSUER_NAME 			("HOST_SW_LIC_FEATURE_ISSUER_NAME"),
		HOST_SW_LIC_FEATURE_EXPIRES_DATE 			("HOST_SW_LIC_FEATURE_EXPIRES_DATE"),	
		HOST_SW_LIC_FEATURE_SOCKETS 				("HOST_SW_LIC_FEATURE_SOCKETS"),	
		HOST_SW_LIC_FEATURE_PRODUCT_CODE 			("HOST_SW_LIC_FEATURE_PRODUCT_NAME"),	
		HOST_SW_LIC_FEATURE_SERIAL 					("HOST_SW_LIC_FEATURE_SERIAL"),	
		HOST_SW_LIC_FEATURE_VERSION 				("HOST_SW_LIC_FEATURE_VERSION"),	
		HOST_SW_LIC_FEATURE_RESTRICTED_CONNECTION 	("HOST_SW_LIC_FEATURE_RESTRICTED_CONNECTION"),	
		HOST_SW_LIC_FEATURE_RESTRICTED_POOL_STORAGE ("HOST_SW_LIC_FEATURE_RESTRICTED_POOL_STORAGE"),
		HOST_SW_LIC_FEATURE_RESTRICTED_POOL 		("HOST_SW_LIC_FEATURE_RESTRICTED_POOL"),	
		HOST_SW_LIC_FEATURE_RESTRICTED_VLAN 		("HOST_SW_LIC_FEATURE_RESTRICTED_VLAN"),	
		HOST_SW_PATCH_NAME 							("HOST_SW_PATCH_NAME"),
		HOST_SW_PATCH_APPLIED 						("HOST_SW_PATCH_APPLIED"),
		HOST_SW_PATCH_APPLIED_DATE 					("HOST_SW_PATCH_APPLIED_DATE"),
		HOST_SW_PATCH_HOST 							("HOST_SW_PATCH_HOST"),		
		HOST_SW_PATCH_DESCRIPTION 					("HOST_SW_PATCH_DESCRIPTION"),	
		HOST_SW_PATCH_POOL_APPLIED 					("HOST_SW_PATCH_POOL_APPLIED"),	
		HOST_SW_PATCH_VERSION 						("HOST_SW_PATCH_VERSION"),
		HOST_API_VERSION 							("HOST_API_VERSION"),
		HOST_OS_NAME 								("HOST_OS_NAME"),
		HOST_HW_VMM_AGENT 										("HOST_HW_VMM_AGENT"),
		VM_NAME 									("VM_NAME"),
		VM_UUID 									("VM_UUID"),
		VM_DESCRIPTION 								("VM_DESCRIPTION"),
		/**
		 * Here getKey returns VERSION, without the VM_ prefix of the constant name.
		 */
		VM_VERSION 									("VERSION"),
		VM_IS_MANAGED 								("VM_IS_MANAGED"),
		VM_GUEST_OS 								("VM_GUEST_OS"),
		VM_NUM_CPU 									("VM_NUM_CPU"),
		VM_MEM_SIZE_MB 								("VM_MEM_SIZE_MB"),
		VM_IP_ADDRESS 								("VM_IP_ADDRESS"),
		VM_DNS_NAME 								("VM_DNS_NAME"),
		VM_POWER_STATE 								("VM_POWER_STATE"),
		VM_STORAGE_CAP_KB 							("VM_STORAGE_CAP_KB"),
		VM_TOOLS 									("VM_TOOLS"),
		VM_TOOLS_VERSION 							("VM_TOOLS_VERSION"),
		VM_GUEST_STATE 								("VM_GUEST_STATE"),
		VM_HOST_NAME 								("VM_HOST_NAME"),
		VM_ACTIVE_TASKS 							("VM_ACTIVE_TASKS"),
		VM_CPU_USAGE_MHZ 							("VM_CPU_USAGE_MHZ"),
		VM_MEM_USAGE_MB 							("VM_MEM_USAGE_MB"),
		VM_MEM_USED_MB								("VM_MEM_USED_MB"),
		VM_MEM_PERCENT_USED_BY						("VM_MEM_PERCENT_USED_BY"),		
		VM_MEM_OVERHEAD 							("VM_MEM_OVERHEAD"),		
		VM_GUEST_MEM_USAGE_MB 						("VM_GUEST_MEM_USAGE_MB"),
		VM_BOOT_TIME 								("VM_BOOT_TIME"),
		VM_SUSPEND_TIME 							("VM_SUSPEND_TIME"),
		VM_NUM_ACTIVE_MKS 							("VM_NUM_ACTIVE_MKS"),
		VM_CONFIG_GUEST_ID 							("VM_CONFIG_GUEST_ID"),
		VM_PROCESSOR_NO 							("VM_PROCESSOR_NO"),
		VM_CREATION_TIME 							("VM_CREATION_TIME"),
		VM_CONSOLE_HOST_ADDRESS 					("VM_CONSOLE_HOST_ADDRESS"),
		VM_CONSOLE_ID 								("VM_CONSOLE_ID"),
		VM_CONSOLE_AUTH_PORT 						("VM_CONSOLE_AUTH_PORT"),
		VM_CONSOLE_PATH 							("VM_CONSOLE_PATH"),
		VM_CONSOLE_TICKET 							("VM_CONSOLE_TICKET"),
		VM_CONSOLE_DATACENTER 						("VM_CONSOLE_DATACENTER"),
		VM_CONSOLE_TOKEN 							("VM_CONSOLE_TOKEN"),
		VM_CONSOLE_HOST_REMOTE_CONNECT_PORT			("VM_CONSOLE_HOST_REMOTE_CONNECT_PORT"),
		VM_CONSOLE_HOST_DOMAIN						("VM_CONSOLE_HOST_DOMAIN"),
		VM_CONSOLE_UUID								("VM_CONSOLE_UUID"),
		VM_CONSOLE_NAME								("VM_CONSOLE_NAME"),
		VM_CONSOLE_PROTOCOL							("VM_CONSOLE_PROTOCOL"),
		VM_DISK_NAME 								("VM_DISK_NAME"),
		VM_DISK_CAPACITY_BY 						("VM_DISK_CAPACITY_BY"),
		VM_DISK_PATH 								("VM_DISK_PATH"),
		VM_DISK_FREE_SPACE_BY 						("VM_DISK_FREE_SPACE_BY"),
		VM_DISK_ID 									("VM_DISK_ID"),
		VM_DISK_CONTROLLER 							("VM_DISK_CONTROLLER"),
		VM_DISK_ACCESS 								("VM_DISK_ACCESS"),
		VM_DISK_BLOCK_SIZE_BYTES 					("VM_DISK_BLOCK_SIZE_BYTES"),
		VM_DISK_NO_BLOCKS 							("VM_DISK_NO_BLOCKS"),
		VM_NIC_NETWORK 								("VM_NIC_NETWORK"),
		VM_NIC_MACADDRESS							("VM_NIC_MACADDRESS"),
		VM_NIC_IPADDRESS 							("VM_NIC_IPADDRESS"),		
		VM_NIC_CONNECTED 							("VM_NIC_CONNECTED"),
		VM_NIC_DEVICE								("VM_NIC_DEVICE"),
		VM_NIC_STATUS_CODE							("VM_NIC_STATUS_CODE"),
		VM_NIC_STATUS_DETAIL						("VM_NIC_STATUS_DETAIL"),
		VM_NIC_MTU									("VM_NIC_MTU"),
		VM_NIC_READ_SPEED							("VM_NIC_READ_SPEED"),
		VM_NIC_WRITE_SPEED							("VM_NIC_WRITE_SPEED"),
		VM_VBD_DEVICE								("VM_VBD_DEVICE"),
		VM_VBD_STATUS_CODE							("VM_VBD_STATUS_CODE"),
		VM_VBD_STATUS_DETAIL						("VM_VBD_STATUS_DETAIL"),
		VM_VBD_USER_DEVICE							(" VM_VBD_USER_DEVICE"),
		VM_VBD_TYPE									(" VM_VBD_TYPE"),
		VM_VBD_READ_SPEED							("VM_VBD_READ_SPEED"),
		VM_VBD_WRITE_SPEED							("VM_VBD_WRITE_SPEED"),
		VM_VBD_BOOTABLE								("VM_VBD_BOOTABLE"),
		VM_VDI_LOCATION								("VM_VDI_LOCATION"),
		VM_VDI_NAME									("VM_VDI_NAME"),
		VM_VDI_DESC									("VM_VDI_DESC"),
		VM_VDI_VIRTUAL_SIZE_BY						("VM_VDI_VIRTUAL_SIZE_BY"),
		VM_VDI_STORAGE_CAPACITY_BY					("VM_VDI_STORAGE_CAPACITY_BY"),
		VM_VDI_IS_READ_ONLY							("VM_VDI_IS_READ_ONLY"),
		VM_VDI_IS_SHARABLE							("VM_VDI_IS_SHARABLE"),
		VM_VDI_IS_MANAGED							("VM_VDI_IS_MANAGED"),
		VM_VLAN_TAG									("VM_VLAN_TAG"),
		VM_NOTES									("VM_NOTES"),
		VM_HEARTBEAT								("VM_HEARTBEAT"),
		TASK_NAME 									("TASK_NAME"),
		TASK_TARGET 								("TASK_TARGET"),
		TASK_STATUS 								("TASK_STATUS"),
		TASK_INITIATOR 								("TASK_INITIATOR"),
		TASK_QUEUE_TIME 							("TASK_QUEUE_TIME"),
		TASK_START_TIME 							("TASK_START_TIME"),
		TASK_END_TIME 								("TASK_END_TIME"),
		TASK_ERROR_MSG 								("TASK_ERROR_MSG"),
		ALARM_NAME 									("ALARM_NAME"),
		ALARM_DEFINED_IN 							("ALARM_DEFINED_IN"),
		ALARM_DESCRIPTION 							("ALARM_DESCRIPTION"),
		ALARM_TRIGGERED_OBJECT	 					("ALARM_TRIGGERED_OBJECT"),
		ALARM_STATUS 								("ALARM_STATUS"),
		ALARM_TRIGGERED_TIME 						("ALARM_TRIGGERED_TIME"),
		DATACENTER_NAME 							("DATACENTER_NAME"),
		DATACENTER_NUM_VM 							("DATACENTER_NUM_VM"),
		DATACENTER_NUM_HOST 						("DATACENTER_NUM_HOST"),
		CLUSTER_NAME 								("CLUSTER_NAME"),
		CLUSTER_DRS_ENABLED							("CLUSTER_DRS_ENABLED"),
		CLUSTER_HA_ENABLED							("CLUSTER_HA_ENABLED"),
		CLUSTER_CPU_RES_MHZ							("CLUSTER_CPU_RES_MHZ"),
		CLUSTER_MEMORY_BY							("CLUSTER_MEMORY_BY"),
		CLUSTER_NUM_HOST							("CLUSTER_NUM_HOST"),
		CLUSTER_PROCESSORS							("CLUSTER_PROCESSORS"),
		CLUSTER_NUM_VM 								("CLUSTER_NUM_VM"),		
		CLUSTER_MIGRATIONS 							("CLUSTER_MIGRATIONS"),	
		CLUSTER_HOST_GROUP							("CLUSTER_HOST_GROUP"),
		CLUSTER_RESERVE								("CLUSTER_RESERVE"),
		CLUSTER_RESERVE_STATE						("CLUSTER_RESERVE_STATE"),
		CLUSTER_NODES								("CLUSTER_NODES"),
		RESOURCE_POOL_NAME 							("RESOURCE_POOL_NAME"),
		RESOURCE_POOL_CPU_USAGE_MHZ 				("RESOURCE_POOL_CPU_USAGE_MHZ"),
		RESOURCE_POOL_RES_CPU_USAGE_MHZ 			("RESOURCE_POOL_RES_CPU_USAGE_MHZ"),
		RESOURCE_POOL_MAX_CPU_USAGE_MHZ 			("RESOURCE_POOL_MAX_CPU_USAGE_MHZ"),
		RESOURCE_POOL_VMRES_CPU_USAGE_MHZ 			("RESOURCE_POOL_VMRES_CPU_USAGE_MHZ"),
		RESOURCE_POOL_MEM_USAGE_BY 					("RESOURCE_POOL_MEM_USAGE_BY"),
		RESOURCE_POOL_MAX_MEM_USAGE_BY 				("RESOURCE_POOL_MAX_MEM_USAGE_BY"),	
		RESOURCE_POOL_RES_MEM_USAGE_BY 				("RESOURCE_POOL_RES_MEM_USAGE_BY"),
		RESOURCE_POOL_VMRES_MEM_USAGE_BY 			("RESOURCE_POOL_VMRES_MEM_USAGE_BY"),
		RESOURCE_POOL_PARENT 						("RESOURCE_POOL_PARENT"),	
		EVENT_DESCRIPTION 							("EVENT_DESCRIPTION"),		
		EVENT_TIME 									("EVENT_TIME"),
		EVENT_USER 									("EVENT_USER"),		
		EVENT_TYPE									("EVENT_TYPE"),			
		VIRTUALIZATION_UNIT_GUID					("VIRTUALIZATION_UNIT_GUID");
		
		/**
		 * The key is stored through the public setKey, so a later call to that setter replaces it
		 * for every holder of the constant.
		 */
		KeyNamesEnum(String key){
			this.setKey(key);
		}

		private String key;

		public String getKey() {
			return key;
		}//end getKey()

		public void setKey(String key) {
			this.key = key;
		}//end setKey()
		
	}//end KeyNamesEnum

	// Topic Keys.
	public final static String KEY_HOSTSYSTEM = "HOSTSYSTEM";
	/**
	 * Nothing here links these topic keys to CollectionTopicsEnum or to KeyNamesEnum. Some keys
	 * contain spaces, as in HOSTSYSTEM PROCESSORS, while others run words together, as in
	 * VIRTUALMACHINENETWORKING, so they match only as written.
	 */
	public final static String KEY_HOSTSYSTEM_PROCESSORS = "HOSTSYSTEM PROCESSORS";
	public final static String KEY_DATASTORE = "DATASTORE";
	public final static String KEY_NETWORK = "NETWORK";
	/**
	 * KEY_HOSTSYSTEM, KEY_DATASTORE, KEY_NETWORK, KEY_VIRTUAL_MACHINE, KEY_DATACENTER,
	 * KEY_RESOURCE_POOL and KEY_CLUSTER each equal the matching OBJ_TYPE_ value upper-cased. For
	 * example, VirtualMachine becomes VIRTUALMACHINE, which needs toUpperCase(Locale.ROOT) to hold
	 * under every default locale.
	 */
	public final static String KEY_VIRTUAL_MACHINE = "VIRTUALMACHINE";
	public final static String KEY_VIRTUAL_MACHINE_NETWORKING = "VIRTUALMACHINENETWORKING";
	public final static String KEY_NETWORKING = "NETWORKING";
	public final static String KEY_STORAGE_ADAPTERS = "STORAGE ADAPTERS";
	public final static String KEY_NETWORK_ADAPTERS = "NETWORK ADAPTERS";
	public final static String KEY_PORT_GROUPS = "PORT GROUPS";
	public final static String KEY_ROOT_DEVICE_STATUS = "ROOT DEVICE";
	public final static String KEY_ROOT_DEVICE_OPERATIONS = "ROOT DEVICE OPERATIONS";
	public final static String KEY_VMS_START_STOP = "VMS START STOP";
	public final static String KEY_LICENSE_FEATURES = "LICENSE FEATURES";						
	public final static String KEY_SOFWARE_UPDATES = "SOFTWARE UPDATES";
	public final static String KEY_LICENSE_ADD_ONS = "LICENSE ADD ONS";
	public final static String KEY_EVENTS = "EVENTS";
	public final static String KEY_TASKS = "TASKS";
	public final static String KEY_ALARMS_TRIGGERED = "ALARMS TRIGGERED";
	public final static String KEY_ALARMS_DEFINITION = "ALARMS DEFINITION";
	public final static String KEY_RESOURCE_ALLOC = "RESOURCE ALLOC";
	public final static String KEY_RESOURCE_ALLOC_DRILL = "RESOURCE ALLOC DRILL";
	public final static String KEY_SECURITY_PROFILE = "SECURITY PROFILE";
	public final static String KEY_DATACENTER = "DATACENTER";
	public final static String KEY_CLUSTER = "CLUSTERCOMPUTERESOURCE";
	public final static String KEY_RESOURCE_POOL = "RESOURCEPOOL";
	public final static String KEY_VM_DISKS = "VM DISKS";
	public final static String KEY_VM_NICS = "VM NICS";
	public final static String KEY_RESOURCE_TYPE = "RESOURCE TYPE";
	public final static String KEY_RESOURCE_TYPE_DRILL = "RESOURCE TYPE DRILL";
	public final static String KEY_VIRTUAL_SERVICE_SETTINGS = "VIRTUAL SERVICE SETTINGS";
	
	// Virtualization - Vmware SDK Path
	public static final String VMWARE_SDK_PATH ="/sdk";
	
	// Vmware API reference type
	public static final String VMWARE_API_TYPE_HOST ="HostAgent";
	/**
	 * VMWARE_API_TYPE_VC has the same text as OBJ_TYPE_VIRTUAL_CENTER. HostAgent matches no object
	 * type string here.
	 */
	public static final String VMWARE_API_TYPE_VC ="VirtualCenter";
	
	// Vmware Protocols
	public static final int HTTPS_PROTOCOL = 1;
	/**
	 * Protocols appear both as int codes, HTTPS 1 and HTTP 2, and as lowercase scheme strings.
	 * Nothing here maps one form to the other.
	 */
	public static final int HTTP_PROTOCOL = 2;
	public static final String HTTP_PROTOCOL_STRING = "http";
	public static final String HTTPS_PROTOCOL_STRING = "https";
	
	// VMware Operation Constants
	public static final String OPERATION_CONFIG = "config";
	/**
	 * These equal the operationType texts in VsiOperationType: power for the power and reboot
	 * entries, and config for OPERATION_RENAME_VM.
	 */
	public static final String OPERATION_POWER = "power";
	
	// Server Connection Constants
	public static final int DEFAULT_REFERENCE_TYPE = 0;
	/**
	 * VMware codes run from 100 to 106, Xen codes are 200 and 201, and Microsoft codes run from
	 * 300 to 302, so the hundreds digit gives the platform. DEFAULT_REFERENCE_TYPE at 0 lies
	 * outside all three ranges.
	 */
	public static final int VMWARE_ESX_SERVER = 100;
	public static final int VMWARE_VIRTUAL_CENTER = 101;
	public static final int VMWARE_DATACENTER = 102;
	public static final int VMWARE_COMPUTE_RESOURCE = 103;	
	public static final int VMWARE_CLUSTER_COMPUTE_RESOURCE = 104;
	public static final int VMWARE_RESOURCE_POOL = 105;	
	public static final int VMWARE_VIRTUAL_MACHINE = 106;
	
	// Xen Connection
	public final static int XEN_SERVER = 200;
	public final static int XEN_VIRTUAL_MACHINE = 201;
	
	// Microsoft Connection
	public final static int MICROSOFT_SYSTEM_CENTER = 300;
	public final static int MICROSOFT_HYPERV = 301;
	public final static int MICROSOFT_VIRTUAL_MACHINE = 302;
	
	// Connection constants
	public static final int CONNECTION_TIMEOUT_SECS = 180;
	/**
	 * The timeout of 180 seconds is three minutes, or 180000 where milliseconds are wanted. The
	 * connection states are plain ints from 0 to 3, so nothing rejects other values.
	 */
	public static final int CONNECTION_STATE_UNAVAILABLE = 0;
	public static final int CONNECTION_STATE_INPROGRESS = 1;
	public static final int CONNECTION_STATE_PASSED = 2;
	public static final int CONNECTION_STATE_FAILED = 3;

	// Locale
	public static final String LOCALE_EN = "en";
	/**
	 * The EN, JA and ZH suffixes tie the locale, LCID_, ENCODING_ and HOSTING_MACHINE_ constants
	 * together by name only.
	 */
	public static final String LOCALE_JA = "ja";
	public static final String LOCALE_ZH = "zh";

	//Locale
	public static final int LCID_EN = 1033;
	public static final int LCID_JA = 1041;
	public static final int LCID_ZH = 2052;

	//Encoding
	public static final String ENCODING_EN = "Cp1252";
	/**
	 * These are Java charset names. Charset.forName throws, and new String(bytes, name) throws
	 * UnsupportedEncodingException, if the runtime lacks the charset.
	 */
	public static final String ENCODING_JA = "SJIS";
	public static final String ENCODING_ZH = "GBK";

	//Hosting Machine
	public static final int[] HOSTING_MACHINE_JA = {
		12507, 12473, 12488, 32, 12467, 12531, 12500, 12517, 12540, 12479, 12540, 32, 12471, 12473, 12486, 12512
	};
	
	/**
	 * Each locale has its own HOSTING_MACHINE_ array with a different length, 16 values for JA, 7
	 * for ZH and 23 for EN, so code must not assume a fixed size.
	 */
	public static final int[] HOSTING_MACHINE_ZH = {
		23487, 20027, 35745, 31639, 26426, 31995, 32479
	};

	/**
	 * final fixes only the array reference, so a write to an element changes it for every reader,
	 * while clone() gives a private copy.
	 */
	public static final int[] HOSTING_MACHINE_EN = {
		72, 111, 115, 116, 105, 110, 103, 32, 67, 111, 109, 112, 117, 116, 101, 114, 32, 83, 121, 115, 116, 101, 109
	};

	// HYPERV Errors
	public static final String HYPERV_ACCESS_DENIED = "Access is denied";
	/**
	 * Messages and codes are separate Strings, so equals or contains against them is exact and
	 * case-sensitive, including the final period of the logon message.
	 */
	public static final String HYPERV_LOGON_FAILURE = "The attempted logon is invalid. This is either due to a bad username or authentication information.";
	/**
	 * This message contains the same text as HYPERV_INVALID_DOMAIN_CODE, so a search for that code
	 * also finds this message.
	 */
	public static final String HYPERV_INVALID_DOMAIN = "Message not found for errorCode: 0x800703FA";
	/**
	 * These codes are hex text with uppercase digits. Integer.toHexString gives lowercase, such as
	 * c000006d, which does not equal hYPERV_LOGON_FAILURE_CODE's 0xC000006D, so any formatting
	 * must match the case and the 0x prefix.
	 */
	public static final String HYPERV_ACCESS_DENIED_CODE = "0x80070005";
	public static final String hYPERV_LOGON_FAILURE_CODE  = "0xC000006D";
	public static final String HYPERV_INVALID_DOMAIN_CODE = "0x800703FA";
	/**
	 * The VMM codes are decimal text, so an int error number needs String.valueOf before it can be
	 * compared with them.
	 */
	public static final String VMM_INVALID_CREDS_CODE = "1604";
	public static final String VMM_INVALID_DOMAIN_CODE = "1605";

	// Error Codes Constants
	public static final int VSI_GENERAL_ERROR = -1;
	/**
	 * VSI_GENERAL_ERROR is -1 and VSI_OK is 0, and the failures run from 1 to 27 without gaps. A
	 * test of code > VSI_OK picks out the numbered failures, while code != VSI_OK also catches -1.
	 */
	public static final int VSI_OK = 0;
	public static final int VSI_LOGIN_FAILED = 1;
	public static final int VSI_INVALID_CONNECTION_TYPE = 2;
	public static final int VSI_INVALID_PROTOCOL = 3;
	public static final int VSI_CONNECTION_FAILURE = 4;
	public static final int VSI_CONNECTION_MISMATCH_FAILURE = 5;
	public static final int VSI_DISCOVER_GENERAL_FAILURE = 6;
	public static final int VSI_CONNECTION_NOT_FOUND = 7;
	public static final int VSI_CONNECTION_NO_SERVICE_MANAGER = 8;
	public static final int VSI_COLLECTION_GENERAL_ERROR = 9;
	public static final int VSI_COLLECTION_INVALID_OBJECT_TYPE = 10;
	public static final int VSI_COLLECTION_TOPIC_NOT_FOUND = 11;
	public static final int VSI_INVALID_QUERY_OBJECT_ID = 12;
	public static final int VSI_COLLECTION_ENTITY_NOT_FOUND = 13;
	public static final int VSI_INVALID_USERNAME = 14;
	public static final int VSI_INVALID_PASSWORD = 15;
	public static final int VSI_CONNECTION_ATTEMPT_TIMEOUT = 16;
	public static final int VSI_CONNECTION_NO_PERMISSION = 17;
	public static final int VSI_OPERATION_NOT_SUPPORTED = 18;
	/**
	 * A bad power state has two numbers: 19 for collection and 21 for operations.
	 */
	public static final int VSI_COLLECTION_INVALID_POWER_STATE = 19;
	public static final int VSI_VIRTUAL_OBJECT_NOT_FOUND = 20;
	public static final int VSI_OPERATION_INVALID_POWER_STATE = 21;
	public static final int VSI_OPERATION_HOST_NOT_RESPONDING = 22;
	public static final int VSI_OPERATION_NOT_IN_MAINTENANCE = 23;	
	public static final int VSI_AUTHORIZATION_GENERAL_FAILURE = 24;
	public static final int VSI_ATTEMPT_SLAVE_CONNECT_FAILURE = 25;
	public static final int VSI_OPERATION_ALREADY_IN_PROGRESS = 26;
	public static final int VSI_HYPERV_TERMINAL_SERVICE_NOT_AVAILABLE = 27;

	// Collection status
	public static final int STATUS_OK = 0;
	/**
	 * Status codes 0 to 6 are a separate set from the error codes, though both use 0 for success.
	 * Codes 2 to 4 correspond by name to the three power state strings.
	 */
	public static final int STATUS_NOT_RESPONDING = 1;
	public static final int STATUS_VM_POWER_ON = 2;
	public static final int STATUS_VM_POWER_OFF = 3;
	public static final int STATUS_VM_POWER_SUSPENDED = 4;
	public static final int STATUS_VM_UNKNOWN = 5;
	public static final int STATUS_VM_IN_USE = 6;

	// defaults
	public static final int DEFAULT_PROTOCOL = HTTPS_PROTOCOL;
	/**
	 * The defaults pair HTTPS, code 1, with port 443. DEFAULT_PROTOCOL is copied from
	 * HTTPS_PROTOCOL at compile time, so it follows any change to HTTPS_PROTOCOL only after
	 * recompiling.
	 */
	public static final int DEFAULT_PORT = 443;	
	public static final int DEFAULT_MAX_HISTORY_RECORDS = 100;
}//end VSIConstantsInterface
