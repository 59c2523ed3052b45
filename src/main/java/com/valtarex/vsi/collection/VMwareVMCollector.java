/*
 * Collects inventory and status data about one VMware virtual machine and stores it in the
 * inherited queryObject's property map. The constructor resolves the machine by UUID into
 * mngObjRef, and every later query targets that reference through the inherited srvMngr.
 * collectData runs one private collector per requested topic; each collector issues a
 * property-collector query, reshapes the result into PropertyMap entries and sets or merges them
 * under keys such as "VM DISKS", "DATASTORE" or "VM NICS". getStatus writes a power-status code
 * under "ROOT DEVICE". The console collector reuses that code after temporarily swapping srvMngr
 * for an action-mode manager, which it logs out and replaces before returning.
 */
package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.ConnectionFactory;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VMwareServiceManager;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.utils.SearchByProperty;
import com.valtarex.vsi.utils.Validation;
import com.vmware.vim25.ArrayOfGuestDiskInfo;
import com.vmware.vim25.ArrayOfGuestNicInfo;
import com.vmware.vim25.ArrayOfVirtualMachineFileLayoutExFileInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.GuestDiskInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VirtualMachineFileLayoutExFileInfo;
import com.vmware.vim25.VirtualMachinePowerState;

import java.rmi.RemoteException;
import java.util.ArrayList;

public class VMwareVMCollector extends VMwareEntityCollector
{

   /**
    * Prefix for every trace context in this class, built from the simple class name, so it reads
    * "VSI-VMwareVMCollector::". The constructor also stores it as collectorType.
    */
   private static final String TRACE_CONTEXT = "VSI-" + VMwareVMCollector.class.getSimpleName() + "::";

   /**
    * Binary unit, 1024 * 1024 = 1,048,576 bytes; declared as a long so products like this do not
    * overflow int arithmetic.
    */
   private static final long MEGABYTE = 1024L * 1024L;

   /**
    * 1024^3 = 1,073,741,824 bytes, which fits in a long and also just fits in an int.
    */
   private static final long GIGABYTE = 1024L * 1024L * 1024L;

   private static final long KILOBYTE = 1024L;
   
   /**
    * Property paths on the VirtualMachine managed object: its name, resource pool, configured
    * UUID, datastores and extended file layout.
    */
   private static final String[] vmSpecificDetails = {"name", "resourcePool", "config.uuid", "datastore", "layoutEx.file"};

   /**
    * Binds the collector to one VM: the object id carried by the inherited queryObject is treated
    * as a VM UUID and looked up through the inherited srvMngr.
    */
   public VMwareVMCollector(QueryWrapper qw) throws VsiException
   {
      super(qw);
      mngObjRef = SearchByProperty.findVmByUuid(srvMngr, queryObject
            .getObjectId());
      // A failed lookup aborts construction with VSI_COLLECTION_ENTITY_NOT_FOUND, so every created
      // instance holds a non-null mngObjRef that the collectors below can use without checking.
      if (mngObjRef == null)
      {
         String error = "Did not find Virual machine in VMware System with id: "
               + queryObject.getObjectId();
         Trace.logError(TRACE_CONTEXT + "VMwareVMCollector", error);
         VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_ENTITY_NOT_FOUND);
         throw vsiException;
      }
      collectorType = TRACE_CONTEXT;
   }


   @Override
   public QueryObject collectData() throws VsiException
   {

      Trace.logInfo(TRACE_CONTEXT + "collectData", "About to collectData.");

      ArrayList<VSIConstantsInterface.CollectionTopicsEnum> topics = queryWrapper.getTopics();

      // If TOPIC_HARDWARE_ALL appears anywhere, the list returned by getTopics is cleared in place
      // and reduced to that one entry. For example, [TOPIC_VM_NICS, TOPIC_HARDWARE_ALL] becomes
      // [TOPIC_HARDWARE_ALL], and NICs are not collected because the all-hardware case does not
      // include them.
      if (topics.isEmpty() || topics.contains(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_ALL))
      {
         Trace.logInfo(TRACE_CONTEXT + "collectData", "Topic list was empty or contained TOPIC_HARDWARE_ALL. Will collect all.");
         topics.clear();
         topics.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_ALL);
      }

      for (VSIConstantsInterface.CollectionTopicsEnum i : topics)
      {
         switch (i)
         {
            // All-hardware covers datastores, summary and guest disks only. NICs, console, events,
            // tasks and alarms must be requested as separate topics.
            case TOPIC_HARDWARE_ALL:
               Trace.logInfo(TRACE_CONTEXT + "collectData",
                     "TOPIC_HARDWARE_ALL requested");
               getVMDatastores();
               getVMSummary();
               getVMDisksInfo();
               break;
            case TOPIC_VM_DATASTORE:
               Trace.logInfo(TRACE_CONTEXT + "collectData",
                     "TOPIC_VM_DATASTORE requested");
               getVMDatastores();
               break;
            case TOPIC_VM_SUMMARY:
               Trace.logInfo(TRACE_CONTEXT + "collectData",
                     "TOPIC_VM_SUMMARY requested");
               getVMSummary();
               break;
            case TOPIC_VM_NICS:
               Trace.logInfo(TRACE_CONTEXT + "collectData",
                     "TOPIC_VM_NICS requested");
               getVMNicInfo();
               break;
            case TOPIC_VM_CONSOLE:
               Trace.logInfo(TRACE_CONTEXT + "collectData",
                     "TOPIC_VM_CONSOLE requested");
               getVMConsoleInfo();
               break;
            case TOPIC_VM_DISK:
               Trace.logInfo(TRACE_CONTEXT + "collectData",
                     "TOPIC_VM_DISK requested");
               getVMDisksInfo();
               break;
            // Events, tasks and alarms come from superclass helpers. Their results are stored
            // directly under fixed keys instead of going through a private collector.
            case TOPIC_EVENTS:
               Trace.logInfo(TRACE_CONTEXT + "collectData",
                     "TOPIC_EVENTS requested");
               queryObject.getPropertyMap().setProperty("EVENTS",
                     getEvents());
               break;
            case TOPIC_TASKS:
               Trace.logInfo(TRACE_CONTEXT + "collectData",
                     "TOPIC_TASKS requested");
               queryObject.getPropertyMap().setProperty("TASKS", 
                     getTasks());
               break;
            case TOPIC_ALARMS_DEFINITION:
               Trace.logInfo(TRACE_CONTEXT + "collectData",
                     "TOPIC_ALARMS_DEFINITION requested");
               queryObject.getPropertyMap().setProperty("ALARMS DEFINITION",
                     getAlarms(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_ALARMS_DEFINITION));
               break;
            case TOPIC_ALARMS_TRIGGERED:
               Trace.logInfo(TRACE_CONTEXT + "collectData",
                     "TOPIC_ALARMS_TRIGGERED requested");
               queryObject.getPropertyMap().setProperty("ALARMS TRIGGERED",
                     getAlarms(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_ALARMS_TRIGGERED));
               break;
            // An unhandled topic throws VSI_COLLECTION_TOPIC_NOT_FOUND and stops the loop. Topics
            // already processed stay in queryObject, but the partly filled object is not returned.
            default:
               String error = "Unknown topic requested: " + i;
               Trace.logError(TRACE_CONTEXT + "collectData", error);
               VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_TOPIC_NOT_FOUND);
               throw vsiException;
         }
      }


      return queryObject;
   }


   @Override
   public QueryObject getStatus() throws VsiException
   {
      Trace.logInfo(TRACE_CONTEXT + "getStatus", "About to getStatus.");

      ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr,
            new PropertyFilterSpec[]
            {VMwareDataCollectorFilters.getSimpleFilter(mngObjRef,
                  new String[]
                  {"summary.runtime.powerState"})});

      // Both defaults mean powered off. An empty query result, a non-VirtualMachine object or a
      // missing property therefore still reports STATUS_VM_POWER_OFF; only an error is logged.
      VirtualMachinePowerState vmPowerState = VirtualMachinePowerState.poweredOff;
      int powerStatus = VSIConstantsInterface.STATUS_VM_POWER_OFF;
      if (Validation.isListValid(ocs))
      {
         for (ObjectContent oc : ocs)
         {
            String objType = oc.getObj().getType();
            if ("VirtualMachine".equalsIgnoreCase(objType))
            {
               DynamicProperty[] dProps = oc.getPropSet();
               if (Validation.isListValid(dProps))
               {
                  // If several powerState properties came back, the last one wins, because each
                  // match overwrites vmPowerState.
                  for (DynamicProperty dProp : dProps)
                  {
                     String propName = dProp.getName();
                     if ("summary.runtime.powerState".equals(propName))
                     {
                        vmPowerState = (VirtualMachinePowerState) dProp
                              .getVal();
                     }
                  }
                  // Values are matched by their string form, case-insensitively. Any other value
                  // leaves powerStatus at its previous setting, which starts as
                  // STATUS_VM_POWER_OFF.
                  if ("poweredOn".equalsIgnoreCase(vmPowerState.getValue()))
                  {
                     powerStatus = VSIConstantsInterface.STATUS_VM_POWER_ON;
                  }
                  else if ("suspended".equalsIgnoreCase(vmPowerState.getValue()))
                  {
                     powerStatus = VSIConstantsInterface.STATUS_VM_POWER_SUSPENDED;
                  }
                  else if ("poweredOff".equalsIgnoreCase(vmPowerState.getValue()))
                  {
                     powerStatus = VSIConstantsInterface.STATUS_VM_POWER_OFF;
                  }

                  Trace.logInfo(TRACE_CONTEXT + "getStatus",
                        "Found status for VM: " + vmPowerState.toString());

               }
               else
               {
                  Trace.logError(TRACE_CONTEXT + "getStatus",
                        "Unable to get status for this VM");
               }
            }
            else
            {
               Trace.logError(TRACE_CONTEXT + "getStatus",
                     "Unable to get status for this VM");
            }
         }
      }
      else
      {
         Trace.logError(TRACE_CONTEXT + "getStatus",
               "Unable to get status for this VM");

      }

      queryObject.getPropertyMap().setProperty(
            "ROOT DEVICE", powerStatus);

      return queryObject;
   }


   private void getVMDisksInfo() throws VsiException
   {
      Trace.logInfo(TRACE_CONTEXT + "getVMDisksInfo", "About to getVMDisksInfo");

      ArrayList diskList = new ArrayList();
      ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr,
            new PropertyFilterSpec[]
            {VMwareDataCollectorFilters.getSimpleFilter(mngObjRef,
                  new String[]
                  {"guest.disk"})});

      // Only the first object and its first property are read. This relies on the simple filter
      // asking for this one VM and one path.
      if (Validation.isListValid(ocs)
            && Validation.isListValid(ocs[0].getPropSet()))
      {
         // The property value is cast directly to ArrayOfGuestDiskInfo, so a different value type
         // would throw ClassCastException out of this method.
         ArrayOfGuestDiskInfo aogdi = ((ArrayOfGuestDiskInfo) ocs[0]
               .getPropSet()[0].getVal());
         GuestDiskInfo[] vDiskList = aogdi.getGuestDiskInfo();

         if (Validation.isListValid(vDiskList))
         {
            for (GuestDiskInfo vDisk : vDiskList)
            {
               PropertyMap propertyMap = new PropertyMap();
               propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_CAPACITY_BY.getKey(), vDisk
                     .getCapacity().toString());
               propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_FREE_SPACE_BY.getKey(), vDisk
                     .getFreeSpace().toString());
               propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_PATH.getKey(), vDisk
                     .getDiskPath());

               // Add a UUID - compute the hashcode of the vDisk info collected
               propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_UUID.getKey(), vDisk.hashCode());

               diskList.add(propertyMap);
            }
         }
         else
         {
            Trace.logError(TRACE_CONTEXT + "getVMDisksInfo",
                  "Unable to retrieve GuestDiskInfo Information.");
         }

      }
      else
      {
         Trace.logError(TRACE_CONTEXT + "getVMDisksInfo",
               "Unable to retrieve GuestDiskInfo Information.");
      }

      Trace.logInfo(TRACE_CONTEXT + "getVMDisksInfo", "A total of "
            + diskList.size() + " Disks were collected.");

      // The merge runs even when nothing was found, so "VM DISKS" is merged with an empty list
      // rather than skipped.
      queryObject.getPropertyMap().mergeProperties(
            "VM DISKS", diskList);

   }


   private void getVMDatastores() throws VsiException
   {
      Trace.logInfo(TRACE_CONTEXT + "getVMDatastores", "About to getVMDatastores");
      ArrayList datastoreList = new ArrayList();

      ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr,
            new PropertyFilterSpec[]
            {VMwareDataCollectorFilters.getDatastoreFilter(mngObjRef)});

      if (Validation.isListValid(ocs))
      {
         for (ObjectContent oc : ocs)
         {
            PropertyMap propertyMap = VMwarePropertiesInterpreter
                  .interpretDatastoreInfo(oc);
            // Used bytes are derived only when both capacity and free space are present, as
            // decimal strings. For example, capacity "500000" and free "200000" give "300000". A
            // non-numeric value makes new Long throw NumberFormatException.
            if (propertyMap.containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY
                  .getKey())
                  && propertyMap
                        .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY
                              .getKey()))
            {
               String scapacity = (String) propertyMap
                     .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY
                           .getKey());
               String sfree = (String) propertyMap
                     .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY
                           .getKey());

               Long lused = new Long(scapacity) - new Long(sfree);
               propertyMap.setProperty(
                     VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey(),
                     lused.toString());
            }

            // The filesystem label is plain concatenation of type then version, with no separator;
            // for example "VMFS" and "5" give "VMFS5". It is only set when both keys exist.
            if (propertyMap
                  .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_VERSION.getKey())
                  && propertyMap
                        .containsKey(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_TYPE
                              .getKey()))
            {
               String version = (String) propertyMap
                     .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_VERSION
                           .getKey());
               String type = (String) propertyMap
                     .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_TYPE.getKey());
               propertyMap.setProperty(
                     VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FILESYSTEM.getKey(),
                     type + version);

            }

            // Find which local device this datastore is found on
            propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_DEVICE.getKey(),
                  getDeviceForDatastore(propertyMap));
            datastoreList.add(propertyMap);

         }
         Trace.logInfo(TRACE_CONTEXT + "getVMDatastores", "A total of "
               + datastoreList.size() + " Datastores were collected.");

      }
      else
      {
         Trace.logError(TRACE_CONTEXT + "getVMDatastores",
               "Unable to retrieve Storage Information.");
      }

      queryObject.getPropertyMap().mergeProperties(
            "DATASTORE",
            datastoreList);

   }


   private void getVMNicInfo() throws VsiException
   {

      Trace.logInfo(TRACE_CONTEXT + "getVMNicInfo", "About to getVMNicInfo");

      ArrayList nicList = new ArrayList();

      ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr,
            new PropertyFilterSpec[]
            {VMwareDataCollectorFilters.getSimpleFilter(mngObjRef,
                  new String[]
                  {"guest.net"})});

      // Like the disk collector, this reads only ocs[0] and its first property, and casts that
      // value to ArrayOfGuestNicInfo.
      if (Validation.isListValid(ocs)
            && Validation.isListValid(ocs[0].getPropSet()))
      {
         ArrayOfGuestNicInfo aogni = ((ArrayOfGuestNicInfo) ocs[0]
               .getPropSet()[0].getVal());
         GuestNicInfo[] vNicList = aogni.getGuestNicInfo();

         if (Validation.isListValid(vNicList))
         {
            for (GuestNicInfo vNic : vNicList)
            {
               PropertyMap propertyMap = new PropertyMap();
               propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NIC_NETWORK.getKey(), vNic
                     .getNetwork());
               propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NIC_MACADDRESS.getKey(),
                     vNic.getMacAddress());
               propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NIC_IPADDRESS.getKey(),
                     vNic.getIpAddress());
               // The connected flag is copied into a primitive so the map always holds true or
               // false for this key.
               boolean bConnected = false;
               if (vNic.isConnected())
               {
                  bConnected = true;
               }
               propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NIC_CONNECTED.getKey(),
                     bConnected);
               nicList.add(propertyMap);
            }
         }
         else
         {
            Trace.logError(TRACE_CONTEXT + "getVMNicInfo",
                  "Unable to retrieve GuestNicInfo Information.");
         }

      }
      else
      {
         Trace.logError(TRACE_CONTEXT + "getVMNicInfo",
               "Unable to retrieve GuestNicInfo Information.");

      }

      Trace.logInfo(TRACE_CONTEXT + "getVMNicInfo", "A total of "
            + nicList.size() + " Nic cards were collected.");

      queryObject.getPropertyMap().mergeProperties(
            "VM NICS",
            nicList);
   }


   private void getVMSummary() throws VsiException
   {
      Trace.logInfo(TRACE_CONTEXT + "getVMSummary", "About to getVMSummary");
      ArrayList vmList = new ArrayList();
      ArrayList networkList = new ArrayList();

      ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(srvMngr,
            new PropertyFilterSpec[]
            {VMwareDataCollectorFilters.getEntitySummaryFilter(mngObjRef,
                  VMwareDataCollectorFilters.VM_GENERAL_FILTER)});

      if (Validation.isListValid(ocs))
      {

         // processObjectContents is an inherited helper. Both of its lists are written to
         // queryObject unconditionally, even if one is null, before the VM entry is inspected.
         PropertyMap pMap = processObjectContents(ocs);
         queryObject.getPropertyMap().setProperty(
               "NETWORK",
               (ArrayList) pMap.getProperty("NETWORK"));

         queryObject.getPropertyMap().setProperty(
               "VIRTUALMACHINE",
               (ArrayList) pMap.getProperty("VIRTUALMACHINE"));

         if (queryObject.getPropertyMap().containsKey("VIRTUALMACHINE"))
         {
            vmList = (ArrayList) queryObject.getPropertyMap().getProperty(
                  "VIRTUALMACHINE");
            if (vmList.size() > 0)
            {
               PropertyMap propertyMap = (PropertyMap) vmList.get(0);
               if (propertyMap != null)
               {
                  // The HOST_NAME entry first holds a ManagedObjectReference. It is removed and
                  // replaced by the resolved name string, so after this step the key holds a name
                  // or nothing, never a reference.
                  ManagedObjectReference host = (ManagedObjectReference) propertyMap
                        .removeProperty(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey());
                  if (host != null)
                  {
                     String name = VMwareDataCollector.getManagedEntityName(
                           srvMngr, host);
                     propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey(),
                           name);
                  }
                  else
                  {
                     Trace
                           .logInfo(TRACE_CONTEXT + "getVMSummary",
                                 "Unable to get Host name of VM");
                  }

                  // The VM's memory-usage value is stored again under HOST_HW_MEM_USAGE_MB, so
                  // both keys end up holding the same value.
                  if (propertyMap.containsKey(VSIConstantsInterface.KeyNamesEnum.VM_MEM_USAGE_MB
                        .getKey()))
                  {
                     propertyMap.setProperty(
                           VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_USAGE_MB.getKey(),
                           propertyMap
                                 .getProperty(VSIConstantsInterface.KeyNamesEnum.VM_MEM_USAGE_MB
                                       .getKey()));
                  }

               }

            }

         }

      }
      else
      {
         Trace.logError(TRACE_CONTEXT + "getVMSummary", "Unable to get VM");
      }

   }


   private void getVMConsoleInfo() throws VsiException
   {
      Trace.logInfo(TRACE_CONTEXT + "getVMConsoleInfo", "About to getVMConsoleInfo");


      boolean ESXi = false;
      String szDatacenter = "";
      String szVmId = "";
      String szVmFilePath = "";
      
      
      
      // Action mode is set on queryObject before getServiceManager is asked for a manager for that
      // same queryObject.
      queryObject.setActionMode(true);
      // This replaces the srvMngr field with an action-mode manager for the rest of this call,
      // including the getStatus call below. The finally block restores the original manager and
      // logs the action-mode one out.
      VMwareServiceManager origSrvMngr = srvMngr;
      srvMngr = (VMwareServiceManager) ConnectionFactory.getInstance()
            .getServiceManager(queryObject, true);

      
      // A null manager is checked before the try block, so the original srvMngr is restored here
      // by hand. The finally block therefore never calls logout on null.
      if (srvMngr == null)
      {
         String error = "Unable to obtain VMware Action Service Manager for query object: "
               + queryObject;
         Trace.logError(TRACE_CONTEXT + "collectData", error);
         srvMngr = origSrvMngr;
         throw new VsiException(error, VSIConstantsInterface.VSI_CONNECTION_NO_SERVICE_MANAGER);
      }

      try
      {
         Trace.logInfo(TRACE_CONTEXT + "getVMConsoleInfo",
               "Attempting to login to VMware System");
         // Login happens only if the action manager is not already logged in, using the
         // credentials carried by queryObject.
         if (!srvMngr.isLogin())
         {
            srvMngr.login(queryObject.getUserName(), queryObject.getPassword());
         }
         else
         {
            Trace.logInfo(TRACE_CONTEXT + "getVMConsoleInfo",
                  "Already logged in.");
         }

         ServiceContent sc = srvMngr.getServiceContent();
         ManagedObjectReference sessionMgr = sc.getSessionManager();

         
         // ESXi host: look up its default datacenter
         if (srvMngr.getType() == VSIConstantsInterface.VMWARE_ESX_SERVER)
         {
            ESXi = true;
            ManagedObjectReference searchMOR = sc.getSearchIndex();
            ManagedObjectReference rootFolderMOR = sc.getRootFolder();
            ManagedObjectReference dcMOR = _service.findChild(searchMOR, rootFolderMOR, "ha-datacenter");
            szDatacenter = dcMOR.get_value();
         }
         
         
         // The "config" query is issued only to get the VM's managed object reference value. If
         // several VirtualMachine objects were returned, szVmId ends up as the value from the last
         // one.
         ObjectContent[] ocs = VMwareDataCollector.executePropertyFilter(
               srvMngr, new PropertyFilterSpec[]
               {VMwareDataCollectorFilters.getSimpleFilter(
                     mngObjRef, new String[]
                     {"config"})});

         for (ObjectContent oc : ocs)
         {
            ManagedObjectReference vm = null;
            String objType = oc.getObj().getType();
            if ("VirtualMachine".equalsIgnoreCase(objType))
            {
               vm = oc.getObj();
               szVmId = vm.get_value();
            }
         }
         
      
         // On ESX, the .vmx path is read from layoutEx.file through a filter built by
         // getPropertyFilterSpec. Any exception in this block is printed and swallowed, leaving
         // szVmFilePath as the empty string it started with.
         if (ESXi)
         {
            try {
               PropertyFilterSpec[] propertyFilterSpecs = getPropertyFilterSpec(mngObjRef,"VirtualMachine",VMwareDataCollectorFilters.VM_CONSOLE_FILTER);
               ObjectContent[] oCont = _service.retrieveProperties(_sic.getPropertyCollector(), propertyFilterSpecs);
               if (oCont != null)
               {
                  for (ObjectContent oc : oCont)
                  {
                     DynamicProperty[] dps = oc.getPropSet();
                     if (dps != null)
                     {
                        for (DynamicProperty dp : dps)
                        {
                          if (dp.getName().equalsIgnoreCase("layoutEx.file"))
                          {
                             szVmFilePath = getVMFilePathInfo(((ArrayOfVirtualMachineFileLayoutExFileInfo) dp.getVal()).getVirtualMachineFileLayoutExFileInfo());
                          }
                        }
                     }
                  }
               }

            } catch ( Exception e ) {
               e.printStackTrace(); } 
         }

         
         // The clone ticket is taken from the session manager found above, before the power check.
         // A VM that fails the check still consumed a ticket request.
         String szTicket = _service.acquireCloneTicket(sessionMgr);

         Trace.logInfo(TRACE_CONTEXT + "getVMConsoleInfo",
               "Acquired Clone ticket from VMware system");

         // getStatus runs against the swapped-in action manager, because srvMngr is still replaced
         // at this point. The status code is read back as a string and parsed to an int.
         int vmPowerState = Integer.parseInt(getStatus().getPropertyMap().getProperty("ROOT DEVICE").toString());
         
         //check vm power state
         if (vmPowerState == 3 || vmPowerState == 4)
         {
            String error = "acquireMksTicket successful but Virtual machine is powered off or suspended";
            Trace.logError(TRACE_CONTEXT + "getVMConsoleInfo",
                     error);
            VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_INVALID_POWER_STATE);
            if (srvMngr.getType() == VSIConstantsInterface.VMWARE_ESX_SERVER) {
               vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_INVALID_POWER_STATE);
            }
                  
            throw vsiException;
         }

      
         // Non-ESX results carry address, VM id and ticket. ESX results add the datacenter value
         // and .vmx path, all under the VM_CONSOLE_* keys.
         if (!ESXi)
         {
             queryObject.getPropertyMap().setProperty(
                    (VSIConstantsInterface.KeyNamesEnum.VM_CONSOLE_HOST_ADDRESS.getKey()),
                    queryObject.getAddress());
             queryObject.getPropertyMap().setProperty(
                    (VSIConstantsInterface.KeyNamesEnum.VM_CONSOLE_ID.getKey()),
                    szVmId);
             queryObject.getPropertyMap().setProperty(
                    (VSIConstantsInterface.KeyNamesEnum.VM_CONSOLE_TICKET.getKey()),
                    szTicket);      
         }
         else 
         {
            queryObject.getPropertyMap().setProperty(
                     (VSIConstantsInterface.KeyNamesEnum.VM_CONSOLE_HOST_ADDRESS.getKey()),
                    queryObject.getAddress());
             queryObject.getPropertyMap().setProperty(
                     (VSIConstantsInterface.KeyNamesEnum.VM_CONSOLE_DATACENTER.getKey()),
                    szDatacenter);
             queryObject.getPropertyMap().setProperty(
                     (VSIConstantsInterface.KeyNamesEnum.VM_CONSOLE_PATH.getKey()),
                    szVmFilePath);
             queryObject.getPropertyMap().setProperty(
                     (VSIConstantsInterface.KeyNamesEnum.VM_CONSOLE_TICKET.getKey()),
                    szTicket);
             queryObject.getPropertyMap().setProperty(
                     (VSIConstantsInterface.KeyNamesEnum.VM_CONSOLE_ID.getKey()),
                    szVmId);
         }
      }
      catch (RemoteException ex)
      {
         String error = "Exception attempting to acquireMksTicket: "
               + ex.getMessage();
         Trace.logError(TRACE_CONTEXT + "getVMConsoleInfo", error, ex);
         VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);

         throw vsiException;
      }
      catch (VsiException vsie)
      {
         throw vsie;
      }
      catch (Exception e)
      {
         String error = "Exception attempting to acquireMksTicket. ";
         Trace.logError(TRACE_CONTEXT + "getVMConsoleInfo", error, e);
         VsiException vsiException = new VsiException(error + e.getMessage(), VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, e);

         throw vsiException;
      }
      finally
      {
         // The action manager is captured before srvMngr is restored so it can still be logged
         // out. This runs on success and on every exception, so later calls on this instance use
         // the original manager again.
         VMwareServiceManager actionMngr = srvMngr;
         srvMngr = origSrvMngr;
         actionMngr.logout();
      }
   }
   
   /**
    * Builds a single property filter for one object. Its spec requests only the listed paths of
    * the given type (all = false), and the object itself is included (skip = false). With no
    * traversal specs, only that object is queried.
    */
   private PropertyFilterSpec[] getPropertyFilterSpec(ManagedObjectReference moref,
                                             String type, String[] properties)
   {
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.setAll(Boolean.FALSE);
      propertySpec.setPathSet(properties);
      propertySpec.setType(type);

      PropertySpec[] propertySpecs = { propertySpec };

      ObjectSpec objectSpec = new ObjectSpec();
      objectSpec.setObj(moref);
      objectSpec.setSkip(Boolean.FALSE);

      ObjectSpec[] objectSpecs = { objectSpec };

      PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
      propertyFilterSpec.setPropSet(propertySpecs);
      propertyFilterSpec.setObjectSet(objectSpecs);
      PropertyFilterSpec[] pfSpecList = { propertyFilterSpec };

      return pfSpecList;
   }

   /**
    * Returns the full name of the first layout file whose extension, taken from the last '.' to
    * the end, equals ".vmx" ignoring case. For example, "[ds1] vm1/vm1.VMX" yields ".VMX" and is
    * returned whole. If no file matches, it returns the fixed text "VM File Path Not Found!".
    */
   private String getVMFilePathInfo(VirtualMachineFileLayoutExFileInfo[] virtualMachineFileLayoutExFileInfos){
      
      String fileType;
      for(VirtualMachineFileLayoutExFileInfo virtualMachineFileLayoutExFileInfo :virtualMachineFileLayoutExFileInfos){
         // A name containing no '.' gives lastIndexOf = -1, and substring(-1, ...) throws
         // StringIndexOutOfBoundsException. In the ESX path that exception is caught and printed.
         fileType = virtualMachineFileLayoutExFileInfo.getName().substring(virtualMachineFileLayoutExFileInfo.getName().lastIndexOf("."),virtualMachineFileLayoutExFileInfo.getName().length());
         if(fileType.equalsIgnoreCase(".vmx")){
            return virtualMachineFileLayoutExFileInfo.getName();
         }
      }
      return "VM File Path Not Found!";
   }
   
   


}
