/*
 * Collects Hyper-V virtual machine data, for one VM or for every VM on a server, into the
 * inherited query object's property map under keys such as "VIRTUALMACHINE", "NETWORK", "VM NICS"
 * and "VM DISKS", plus a console port key. collectData first resolves the VM record, or loads all
 * VMs when the collect-all flag is set, and then runs one handler per requested topic. Most
 * handlers have two paths. When the service manager reports PowerShell available, they run a named
 * .ps1 script through PSUtils and parse its key=value records. Otherwise they send WQL ExecQuery
 * calls over DCOM with j-Interop and walk the returned enumerator. The vmRecord field is set by
 * collectData or getStatus and then read by the summary, NIC, disk and console handlers, so one of
 * those entry points must run first.
 */
package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.ConnectionFactory;
import com.valtarex.vsi.common.HyperVServiceManager;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VirtualMachine;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.utils.PSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jinterop.dcom.impls.automation.IJIEnumVariant;

/**
 * Relies on members inherited from HyperVEntityCollector: queryObject, queryWrapper, srvMngr,
 * virtualizationServices, dispatch, m_VMs, getVmRecord and loadVMs.
 */
public class HyperVVMCollector extends HyperVEntityCollector {

  /**
   * Prefix for every trace message here; the constructor also stores it as the inherited
   * collectorType.
   */
  private static final String TRACE_CONTEXT = "VSI-HyperVVMCollector::";
  /**
   * VM resolved from the query object's id by collectData or getStatus. It stays null until then,
   * and it may stay null in collect-all mode or when the lookup finds nothing.
   */
  private VirtualMachine vmRecord = null;
  /**
   * When true, collectData loads all VMs instead of resolving one, and the summary topics skip
   * per-VM network collection; change it through setCollectAllFlag before calling collectData.
   */
  private boolean m_CollectAll = false;
  /**
   * When true, a single-VM collect whose id is not found throws VSI_COLLECTION_ENTITY_NOT_FOUND;
   * when false, collection carries on with a null vmRecord.
   */
  private boolean m_CheckRecord = false;
  /**
   * Script file names handed to PSUtils.getPSScript by the PowerShell paths for NICs, summary,
   * disks and the host remote-connect port.
   */
  private final String GET_VM_NIC_INFO_SCRIPT = "getVMNicsInfo.ps1";
  private final String GET_VM_SUMMARY_SCRIPT = "getVmSummary.ps1";
  private final String GET_VM_DISK_INFO_SCRIPT = "getVMDiskInfo.ps1";
  private final String GET_HOST_REMOTE_CONNECT_PORT = "getHyperVRemoteConnectPort.ps1";

  /**
   * Codes returned by getPSSummaryKey for each Caption value in the summary script output; a
   * caption outside these five maps to -1 and falls to the switch default.
   */
  private final int VM_SUMMARY_PROCESSOR_CAPTION = 0;
  private final int VM_SUMMARY_HEARTBEAT_CAPTION = 1;
  private final int VM_SUMMARY_MEMORY_CAPTION = 2;
  private final int VM_SUMMARY_HEALTH_CAPTION = 3;
  private final int VM_SUMMARY_STORAGE_CAPTION = 4;

  /**
   * Defaults checkRecord to true, so a missing VM makes collectData throw.
   */
  public HyperVVMCollector(QueryWrapper qw) throws VsiException {
    this(qw, true);
  }

  /**
   * Pass false for checkRecord to let collectData tolerate a VM id that is not found.
   */
  public HyperVVMCollector(QueryWrapper qw, boolean checkRecord) throws VsiException {
    super(qw);
    m_CheckRecord = checkRecord;
    collectorType = TRACE_CONTEXT;
  }

  /**
   * Returns the same queryObject after each requested topic has written into its property map; a
   * VsiException from any topic stops the topics after it.
   */
  @Override
  public QueryObject collectData() throws VsiException {
    Trace.logInfo(TRACE_CONTEXT + "collectData", "About to collectData.");

    // Collect-all mode fills the inherited VM table instead of resolving a single record, so
    // vmRecord keeps its previous value, which is null on a fresh collector.
    if (m_CollectAll) {
      loadVMs();
    }
    else {
      // The lookup uses the query object's id, and the result is kept in vmRecord for every
      // handler that runs below.
      vmRecord = getVmRecord(queryObject.getObjectId());

      if (vmRecord == null && m_CheckRecord) {
        String error = "Did not find Virtual machine in Hyper-V System with id: " + queryObject.getObjectId();
        Trace.logError(TRACE_CONTEXT + "HyperVVMCollector", error);
        VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_ENTITY_NOT_FOUND);
        throw vsiException;
      }
    }

    // The list obtained here is cleared and refilled in place by the block below.
    ArrayList<VSIConstantsInterface.CollectionTopicsEnum> topics = queryWrapper.getTopics();

    // An empty list, or one containing TOPIC_HARDWARE_ALL, is reduced to TOPIC_HARDWARE_ALL alone,
    // so any other topics passed with it are dropped. TOPIC_HARDWARE_ALL itself collects the
    // summary and the disks in the switch below.
    if (topics.isEmpty() || topics.contains(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_ALL)) {
      Trace.logInfo(TRACE_CONTEXT + "collectData", "Topic list was empty or contained TOPIC_HARDWARE_ALL. Will collect all.");
      topics.clear();
      topics.add(VSIConstantsInterface.CollectionTopicsEnum.TOPIC_HARDWARE_ALL);
    }

    // Topics run in list order, and each one adds to or overwrites entries in the same property
    // map.
    for (VSIConstantsInterface.CollectionTopicsEnum i : topics) {
      switch (i) {

        // In collect-all mode getVMSummary returns early after listing every VM, but getVMDiskInfo
        // still runs and reads vmRecord.
        case TOPIC_HARDWARE_ALL:
          Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_HARDWARE_ALL requested");
          getVMSummary();
          // Per-VM network data is gathered only when a single VM is being collected.
          if (!getCollectAllFlag()) {
            getVMNetworkInfo();
          }
          getVMDiskInfo();
          break;
        // Unlike TOPIC_HARDWARE_ALL, this topic collects no disks.
        case TOPIC_VM_SUMMARY:
          Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_VM_SUMMARY requested");
          getVMSummary();
          // Only do the following tasks for individual VM collects
          if (!getCollectAllFlag()) {
            getVMNetworkInfo();
          }
          break;
        // This topic is accepted but only logged, so no data is added for it; the same holds for
        // events, tasks and both alarm topics below.
        case TOPIC_VM_DATASTORE:
          Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_VM_DATASTORE requested");
          break;
        case TOPIC_VM_NICS:
          Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_VM_NICS requested");
          // getConnected writes the "VM NICS" entry; on the WQL path it also refreshes "NETWORK".
          getConnected();
          break;
        case TOPIC_VM_CONSOLE:
          Trace.logInfo(TRACE_CONTEXT + "", "collectData TOPIC_VM_CONSOLE requested");
          // Console info can throw when the VM is not powered on or when no remote-connect port is
          // found.
          getVMConsoleInfo();
          break;
        case TOPIC_VM_DISK:
          Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_VM_DISK requested");
          getVMDiskInfo();
          break;
        case TOPIC_EVENTS:
          Trace.logInfo(TRACE_CONTEXT + "collectData", "TOPIC_EVENTS requested");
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
        // Any enum value without a case here is rejected with VSI_COLLECTION_TOPIC_NOT_FOUND, and
        // the remaining topics are not run.
        default:
          String error = "Unknown topic requested: " + i;
          Trace.logError(TRACE_CONTEXT + "collectData", error);
          VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_TOPIC_NOT_FOUND);
          throw vsiException;

      }
    }
    return queryObject;
  }

  /**
   * Called from the HyperV connector via QueryObject, returns the power status of VM
   * 
   * @throws VsiException
   */
  @Override
  public QueryObject getStatus() throws VsiException {
    Trace.logInfo(TRACE_CONTEXT + "getStatus", "About to getStatus.");
    // Starts as powered off, so a VM that is not found, or whose state is neither poweredOn nor
    // suspended, reports off. The comparison ignores case, so "Suspended" also maps to the
    // suspended status.
    int powerStatus = VSIConstantsInterface.STATUS_VM_POWER_OFF;
    vmRecord = getVmRecord(queryObject.getObjectId());
    if (vmRecord != null && vmRecord.getState().equalsIgnoreCase("poweredOn")) {
      powerStatus = VSIConstantsInterface.STATUS_VM_POWER_ON;
    }
    else if (vmRecord != null && vmRecord.getState().equalsIgnoreCase("suspended")) {
      powerStatus = VSIConstantsInterface.STATUS_VM_POWER_SUSPENDED;
    }
    // The status is written under the "ROOT DEVICE" key of the query object's property map.
    queryObject.getPropertyMap().setProperty("ROOT DEVICE", powerStatus);
    return queryObject;
  }

  /**
   * Only logs; returns the query object unchanged with no operations added.
   */
  @Override
  public QueryObject getInProgressOperations() throws VsiException {
    Trace.logInfo(TRACE_CONTEXT + "getOperations", "About to getOperations");
    return queryObject;
  }

  /**
   * Runs the external HV_Client.exe through runHVClient.bat and reads back a text file. Each line
   * starting with the VM_UUID key becomes one VM map, and the resulting list replaces
   * "VIRTUALMACHINE".
   */
  private void getVMGeneral() throws VsiException {
    Trace.logInfo(TRACE_CONTEXT + "", "getVMSummary() About to getVMSummary for " + ((getCollectAllFlag()) ? "all hosted VMs at hyper-V server " + queryObject.getAddress() : queryObject.getUnitName()));
    ArrayList<PropertyMap> vmList = new ArrayList<PropertyMap>();
    ArrayList<PropertyMap> nicList = new ArrayList<PropertyMap>();
    PropertyMap propMap = new PropertyMap();

    try {
      // The relative path is resolved against the process working directory, and the batch file
      // runs with this folder as its working directory.
      File runningFolder = new File("../data/VI8support");
      // Each call gets a fresh output file named after the current time in milliseconds;
      // deleteOnExit removes the file at JVM exit if the explicit deletes below are not reached.
      File outputFile = new File(runningFolder.getAbsolutePath() + "/" + (new Date().getTime()) + ".txt");
      outputFile.deleteOnExit();
      String osName = System.getProperty("os.name");
      String[] cmd = {};

      cmd = new String[] { "cmd", "/c", "runHVClient.bat ", outputFile.getName().toString(), queryObject.getAddress(), ((queryObject.getDomainName().length() > 0) ? queryObject.getDomainName() + "\\" : "") + queryObject.getUserName(), queryObject.getPassword(), (getCollectAllFlag()) ? "" : queryObject.getUnitName() };

      File hvClient = new File(runningFolder.getAbsolutePath() + "/HV_Client.exe");
      File hvBatch = new File(runningFolder.getAbsolutePath() + "/runHVClient.bat");
      // The tool runs only when both files exist. Otherwise the attempt is logged, and
      // "VIRTUALMACHINE" is still set, to an empty list.
      if (hvClient.exists() && hvBatch.exists()) {
        Runtime rt = Runtime.getRuntime();
        Process process = rt.exec(cmd, null, runningFolder);
        // waitFor blocks until the batch exits, and the output file is read only on exit code 0.
        int exitValue = process.waitFor();
        Trace.logInfo(TRACE_CONTEXT + "", "::getVMSummary() got data from external library for " + ((getCollectAllFlag()) ? "all hosted VMs at hyper-V server " + queryObject.getAddress() : queryObject.getUnitName()) + ".Exit Value was : " + exitValue);
        if (exitValue == 0) {
          Scanner scanner = new Scanner(outputFile);
          try {
            // now read the file line by line...
            while (scanner.hasNextLine()) {
              String currentLine = scanner.nextLine();
              // Lines that do not start with the VM_UUID key are ignored; each matching line is
              // split by processLine and then interpreted into one VM map.
              if (currentLine.startsWith(VSIConstantsInterface.KeyNamesEnum.VM_UUID.getKey())) {
                propMap = HyperVPropertiesIntepreter.interpretVMInfo(processLine(currentLine));
                vmList.add(propMap);
              }
            }
          }
          finally {
            // Runs even when parsing throws, so the scanner is closed and the output file removed
            // in every case once the file is opened.
            scanner.close();
            outputFile.delete();
          }
        }
      }
      else {
        Trace.logInfo(TRACE_CONTEXT + "", "::getVMSummary() did not attempt to get data from external library for " + ((getCollectAllFlag()) ? "all hosted VMs at hyper-V server " + queryObject.getAddress() : queryObject.getUnitName()) + ".Required files : " + hvClient.getAbsolutePath() + " exists? " + hvClient.exists() + hvBatch.getAbsolutePath() + " exists? " + hvBatch.exists());
        outputFile.delete();
      }

    }
    catch (Exception ex) {
      Trace.logError(TRACE_CONTEXT + "", "::getVMSummary() Error reading getting hosted VMs summary. Error: " + ex.toString());
      throw new VsiException("Error processing virtual machine information", VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR);
    }
    Trace.logInfo(TRACE_CONTEXT + "", "::getVMSummary() Got a total of " + vmList.size() + " hosted VMs for " + ((getCollectAllFlag()) ? "all hosted VMs at hyper-V server " + queryObject.getAddress() : queryObject.getUnitName()));
    queryObject.getPropertyMap().setProperty("VIRTUALMACHINE", vmList);
  }

  /**
   * Builds one VM's summary map, stores it as a one-element list under "VIRTUALMACHINE" and
   * returns it. In collect-all mode with no record, it lists every VM instead and returns an empty
   * map. The PowerShell variant is used whenever the service manager supports it.
   */
  private PropertyMap getVMSummary() throws VsiException {
    Trace.logInfo(TRACE_CONTEXT + "", "::getVMSummary" + "About to getVMSummaryInfo for " + queryObject.getUnitName());
    if (srvMngr.isPSAvailable()) {
      return getVMSummaryPS();
    }

    // This is the set of properties for the collect. We'll fill them as we run different
    // API calls. Then set them in the correct spot at the end.
    ArrayList<PropertyMap> vmList = new ArrayList<PropertyMap>();

    // If the vmRecord is null (i.e. not found) and collectAll is true then we
    // go immediately to getting all the VM's.
    if (vmRecord == null && getCollectAllFlag()) {
      // getAllVMsProperties writes its own "VIRTUALMACHINE" list, so the empty map returned here
      // carries no data.
      getAllVMsProperties();
      return new PropertyMap();
    }

    PropertyMap propMap = new PropertyMap();

    try {

      // Name, id, description and type are always copied; IP, guest OS and DNS name are copied
      // only when non-empty.
      propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NAME.getKey(), vmRecord.getName());
      propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_UUID.getKey(), vmRecord.getID());
      propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DESCRIPTION.getKey(), vmRecord.getDescription());

      propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_VERSION.getKey(), vmRecord.getType());
      if (!vmRecord.getIP().isEmpty()) {
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_IP_ADDRESS.getKey(), vmRecord.getIP());
      }
      propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_POWER_STATE.getKey(), vmRecord.getState());

      if (!vmRecord.getGuestName().isEmpty()) {
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_GUEST_OS.getKey(), vmRecord.getGuestName());
      }

      if (!vmRecord.getDNSName().isEmpty()) {
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DNS_NAME.getKey(), vmRecord.getDNSName());
      }

      // A separate host collector over the same query wrapper supplies the host memory figures,
      // and the host DNS name is stored as this VM's HOST_NAME.
      HyperVHostCollector hostCollector = new HyperVHostCollector(queryWrapper);

      propMap.mergePropertyMaps(hostCollector.getHardwareMemory());
      PropertyMap genMap = hostCollector.getHardwareGeneral();
      propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey(), genMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_NAME.getKey()));

      // getVMProcessorInfo puts the CPU count on the first map only, so that is where VM_NUM_CPU
      // is read from; an empty list skips all CPU fields.
      ArrayList<PropertyMap> cpuList = getVMProcessorInfo();
      if (cpuList != null && cpuList.size() > 0) {
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NUM_CPU.getKey(), cpuList.get(0).getProperty(VSIConstantsInterface.KeyNamesEnum.VM_NUM_CPU.getKey()));

        // The summed per-CPU load is stored under the CPU usage key; see buildCpuTotalUsage.
        String cpuTotalLoad = buildCpuTotalUsage(cpuList);
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey(), cpuTotalLoad);

        ArrayList<PropertyMap> hostCpuList = hostCollector.getHardwareProcessors();
        // The host CPU model comes from the host collector's processor totals, not from the VM's
        // own processors.
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MODEL.getKey(), hostCollector.buildCPUTotals(hostCpuList).getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MODEL.getKey()));
      }

      // Adds notes and heartbeat from getVMMiscInfo, then memory figures from the interpreter,
      // keyed by the VM id.
      propMap.mergePropertyMaps(getVMMiscInfo());
      propMap.mergePropertyMaps(HyperVPropertiesIntepreter.getVMMemory(vmRecord.getID(), virtualizationServices));

      // Guest health, boot time and storage are read only for a powered-on VM. Storage bytes are
      // divided by 1024 to give KB, e.g. 10737418240 bytes become "10485760".
      if (vmRecord.getState().equalsIgnoreCase("poweredOn")) {
        propMap.mergePropertyMaps(HyperVPropertiesIntepreter.interpretVMInfo(getVMGuestInfo()));
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_STORAGE_CAP_KB.getKey(), Long.toString(getVMStorage(vmRecord.getID()) / 1024));
      }

      // Set again after all merges, so the record's power state is the final value whatever the
      // merged maps held.
      propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_POWER_STATE.getKey(), vmRecord.getState());
      vmList.add(propMap);

    }
    catch (Exception ex) {
      Trace.logError(TRACE_CONTEXT + "getVMSummary", "Error reading VM Record.  Exception: " + ex.toString());
      throw new VsiException("Error processing virtual machine information", VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR);
    }

    // Add the virtual machine record to the property map.
    queryObject.getPropertyMap().setProperty("VIRTUALMACHINE", vmList);

    return propMap;
  }

  /**
   * PS version of getVMSummary uses a PS script.
   * 
   * @return the properties of the VM
   * @throws VsiException
   */
  private PropertyMap getVMSummaryPS() throws VsiException {
    // Runs getVmSummary.ps1 with the server address as "computer" and the VM id as "VMUUID". The
    // output is split into records by processData on the "Caption" key with "=" separators. Each
    // record's Caption then decides which fields are copied into the VM map.
    Trace.logInfo(TRACE_CONTEXT + "", "getVMSummaryPS()" + "About to get VM summary for " + queryObject.getUnitName());

    // This is the set of properties for the collect. We'll fill them as we run different API calls. Then set them in the correct spot at the end.
    // NOTE: this is not setting up a complex structure as the method name suggests but rather an array list with one map entry on it
    // which gets set at queryObject.getPropertyMap().setProperty
    ArrayList<PropertyMap> vmList = new ArrayList<PropertyMap>();

    // If the vmRecord is null (i.e. not found) and collectAll is true then we go immediately to getting all the VM's.
    if (vmRecord == null && getCollectAllFlag()) {
      // Same collect-all shortcut as the WQL path: every VM is listed, and an empty map is
      // returned.
      getAllVMsProperties();
      Trace.logInfo(TRACE_CONTEXT + "", "getVMSummaryPS() Got all VM summary for " + queryObject.getUnitName());
      return new PropertyMap();
    }

    Trace.logFine(TRACE_CONTEXT + "", "getVMSummaryPS()About to process VM record for " + queryObject.getUnitName());

    PropertyMap propMap = new PropertyMap();

    try {
      // Power state is not set here; it is written once, after the interpreter pass at the end.
      propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NAME.getKey(), vmRecord.getName());
      propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_UUID.getKey(), vmRecord.getID());
      propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DESCRIPTION.getKey(), vmRecord.getDescription());

      propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_VERSION.getKey(), vmRecord.getType());
      if (!vmRecord.getIP().isEmpty()) {
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_IP_ADDRESS.getKey(), vmRecord.getIP());
      }

      if (!vmRecord.getGuestName().isEmpty()) {
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_GUEST_OS.getKey(), vmRecord.getGuestName());
      }

      if (!vmRecord.getDNSName().isEmpty()) {
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DNS_NAME.getKey(), vmRecord.getDNSName());
      }

      HyperVHostCollector hostCollector = new HyperVHostCollector(queryWrapper);

      Trace.logFine(TRACE_CONTEXT + "", "getVMSummaryPS()About to get VM host memory summary for " + queryObject.getUnitName());
      // The PowerShell versions of the host memory and general queries are used here, unlike the
      // WQL path.
      propMap.mergePropertyMaps(hostCollector.getHardwareMemoryPS());

      Trace.logFine(TRACE_CONTEXT + "", "getVMSummaryPS()About to get VM host hostname for " + queryObject.getUnitName());
      PropertyMap genMap = hostCollector.getHardwareGeneralPS();
      propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey(), genMap.getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_SW_DNS_NAME.getKey()));

      PSUtils psUtils = new PSUtils();
      // Only the script text is built here; the variables below are passed separately to
      // executePowerShell.
      StringBuilder getVMsScript = psUtils.getPSScript(GET_VM_SUMMARY_SCRIPT, null);

      HashMap<String, String> scriptVars = new HashMap<String, String>();
      scriptVars.put("computer", queryObject.getAddress());
      scriptVars.put("VMUUID", vmRecord.getID());

      String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, null);

      // Each returned map is one output record, keyed by the field names the script prints.
      ArrayList<HashMap<String, Object>> vmSummary = psUtils.processData(results, "Caption", "=");

      ArrayList<PropertyMap> cpuList = null;
      // Running total over all "Hard Disk Image" records, so several disks add up into one
      // capacity figure.
      long totalNumberOfBytes = 0; // Storage totalNumberOfBytes

      for (int entry = 0; entry < vmSummary.size(); entry++) {
        HashMap<String, Object> summaryEntry = vmSummary.get(entry);
        // Records without a Caption are skipped; matched ones are also printed to standard output.
        if (summaryEntry.containsKey("Caption")) {
          System.out.println("ENTRY: " + summaryEntry.toString());
          switch (getPSSummaryKey(summaryEntry.get("Caption"))) {
            // One processor record is expected per virtual CPU. The list is created only on the
            // first one, so a null list means none were seen.
            case VM_SUMMARY_PROCESSOR_CAPTION:
              if (cpuList == null) // instantiate the list
                cpuList = new ArrayList<PropertyMap>();
              PropertyMap cpuProperties = new PropertyMap();
              cpuProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(), summaryEntry.get("MaxClockSpeed"));
              cpuProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey(), summaryEntry.get("LoadPercentage"));
              cpuList.add(cpuProperties);
              break;
            case VM_SUMMARY_HEARTBEAT_CAPTION:
              // The StatusDescriptions text is turned into the heartbeat string by the
              // interpreter.
              propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_HEARTBEAT.getKey(), HyperVPropertiesIntepreter.heartStateToString(summaryEntry.get("StatusDescriptions").toString()));
              break;
            case VM_SUMMARY_MEMORY_CAPTION:
              // The memory record's NumberOfBlocks value is stored directly as the memory size in
              // MB.
              propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_MEM_SIZE_MB.getKey(), summaryEntry.get("NumberOfBlocks"));
              break;
            // The "Virtual Machine" record may carry notes, health state and on-time; each is
            // copied only when present.
            case VM_SUMMARY_HEALTH_CAPTION:
              if (summaryEntry.containsKey("Notes"))
                propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NOTES.getKey(), summaryEntry.get("Notes"));
              if (summaryEntry.containsKey("HealthState"))
                propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_GUEST_STATE.getKey(), summaryEntry.get("HealthState"));
              if (summaryEntry.containsKey("OnTimeInMilliseconds"))
                propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_BOOT_TIME.getKey(), summaryEntry.get("OnTimeInMilliseconds"));
              break;
            case VM_SUMMARY_STORAGE_CAPTION:
              if (summaryEntry.containsKey("NumberOfBlocks") && summaryEntry.containsKey("BlockSize")) {
                // A non-numeric block count or size throws, and the outer catch then turns the
                // whole summary into a general VsiException.
                totalNumberOfBytes += (Long.parseLong(summaryEntry.get("NumberOfBlocks").toString()) * Long.parseLong(summaryEntry.get("BlockSize").toString())); // bytes size;
              }
              // Each disk record adds to the total; one lacking NumberOfBlocks or BlockSize adds
              // nothing. For example, 20971520 blocks of 512 bytes are 10737418240 bytes, stored
              // as "10485760" KB.
              propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_STORAGE_CAP_KB.getKey(), Long.toString(totalNumberOfBytes / 1024));
              break;
            default:
              // do nothing for now
              break;
          }

        }
      }

      // Here the CPU count is the number of processor records, e.g. four records give "4".
      if (cpuList != null && cpuList.size() > 0) {
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NUM_CPU.getKey(), cpuList.size() + "");

        String cpuTotalLoad = buildCpuTotalUsage(cpuList);
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey(), cpuTotalLoad);

        // Host processors are read through getHardwareProcessors, and the model is taken from the
        // host collector's totals as in the WQL path.
        ArrayList<PropertyMap> hostCpuList = hostCollector.getHardwareProcessors();
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MODEL.getKey(), hostCollector.buildCPUTotals(hostCpuList).getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MODEL.getKey()));
      }

      HyperVPropertiesIntepreter.interpretVMInfo(propMap);
      // Power state is written last, from the VM record rather than from the script output.
      propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_POWER_STATE.getKey(), vmRecord.getState());
      vmList.add(propMap);

    }
    catch (Exception ex) {
      Trace.logError(TRACE_CONTEXT + "getVMSummary", "Error reading VM Record.  Exception: " + ex.toString());
      throw new VsiException("Error processing virtual machine information", VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR);
    }

    // Add the virtual machine record to the property map.
    queryObject.getPropertyMap().setProperty("VIRTUALMACHINE", vmList);

    return propMap;
  }

  /**
   * The WQL path refreshes network info, resolves an IP for the VM and then reads virtual switches
   * and active connections. It merges one NIC entry into "VM NICS", or an empty list when no IP is
   * found. Errors are logged and not thrown, and the query object is returned.
   */
  private QueryObject getConnected() {
    if (srvMngr.isPSAvailable()) {
      return getConnectedPS();
    }

    // Stays false unless an active connection below names this VM.
    boolean bConnected = false;
    // This is the set of properties for the collect. We'll fill them as we run different
    // API calls. Then set them in the correct spot at the end.
    PropertyMap propertyMap = new PropertyMap();

    ArrayList<PropertyMap> networkList = new ArrayList<PropertyMap>();
    // Hold the last switch enumerated; only elementName is reported, as the NIC's network.
    String name = "";
    String elementName = "";

    try {
      // Also merges the host's network list under "NETWORK" before the NIC data is added.
      getVMNetworkInfo();
      // The DNS name is preferred when it is non-blank after trimming; otherwise the VM name is
      // resolved.
      String ip = HyperVPropertiesIntepreter.getIPInfo((vmRecord.getDNSName().trim().length() > 0 ? vmRecord.getDNSName() : vmRecord.getName()));
      if (ip != "") {
        // here, we've got an IP to attempt connection
        try {
          // first, query for the switches
          JIVariant[] results = dispatch.callMethodA("ConnectServer", new Object[] { new JIString(srvMngr.getIp()), new JIString("ROOT\\Virtualization"), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
              JIVariant.OPTIONAL_PARAM(), new Integer(0), JIVariant.OPTIONAL_PARAM() });
          // ConnectServer on the inherited dispatch opens the ROOT\Virtualization namespace on the
          // service manager's IP. The first result is narrowed to the services object used for
          // both queries below.
          IJIDispatch wbemServices_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());

          results = wbemServices_dispatch.callMethodA("ExecQuery", new Object[] { new JIString("Select ElementName, Name from Msvm_VirtualSwitch"), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
              JIVariant.OPTIONAL_PARAM() });
          IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());

          // The result set exposes an enumerator through _NewEnum and its size through Count. The
          // loop calls next(1) Count times and reads the object wrapped in the first element of
          // each returned array.
          JIVariant variant = wbemObjectSet_dispatch.get("_NewEnum");
          IJIComObject object = variant.getObjectAsComObject();
          IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object.queryInterface(IJIEnumVariant.IID));

          JIVariant Count = wbemObjectSet_dispatch.get("Count");
          int count = Count.getObjectAsInt();
          Object[] values;
          // With no switches, name and elementName stay empty strings.
          for (int i = 0; i < count; i++) {
            values = enumVARIANT.next(1);
            JIArray array = (JIArray) values[0];
            Object[] arrayObj = (Object[]) array.getArrayInstance();
            for (int j = 0; j < arrayObj.length; j++) {
              IJIDispatch wbemObject_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) (arrayObj[0])).getObjectAsComObject());
              JIVariant variant1 = wbemObject_dispatch.get("Name"); // switch ID
              name = variant1.getObjectAsString().getString();
              JIVariant variant2 = wbemObject_dispatch.get("ElementName"); // switch name
              elementName = variant2.getObjectAsString().getString();

            }
          }
          // The match below compares this id against an upper-cased Dependent string, and contains
          // is case-sensitive.
          String id = vmRecord.getID();

          results = wbemServices_dispatch.callMethodA("ExecQuery", new Object[] { new JIString("Select * from Msvm_ActiveConnection"), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
          wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());

          variant = wbemObjectSet_dispatch.get("_NewEnum");
          object = variant.getObjectAsComObject();
          enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object.queryInterface(IJIEnumVariant.IID));
          Count = wbemObjectSet_dispatch.get("Count");
          count = Count.getObjectAsInt();
          for (int i = 0; i < count; i++) {
            values = enumVARIANT.next(1);
            JIArray array = (JIArray) values[0];
            Object[] arrayObj = (Object[]) array.getArrayInstance();
            for (int j = 0; j < arrayObj.length; j++) {
              IJIDispatch wbemObject_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) (arrayObj[0])).getObjectAsComObject());
              JIVariant variant1 = wbemObject_dispatch.get("Antecedent");
              String Antecedent = variant1.getObjectAsString().getString();
              JIVariant variant2 = wbemObject_dispatch.get("Dependent");
              String Dependent = variant2.getObjectAsString().getString().toUpperCase();
              // Any one matching connection marks the VM connected; the loop still visits the
              // rest.
              if (Dependent.contains(id)) {
                bConnected = true;
              }
            }
          }
        }
        catch (Exception ex) {
          Trace.logError(TRACE_CONTEXT + "getConnected()", "Error reading Msvm_Msvm_ info.  Exception: " + ex.toString());
        }
        // Each NIC map holds a connected flag, the resolved IP as a one-element array and the
        // switch name as its network.
        propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NIC_CONNECTED.getKey(), bConnected);
        String[] ipArray = { ip };
        propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NIC_IPADDRESS.getKey(), ipArray);
        propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NIC_NETWORK.getKey(), elementName); // this is the name of switch
        networkList.add(propertyMap);
        // Merged rather than set, so NIC lists from earlier calls are combined by the property
        // map's merge rules.
        queryObject.getPropertyMap().mergeProperties("VM NICS", networkList);
      }
      else {
        queryObject.getPropertyMap().mergeProperties("VM NICS", networkList);
      }
    }
    catch (Exception ex) {
      // Outer failures, such as a null vmRecord or an IP lookup error, are logged only, and
      // nothing is merged.
      Trace.logError(TRACE_CONTEXT + "", "::getVMSummary() Error reading getting hosted VMs summary. Error: " + ex.toString());
    }

    return queryObject;
  }

  /**
   * PS version of getConnected uses a PS script. This is a simplification of the full logic used in getConnected.
   * 
   * @return queryObject
   */
  private QueryObject getConnectedPS() {
    // The PowerShell path runs getVMNicsInfo.ps1 with "computer" and "VMGUID" and splits the
    // output into records on "Name". It turns each record into a NIC map with the same resolved IP
    // and the record's ElementName as network. Failures are logged, and the query object is
    // returned.
    Trace.logInfo(TRACE_CONTEXT + "", "getConnectedPS() about to collect nic connection information for VM " + (vmRecord != null ? vmRecord.getName() : ""));
    // Fixed at true, so every NIC this path reports is marked connected.
    boolean bConnected = true;
    // This is the set of properties for the collect. We'll fill them as we run different API calls. Then set them in the correct spot at the end.

    ArrayList<PropertyMap> networkList = new ArrayList<PropertyMap>();

    try {
      // IP resolution is the same as in the WQL path: the DNS name when non-blank, otherwise the
      // VM name.
      String ip = HyperVPropertiesIntepreter.getIPInfo((vmRecord.getDNSName().trim().length() > 0 ? vmRecord.getDNSName() : vmRecord.getName()));

      if (ip != "") {
        // here, we've got an IP to attempt connection
        try {
          PSUtils psUtils = new PSUtils();
          StringBuilder getVMsScript = psUtils.getPSScript(GET_VM_NIC_INFO_SCRIPT, null);

          HashMap<String, String> scriptVars = new HashMap<String, String>();
          scriptVars.put("computer", queryObject.getAddress());
          scriptVars.put("VMGUID", vmRecord.getID());

          String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, null);

          // This processData call takes only the record key, with no separator argument.
          ArrayList<HashMap<String, Object>> vmNicList = psUtils.processData(results, "Name");

          for (int entry = 0; entry < vmNicList.size(); entry++) {
            HashMap<String, Object> networkNic = vmNicList.get(entry);

            PropertyMap propertyMap = new PropertyMap();
            propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NIC_CONNECTED.getKey(), bConnected);
            String[] ipArray = { ip };
            propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NIC_IPADDRESS.getKey(), ipArray);
            propertyMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NIC_NETWORK.getKey(), networkNic.get("ElementName")); // this is the name of the switch
            networkList.add(propertyMap);
          }
        }
        catch (Exception ex) {
          Trace.logError(TRACE_CONTEXT + "getConnectedPS()", "Error reading Msvm_Msvm_ info.  Exception: " + ex.toString());
        }

        queryObject.getPropertyMap().mergeProperties("VM NICS", networkList);
      }
      else {
        queryObject.getPropertyMap().mergeProperties("VM NICS", networkList);
      }
    }
    catch (Exception ex) {
      Trace.logError(TRACE_CONTEXT + "", "::getConnectedPS() Error reading getting hosted VMs summary. Error: " + ex.toString());
    }

    Trace.logInfo(TRACE_CONTEXT + "", "getConnectedPS() collected nic connection information for VM " + (vmRecord != null ? vmRecord.getName() : ""));
    return queryObject;
  }

  /**
   * Builds one map per VM in the inherited table with basic fields and the unit name as HOST_NAME,
   * then replaces "VIRTUALMACHINE" with the list. Unlike the single-VM path, empty IP, guest and
   * DNS values are stored too.
   */
  private void getAllVMsProperties() {
    // This is the set of properties for the collect, we'll include each of the resultsof the also collect for
    // every VM.
    ArrayList<PropertyMap> vmList = new ArrayList<PropertyMap>();

    // The iterator runs over keys, and each VM is fetched from the table by its key.
    Iterator it = m_VMs.keySet().iterator();
    while (it.hasNext()) {
      VirtualMachine vmEntry = m_VMs.get(it.next());
      try {
        PropertyMap propMap = new PropertyMap();
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NAME.getKey(), vmEntry.getName());
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_UUID.getKey(), vmEntry.getID());
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DESCRIPTION.getKey(), vmEntry.getDescription());
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_VERSION.getKey(), vmEntry.getType());
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_IP_ADDRESS.getKey(), vmEntry.getIP());
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_POWER_STATE.getKey(), vmEntry.getState());
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_GUEST_OS.getKey(), vmEntry.getGuestName());
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DNS_NAME.getKey(), vmEntry.getDNSName());
        propMap.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_NAME.getKey(), queryObject.getUnitName());

        vmList.add(propMap);
      }
      catch (Exception ex) {
        Trace.logError(TRACE_CONTEXT + "", "getAllVMsProperties() Error reading VM Record.  Exception: " + ex.toString());
      }

    }
    // Add the virtual machine records to the property map.
    queryObject.getPropertyMap().setProperty("VIRTUALMACHINE", vmList);
  }

  /**
   * Network data comes from a host collector over the same query wrapper and is merged under
   * "NETWORK".
   */
  private void getVMNetworkInfo() throws VsiException {
    Trace.logInfo(TRACE_CONTEXT + "", "::getVMNetworkInfo" + "About to getVMNetworkInfo");

    ArrayList<PropertyMap> networkList = new ArrayList<PropertyMap>();
    // Replaces the empty list created above with the host collector's result.
    networkList = new HyperVHostCollector(queryWrapper).getNetworkInformation();

    Trace.logInfo(TRACE_CONTEXT + "getVMNetworkInfo", "A total of " + networkList.size() + " Networks were collected.");
    queryObject.getPropertyMap().mergeProperties("NETWORK", networkList);
  }

  /**
   * Queries Msvm_Processor rows whose SystemName equals the VM id and builds one map per
   * processor. Each map holds max clock speed and load percentage, the latter stored under the CPU
   * usage key. The processor count is put on the first map.
   */
  private ArrayList<PropertyMap> getVMProcessorInfo() {
    Trace.logInfo(TRACE_CONTEXT + "", "::getVMProcessorInfo" + "About to getVMProcessorInfo");

    // This is the set of properties for the vm CPU processors
    ArrayList<PropertyMap> cpuList = new ArrayList<PropertyMap>();

    try {

      JIVariant[] results = virtualizationServices.callMethodA("ExecQuery", new Object[] { new JIString("Select * From Msvm_Processor where SystemName = '" + vmRecord.getID() + "'"), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
          JIVariant.OPTIONAL_PARAM() });
      IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());

      JIVariant enumVariant = wbemObjectSet_dispatch.get("_NewEnum");
      IJIComObject object2 = enumVariant.getObjectAsComObject();
      IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object2.queryInterface(IJIEnumVariant.IID));
      JIVariant count = wbemObjectSet_dispatch.get("Count");
      int nCpuCnt = count.getObjectAsInt();
      Object[] enumValues;

      for (int i = 0; i < nCpuCnt; i++) {
        enumValues = enumVARIANT.next(1);
        JIArray enumArray = (JIArray) enumValues[0];
        Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
        JIVariant variant = null;
        IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) (enumArrayObj[0])).getObjectAsComObject());

        PropertyMap cpuProperties = new PropertyMap();
        // This indexed get returns an array, and the property value is its first element; a null
        // value leaves the key unset.
        variant = wbemObjectDispatch.get("MaxClockSpeed", new Object[] { new Integer(1) })[0];
        if (!variant.isNull())
          cpuProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(), String.valueOf(variant.getObjectAsInt()));

        variant = wbemObjectDispatch.get("LoadPercentage", new Object[] { new Integer(1) })[0];
        if (!variant.isNull())
          cpuProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey(), String.valueOf(variant.getObjectAsInt()));

        cpuList.add(cpuProperties);
      }

      // With no processors, get(0) throws, and the catch below returns the empty list, which
      // callers treat as no CPU data.
      cpuList.get(0).setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NUM_CPU.getKey(), String.valueOf(nCpuCnt));
    }
    catch (Exception ex) {
      // Failures are logged, and maps built before the failure are still returned.
      Trace.logError(TRACE_CONTEXT + "getVMProcessorInfo()", "Unable to get VM Processors data. Exception: " + ex.toString());
    }

    return cpuList;
  }

  /**
   * Runs two independent WQL queries, each in its own try, so a failure in one does not stop the
   * other. Notes come from the settings rows whose ElementName equals the VM name, and the
   * heartbeat comes from the heartbeat component of the VM id. When several rows match, the later
   * value overwrites the earlier.
   */
  private PropertyMap getVMMiscInfo() {

    PropertyMap vmProperties = new PropertyMap();

    try {
      JIVariant[] results = virtualizationServices.callMethodA("ExecQuery", new Object[] { new JIString("select * from Msvm_VirtualSystemSettingData where ElementName ='" + vmRecord.getName() + "'"), JIVariant.OPTIONAL_PARAM(),
          JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
      IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());

      JIVariant variant = wbemObjectSet_dispatch.get("_NewEnum");
      IJIComObject object2 = variant.getObjectAsComObject();
      IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object2.queryInterface(IJIEnumVariant.IID));
      JIVariant count = wbemObjectSet_dispatch.get("Count");
      int hostCount = count.getObjectAsInt();
      Object[] enumValues;

      for (int i = 0; i < hostCount; i++) {
        enumValues = enumVARIANT.next(1);
        JIArray enumArray = (JIArray) enumValues[0];
        Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
        for (int j = 0; j < enumArrayObj.length; j++) {
          IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) (enumArrayObj[0])).getObjectAsComObject());

          JIVariant miscVariant = wbemObjectDispatch.get("Notes", new Object[] { new Integer(1) })[0];
          if (!miscVariant.isNull()) {
            vmProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_NOTES.getKey(), miscVariant.getObjectAsString().getString());
          }
        }
      }
    }
    catch (Exception ex) {
      Trace.logError(TRACE_CONTEXT + "getVMMiscInfo()", "Error reading Msvm_VirtualSystemSettingData info.  Exception: " + ex.toString());
    }

    try {
      JIVariant[] results = virtualizationServices.callMethodA("ExecQuery", new Object[] { new JIString("select * from Msvm_HeartbeatComponent where SystemName ='" + vmRecord.getID() + "'"), JIVariant.OPTIONAL_PARAM(),
          JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
      IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());

      JIVariant variant = wbemObjectSet_dispatch.get("_NewEnum");
      IJIComObject object2 = variant.getObjectAsComObject();
      IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object2.queryInterface(IJIEnumVariant.IID));
      JIVariant count = wbemObjectSet_dispatch.get("Count");
      int hostCount = count.getObjectAsInt();
      Object[] enumValues;

      for (int i = 0; i < hostCount; i++) {
        enumValues = enumVARIANT.next(1);
        JIArray enumArray = (JIArray) enumValues[0];
        Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
        for (int j = 0; j < enumArrayObj.length; j++) {
          IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) (enumArrayObj[0])).getObjectAsComObject());

          JIVariant miscVariant = wbemObjectDispatch.get("StatusDescriptions");
          if (!miscVariant.isNull()) {
            JIArray arrObj = miscVariant.getObjectAsArray();
            JIVariant[] newValue = (JIVariant[]) arrObj.getArrayInstance();
            // Only the first StatusDescriptions element is converted by the interpreter into the
            // heartbeat string.
            vmProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_HEARTBEAT.getKey(), HyperVPropertiesIntepreter.heartStateToString(newValue[0].getObjectAsString().getString()));
          }
        }
      }
    }
    catch (Exception ex) {
      Trace.logError(TRACE_CONTEXT + "getVMMiscInfo()", "Error reading Msvm_HeartbeatComponent info.  Exception: " + ex.toString());
    }
    return vmProperties;
  }

  /**
   * Splits a line on commas, then each token at its first "=" into property name and value; tokens
   * without "=" are dropped. For example, "a=1,b=x=y,c" gives a to "1" and b to "x=y", and a token
   * like "d=" gives d an empty value.
   */
  protected PropertyMap processLine(String aLine) {
    Trace.logFine(TRACE_CONTEXT + "", "::processLine() About to process line " + aLine);
    Scanner scanner = new Scanner(aLine);
    PropertyMap entryMap = new PropertyMap();
    scanner.useDelimiter(",");
    int delimiter = -1;
    String rawValue = "";
    while (scanner.hasNext()) {
      rawValue = scanner.next();
      delimiter = rawValue.indexOf("=");
      if (delimiter != -1 && delimiter < rawValue.length()) {
        Trace.logFine(TRACE_CONTEXT + "", "::processLine() Name is : " + rawValue.substring(0, delimiter) + ", and Value is : " + rawValue.substring(delimiter + 1));
        entryMap.setProperty(rawValue.substring(0, delimiter), rawValue.substring(delimiter + 1));
      }
    }
    scanner.close();
    Trace.logFine(TRACE_CONTEXT + "", "::processLine() Done processing line " + aLine);
    return entryMap;
  }

  /**
   * Reports the mode set through setCollectAllFlag, which the summary and hardware topics read to
   * decide whether to collect one VM or all of them.
   */
  public boolean getCollectAllFlag() {
    return m_CollectAll;
  }

  /**
   * Adds the load values of each CPU map as longs, e.g. loads "25" and "40" give "65". A
   * non-numeric value throws NumberFormatException to the summary method, which wraps it.
   */
  private String buildCpuTotalUsage(List<PropertyMap> cpuList) {
    Long loadInLong = 0L;
    Iterator i = cpuList.iterator();
    while (i.hasNext()) {
      PropertyMap cpuMap = (PropertyMap) i.next();
      String loadPercent = cpuMap.getProperty(VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey()).toString();
      loadInLong = loadInLong + Long.parseLong(loadPercent);
    }
    return Long.toString(loadInLong.longValue());
  }

  /**
   * Takes effect only for collectData calls made after it; getStatus ignores it.
   */
  public void setCollectAllFlag(boolean flag) {
    m_CollectAll = flag;
  }

  /**
   * Looks up a VM by id without changing vmRecord.
   */
  public VirtualMachine getVirtualMachineRecord(String uuid) {
    return getVmRecord(uuid);
  }

  /**
   * Collect total storage bytes that have been allocated to the VM from Msvm_LogicalDisk.
   * This method is only called if VM is powered on.
   * 
   * @param systemName
   */
  private long getVMStorage(String systemName) {
    // Adds NumberOfBlocks times BlockSize over the Msvm_LogicalDisk rows of the given system name
    // and returns bytes; the caller divides by 1024. Rows with a null or non-numeric value add
    // nothing, and a failed query returns the total reached so far, or 0.
    Trace.logInfo(TRACE_CONTEXT + "", "::getVMStorage() Retrieving storage capacity vm " + systemName);

    JIVariant[] results = null;
    long totalNumberOfBytes = 0;
    try {
      results = virtualizationServices.callMethodA("ExecQuery", new Object[] { new JIString("select NumberOfBlocks, BlockSize from Msvm_LogicalDisk where SystemName='" + systemName + "'"), JIVariant.OPTIONAL_PARAM(),
          JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
      IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());

      JIVariant variant = wbemObjectSet_dispatch.get("_NewEnum");
      IJIComObject object2 = variant.getObjectAsComObject();
      IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object2.queryInterface(IJIEnumVariant.IID));
      JIVariant count = wbemObjectSet_dispatch.get("Count");
      int diskCount = count.getObjectAsInt();
      Object[] enumValues;
      long bytesPerDevice = 0;

      for (int i = 0; i < diskCount; i++) {
        enumValues = enumVARIANT.next(1);
        JIArray enumArray = (JIArray) enumValues[0];
        Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
        for (int j = 0; j < enumArrayObj.length; j++) {
          IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) (enumArrayObj[0])).getObjectAsComObject());
          String sNumberOfBlocks = null;
          variant = wbemObjectDispatch.get("NumberOfBlocks", new Object[] { new Integer(1) })[0];
          if (!variant.isNull())
            sNumberOfBlocks = variant.getObjectAsString().getString();
          String sBlockSize = null;
          variant = wbemObjectDispatch.get("BlockSize", new Object[] { new Integer(1) })[0];
          if (!variant.isNull())
            sBlockSize = variant.getObjectAsString().getString();

          if (sNumberOfBlocks != null && sBlockSize != null) {
            try {
              bytesPerDevice = Long.parseLong(sNumberOfBlocks) * Long.parseLong(sBlockSize); // bytes size;
              totalNumberOfBytes += bytesPerDevice;
            }
            catch (Exception e) {
              // unable to get total capacity.
            }
          }
        }
      }

    }
    catch (Exception ex) {
      Trace.logError(TRACE_CONTEXT + "", "::getVMStorage() Unable to get Storage Total Bytes Allocated Msvm_LogicalDisk for vm " + systemName + ". Exception: " + ex.toString());
    }

    return totalNumberOfBytes;
  }

  /**
   * Collects the disks of the VM and stores them in the property map.
   */
  void getVMDiskInfo() {
    // This is the set of properties for the vm disks
    ArrayList<PropertyMap> diskList = new ArrayList<PropertyMap>();
    // vmRecord must already be set. The path is chosen by the wrapper's service manager, and the
    // resulting disk list replaces "VM DISKS".
    String vmId = vmRecord.getID();

    HyperVServiceManager sm = (HyperVServiceManager) queryWrapper.getServiceManager();
    if (sm.isPSAvailable()) {
      diskList = getVMIDEControllerInfoPS(vmId);
    }
    else {
      diskList = getVMIDEControllerInfoJI(vmId);
    }

    queryObject.getPropertyMap().setProperty("VM DISKS", diskList);
  }

  /**
   * Lists the VM's IDE controllers, then fetches the disks under each through getVMDiskInfoJI. The
   * result is a flat list of disk maps, each holding its controller's name and an id built from
   * controller and disk positions.
   */
  private ArrayList<PropertyMap> getVMIDEControllerInfoJI(String systemName) {
    Trace.logInfo(TRACE_CONTEXT + "", "::getVMIDEControllerInfo() Retrieving IDE controllers for vm " + systemName);

    ArrayList<PropertyMap> ideControllerList = new ArrayList<PropertyMap>();

    JIVariant[] results = null;
    try {
      // retrieve all the IDE controllers for the VM
      results = virtualizationServices.callMethodA("ExecQuery", new Object[] { new JIString("select DeviceID, Name, Description from Msvm_IDEController where systemName ='" + systemName + "'"), JIVariant.OPTIONAL_PARAM(),
          JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
      IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());

      JIVariant variant = wbemObjectSet_dispatch.get("_NewEnum");
      IJIComObject object2 = variant.getObjectAsComObject();
      IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object2.queryInterface(IJIEnumVariant.IID));
      JIVariant count = wbemObjectSet_dispatch.get("Count");
      int ideCount = count.getObjectAsInt();
      Object[] enumValues;
      for (int i = 0; i < ideCount; i++) {
        enumValues = enumVARIANT.next(1);
        JIArray enumArray = (JIArray) enumValues[0];
        Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
        PropertyMap ideProperties = new PropertyMap();
        for (int j = 0; j < enumArrayObj.length; j++) {
          IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) (enumArrayObj[0])).getObjectAsComObject());

          String key = null;
          variant = wbemObjectDispatch.get("DeviceID", new Object[] { new Integer(1) })[0];
          if (variant.getObjectAsString() != null) {
            key = variant.getObjectAsString().getString().toString();
            // Puts a backslash before each double quote and backslash so the id can be placed
            // inside a WQL string literal, e.g. x\y becomes x\\y.
            key = key.replaceAll("[\"\\\\]", "\\\\$0");
          }

          variant = wbemObjectDispatch.get("Name", new Object[] { new Integer(1) })[0];
          String controller = variant.getObjectAsString().getString();
          // Stored on ideProperties so it can be merged into every disk found under this
          // controller.
          ideProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_CONTROLLER.getKey(), controller);

          // retrieve all disks associated to this IDE controller
          ArrayList diskList = getVMDiskInfoJI(systemName, key);
          // A controller without disks adds nothing to the result.
          if (!diskList.isEmpty()) {
            for (int k = 0; k < diskList.size(); k++) {
              PropertyMap diskProp = (PropertyMap) diskList.get(k);
              // The id pairs the controller index with the disk index, e.g. the second disk on the
              // first controller gets "0-1".
              diskProp.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_ID.getKey(), i + "-" + k);
              diskProp.mergePropertyMaps(ideProperties);
              ideControllerList.add(diskProp);
            }
          }
        }

      }
    }
    catch (Exception ex) {
      Trace.logError(TRACE_CONTEXT + "", "::getVMIDEControllerInfo() Unable to get IDE controllers for vm " + systemName + ". Exception: " + ex.toString());
    }

    Trace.logInfo(TRACE_CONTEXT + "", "::getVMIDEControllerInfo() A total of " + ideControllerList.size() + " controllers were collected.");
    return ideControllerList;
  }

  /**
   * Collect disks assigned to the VM and store info.
   * 
   * @param systemName
   * @param deviceId --> since the disks are associated to its respective controller the deviceid is used to find the disk
   */
  private ArrayList<PropertyMap> getVMDiskInfoJI(String systemName, String deviceId) {
    // Queries Msvm_LogicalDisk rows of the VM whose DeviceID starts with the controller's id. For
    // each disk it records name, block size, block count, capacity in bytes and access mode, and
    // adds the disk path through the setting-data lookup.
    ArrayList<PropertyMap> diskList = new ArrayList<PropertyMap>();
    JIVariant[] results = null;
    String key;

    Trace.logInfo(TRACE_CONTEXT + "", "::getVMDiskInfo() Retrieving disk info vm " + systemName);
    try {
      results = virtualizationServices.callMethodA("ExecQuery", new Object[] { new JIString("select DeviceID, ElementName, NumberOfBlocks, BlockSize, Access from Msvm_LogicalDisk where SystemName='" + systemName + "' and DeviceID like '" + deviceId + "%'"),
          JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
      IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());

      JIVariant variant = wbemObjectSet_dispatch.get("_NewEnum");
      IJIComObject object2 = variant.getObjectAsComObject();
      IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object2.queryInterface(IJIEnumVariant.IID));
      JIVariant count = wbemObjectSet_dispatch.get("Count");
      int diskCount = count.getObjectAsInt();
      Object[] enumValues;

      for (int i = 0; i < diskCount; i++) {
        enumValues = enumVARIANT.next(1);
        JIArray enumArray = (JIArray) enumValues[0];
        Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();

        for (int j = 0; j < enumArrayObj.length; j++) {
          PropertyMap diskProperties = new PropertyMap();
          long bytesPerDisk = 0;
          // Reset for each disk, so the capacity stored is that disk's size alone, e.g. 2048
          // blocks of 512 bytes give "1048576".
          long totalNumberOfBytes = 0;
          key = null;
          IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) (enumArrayObj[0])).getObjectAsComObject());

          variant = wbemObjectDispatch.get("DeviceID", new Object[] { new Integer(1) })[0];
          if (variant.getObjectAsString() != null) {
            key = variant.getObjectAsString().getString();
            // Keeps the text after the first colon, e.g. "abc:def" gives "def"; with no colon,
            // indexOf is -1 and the whole id is kept.
            int pos = key.indexOf(':');
            key = key.substring(pos + 1);
          }

          variant = wbemObjectDispatch.get("ElementName", new Object[] { new Integer(1) })[0];
          if (variant.getObjectAsString() != null)
            diskProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_NAME.getKey(), variant.getObjectAsString().getString());

          String sNumberOfBlocks = null;
          variant = wbemObjectDispatch.get("NumberOfBlocks", new Object[] { new Integer(1) })[0];
          if (!variant.isNull())
            sNumberOfBlocks = variant.getObjectAsString().getString();
          String sBlockSize = null;
          variant = wbemObjectDispatch.get("BlockSize", new Object[] { new Integer(1) })[0];
          if (!variant.isNull())
            sBlockSize = variant.getObjectAsString().getString();

          // Block size, count and capacity are set only when both values are present and parse;
          // otherwise all three are left out.
          if (sNumberOfBlocks != null && sBlockSize != null) {
            try {
              bytesPerDisk = Long.parseLong(sNumberOfBlocks) * Long.parseLong(sBlockSize); // bytes size;
              totalNumberOfBytes += bytesPerDisk;

              diskProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_BLOCK_SIZE_BYTES.getKey(), sBlockSize);
              diskProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_NO_BLOCKS.getKey(), sNumberOfBlocks);
              diskProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_CAPACITY_BY.getKey(), String.valueOf(totalNumberOfBytes));
            }
            catch (Exception e) {
              // unable to get total capacity.
            }
          }

          variant = wbemObjectDispatch.get("Access", new Object[] { new Integer(1) })[0];
          // The numeric Access value is turned into text by the interpreter.
          diskProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_ACCESS.getKey(), HyperVPropertiesIntepreter.diskAccessToString(variant.getObjectAsInt()));

          // add ResourceAllocationSettingDataInformation for disk
          addResourceAllocationSettingDataInformationJI(systemName, key, diskProperties);

          diskList.add(diskProperties);

        }
      }
    }
    catch (Exception ex) {
      Trace.logError(TRACE_CONTEXT + "", "::getVMDiskInfo() Unable to get Disk Info Msvm_LogicalDisk for vm " + systemName + " deviceId " + deviceId + ". Exception: " + ex.toString());
    }
    Trace.logInfo(TRACE_CONTEXT + "", "::getVMDiskInfo() A total of " + diskList.size() + " disks were collected.");

    return diskList;
  }

  /**
   * Collect disk path (Connection)
   * 
   * @param systemName
   * @param deviceId
   * @param diskProperties
   * @return false if the setting data could not be read
   */
  boolean addResourceAllocationSettingDataInformationJI(String systemName, String deviceId, PropertyMap diskProperties) {
    // Joins system name and device id with a backslash, escapes it, and queries setting data whose
    // InstanceID ends with that key. It stores the first Connection element as the disk path, and
    // the last matching row wins. Returns false only when the query throws; it returns true when
    // either id is null, without querying.
    Trace.logInfo(TRACE_CONTEXT + "", "::addResourceAllocationSettingDataInformation() Adding setting data to vm " + systemName);

    JIVariant[] results = null;

    if (systemName != null && deviceId != null) {
      // e.g. "vm1" and "dev" give "vm1\dev", which the escaping turns into "vm1\\dev" for the LIKE
      // pattern.
      String key = systemName + "\\" + deviceId;
      key = key.replaceAll("[\"\\\\]", "\\\\$0");
      try {
        results = virtualizationServices.callMethodA("ExecQuery", new Object[] { new JIString("Select Connection From Msvm_ResourceAllocationSettingData Where InstanceID like '%" + key + "'"), JIVariant.OPTIONAL_PARAM(),
            JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
        IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());

        JIVariant enumVariant = wbemObjectSet_dispatch.get("_NewEnum");
        IJIComObject object2 = enumVariant.getObjectAsComObject();
        IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object2.queryInterface(IJIEnumVariant.IID));
        JIVariant count = wbemObjectSet_dispatch.get("Count");
        int nSettingCnt = count.getObjectAsInt();
        Object[] enumValues;

        for (int i = 0; i < nSettingCnt; i++) {
          enumValues = enumVARIANT.next(1);
          JIArray enumArray = (JIArray) enumValues[0];
          Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
          JIVariant variant = null;
          IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) (enumArrayObj[0])).getObjectAsComObject());

          variant = wbemObjectDispatch.get("Connection");
          JIArray arrObj = variant.getObjectAsArray();
          JIVariant[] newValue = (JIVariant[]) arrObj.getArrayInstance();
          diskProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_PATH.getKey(), newValue[0].getObjectAsString().getString());
        }
      }
      catch (Exception ex) {
        Trace.logError(TRACE_CONTEXT + "", "::addResourceAllocationSettingDataInformation() Unable to add Resource Data Msvm_ResourceAllocationSettingData to vm: " + key + ". Exception: " + ex.toString());
        return false;
      }
    }
    return true;
  }

  /**
   * PS version of getVMIDEControllerInfo uses a PS script.
   * 
   * @param systemName
   * @return the disk properties of the VM
   */
  private ArrayList<PropertyMap> getVMIDEControllerInfoPS(String systemName) {
    // Runs getVMDiskInfo.ps1 with "computer" and the given id as "vmName", and splits the output
    // into records on "DiskID". Each record with a DiskID becomes one disk map, and the disk id
    // comes from the script rather than from controller and disk positions.
    Trace.logInfo(TRACE_CONTEXT + "", "::getVMIDEControllerInfoPS() Retrieving IDE controllers for vm " + systemName);

    PSUtils psUtils = new PSUtils();
    StringBuilder getVMsScript = psUtils.getPSScript(GET_VM_DISK_INFO_SCRIPT, null);

    HashMap<String, String> scriptVars = new HashMap<String, String>();
    scriptVars.put("computer", queryObject.getAddress());
    scriptVars.put("vmName", systemName);

    String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, null);

    ArrayList<PropertyMap> ideControllerList = new ArrayList<PropertyMap>();

    ArrayList<HashMap<String, Object>> diskInfoList = psUtils.processData(results, "DiskID", "=");

    // build the property map from the controller and disk record info
    for (int entry = 0; entry < diskInfoList.size(); entry++) {
      PropertyMap diskProperties = new PropertyMap();

      HashMap<String, Object> summaryEntry = diskInfoList.get(entry);
      if (summaryEntry.containsKey("DiskID")) {
        diskProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_ID.getKey(), summaryEntry.get("DiskID").toString());
        diskProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_CONTROLLER.getKey(), summaryEntry.get("Name").toString());
        diskProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_NAME.getKey(), summaryEntry.get("ElementName").toString());
        // Capacity is blocks times block size for this disk, e.g. 2048 and 512 give "1048576";
        // non-numeric text leaves out the three size fields.
        String sNumberOfBlocks = summaryEntry.get("NumberOfBlocks").toString();
        String sBlockSize = summaryEntry.get("BlockSize").toString();
        long bytesPerDisk = 0;
        long totalNumberOfBytes = 0;
        if (sNumberOfBlocks != null && sBlockSize != null) {
          try {
            bytesPerDisk = Long.parseLong(sNumberOfBlocks) * Long.parseLong(sBlockSize); // bytes size;
            totalNumberOfBytes += bytesPerDisk;

            diskProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_BLOCK_SIZE_BYTES.getKey(), sBlockSize);
            diskProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_NO_BLOCKS.getKey(), sNumberOfBlocks);
            diskProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_CAPACITY_BY.getKey(), String.valueOf(totalNumberOfBytes));

          }
          catch (Exception e) {
            // unable to get total capacity.
          }
        }

        // Access arrives as text and is parsed to an Integer before the interpreter turns it into
        // its display string.
        diskProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_ACCESS.getKey(), HyperVPropertiesIntepreter.diskAccessToString(Integer.valueOf(summaryEntry.get("Access").toString())));
        diskProperties.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_DISK_PATH.getKey(), summaryEntry.get("Connection").toString());

        ideControllerList.add(diskProperties);
      }
    }

    Trace.logInfo(TRACE_CONTEXT + "", "::getVMIDEControllerInfoPS() A total of " + ideControllerList.size() + " controllers were collected.");
    return ideControllerList;
  }

  /**
   * Reads HealthState and OnTimeInMilliseconds from the Msvm_ComputerSystem row whose Name is the
   * VM id. Health is stored as a decimal string, and boot time only when the record is poweredOn.
   */
  private PropertyMap getVMGuestInfo() {
    Trace.logInfo(TRACE_CONTEXT + "", "::getVMGuestInfo" + "About to getVMGuestInfo");

    // This is the set of properties for the vm Guest information
    PropertyMap guestMap = new PropertyMap();

    try {

      // retrieve the HealthState and the OnTimeInMilliseconds for the specific VM
      JIVariant[] results = virtualizationServices
          .callMethodA("ExecQuery", new Object[] { new JIString("Select HealthState, OnTimeInMilliseconds from Msvm_ComputerSystem where Name = '" + vmRecord.getID() + "'"), JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
              JIVariant.OPTIONAL_PARAM() });
      IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());

      JIVariant enumVariant = wbemObjectSet_dispatch.get("_NewEnum");
      IJIComObject object2 = enumVariant.getObjectAsComObject();
      IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory.narrowObject(object2.queryInterface(IJIEnumVariant.IID));

      JIVariant count = wbemObjectSet_dispatch.get("Count");
      int guestCnt = count.getObjectAsInt();
      Object[] enumValues;
      for (int i = 0; i < guestCnt; i++) {
        enumValues = enumVARIANT.next(1);
        JIArray enumArray = (JIArray) enumValues[0];
        Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
        JIVariant variant = null;
        IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) (enumArrayObj[0])).getObjectAsComObject());

        variant = wbemObjectDispatch.get("HealthState", new Object[] { new Integer(1) })[0];
        if (!variant.isNull())
          guestMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_GUEST_STATE.getKey(), Integer.toString(variant.getObjectAsInt()));

        variant = wbemObjectDispatch.get("OnTimeInMilliseconds", new Object[] { new Integer(1) })[0];

        if (!variant.isNull() && vmRecord.getState().equalsIgnoreCase("poweredOn"))
          guestMap.setProperty(VSIConstantsInterface.KeyNamesEnum.VM_BOOT_TIME.getKey(), variant.getObjectAsString().getString());

      }
    }
    catch (Exception ex) {
      Trace.logError(TRACE_CONTEXT + "getVMGuestInfo()", "Unable to get guest info data. Exception: " + ex.toString());
    }

    return guestMap;
  }

  /**
   * Used for VM summary
   * 
   * @param value caption of the summary entry
   * @return int
   */
  private int getPSSummaryKey(Object value) {
    // Matches the caption exactly and case-sensitively against five fixed texts and returns 0 to
    // 4; anything else returns -1. The argument must be non-null.
    if (value.equals("Processor"))
      return VM_SUMMARY_PROCESSOR_CAPTION;
    else if (value.equals("Heartbeat"))
      return VM_SUMMARY_HEARTBEAT_CAPTION;
    else if (value.equals("Memory"))
      return VM_SUMMARY_MEMORY_CAPTION;
    else if (value.equals("Virtual Machine"))
      return VM_SUMMARY_HEALTH_CAPTION;
    else if (value.equals("Hard Disk Image"))
      return VM_SUMMARY_STORAGE_CAPTION;

    return -1;
  }

  /**
   * Obtains remote connect port for HyperV server used for console
   */
  private void getVMConsoleInfo() throws VsiException {

    // The local srvMngr here, obtained from ConnectionFactory, hides the inherited one. A null
    // manager, a VM that is not poweredOn, or a missing port each throws a distinct VsiException,
    // and only a found port is stored, as a string.
    Trace.logInfo(TRACE_CONTEXT + "", "::" + "getVMConsoleInfo() START");
    HyperVServiceManager srvMngr = (HyperVServiceManager) ConnectionFactory.getInstance().getServiceManager(queryObject, true);

    if (srvMngr == null) {
      String error = "Unable to obtain HyperV Service Manager for query object: " + queryObject;
      Trace.logError(TRACE_CONTEXT + "collectData", error);
      throw new VsiException(error, VSIConstantsInterface.VSI_CONNECTION_NO_SERVICE_MANAGER);
    }

    // the console port can only be collected from the server if VM is on
    if (!vmRecord.getState().equalsIgnoreCase("poweredOn")) {
      String error = "Virtual machine is powered off or suspended";
      throw new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_INVALID_POWER_STATE);
    }

    // The port is looked up by the VM record's server name; -1 means no ListenerPort was found or
    // it was not numeric.
    int listenerPort = getRemoteConnectPortPS(vmRecord.getServerName());
    // if it fails to find the port, then port is assigned to -1.
    if (listenerPort == -1) {
      String error = "Terminal Services is not available";
      throw new VsiException(error, VSIConstantsInterface.VSI_HYPERV_TERMINAL_SERVICE_NOT_AVAILABLE);
    }
    // store the available port
    queryObject.getPropertyMap().setProperty(VSIConstantsInterface.KeyNamesEnum.VM_CONSOLE_HOST_REMOTE_CONNECT_PORT.getKey(), String.valueOf(listenerPort));

    Trace.logInfo(TRACE_CONTEXT + "", "::" + "getVMConsoleInfo() END");
  }

  /**
   * Obtains remote connect port for HyperV host server used for console
   * 
   * @param hostName
   */
  private int getRemoteConnectPortPS(String hostName) throws VsiException {
    // Runs the remote-connect-port script with "computer" and "hostName" and splits the output
    // into records on "ListenerPort". The last record that has the key wins. For example, "3389"
    // returns 3389, while text like "abc" or no record at all returns -1.
    Trace.logInfo(TRACE_CONTEXT + "", "::START getRemoteConnectPortPS() About to get port for hyperV server " + hostName);

    int iPort = -1;

    PSUtils psUtils = new PSUtils();
    StringBuilder getVMsScript = psUtils.getPSScript(GET_HOST_REMOTE_CONNECT_PORT, null);

    HashMap<String, String> scriptVars = new HashMap<String, String>();
    scriptVars.put("computer", queryObject.getAddress());
    scriptVars.put("hostName", hostName);

    String results = psUtils.executePowerShell(queryObject, getVMsScript.toString(), scriptVars, null);

    ArrayList<HashMap<String, Object>> entries = psUtils.processData(results, "ListenerPort", "=");
    String sPort = null;
    for (int iEntry = 0; iEntry < entries.size(); iEntry++) {
      HashMap<String, Object> entry = entries.get(iEntry);
      if (entry.containsKey("ListenerPort")) {
        // The value is cast to String, so the parsed records must hold this field as text.
        sPort = (String) entry.get("ListenerPort");
      }
    }

    // Try convert String value to int
    if (sPort != null) {
      try {
        iPort = Integer.valueOf(sPort);
      }
      catch (Exception ex) {
        Trace.logInfo(TRACE_CONTEXT + "", ":: getRemoteConnectPortPS(): Port not available: " + ex);
        iPort = -1;
      }
    }
    
    Trace.logInfo(TRACE_CONTEXT + "", "::END getRemoteConnectPortPS() for hyperV server " + hostName);

    return iPort;
  }
}
