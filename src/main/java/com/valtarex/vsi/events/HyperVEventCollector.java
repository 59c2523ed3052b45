/*
 * Polls a Hyper-V host or a System Center VMM server every 30 seconds and turns changes in host
 * and VM state into VsiEvent notifications on a shared observable. The constructor builds the
 * query object from the service manager and takes a first snapshot. checkSystemStatus picks a
 * PowerShell script or a J-Interop WMI query to produce a map of unit name to state string, plus a
 * host-address entry and an optional "Server" entry holding the host name. updateInventory
 * compares each snapshot with m_InventoryHash, records new units without events and sends a host
 * or VM event for each changed state. execute repeats this until stopped or interrupted, then
 * calls clean.
 */
package com.valtarex.vsi.events;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.collection.HyperVPropertiesIntepreter;
import com.valtarex.vsi.common.HyperVServiceManager;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.utils.PSUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jinterop.dcom.impls.automation.IJIEnumVariant;

/**
 * Collects HyperV VM Events and notifies the HyperVEventObservable class.
 */
public class HyperVEventCollector extends EventCollector {
    /**
     * The context name to be displayed in the debug trace
     */
    private static final String TRACE_CONTEXT = "VSI-HyperVEventCollector::";

    private static final int MAX_ERRORS = 5;

    /**
     * The number of milliseconds the collector sleeps between status checks.
     */
    private static final int SLEEP_TIME_AFTER_MAX_ERRORS = 30 * 1000;
    
    //required
    private HyperVServiceManager m_HyperVMgr;
    /**
     * Every host and VM event built here is handed to this observable through setEvent.
     */
    private HyperVEventObservable m_Observable;
    /**
     * Last known state per unit: the host address maps to UNIT_POWERED_ON or UNIT_POWERED_OFF, and
     * each VM name maps to its reported state. Keys are only added or overwritten by
     * updateInventory, never removed, so a VM missing from a snapshot keeps its old state.
     */
    private HashMap<String, Object> m_InventoryHash;

    // Optional
    private boolean m_Running = false;
    private boolean m_TraceServerEvent = true;

    /**
     * Every event from getNewVsiEvent holds this same instance, and its unit name is reset to
     * empty for each new event before the sender sets it. The host powered-on event gets its own
     * copy instead.
     */
    QueryObject m_QueryObject;
    
    /**
     * Script file names passed to PSUtils.getPSScript together with the manager's locale.
     */
    private String CHECK_STATUS_SCRIPT = "checkSystemStatus.ps1";
    private String CHECK_VMM_STATUS_SCRIPT = "checkVMMSystemStatus.ps1";
    /**
     * Host-state values stored under the host address key. updateInventory sends a host powered-on
     * event only for "2"; any other changed value gives a host shutdown event.
     */
    private String UNIT_POWERED_OFF = "1";
    private String UNIT_POWERED_ON = "2";
    
    /**
     * State codes matched against the VM values in sendVmEvent; a code not listed in its switch
     * produces no event.
     */
    private final int VM_UNIT_UNKNOWN = 0;
    private final int VM_UNIT_POWERED_ON = 2;
    private final int VM_UNIT_POWERED_OFF = 3;
    private final int VM_UNIT_PAUSED = 32768;
    private final int VM_UNIT_SUSPENDED = 32769;
    private final int VM_UNIT_RESETTING = 32770;
    private final int VM_UNIT_SAVING_STATE = 32773;
    private final int VM_UNIT_STOPPING = 32774;
    private final int VM_UNIT_PAUSING = 32776;
    private final int VM_UNIT_RESUMING = 32777;
    
    /**
     * Host name taken from a snapshot's "Server" entry and used in host event messages and unit
     * names; stays empty until some snapshot carries that entry.
     */
    private String m_ServerName = "";

    /**
     * initQueryObject must run before initCollector, because the first snapshot reads
     * m_QueryObject. A null service manager makes construction fail with VsiException, and the
     * first poll runs synchronously here.
     */
    public HyperVEventCollector(HyperVServiceManager srvMngr,
            HyperVEventObservable observable) throws VsiException{
        m_HyperVMgr = srvMngr;
        m_Observable = observable;
        initQueryObject();
        initCollector(true);
    }

    /***********************************************************************************************
     * Method to initialize Collector.
     *
     * @throws VsiException
     *          If collector initialization failed
     */
    private void initCollector(boolean bInitial) throws VsiException {
            Trace.logInfo(TRACE_CONTEXT + "initCollector()",
                    "Start collect initial inventory to monitor");
            // With bInitial false nothing is collected, so m_InventoryHash keeps whatever it held
            // before.
            if (bInitial) {
                m_InventoryHash = new HashMap<String, Object>();
                // Seeding the host as powered on means a first snapshot reporting the host under
                // this key as "1" is a change and raises a host shutdown event, not a silent
                // addition.
                m_InventoryHash.put(m_HyperVMgr.getIp(), UNIT_POWERED_ON);
                HashMap<String, Object> initMap = checkSystemStatus();
                if (initMap.containsKey("Server")) {
                    // "Server" is removed before updateInventory so the host name is not tracked
                    // as a unit.
                    m_ServerName = (String) initMap.remove("Server");
                }
                updateInventory(initMap);
                Trace.logInfo(TRACE_CONTEXT + "initCollector()",
                    "Done collectecing initial inventory to monitor. Server Name:" + m_ServerName);
            }
    }

    /**
     * Initializes the query object used for unsolicited events, events that are not requested by
     * the user.
     * 
     * @throws VsiException
     *             if the HyperV service manager is null.
     */
    private void initQueryObject() throws VsiException {
        Trace.logInfo(TRACE_CONTEXT + "initQueryobject()", "Start initializing query object");
        if (m_HyperVMgr != null) {
            // Built from the manager's type, address and credentials; reused for every script run
            // and, by default, for every event.
            m_QueryObject = new QueryObject(m_HyperVMgr.getType(), m_HyperVMgr.getIp(),
                m_HyperVMgr.getUser(), m_HyperVMgr.getPassword(),
                m_HyperVMgr.getDomain());
        }
        else {
            String error = "HyperV Service Manager is null";
            Trace.logError(TRACE_CONTEXT + "initQueryObject", error);
            VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR);
            throw vsiException;
        }
        Trace.logInfo(TRACE_CONTEXT + "initQueryobject()", "Finished initializing query object");
    }

    /***********************************************************************************************
     * Method to clean event collector.
     */
    private void clean(boolean running) {
        Trace.logInfo(TRACE_CONTEXT + "clean()", "Start clean");
        // Passes the final running flag to the manager. After stop() or an interrupted check the
        // flag is false; after an InterruptedException in execute it is still true.
        if (m_HyperVMgr != null)
            m_HyperVMgr.setEventCollectorRunning(running);
        // Clearing means the next snapshot, if any, is added silently, so no events are sent for
        // its entries.
        m_InventoryHash.clear();
        Trace.logInfo(TRACE_CONTEXT + "clean()", "Finished clean");
    }
    
    /**
     * Checks status of all managed Hypervisors
     * 
     * @return HashMap representing the HyperVisors and their statuses
     */
    private HashMap<String, Object> checkSystemStatus() {
        Trace.logInfo(TRACE_CONTEXT + "checkSystemStatus()", "Start checking system status");
        HashMap<String, Object> retVal = null;
        boolean bPSAvail = m_HyperVMgr.isPSAvailable();
        // Type 300 uses only the VMM script and needs PowerShell; without PowerShell this method
        // returns an empty map.
        if (m_HyperVMgr.getType() == VSIConstantsInterface.MICROSOFT_SYSTEM_CENTER) {
            if (bPSAvail) {
                retVal = checkVMMSystemStatusPS();
            } else {
                Trace.logError(TRACE_CONTEXT + "checkSystemStatus()", "PowerShell Not Available. Can't connected to Microsoft System Center");
                retVal = new HashMap<String, Object>();
            }
        } else {
            // Non-VMM managers use the PowerShell script when available and otherwise query WMI
            // directly through J-Interop.
            if (bPSAvail) {
                retVal = checkSystemStatusPS();
            } else {
                retVal = checkSystemStatusJInterop();
            }    
        }
        Trace.logInfo(TRACE_CONTEXT + "checkSystemStatus()", "Finished checking system status");
        return retVal;
    }
    
    /**
     * Queries a VMM server by calling a PowerShell script. 
     * 
     * @return HashMap representing the status of the VMMServer.
     */
    private HashMap<String, Object> checkVMMSystemStatusPS() {
        PSUtils psUtils = new PSUtils();
        HashMap<String, Object> vmmInventory = new HashMap<String, Object>();
        String Loc = m_HyperVMgr.getLocale();
        StringBuilder getVMsScript = psUtils.getPSScript(CHECK_VMM_STATUS_SCRIPT, Loc);
        HashMap<String, String> scriptVars = new HashMap<String, String>();
        // The script gets the target address as its "computer" variable.
        scriptVars.put("computer", m_QueryObject.getAddress());
        String results = psUtils.executePowerShell(m_QueryObject, getVMsScript.toString(),
                scriptVars, Loc);
        ArrayList<HashMap<String, Object>> vmMapList = psUtils
                .processData(results, null);
        // No rows plus error text counts as failure: the result holds only the host key with "1",
        // so every VM entry keeps its previous state.
        if (vmMapList.size() == 0 && psUtils.getLastErrorMessages().trim().length() > 0) {
            // error occurred
            vmmInventory.put(m_QueryObject.getAddress(), UNIT_POWERED_OFF);
            return vmmInventory;
        }
        if (vmMapList.size() > 0) {
            // Only the first row is used; its keys become unit names and its values their states.
            vmmInventory = vmMapList.get(0);
        }
        // Set last, so the host key always reads "2" on success even if the row held a value under
        // that key. With no rows and no errors the map holds just this entry.
        vmmInventory.put(m_QueryObject.getAddress(), UNIT_POWERED_ON);
        return vmmInventory;
    }
      
    /**
     * Queries a Hyper-V server by calling a PowerShell script.
     * 
     * @return HashMap representing the status of the HyperVServer.
     */    
    private HashMap<String, Object> checkSystemStatusPS() {
        Trace.logInfo(TRACE_CONTEXT + "checkSystemStatusPS()", "Start checking system status powershell");
        PSUtils psUtils = new PSUtils();
        HashMap<String, Object> serverInventory = new HashMap<String, Object>();
        String Loc = m_HyperVMgr.getLocale();
        // Same flow as checkVMMSystemStatusPS, except the script also receives the WMI query for
        // virtual machine systems.
        StringBuilder getVMsScript = psUtils.getPSScript(CHECK_STATUS_SCRIPT, Loc);
        HashMap<String, String> scriptVars = new HashMap<String, String>();
        scriptVars.put("computer", m_QueryObject.getAddress());
        scriptVars.put("query", "Select * From Msvm_ComputerSystem ");
        String results = psUtils.executePowerShell(m_QueryObject,
                getVMsScript.toString(), scriptVars, Loc);
        ArrayList<HashMap<String, Object>> vmMapList = psUtils
                .processData(results, null);
        // On failure only the host key with "1" is returned, leaving VM states untouched.
        if (vmMapList.size() == 0 && psUtils.getLastErrorMessages().trim().length() > 0) {
            // error occurred
            serverInventory.put(m_QueryObject.getAddress(), UNIT_POWERED_OFF);
            return serverInventory;
        }
        if (vmMapList.size() > 0) {
            serverInventory = vmMapList.get(0);
        }
        // Overrides any value the first row had under the host address, so success always reports
        // the host as "2".
        serverInventory.put(m_QueryObject.getAddress(), UNIT_POWERED_ON);
        Trace.logInfo(TRACE_CONTEXT + "checkSystemStatusPS()", "Finish checking system status powershell");
        return serverInventory;
    }

    /**
     * Queries the system status using JInterop
     * 
     * @return HashMap including the status for all hypervisors
     */
    private HashMap<String, Object> checkSystemStatusJInterop() {
        Trace.logInfo(TRACE_CONTEXT + "checkSystemStatusJinterop()", "Start checking system status jinterop");

        HashMap<String, Object> vmList = new HashMap<String, Object>();
        
        // Starts with the host as powered on; a JIException switches it to "1" but keeps any VM
        // entries already read before the failure.
        vmList.put(m_QueryObject.getAddress(), UNIT_POWERED_ON);
        String szQuery = "select * from Msvm_ComputerSystem";
        try {
            IJIDispatch wbemObjectSet_dispatch = HyperVPropertiesIntepreter.getWbemObj(m_HyperVMgr.getVirtualizationServices(),szQuery);
            IJIEnumVariant enumVARIANT = HyperVPropertiesIntepreter.getEnumVariant(wbemObjectSet_dispatch);
    
            //get each virtual machine.
            JIVariant count = wbemObjectSet_dispatch.get("Count");
    
            // The collection's Count bounds the outer loop, and each pass pulls one item with
            // next(1).
            int vmCount = count.getObjectAsInt();
    
            for(int i = 0; i < vmCount; i++){
                Object[] enumValues = enumVARIANT.next(1);
                JIArray enumArray = (JIArray) enumValues[0];
                Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
                
                for (int j=0; j < enumArrayObj.length; j++) {
                    
                    IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
    
                    String szCaption = HyperVPropertiesIntepreter.getWbemString(wbemObjectDispatch, "Caption");
                    // The hosting computer's row supplies the host name under "Server" when
                    // non-empty; every other row is a VM.
                    if (szCaption.equals("Hosting Computer System"))
                    {
                        String szName = HyperVPropertiesIntepreter.getWbemString(wbemObjectDispatch, "Name");
                        if (szName != null && !szName.equals(""))
                            vmList.put("Server", szName);
                    }
                    else
                    {
                        String szKey = HyperVPropertiesIntepreter.getWbemString(wbemObjectDispatch, "ElementName");
                        int nValue = HyperVPropertiesIntepreter.getWbemInt(wbemObjectDispatch, "EnabledState");
                        String szValue = Integer.toString(nValue);
                        // VMs are keyed by ElementName with EnabledState as a decimal string, e.g.
                        // 32768 becomes "32768". Two VMs with the same ElementName leave only the
                        // later state.
                        vmList.put(szKey,szValue);
                    }
                }
            }
        } catch (JIException e) {
            vmList.put(m_QueryObject.getAddress(), UNIT_POWERED_OFF);
        }
        Trace.logInfo(TRACE_CONTEXT + "checkSystemStatusJInterop()", "Start checking system status jinterop");
        return vmList;
    }

    /***********************************************************************************************
     * Method to update inventory for all units.
     * 
     * @param entries
     *            A HashMap<String,Object> that contain new inventory.
     */
    private void updateInventory(HashMap<String, Object> entries) {
        Trace.logInfo(TRACE_CONTEXT + "UpdateInventory", "Start updating inventory");
        Iterator<?> inventory = entries.keySet().iterator();
        StringBuilder currentDevices = new StringBuilder();
        currentDevices.append(m_InventoryHash.keySet().toString());
        while (inventory.hasNext()) {
            String entry = (String) inventory.next();
            // A unit seen for the first time is recorded without sending any event.
            if (!m_InventoryHash.containsKey(entry)) {
                addInventory(entry, entries.get(entry).toString(), isRunning());
            } else {
                // Values are compared with equals, so only a differing value triggers an event; an
                // equal state repeated each poll stays quiet.
                if (!m_InventoryHash.get(entry).equals(entries.get(entry))) {
                    Trace.logInfo(TRACE_CONTEXT,
                        "updateInventory() Unit: " + entry + " current state is : "
                            + entries.get(entry) + " previous state is :"
                            + m_InventoryHash.get(entry));
                    // The host entry is updated before its event is sent, so the next snapshot
                    // compares against the new state.
                    if (entry.equals(m_QueryObject.getAddress())){
                        m_InventoryHash.put(entry, entries.get(entry));
                        if (entries.get(entry).equals(UNIT_POWERED_ON))
                            sendHostPoweredOnEvent();
                        else
                            sendHostPoweredOffEvent();
                    } else {
                        // VM states are stored before sendVmEvent runs, so a state with no
                        // matching event is still recorded and not reported again.
                        String szEvent = (String) entries.get(entry);
                        m_InventoryHash.put(entry, szEvent);
                        sendVmEvent(entry, szEvent);
                    }
                    int offset = currentDevices.indexOf(entry);
                    if ((offset + entry.length() + 1) < currentDevices.length()) {
                        currentDevices.delete(offset, (offset + entry.length() + 1));
                    }
                }
            }
        }
        if (currentDevices.length() > 1) {
        }
        Trace.logInfo(TRACE_CONTEXT + "UpdateInventory", "Finished updating inventory");
    }

    /***********************************************************************************************
     * Method to add an unit to inventory.
     * 
     * @param key
     *            A unit id
     * @param value
     *            the unit state.
     */
    private void addInventory(String key, String value, boolean triggerEvent) {
        Trace.logInfo(TRACE_CONTEXT + "addInventory", "Start adding inventory");
        // A blank key or value is not stored, so the same unit is treated as new again on the next
        // snapshot.
        if (key != null && key.trim().length() > 0 && value != null
                && value.trim().length() > 0) {
            m_InventoryHash.put(key, value);
        }
    }

    /***********************************************************************************************
     * Method to remove an unit to inventory.
     * 
     * @param key
     *            A unit id
     */
    private void removeInventory(String key) {
        if (key != null && key.trim().length() > 0) {
            m_InventoryHash.remove(key);
        }
    }

    /***********************************************************************************************
     * Method to Notify an HyperV VM Event.
     * 
     * @param szVmName
     *            VM Name
     * @param szEvent
     *            Event ID
     */
    private void sendVmEvent(String szVmName, String szEvent) {
        Trace.logInfo(TRACE_CONTEXT + "sendVmEvent", "Start sendVmEvent. Event=" + szEvent);
        
        VsiEvent event = getNewVsiEvent();
        // The shared query object's unit name is set to this VM, after getNewVsiEvent reset it to
        // empty.
        event.getQueryObject().setUnitName(szVmName);
        event.setUserName(m_HyperVMgr.getUser());
        event.setVmName(szVmName);
        int nEvent = 0;
        // A non-numeric state falls back to 0, which hits the default case and sends nothing.
        // Example: "32768" parses to VM_UNIT_PAUSED and yields a VM_PAUSED event.
        try { nEvent = Integer.valueOf(szEvent);} 
        catch (Exception e) { 
            nEvent = 0;
            Trace.logError(TRACE_CONTEXT + "sendVmEvent", "Exception converting " + szEvent + " to integer. Exception: " + e.toString()); }
        switch (nEvent) {
            case VM_UNIT_POWERED_ON:
                event.setEventType(VSIConstantsInterface.VsiEventType.VM_POWERED_ON);
                event.setMessage("Virtual Machine" + szVmName
                        + "is powered up.");
            break;
            case VM_UNIT_POWERED_OFF:
                event.setEventType(VSIConstantsInterface.VsiEventType.VM_POWERED_OFF);
                event.setMessage("Virtual Machine" + szVmName
                        + "is powered off.");
            break;
            case VM_UNIT_PAUSED:
                event.setEventType(VSIConstantsInterface.VsiEventType.VM_PAUSED);
                event.setMessage("Virtual Machine" + szVmName
                        + "is paused.");
            break;
            case VM_UNIT_SUSPENDED:
                event.setEventType(VSIConstantsInterface.VsiEventType.VM_SUSPENDED);
                event.setMessage("Virtual Machine" + szVmName
                        + "is suspended.");
            break;
            case VM_UNIT_RESETTING:
                event.setEventType(VSIConstantsInterface.VsiEventType.VM_RESETTING);
                event.setMessage("Virtual Machine" + szVmName
                        + "is resetting.");
            break;
            case VM_UNIT_SAVING_STATE:
                event.setEventType(VSIConstantsInterface.VsiEventType.VM_SAVING_STATE);
                event.setMessage("Virtual Machine" + szVmName
                        + "is saving it's state.");
            break;
            case VM_UNIT_STOPPING:
                event.setEventType(VSIConstantsInterface.VsiEventType.VM_STOPPING);
                event.setMessage("Virtual Machine" + szVmName
                        + "is stopping.");
            break;
            case VM_UNIT_PAUSING:
                event.setEventType(VSIConstantsInterface.VsiEventType.VM_PAUSING);
                event.setMessage("Virtual Machine" + szVmName
                        + "is pausing.");
            break;
            case VM_UNIT_RESUMING:
                event.setEventType(VSIConstantsInterface.VsiEventType.VM_RESUMING);
                event.setMessage("Virtual Machine" + szVmName
                        + "is resuming.");
            break;
            default:
                Trace.logInfo(TRACE_CONTEXT + "sendVmEvent", "Received unknown event." + " Event="
                        + szEvent + "Event NOT sent to plugin");
                // Returns before setEvent, so unknown codes never reach observers.
                return;
        }
        m_Observable.setEvent(event);
        Trace.logInfo(TRACE_CONTEXT + "sendVmEvent", "Finished sendVmEvent.");
    }

    /***********************************************************************************************
     * Method to Notify an HyperV Host Event.
     */
    private void sendHostPoweredOnEvent() {
        VsiEvent event = getNewVsiEvent();
        // A fresh QueryObject keeps the unit name and object type set below out of the shared
        // m_QueryObject. The object type is set to Hyper-V whatever the manager's type.
        event.setQueryObject(new QueryObject(m_HyperVMgr.getType(), m_HyperVMgr.getIp(),
                m_HyperVMgr.getUser(), m_HyperVMgr.getPassword(),
                m_HyperVMgr.getDomain()));
        event.getQueryObject().setUnitName(m_ServerName); 
        event.setEventType(VSIConstantsInterface.VsiEventType.HOST_STARTED);
        event.setMessage("Host" + m_ServerName
                + "is powered up.");
        event.setUserName(m_HyperVMgr.getUser());
        event.getQueryObject().setObjectType(VSIConstantsInterface.MICROSOFT_HYPERV);        
        m_Observable.setEvent(event);
    }

    private void sendHostPoweredOffEvent() {
        VsiEvent event = getNewVsiEvent();
        // Unlike the powered-on event, this writes the host name into the shared m_QueryObject.
        event.getQueryObject().setUnitName(m_ServerName); 
        event.setEventType(VSIConstantsInterface.VsiEventType.HOST_SHUTDOWN);
        event.setMessage("Host" + m_ServerName
                + "is shut down");
        event.setUserName(m_HyperVMgr.getUser());
        m_Observable.setEvent(event);
    }

    private void sendErrorEvent() {
        VsiEvent event = getNewVsiEvent();
        event.setEventType(VSIConstantsInterface.VsiEventType.EVENT_THREAD_ERROR);
        m_Observable.setEvent(event);
    }

    private VsiEvent getNewVsiEvent() {
        VsiEvent event = new VsiEvent();
        // Resets the shared unit name so an event whose sender sets no name carries an empty one;
        // the created time is the moment of this call.
        m_QueryObject.setUnitName("");
        event.setQueryObject(m_QueryObject);
        event.setCreatedTime(Calendar.getInstance());
        return event;
    }

    public boolean isRunning() {
        return m_Running;
    }

    public void stop() {
        // Only clears the flag, which execute checks at the top of each pass. The collector's
        // own thread is interrupted by EventWorkerThread.stopExecution, not here.
        m_Running = false;
    }

    @Override
    public void execute() {
        Trace.logInfo(TRACE_CONTEXT, "execute() started.");

        // The flag is set here, so stop() called before execute starts has no lasting effect.
        m_Running = true;
        int errorCount = 0;
        while (m_Running) {
            try {
                // The same snapshot step as initCollector: the host name is pulled out and the
                // rest is compared with the inventory.
                HashMap<String, Object> initMap = checkSystemStatus();
                if (initMap.containsKey("Server")) {
                    m_ServerName = (String) initMap.remove("Server");
                }
                updateInventory(initMap);
                Thread.sleep(SLEEP_TIME_AFTER_MAX_ERRORS);
                // Thread.interrupted also clears the thread's interrupt status; an interrupt seen
                // here ends the loop with m_Running false.
                if (Thread.interrupted()) {
                    Trace.logInfo(TRACE_CONTEXT
                            + "execute", "Thread was interrupted, will exit gracefully.");
                    m_Running = false;
                }
            } catch (InterruptedException e) {
                Trace.logError(TRACE_CONTEXT
                        + "execute", "Unable to get event information. Exiting...." + e.toString() );
                break;
            }
        }
        clean(m_Running);
        Trace.logInfo(TRACE_CONTEXT, "execute() ended.");
    }
}
