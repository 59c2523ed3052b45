/*
 * Carries out power operations requested through doOperation on Microsoft virtualization units:
 * reboots of Hyper-V or System Center hosts, and power on, off, suspend and reset of virtual
 * machines. Host units are first checked by validateOperation and then rebooted at once, through
 * PowerShell scripts or, when PowerShell is unavailable, through WMI calls made with j-interop. A
 * reboot that starts is put on OperationQueue, where HyperVWorkerThread polls the host once a
 * minute until it is reachable again or the attempt times out. VM requests go on WorkerThread's
 * own queue and run one by one on that thread, again through PowerShell or WMI. Every outcome is
 * reported as a VsiEvent handed to the XenEventObservable singleton, and both queues and both
 * thread references are static, so all instances share them.
 */
package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.ConnectionFactory;
import com.valtarex.vsi.common.HostSystem;
import com.valtarex.vsi.common.HyperVServiceManager;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VirtualCenter;
import com.valtarex.vsi.common.VirtualObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.discover.HyperVDiscovery;
import com.valtarex.vsi.events.VsiEvent;
import com.valtarex.vsi.events.XenEventObservable;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.externals.VSIConstantsInterface.VsiEventType;
import com.valtarex.vsi.externals.VSIConstantsInterface.VsiOperationType;
import com.valtarex.vsi.utils.PSUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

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
 * Implements ActionPerformer for Microsoft units. Only doOperation and shutdown are overrides; the
 * rest are helpers they call. The static worker threads it starts outlive any single instance.
 */
public class HyperVActionPerformer extends ActionPerformer
{
    /**
     * Prefix of every trace context. With a method name appended it gives, for example,
     * "VSI-HyperVActionPerformer::doOperation".
     */
    private static final String TRACE_CONTEXT = "VSI-"
            + HyperVActionPerformer.class.getSimpleName() + "::";

    /**
     * Held as a string because it is used twice. It is appended as the $newState value of the
     * PowerShell host script, and it is parsed by new Integer(...) into the int 6 that the
     * j-interop path passes as the first Win32Shutdown argument.
     */
    private static final String HYPERV_FORCE_REBOOT = "6";

    /**
     * Script body for host reboots. doHostOperationPS writes the $computer line and, for a hard
     * reboot, the $newState line before appending this body.
     */
    private static final String DO_HOST_OPS_PS_SCRIPT = "getHyperVOs.ps1";

    /**
     * Script body for VM power changes on a plain Hyper-V host. doVmOperationPS writes $computer,
     * $name and $newState lines before appending it.
     */
    private static final String DO_VM_OPS_PS_SCRIPT = "submitVMOperation.ps1";

    private static final String DO_VM_SHUTDOWN_OPS_PS_SCRIPT = "submitShutDownOperation.ps1";

    /**
     * Script for VMs whose reference type is System Center. Its inputs travel through the
     * scriptVars map as computer, name and newState instead of being written into the script text.
     */
    private static final String DO_VMM_VM_OPS_PS_SCRIPT = "submitSystemCenterVMOperation.ps1";

    /**
     * Script that reports the state of a System Center host. Both getDeviceStatus and
     * HyperVWorkerThread.run read the IsConnected field of the first "Name" record it produces.
     */
    private static final String GET_VMM_HOST_PS_SCRIPT = "getVMMHost.ps1";

    private static final String HYPER_V_LOC_KEY = "-Computername";

    /**
     * Reboot monitor shared by all instances. The first started reboot creates it, and shutdown
     * sets it back to null so that the next reboot builds a new one.
     */
    static HyperVWorkerThread m_hyperVWorkerThread = null;

    /**
     * VM operation thread shared by all instances. doOperation creates it on the first VM request,
     * and shutdown clears it.
     */
    static WorkerThread m_vmWorkerThread = null;

    public HyperVActionPerformer()
    {
    }

    /**
     * Publishes the failure event for a rejected or failed operation, and the error code picks the
     * event. Code 21 gives VM_INVALID_STATE with a readable label such as "Power on". Code 26
     * gives VM_OPERATION_IN_PROGRESS with the label taken from the query object's "ROOT DEVICE
     * OPERATIONS" map. Any other code gives the per-operation failed type. The reason is "VSI"
     * plus the code, so 21 becomes "VSI21".
     */
    private void sendErrorEvent(QueryWrapper qw, VsiOperationType operation, int error)
    {
        Trace.logInfo(TRACE_CONTEXT + "sendErrorEvent", "START");
        VsiEventType eventType = null;
        String szOperation = "";
        if (error == 21)
        {
            // This type is set for every operation, but only the six operations listed get a
            // label. Any other operation leaves szOperation as "" and the event is still sent.
            eventType = VsiEventType.VM_INVALID_STATE;
            switch (operation)
            {
                case OPERATION_TURN_ON_VM:
                    szOperation = "Power on";
                    break;

                case OPERATION_TURN_OFF_VM:
                    szOperation = "Power off";
                    break;

                case OPERATION_SUSPEND_VM:
                    szOperation = "Suspend";
                    break;

                case OPERATION_FORCE_RESET_VM:
                    szOperation = "Reset";
                    break;

                case OPERATION_SOFT_REBOOT_HOST:
                    szOperation = "Soft Reboot";
                    break;

                case OPERATION_HARD_REBOOT_HOST:
                    szOperation = "hard Reboot";
                    break;
            }
        }
        else if (error == 26)
        {
            eventType = VsiEventType.VM_OPERATION_IN_PROGRESS;
            QueryObject qo = qw.getQueryObject();
            // Without this key the event still goes out, with an empty operation label.
            if (qo.getPropertyMap().containsKey("ROOT DEVICE OPERATIONS"))
            {
                HashMap hMap = (HashMap) qo.getPropertyMap()
                        .getProperty("ROOT DEVICE OPERATIONS");
                // Only the first value returned by the HashMap iterator is used, and it is
                // lowercased. With several entries, which value comes first depends on hashing,
                // not on insertion order.
                Iterator it = hMap.values().iterator();
                if (it.hasNext())
                {
                    szOperation = it.next().toString().toLowerCase();
                }
            }
        }
        else
        {
            // General failure path. Operations outside these six, OPERATION_FORCE_SHUTDOWN_VM for
            // example, leave eventType null, so no event is published at all.
            switch (operation)
            {
                case OPERATION_TURN_ON_VM:
                    eventType = VsiEventType.VM_POWER_ON_FAILED;
                    break;

                case OPERATION_TURN_OFF_VM:
                    eventType = VsiEventType.VM_POWER_OFF_FAILED;
                    break;

                case OPERATION_SUSPEND_VM:
                    eventType = VsiEventType.VM_SUSPEND_FAILED;
                    break;

                case OPERATION_FORCE_RESET_VM:
                    eventType = VsiEventType.VM_RESET_FAILED;
                    break;

                case OPERATION_SOFT_REBOOT_HOST:
                    eventType = VsiEventType.HOST_SOFT_REBOOT_FAILED;
                    break;

                case OPERATION_HARD_REBOOT_HOST:
                    eventType = VsiEventType.HOST_HARD_REBOOT_FAILED;
                    break;

            }
        }
        if (eventType != null)
        {
            VsiEvent event = new VsiEvent();
            event.setEventType(eventType);
            event.setQueryObject(qw.getQueryObject());
            event.setCreatedTime(Calendar.getInstance());
            // The VM and host names are left null. Consumers must identify the unit through the
            // attached query object and the owner id set next.
            event.setVmName(null);
            event.setHostName(null);
            event.setUnitOwnerId(qw.getQueryObject().getObjectId());
            // For example, code 26 gives the reason "VSI26", while the operation field carries the
            // label.
            event.setReason("VSI" + error);
            event.setOperation(szOperation);
            // Every method in this class publishes through this same XenEventObservable singleton.
            XenEventObservable.getInstance().setEvent(event);
        }
        Trace.logInfo(TRACE_CONTEXT + "sendErrorEvent", "END");
    }

    /**
     * Refreshes the unit's status and throws if the requested operation does not fit it. Before
     * throwing, it publishes the failure event itself, so callers that only log the exception
     * still leave a record. In doOperation the exception also reaches the outer catch, which
     * publishes a second event with VSI_GENERAL_ERROR.
     */
    private void validateOperation(QueryWrapper qw, VsiOperationType operation)
            throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "validateOperation", "START Validating operation: " + operation);
        // Default code for a rejection. Only the host reboot cases replace it, with the
        // host-not-responding code.
        int errorCode = VSIConstantsInterface.VSI_OPERATION_INVALID_POWER_STATE;
        // getDeviceStatus queries the unit again instead of relying on stored data, and stores the
        // result as an Integer under "ROOT DEVICE". The value is read back through toString, so
        // parseInt receives its decimal text.
        QueryObject qo = getDeviceStatus(qw);
        int status = Integer.parseInt(qo.getPropertyMap()
                .getProperty("ROOT DEVICE").toString());

        Trace.logInfo(TRACE_CONTEXT + " validateOperation", "unit status is : " + status);

        boolean error = false;
        // VM power off, suspend and reset require the unit to be on, while power on requires it
        // not to be on. Host reboots are refused only when the host does not respond.
        switch (operation)
        {
            case OPERATION_TURN_ON_VM:
                if (status == VSIConstantsInterface.STATUS_VM_POWER_ON)
                {
                    error = true;
                    Trace.logInfo(TRACE_CONTEXT + "validateOperation",
                            "Will not power on VM because VM is already ON");
                }
                break;

            case OPERATION_TURN_OFF_VM:
                if (status != VSIConstantsInterface.STATUS_VM_POWER_ON)
                {
                    error = true;
                    Trace.logInfo(TRACE_CONTEXT + "validateOperation",
                            "Will not power off VM because VM is not ON");
                }
                break;

            case OPERATION_SUSPEND_VM:
                if (status != VSIConstantsInterface.STATUS_VM_POWER_ON)
                {
                    error = true;
                    Trace.logInfo(TRACE_CONTEXT + "validateOperation",
                            "Will not suspend VM because VM is not ON");
                }
                break;

            case OPERATION_FORCE_RESET_VM:
                if (status != VSIConstantsInterface.STATUS_VM_POWER_ON)
                {
                    error = true;
                    Trace.logInfo(TRACE_CONTEXT + "validateOperation",
                            "Will not reset VM because VM is not ON");
                }
                break;

            // Both reboot kinds share one check through the case fall-through.
            case OPERATION_SOFT_REBOOT_HOST:
            case OPERATION_HARD_REBOOT_HOST:
                if (status == VSIConstantsInterface.STATUS_NOT_RESPONDING)
                {
                    error = true;
                    errorCode = VSIConstantsInterface.VSI_OPERATION_HOST_NOT_RESPONDING;
                    Trace.logInfo(TRACE_CONTEXT + "validateOperation",
                            "Will not reboot Host because Host is not responding");
                }
                break;
        }
        if (error)
        {
            sendErrorEvent(qw, operation, errorCode);
            throw new VsiException("Unit:" + qw.getQueryObject().getUnitName()
                    + " is in invalid power state for operation: " + operation, errorCode);
        }
        Trace.logInfo(TRACE_CONTEXT + "validateOperation", "END Validating operation: " + operation);
    }

    /*
     * The operation is performed in following steps: 1. Get the ServiceManager and QueryObject for
     * the device 2. If device is a host, then perform the operation using PowerShell or WMI and
     * return 3. If device is a vm, add the operation request entry in the vm operation queue 4.
     * Start the vm worker thread if it is not running
     */
    @Override
    public void doOperation(QueryWrapper qw, VsiOperationType operation)
    {
        Trace.logInfo(TRACE_CONTEXT + "doOperation", "START perform operation: " + operation);
        try
        {
            // The wrapper must carry a HyperVServiceManager. Any other manager makes this cast
            // throw, and the outer catch turns that into a general-error event.
            QueryObject qo = qw.getQueryObject();
            HyperVServiceManager hsm = (HyperVServiceManager) qw.getServiceManager();
            Trace.logInfo(TRACE_CONTEXT + "doOperation",
                    "after getting qo and servicemanager: Comparing qo object type"
                            + qo.getObjectType());
            // System Center units are always rebooted through PowerShell; no j-interop path is
            // tried for them.
            if (qo.getObjectType() == VSIConstantsInterface.MICROSOFT_SYSTEM_CENTER)
            {
                validateOperation(qw, operation);
                this.doHostOperationPS(qw, operation);
            }
            else if (qo.getObjectType() == VSIConstantsInterface.MICROSOFT_HYPERV)
            {
                // validateOperation sits outside the inner try. A rejection therefore skips the
                // host call and is handled by the outer catch, not by the log-only catch below.
                validateOperation(qw, operation);
                try
                {
                    // isPSAvailable chooses the transport for the whole reboot, and PowerShell is
                    // used whenever it reports true.
                    if (hsm.isPSAvailable())
                    {
                        this.doHostOperationPS(qw, operation);
                    }
                    else
                    {
                        // If the CIMServices dn't exists.
                        if (hsm.getCIMServices() == null)
                        {
                            // The event gets a type only for the two reboot operations; for any
                            // other operation it is published without a type. Publishing it does
                            // not stop the j-interop attempt made right after.
                            VsiEvent vsiEvent = new VsiEvent();
                            switch (operation)
                            {
                                case OPERATION_SOFT_REBOOT_HOST:
                                    vsiEvent.setEventType(VsiEventType.HOST_SOFT_REBOOT_FAILED);
                                    break;

                                case OPERATION_HARD_REBOOT_HOST:
                                    vsiEvent.setEventType(VsiEventType.HOST_HARD_REBOOT_FAILED);
                                    break;

                            }
                            vsiEvent.setReason("Powershell is not installed on the windows machine.");
                            vsiEvent.setCreatedTime(Calendar.getInstance());
                            vsiEvent.setHostName(qo.getUnitName());
                            vsiEvent.setQueryObject(qo);
                            vsiEvent.setUserName(qo.getUserName());
                            XenEventObservable.getInstance().setEvent(vsiEvent);
                        }
                        // Runs whether or not CIM services exist. doHostOperationJI opens its own
                        // session and publishes its own success or failure event.
                        this.doHostOperationJI(qw, operation);
                    }

                }
                catch (VsiException e)
                {
                    // Only VsiExceptions thrown by the host call land here, and they are just
                    // logged. A host method that returns normally has already published its own
                    // event.
                    Trace.logInfo(TRACE_CONTEXT, "doHostOperationPS() could not use windows call to perform operation "
                            + operation + ".Error :" + e.getMessage());
                }
            }
            else if (qo.getObjectType() == VSIConstantsInterface.MICROSOFT_VIRTUAL_MACHINE)
            {

                Trace.logInfo(TRACE_CONTEXT + "doOperation", "inside vm loop"
                        + qo.getObjectType());
                // The request layout is fixed by position: operation, service manager, query
                // object. WorkerThread.run reads these back at indexes 0, 1 and 2, so both sides
                // must change together.
                List<Object> addList = new ArrayList<Object>();
                addList.add(operation);
                addList.add(hsm);
                addList.add(qo);

                // The request is queued before the thread is started, so a freshly started thread
                // finds it at once. VM requests skip validateOperation; only the result of the
                // operation itself decides success.
                WorkerThread.addRequest(addList);

                // If Worker thread isn't fired
                if (m_vmWorkerThread == null)
                {
                    // Created once. The start() call that follows launches a thread only when none
                    // is running, so it can run for every request.
                    m_vmWorkerThread = new WorkerThread();
                }
                // Start or run the thread
                m_vmWorkerThread.start();
            }
        }
        catch (Exception e)
        {
            // Any exception from the branches above ends here, including a rejection from
            // validateOperation, and is reported through sendErrorEvent with VSI_GENERAL_ERROR.
            sendErrorEvent(qw, operation, VSIConstantsInterface.VSI_GENERAL_ERROR);
            Trace.logError(TRACE_CONTEXT + "doOperation", "Exception error: ", e);
        }

        Trace.logInfo(TRACE_CONTEXT + "doOperation", "END perform operation: " + operation);
    }

    /**
     * Stops both background threads and drops their pending work. The host monitor queue is
     * cleared first. Then each thread is interrupted and its reference set to null, so a later
     * request creates a fresh thread.
     */
    @Override
    public void shutdown()
    {
        OperationQueue.queue.clear();
        if (m_hyperVWorkerThread != null)
        {
            Trace.logInfo(TRACE_CONTEXT + "shutdown", "About to interrupt worker thread.");
            m_hyperVWorkerThread.shutdown();
            m_hyperVWorkerThread = null;
        }
        if (m_vmWorkerThread != null)
        {

            // Pending VM requests are dropped before the interrupt. A thread blocked in getRequest
            // then leaves its wait through InterruptedException and ends its loop.
            WorkerThread.clean();
            Trace.logInfo(TRACE_CONTEXT, "::shutdown() About to interrupt vm worker thread.");
            m_vmWorkerThread.shutdown();
            m_vmWorkerThread = null;
        }
    }

    /*
     * Reboots the host through the WMI Win32_OperatingSystem instance using j-interop. A return
     * value of 0 means the reboot has started; the host is then queued for reboot monitoring.
     */
    public void doHostOperationJI(QueryWrapper qw, VsiOperationType operation)
            throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT, "::START doHostOperationJI() About to do Host operation");
        // One event object serves every outcome. The success path, the failure path and the catch
        // only set its type and reason; it is stamped and published once, after the finally block.
        VsiEvent vsiEvent = new VsiEvent();
        IJIDispatch cimServices = null;
        // Kept outside the try so that the finally block can destroy the session on every path.
        JISession session = null;
        QueryObject qo = null;
        try
        {

            qo = qw.getQueryObject();
            // The session, the dispatch and the CIM services are obtained in that order. Each
            // builds on the previous one, and all use the unit's address and stored credentials.
            ConnectionFactory cf = ConnectionFactory.getInstance();
            session = cf.getHyperVSession(qo.getDomainName(), qo.getUserName(),
                    qo.getPassword());
            cf = ConnectionFactory.getInstance();
            IJIDispatch dispatch = cf.getHyperVDispatchInterface(qo.getAddress(), session);
            cf = ConnectionFactory.getInstance();
            cimServices = cf.getHyperVCIMServices(dispatch, qo.getAddress());
            // Now get the reference to the Win32_OperatingSystem instance in
            // the WMI Database
            JIVariant[] results = cimServices.callMethodA("ExecQuery", new Object[] {
                    new JIString("Select * from Win32_OperatingSystem"),
                    JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
                    JIVariant.OPTIONAL_PARAM() });
            // ExecQuery returns the object set in element 0 of the result array. It is narrowed to
            // a dispatch so that its _NewEnum property can be read.
            IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory
                    .narrowObject((results[0]).getObjectAsComObject());
            // We are using the _NewEnum property to create an enumeration of
            // all the items in the collection.
            JIVariant enumVariant = wbemObjectSet_dispatch.get("_NewEnum");
            IJIComObject object2 = enumVariant.getObjectAsComObject();
            // Query the enumerator interface of the collection. The query
            // returns a collection with one member for the OS.
            IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory
                    .narrowObject(object2.queryInterface(IJIEnumVariant.IID));
            wbemObjectSet_dispatch.get("Count");
            // This returns an array of items of size 1, starting from items
            // 0,implying we get the first item in the collection.
            Object[] enumValues = enumVARIANT.next(1);
            // next(1) yields an array whose first element wraps the fetched items. Element 0 of
            // that inner array is the single OS instance that is used.
            JIArray enumArray = (JIArray) enumValues[0];
            Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
            // Now get the single instance Of the OS from the collection
            IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory
                    .narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
            JIVariant variant = null;
            // A soft reboot calls Reboot with two null arguments. A hard reboot calls
            // Win32Shutdown with HYPERV_FORCE_REBOOT parsed from "6" to 6. Element 0 of each
            // result array is the method's return value.
            switch (operation)
            {
                case OPERATION_SOFT_REBOOT_HOST:
                    variant = wbemObjectDispatch.callMethodA("Reboot", new Object[] { JIVariant.NULL(), JIVariant.NULL() })[0];
                    break;

                case OPERATION_HARD_REBOOT_HOST:
                    variant = wbemObjectDispatch.callMethodA("Win32Shutdown",
                            new Object[] {
                                    new Integer(HyperVActionPerformer.HYPERV_FORCE_REBOOT),
                                    JIVariant.NULL() })[0];
                    break;
            }
            // A return value of 0 marks the reboot as started. Any other value becomes a failure
            // whose reason comes from getOPFailedReason; for example, 1001 gives "VSI0x80041001".
            // A null return leaves the event without a type, so nothing is queued for monitoring.
            if (!variant.isNull())
            {
                if (variant.getObjectAsInt() == 0)
                {
                    switch (operation)
                    {
                        case OPERATION_SOFT_REBOOT_HOST:
                            vsiEvent.setEventType(VsiEventType.HOST_SOFT_REBOOT_STARTED);
                            break;

                        case OPERATION_HARD_REBOOT_HOST:
                            vsiEvent.setEventType(VsiEventType.HOST_HARD_REBOOT_STARTED);
                            break;

                    }
                }
                else
                {
                    vsiEvent.setReason(getOPFailedReason(variant.getObjectAsInt()));
                    switch (operation)
                    {
                        case OPERATION_SOFT_REBOOT_HOST:
                            vsiEvent.setEventType(VsiEventType.HOST_SOFT_REBOOT_FAILED);
                            break;

                        case OPERATION_HARD_REBOOT_HOST:
                            vsiEvent.setEventType(VsiEventType.HOST_HARD_REBOOT_FAILED);
                            break;

                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure while connecting or calling WMI is reported as a failed reboot, with the
            // exception message as the reason.
            Trace.logError(TRACE_CONTEXT,
                    "::doHostOperationJI() Unable to perform requested host operation. Exception: "
                            + ex.toString());
            vsiEvent.setReason(ex.getMessage());
            switch (operation)
            {
                case OPERATION_SOFT_REBOOT_HOST:
                    vsiEvent.setEventType(VsiEventType.HOST_SOFT_REBOOT_FAILED);
                    break;

                case OPERATION_HARD_REBOOT_HOST:
                    vsiEvent.setEventType(VsiEventType.HOST_HARD_REBOOT_FAILED);
                    break;

            }
        }
        finally
        {
            // The session is destroyed on every path. A failure to destroy it is only logged and
            // does not change the reported outcome.
            try
            {
                if (session != null)
                    JISession.destroySession(session);
            }
            catch (JIException jie)
            {
                Trace.logError(TRACE_CONTEXT,
                        "::doHostOperationJI() Unable to destroy j-interop session. Exception: "
                                + jie.toString());
            }

        }
        // Published after the finally block, so the session is already gone when listeners see the
        // event. qo is the first thing assigned in the try.
        vsiEvent.setCreatedTime(Calendar.getInstance());
        vsiEvent.setHostName(qo.getUnitName());
        vsiEvent.setQueryObject(qo);
        vsiEvent.setUserName(qo.getUserName());
        XenEventObservable.getInstance().setEvent(vsiEvent);
        // Only a started reboot is monitored; a failed one ends here.
        if ((vsiEvent.getEventType() == VsiEventType.HOST_SOFT_REBOOT_STARTED)
                || (vsiEvent.getEventType() == VsiEventType.HOST_HARD_REBOOT_STARTED))
        {
            // Add request to worker thread, so that it can monitor this operation.
            List<Object> addList = new ArrayList<Object>();
            // Monitor requests hold just the operation and the query object, which
            // HyperVWorkerThread.run reads back at indexes 0 and 1.
            addList.add(operation);
            addList.add(qo);
            OperationQueue.addRequest(addList);

            // If Worker thread isn't fired
            if (m_hyperVWorkerThread == null)
            {
                // Created once and restarted only when its thread has ended, which happens after a
                // timeout or once its queue is empty.
                m_hyperVWorkerThread = new HyperVWorkerThread();
            }
            // Start or run the thread
            m_hyperVWorkerThread.start();
        }

        Trace.logInfo(TRACE_CONTEXT, "::END doHostOperation() ,The operation "
                + operation + " is executed successfully on the host." + qo.getUnitName());
    }

    /**
     * Works out whether the unit responds, records the answer on the unit's own query object and
     * returns that object. "ROOT DEVICE" ends as STATUS_OK when the unit answers and as
     * STATUS_NOT_RESPONDING otherwise; validateOperation reads that property back.
     */
    private QueryObject getDeviceStatus(QueryWrapper qw) throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "getStatus", "START Retrieving Hyper-V status information");
        QueryObject qo = qw.getQueryObject();
        // Starts pessimistic, so any path that fails to prove a connection leaves the unit marked
        // as not responding.
        int status = VSIConstantsInterface.STATUS_NOT_RESPONDING;
        HostSystem hs = null;
        try
        {
            if (qo.getObjectType() == VSIConstantsInterface.MICROSOFT_SYSTEM_CENTER)
            {
                // For System Center, the getVMMHost script runs with the unit's address as its
                // computer variable, and the first "Name" record of its output is inspected.
                PSUtils psUtils = new PSUtils();
                StringBuilder getScript = psUtils.getPSScript(
                        HyperVActionPerformer.GET_VMM_HOST_PS_SCRIPT, null);
                HashMap<String, String> scriptVars = new HashMap<String, String>();
                // Add Parameters
                scriptVars.put("computer", qo.getAddress());
                try
                {
                    String results = psUtils.executePowerShell(qo, getScript.toString(),
                            scriptVars, null);
                    ArrayList<HashMap<String, Object>> hsList = psUtils.processData(
                            results, "Name");
                    if (hsList.size() == 0)
                    {
                        // Thrown inside the inner try, so it is caught just below and only logged.
                        // An empty result leaves the status at not responding instead of failing
                        // the call.
                        throw new VsiException("Connection Failed", VSIConstantsInterface.VSI_CONNECTION_FAILURE);
                    }
                    HashMap<String, Object> hMap = hsList.get(0);
                    // IsConnected must be present, non-empty and equal to "true" in any letter
                    // case. "True" counts; "false" and "" do not.
                    if (hMap.containsKey("IsConnected")
                            && !hMap.get("IsConnected").equals(""))
                    {
                        String vcStatus = (String) hMap.get("IsConnected");
                        if (vcStatus.equalsIgnoreCase("true"))
                        {
                            status = VSIConstantsInterface.STATUS_OK;
                        }
                    }
                }
                catch (Exception e)
                {
                    // Every System Center failure is swallowed here, so this branch never throws.
                    Trace.logError(TRACE_CONTEXT, "getStatus()", e);
                }

            }
            else
            {
                // Hyper-V hosts use PowerShell discovery when it is available and the j-interop
                // WMI query otherwise. Both return a HostSystem whose state is checked below.
                if (((HyperVServiceManager) qw.getServiceManager()).isPSAvailable())
                {
                    HyperVDiscovery hd = new HyperVDiscovery();
                    // Only the host is discovered. VM collection is turned off because only the
                    // host state is read here.
                    hd.setVmCollectEnabled(false);
                    hs = (HostSystem) hd.discover(qw);
                }
                else
                {
                    hs = (HostSystem) HyperVActionPerformer.getHostStatusJI(qw);
                }

                // "connected" in any letter case means reachable. A null host or any other state
                // keeps STATUS_NOT_RESPONDING.
                if (hs != null && hs.getState().equalsIgnoreCase("connected"))
                {
                    status = VSIConstantsInterface.STATUS_OK;
                }
            }

            Trace.logInfo(TRACE_CONTEXT + "getStatus", "Found status for host: " + status);
        }
        catch (Exception ex)
        {
            String error = "Exception attempting to retrive properties from Hyper-V System. ";
            Trace.logError(TRACE_CONTEXT + "getStatus()", error, ex);
            // Failures on the Hyper-V branch are wrapped as a collection error and thrown, so
            // validateOperation and doOperation receive an exception instead of a status.
            VsiException vsiException = new VsiException((error + ex.getMessage()),
                    VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);
            throw vsiException;
        }
        // Stored as an Integer; validateOperation converts it back with toString and parseInt.
        qo.getPropertyMap().setProperty("ROOT DEVICE", new Integer(status));

        Trace.logInfo(TRACE_CONTEXT + "getStatus", "END Retrieving Hyper-V status information");
        return qo;
    }

    /**
     * Creates a host system object whose state tells whether the Hyper-V host is enabled, by
     * looking up properties using JInterop/WMI.
     */
    private static VirtualObject getHostStatusJI(QueryWrapper qw)
            throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "getHostStatusJI",
                "getting hyper-v host status using j-interop");
        // Stays null only when an exception occurs, and in that case the method throws instead of
        // returning.
        VirtualObject vo = null;
        JISession session = null;
        QueryObject qo = qw.getQueryObject();
        try
        {
            // Used only in the trace message below.
            String systemId = qo.getAddress();
            ConnectionFactory cf = ConnectionFactory.getInstance();
            session = cf.getHyperVSession(qo.getDomainName(), qo.getUserName(),
                    qo.getPassword());
            cf = ConnectionFactory.getInstance();
            IJIDispatch dispatch = cf.getHyperVDispatchInterface(qo.getAddress(), session);
            cf = ConnectionFactory.getInstance();
            // The query below, on Msvm_ComputerSystem, runs against this virtualization services
            // dispatch, not against the CIM services that doHostOperationJI uses.
            IJIDispatch wbemServices_dispatch = cf.getHyperVVirtualizationServices(
                    dispatch, qo.getAddress());
            Trace.logInfo(TRACE_CONTEXT + "discoverJInterop",
                    "Discovering Hyper-V specific device. SystemId: " + systemId);
            HashMap<String, Object> hostMap = new HashMap<String, Object>();
            // Now get the reference to the hosting Msvm_ComputerSystem instance in the WMI Database
            JIVariant[] results = wbemServices_dispatch.callMethodA("ExecQuery",
                    new Object[] {
                            new JIString(
                                    "select * from Msvm_ComputerSystem where Caption ='Hosting Computer System'"),
                            JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
                            JIVariant.OPTIONAL_PARAM() });

            // Same enumeration pattern as the OS lookup: the object set from element 0, an
            // enumerator from _NewEnum, and the first item from next(1).
            IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory
                    .narrowObject(((JIVariant) results[0]).getObjectAsComObject());

            JIVariant variant = wbemObjectSet_dispatch.get("_NewEnum");
            IJIComObject object2 = variant.getObjectAsComObject();
            IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory
                    .narrowObject(object2.queryInterface(IJIEnumVariant.IID));
            Object[] values = enumVARIANT.next(1);
            JIArray array = (JIArray) values[0];
            Object[] arrayObj = (Object[]) array.getArrayInstance();
            IJIDispatch wbemObject_dispatch = (IJIDispatch) JIObjectFactory
                    .narrowObject(((JIVariant) arrayObj[0]).getObjectAsComObject());
            Trace.logInfo(TRACE_CONTEXT + "discover",
                    "Discovering Hyper-V specific properties ");
            // Each property read passes an Integer 1 argument and takes element 0 of the returned
            // array as the value. ElementName is stored as a Java String, while Description is
            // stored as the returned JIString.
            JIVariant hostVariant = (JIVariant) wbemObject_dispatch.get(
                    "ElementName",
                    new Object[] { new Integer(1) })[0];
            hostMap.put("ElementName", hostVariant.getObjectAsString().getString());

            hostVariant = (JIVariant) wbemObject_dispatch.get(
                    "Description",
                    new Object[] { new Integer(1) })[0];
            hostMap.put("Description", hostVariant.getObjectAsString());

            hostVariant = (JIVariant) wbemObject_dispatch.get(
                    "EnabledState",
                    new Object[] { new Integer(1) })[0];
            hostMap.put("EnabledState", hostVariant.getObjectAsInt());

            HostSystem hs = new HostSystem();
            // Now check if the host system is available for any operations
            if (hostMap.get("EnabledState").equals(2))
            {
                hs.setState("connected");
            }
            vo = hs;
        }
        catch (Exception e)
        {
            Trace.logError(TRACE_CONTEXT + "getHostStatusJI()",
                    "Failed getting host status using j-interop.  Error: " + e.toString());
            // Every failure, including a failed session or query, becomes a VsiException with
            // VSI_DISCOVER_GENERAL_FAILURE, and getDeviceStatus wraps it once more.
            throw new VsiException("Discover failed. Exception: " + e.toString(),
                    VSIConstantsInterface.VSI_DISCOVER_GENERAL_FAILURE);
        }
        finally
        {
            // Session cleanup runs even when the lookup throws; a failure of the cleanup itself is
            // only logged.
            try
            {
                if (session != null)
                    JISession.destroySession(session);
            }
            catch (JIException jie)
            {
                Trace.logError(TRACE_CONTEXT,
                        "::doHostOperationJI() Unable to destroy j-interop session. Exception: "
                                + jie.toString());
            }

        }
        Trace.logInfo(TRACE_CONTEXT + "getHostStatusJI",
                "END getting hyper-v host status using j-interop");
        return vo;
    }

    /*
     * Reboots the host using PowerShell. A ReturnValue of 0 means the reboot has started; the host
     * is then queued for reboot monitoring.
     */
    public void doHostOperationPS(QueryWrapper qw, VsiOperationType operation)
            throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT,
                "::START doHostOperationPS() About to do Host operation using powershell");
        // As in doHostOperationJI, one event collects the outcome of every path and is published
        // once at the end.
        VsiEvent vsiEvent = new VsiEvent();
        PSUtils psUtil = new PSUtils();
        QueryObject qo = qw.getQueryObject();
        StringBuilder getOsScript = new StringBuilder();
        // The address is embedded as a single-quoted literal, so quotes in it cannot end the
        // string. For example, "srv'1" becomes $computer='srv''1'.
        getOsScript.append("$computer=").append(toPSLiteral(qo.getAddress())).append("\r\n");
        Trace.logFine(TRACE_CONTEXT, "doHostOperationPS completed setting up operation script  for "
                + qo.getAddress());
        try
        {
            switch (operation)
            {
                case OPERATION_SOFT_REBOOT_HOST:
                    Trace.logFine(TRACE_CONTEXT, "doHostOperationPS executing reboot for "
                            + qo.getAddress());
                    break;

                case OPERATION_HARD_REBOOT_HOST:
                    Trace.logFine(TRACE_CONTEXT, "doHostOperationPS executing force reboot for "
                            + qo.getAddress());
                    // Only a hard reboot defines $newState, using the value 6. A soft reboot sends
                    // the script with only $computer set.
                    getOsScript.append("$newState=").append(
                            HyperVActionPerformer.HYPERV_FORCE_REBOOT)
                            .append("\r\n");
                    break;
            }
            // The stored script body follows the variable lines, so the variables are already set
            // when it runs.
            getOsScript.append(psUtil.getPSScript(HyperVActionPerformer.DO_HOST_OPS_PS_SCRIPT).toString());
            String psOutput = psUtil.executePowerShell(qo, getOsScript.toString(), null);
            Trace.logFine(TRACE_CONTEXT, "doHostOperationPS executed with results "
                    + psOutput);
            // Success needs both a zero exit code and no captured error messages. If either check
            // fails, the whole run is a failure whose reason is the error text.
            if ((psUtil.getExecutionExitValue() == 0)
                    && psUtil.getLastErrorMessages().isEmpty())
            {
                // Output that lacks ReturnValue leaves the event without a type, so the event is
                // published untyped and nothing is monitored.
                HashMap<String, String> hm = psUtil.processPsOutput(psOutput);
                if (hm.containsKey("ReturnValue"))
                {
                    // "0" means the reboot started. Any other value is parsed to an int and
                    // mapped; for example, "4097" becomes "VSI0x80041001". A non-numeric value
                    // throws NumberFormatException, which the catch below reports as a failure.
                    if (hm.get("ReturnValue")
                            .equalsIgnoreCase("0"))
                    {
                        switch (operation)
                        {
                            case OPERATION_SOFT_REBOOT_HOST:
                                vsiEvent.setEventType(VsiEventType.HOST_SOFT_REBOOT_STARTED);
                                break;

                            case OPERATION_HARD_REBOOT_HOST:
                                vsiEvent.setEventType(VsiEventType.HOST_HARD_REBOOT_STARTED);
                                break;

                        }
                    }
                    else
                    {
                        vsiEvent.setReason(getOPFailedReason(Integer.parseInt(hm.get("ReturnValue"))));
                        switch (operation)
                        {
                            case OPERATION_SOFT_REBOOT_HOST:
                                vsiEvent.setEventType(VsiEventType.HOST_SOFT_REBOOT_FAILED);
                                break;

                            case OPERATION_HARD_REBOOT_HOST:
                                vsiEvent.setEventType(VsiEventType.HOST_HARD_REBOOT_FAILED);
                                break;

                        }
                    }
                }
            }
            else
            {
                // The reason is the raw error text. With a non-zero exit code but no error
                // messages, the reason is empty.
                vsiEvent.setReason(psUtil.getLastErrorMessages());
                switch (operation)
                {
                    case OPERATION_SOFT_REBOOT_HOST:
                        vsiEvent.setEventType(VsiEventType.HOST_SOFT_REBOOT_FAILED);
                        break;

                    case OPERATION_HARD_REBOOT_HOST:
                        vsiEvent.setEventType(VsiEventType.HOST_HARD_REBOOT_FAILED);
                        break;
                }
            }
        }
        catch (Exception ex)
        {
            Trace.logError(TRACE_CONTEXT,
                    "::doHostOperation() Unable to perform requested host operation. Exception: "
                            + ex.toString());
            vsiEvent.setReason(ex.getMessage());
            switch (operation)
            {
                case OPERATION_SOFT_REBOOT_HOST:
                    vsiEvent.setEventType(VsiEventType.HOST_SOFT_REBOOT_FAILED);
                    break;

                case OPERATION_HARD_REBOOT_HOST:
                    vsiEvent.setEventType(VsiEventType.HOST_HARD_REBOOT_FAILED);
                    break;

            }
        }

        // Same publish-then-monitor sequence as doHostOperationJI, so both transports produce the
        // same kinds of events and monitor requests.
        vsiEvent.setCreatedTime(Calendar.getInstance());
        vsiEvent.setHostName(qo.getUnitName());
        vsiEvent.setQueryObject(qo);
        vsiEvent.setUserName(qo.getUserName());
        XenEventObservable.getInstance().setEvent(vsiEvent);
        if ((vsiEvent.getEventType() == VsiEventType.HOST_SOFT_REBOOT_STARTED)
                || (vsiEvent.getEventType() == VsiEventType.HOST_HARD_REBOOT_STARTED))
        {
            // Add request to worker thread, so that it can monitor this operation.
            List<Object> addList = new ArrayList<Object>();
            addList.add(operation);
            addList.add(qo);
            // Same [operation, query object] layout as the j-interop path.
            OperationQueue.addRequest(addList);

            // If Worker thread isn't fired
            if (m_hyperVWorkerThread == null)
            {
                m_hyperVWorkerThread = new HyperVWorkerThread();
            }
            // Start or run the thread
            m_hyperVWorkerThread.start();
        }

        Trace.logInfo(TRACE_CONTEXT, "::doPowersgellHostOp() ,The operation "
                + operation + " is executed successfully on the host." + qo.getUnitName());
        Trace.logInfo(TRACE_CONTEXT, "::END doHostOperationPS() Finish Host operation using powershell");
    }

    /**
     * Maps a WMI or Hyper-V error code to the reason key reported with the failure event.
     */
    private String getOPFailedReason(int wmiErrorCode)
    {
        Trace.logInfo(TRACE_CONTEXT,
                "::START getOpFailedReason() getting reason for operation failure");
        String retVal = "";
        // Several inputs share one reason key; for example, -2147217407, 1001 and 4097 all give
        // "VSI0x80041001". Each negative value is the hexadecimal in its key read as a signed
        // 32-bit int (0x80041001 is -2147217407). Each 4xxx value is the key's low four hex digits
        // (0x1001 is 4097).
        switch (wmiErrorCode)
        {
            case -2147217407:
            case 1001:
            case 4097:
                retVal = "VSI0x80041001";
                break;
            case -2147217405:
            case 1003:
            case 4099:
                retVal = "VSI0x80041003";
                break;
            case -2147217402:
            case 1006:
            case 4102:
                retVal = "VSI0x80041006";
                break;
            case -2147217399:
            case 1009:
            case 4105:
                retVal = "VSI0x80041009";
                break;
            case -2147217398:
            case 4106:
                retVal = "VSI0x8004100A";
                break;
            case -2147217396:
            case 4108:
                retVal = "VSI0x8004100C";
                break;
            case -2147217387:
            case 1015:
            case 4117:
                retVal = "VSI0x80041015";
                break;
            case -2147217310:
            case 1062:
            case 4194:
                retVal = "VSI0x80041062";
                break;
            case -2147217303:
            case 1069:
            case 4201:
                retVal = "VSI0x80041069";
                break;
            case -2147217300:
            case 4204:
                retVal = "VSI0x8004106C";
                break;
            // The remaining codes map to "VSI" plus the code itself; for example, 1722 gives
            // "VSI1722". Only 5 and 14 gain a hyphen, giving "VSI-5" and "VSI-14".
            case 5:
                retVal = "VSI-5";
                break;
            case 14:
                retVal = "VSI-14";
                break;
            case 51:
                retVal = "VSI51";
                break;
            case 59:
                retVal = "VSI59";
                break;
            case 70:
                retVal = "VSI70";
                break;
            case 1007:
                retVal = "VSI1007";
                break;
            case 1057:
                retVal = "VSI1057";
                break;
            case 1115:
                retVal = "VSI1115";
                break;
            case 1223:
                retVal = "VSI1223";
                break;
            case 1229:
                retVal = "VSI1229";
                break;
            case 1230:
                retVal = "VSI1230";
                break;
            case 1237:
                retVal = "VSI1237";
                break;
            case 1244:
                retVal = "VSI1244";
                break;
            case 1341:
                retVal = "VSI1341";
                break;
            case 1371:
                retVal = "VSI1371";
                break;
            case 1372:
                retVal = "VSI1372";
                break;
            case 1373:
                retVal = "VSI1373";
                break;
            case 1460:
                retVal = "VSI1460";
                break;
            case 1722:
                retVal = "VSI1722";
                break;
            case 1723:
                retVal = "VSI1723";
                break;
            case 3009:
                retVal = "VSI3009";
                break;
            // Any unlisted code, including 0 and unlisted negative values, falls back to the same
            // key as the first group.
            default:
                retVal = "VSI0x80041001";
                break;
        }
        Trace.logInfo(TRACE_CONTEXT,
                "::END getOpFailedReason() getting reason for operation failure");
        return retVal.trim();
    }

    /**
     * Background thread that performs the queued VM power operations and raises the resulting
     * events. If the queue is empty the thread waits until another item is added.
     */
    public static final class WorkerThread implements Runnable
    {
        /**
         * The thread currently running this runnable. start() replaces it only when it is null or
         * has ended.
         */
        private Thread m_localThread;

        /**
         * Loop flag: run sets it to true and shutdown sets it to false. A thread blocked waiting
         * for a request notices shutdown only through the interrupt, not through this flag.
         */
        boolean m_working = false;

        /**
         * Static, so every WorkerThread instance serves one queue. It is also the monitor for wait
         * and notify. Entries are the three-element lists built by doOperation.
         */
        private static LinkedList m_queue = new LinkedList();

        /**
         * Package-private; instances are made by doOperation and by the recovery path in run.
         */
        WorkerThread()
        {
        }

        /** Start the background thread. */
        synchronized void start()
        {
            if (m_localThread != null)
            {
                Trace.logInfo("VsiPortal$OperationRequestThread:Start",
                        "The thread is not null, but is alive? : "
                        + m_localThread.isAlive());
            }
            // A new thread is started only when none exists or the last one has died, so each
            // instance keeps at most one thread however often start is called. The thread is a
            // daemon at minimum priority, so it never holds the JVM open.
            if (m_localThread == null || !m_localThread.isAlive())
            {
                Trace.logInfo("HyperVActionPerformer$WorkerThread:Start",
                        "Starting VM operations request thread.");
                m_localThread = new Thread(this, "WorkerThread");
                m_localThread.setPriority(Thread.MIN_PRIORITY);
                m_localThread.setDaemon(true);
                m_localThread.start();
            }
        }

        /**
         * Clears the flag and interrupts the thread. The interrupt makes a wait in getRequest
         * throw InterruptedException, which run treats as the normal way to stop.
         */
        public void shutdown()
        {
            Trace.logInfo(TRACE_CONTEXT,
                    "::HyperVActionPerformer$WorkerThread:Shutdown() Ending worker thread.");
            m_working = false;
            m_localThread.interrupt();
        }

        /** Takes the next VM operation request from the queue and performs it. */
        @Override
        public void run()
        {
            Trace.logInfo(TRACE_CONTEXT,
                    "::START HyperVActionPerformer$WorkerThread:run() Inside run of worker thread.");
            // vsiEvent and vmNameLabel are used only by the failure handler below, and vmNameLabel
            // stays "".
            m_working = true;
            VsiOperationType operation = null;
            QueryObject qo = null;
            HyperVServiceManager sm = null;
            VsiEvent vsiEvent = new VsiEvent();
            String vmNameLabel = "";

            try
            {
                // Requests are handled strictly in queue order, one at a time, and getRequest
                // blocks while the queue is empty.
                while (m_working)
                {
                    Trace.logInfo(TRACE_CONTEXT,
                            "::HyperVActionPerformer$WorkerThread:run() To retrieve next operation from OperationQueue");
                    List getList = (List) WorkerThread.getRequest();
                    operation = (VsiOperationType) getList.get(0);
                    sm = (HyperVServiceManager) getList.get(1);
                    qo = (QueryObject) getList.get(2);
                    // The object id is passed on as the VM name. The j-interop path matches it
                    // against Msvm_ComputerSystem.Name, and the PowerShell path passes it as $name
                    // or as name.
                    String uuid = qo.getObjectId();

                    Trace.logInfo(TRACE_CONTEXT,
                            "::HyperVActionPerformer$WorkerThread:run() About to do Vm operation"
                            + operation + " on vm " + uuid);
                    // Each request carries its own service manager, so the transport is chosen per
                    // request, not per thread.
                    if (sm.isPSAvailable())
                    {
                        HyperVActionPerformer.doVmOperationPS(sm, qo, uuid, operation);
                    }
                    else
                    {
                        HyperVActionPerformer.doVmOperationJI(sm, qo, uuid, operation);
                    }
                }
            }
            catch (InterruptedException e)
            {
                Trace.logError(TRACE_CONTEXT,
                        "HyperVActionperformer$WorkerThread:run() Interrupted Exception. Stopping Worker thread.");
                // Reached through the interrupt from shutdown; the thread simply ends.
                m_working = false;
            }
            catch (Exception e)
            {
                // Any other exception ends this loop after the current request is reported as
                // failed, with the exception text as the reason.
                Trace.logError(TRACE_CONTEXT,
                        "HyperVActionperformer$WorkerThread:run() Exception error: ",
                        e);

                vsiEvent = new VsiEvent();
                vsiEvent.setCreatedTime(Calendar.getInstance());
                vsiEvent.setVmName(vmNameLabel);
                vsiEvent.setUserName(qo.getUserName());
                vsiEvent.setReason(e.toString());
                vsiEvent.setQueryObject(qo);
                switch (operation)
                {
                    case OPERATION_TURN_ON_VM:
                        vsiEvent.setEventType(VsiEventType.VM_POWER_ON_FAILED);
                        break;

                    case OPERATION_TURN_OFF_VM:
                        vsiEvent.setEventType(VsiEventType.VM_POWER_OFF_FAILED);
                        break;

                    case OPERATION_SUSPEND_VM:
                        vsiEvent.setEventType(VsiEventType.VM_SUSPEND_FAILED);
                        break;

                    case OPERATION_FORCE_RESET_VM:
                        vsiEvent.setEventType(VsiEventType.VM_RESET_FAILED);
                        break;
                }
                XenEventObservable.getInstance().setEvent(vsiEvent);
                // shutdown interrupts this thread and clears its flag. start() on this instance
                // then does nothing, because its thread, the one running here, is still alive. The
                // new WorkerThread started next is what goes on serving the shared static queue.
                this.shutdown();
                this.start();
                new HyperVActionPerformer.WorkerThread().start();
            }
            Trace.logInfo(TRACE_CONTEXT,
                    "::END HyperVActionPerformer$WorkerThread:run() Inside run of worker thread.");
        }

        /**
         * Drops all pending VM requests while holding the queue lock.
         */
        public static void clean()
        {
            synchronized (m_queue)
            {
                m_queue.clear();
            }
        }

        /**
         * Appends at the tail and wakes one waiting consumer, so requests leave in the order they
         * arrived.
         */
        public static void addRequest(Object o)
        {
            synchronized (m_queue)
            {
                m_queue.addLast(o);
                m_queue.notify();
            }
        }

        /**
         * Blocks until a request exists. The loop re-checks for emptiness after every wake-up, so
         * a spurious or stolen wake-up just waits again. Interruption while waiting throws
         * InterruptedException.
         */
        public static Object getRequest() throws InterruptedException
        {
            Object o;
            synchronized (m_queue)
            {
                while (m_queue.isEmpty())
                {
                    m_queue.wait();
                }
                o = m_queue.removeFirst();
            }
            return o;
        }

        /**
         * Snapshot of the queue length, taken under the lock; it may be out of date as soon as the
         * lock is released.
         */
        public static int getSize() throws InterruptedException
        {
            int size;
            synchronized (m_queue)
            {
                size = m_queue.size();
            }
            return size;
        }
    }

    /*
     * Form the powershell script required to perform a power operation on vm and run it. The
     * result state of the submitted job decides whether a success or a failure event is raised.
     */
    public static void doVmOperationPS(HyperVServiceManager sm, QueryObject qo,
            String systemName, VsiOperationType operation)
    {
        Trace.logInfo(TRACE_CONTEXT,
                "::START doVmOperationPS() About to submit Vm operation " + operation
                + " on Vm " + systemName);
        // 0 is only a placeholder; success requires the script to report 7.
        int jobState = 0;
        boolean isError = false;
        VsiEvent vsiEvent = new VsiEvent();

        PSUtils psUtils = new PSUtils();
        String szAddr = qo.getAddress();
        StringBuilder getScript = null;
        HashMap<String, String> scriptVars = new HashMap<String, String>();
        // VMs referenced by System Center use the VMM script and pass their inputs through
        // scriptVars. Other VMs have their inputs written into the script text as variable lines,
        // and scriptVars stays empty.
        if (qo.getReferenceType() == VSIConstantsInterface.MICROSOFT_SYSTEM_CENTER)
        {

            getScript = psUtils.getPSScript(HyperVActionPerformer.DO_VMM_VM_OPS_PS_SCRIPT,
                    null);
            // Add the unitOwnerIdentifier to used to identify the VMM the VM belongs to.
            scriptVars.put("computer", szAddr);
            Trace.logInfo(TRACE_CONTEXT,
                    "::START doVmOperationPS() Issue VMM (non-shutdown) " + operation
                    + " on Vm " + systemName);
            scriptVars.put("name", systemName);
            // translateOperation gives the numeric target state; for example, OPERATION_SUSPEND_VM
            // becomes "9". An operation it does not map yields null, and toString then throws out
            // of this method into WorkerThread.run.
            scriptVars.put("newState", HyperVActionPerformer.translateOperation(operation)
                    .toString());
        }
        else
        {
            getScript = new StringBuilder();
            // The address and the VM name are quoted with toPSLiteral so that quotes in them stay
            // inside the strings. The numeric state is written unquoted.
            getScript.append("$computer=").append(toPSLiteral(szAddr)).append(
                    "\r\n");
            getScript.append("$name=").append(toPSLiteral(systemName)).append(
                    "\r\n");
            getScript.append("$newState=").append(
                    HyperVActionPerformer.translateOperation(operation).toString()).append(
                    "\r\n");
            getScript.append(psUtils.getPSScript(
                    HyperVActionPerformer.DO_VM_OPS_PS_SCRIPT).toString());
        }
        String results = psUtils.executePowerShell(qo, getScript.toString(), scriptVars,
                null);
        // The output is parsed into records, and only the "Result" entry of the first record is
        // read.
        ArrayList<HashMap<String, Object>> resultList = psUtils.processData(results,
                "Result", "=");
        // A zero exit code, no error messages and at least one record are all required before the
        // result is read. Otherwise the reason comes from translateJobState(-1), which is
        // "Execution of Task Failed".
        if ((psUtils.getExecutionExitValue() == 0)
                && psUtils.getLastErrorMessages().isEmpty() && resultList.size() > 0)
        {
            try
            {
                HashMap<String, Object> resultMap = resultList.get(0);
                String result = null;
                if (resultMap.containsKey("Result"))
                {
                    result = resultMap.get("Result").toString();
                    // Surrounding whitespace is trimmed before parsing, so " 7" counts as 7. A
                    // value such as "abc" throws NumberFormatException and is reported as "Status
                    // is unknown".
                    jobState = Integer.parseInt(result.trim());
                }
                else
                {
                    // A record without Result is treated as state -1, which gives the default
                    // failure text.
                    jobState = -1;
                }
                // Only 7 counts as success here. For example, a result of 32775 is reported as
                // "Invalid state for this operation".
                if (jobState != 7)
                {
                    vsiEvent.setReason(HyperVActionPerformer.translateJobState(jobState));
                    isError = true;
                }
                Trace.logInfo(TRACE_CONTEXT,
                        ":: doVmOperationPS() Job instance for  " + operation
                        + " submitted on vm " + systemName + " returned with state "
                        + jobState);
            }
            catch (NumberFormatException ex)
            {
                vsiEvent.setReason(HyperVActionPerformer.translateJobState(32771));
                isError = true;
            }

        }
        else
        {
            Trace.logInfo(TRACE_CONTEXT,
                    ":: doVmOperationPS() Error during execution of PS script for operation "
                    + operation + " submitted on vm " + systemName);
            vsiEvent.setReason(HyperVActionPerformer.translateJobState(-1));
            isError = true;
        }
        // Operations outside the four VM cases leave the event without a type on both branches.
        if (isError)
        {
            switch (operation)
            {
                case OPERATION_TURN_ON_VM:
                    vsiEvent.setEventType(VsiEventType.VM_POWER_ON_FAILED);
                    break;

                case OPERATION_TURN_OFF_VM:
                    vsiEvent.setEventType(VsiEventType.VM_POWER_OFF_FAILED);
                    break;

                case OPERATION_SUSPEND_VM:
                    vsiEvent.setEventType(VsiEventType.VM_SUSPEND_FAILED);
                    break;

                case OPERATION_FORCE_RESET_VM:
                    vsiEvent.setEventType(VsiEventType.VM_RESET_FAILED);
                    break;
            }
        }
        else
        {
            switch (operation)
            {
                case OPERATION_TURN_ON_VM:
                    vsiEvent.setEventType(VsiEventType.VM_POWERED_ON);
                    break;

                case OPERATION_TURN_OFF_VM:
                    vsiEvent.setEventType(VsiEventType.VM_POWERED_OFF);
                    break;

                case OPERATION_SUSPEND_VM:
                    vsiEvent.setEventType(VsiEventType.VM_SUSPENDED);
                    break;

                case OPERATION_FORCE_RESET_VM:
                    // A successful reset is reported as VM_RESETTING, not as a completed state.
                    vsiEvent.setEventType(VsiEventType.VM_RESETTING);
                    break;
            }
        }
        vsiEvent.setCreatedTime(Calendar.getInstance());
        // The query object's unit name goes into the host name field, as on the host paths.
        vsiEvent.setHostName(qo.getUnitName());
        vsiEvent.setQueryObject(qo);
        vsiEvent.setUserName(qo.getUserName());
        XenEventObservable.getInstance().setEvent(vsiEvent);
        Trace.logInfo(TRACE_CONTEXT,
                ":: END doVmOperationPS() Operation " + operation
                + " was submitted on vm " + systemName);
    }

    /**
     * Quotes a value as a PowerShell single-quoted (verbatim) string literal.
     */
    private static String toPSLiteral(String value)
    {
        // String.valueOf turns a null argument into "null", so null yields the literal 'null'
        // instead of throwing.
        String text = String.valueOf(value);
        // Each apostrophe or Unicode single-quote variant is doubled, which PowerShell reads as
        // one literal quote inside a single-quoted string; "O'Neil" becomes 'O''Neil'.
        // Single-quoted strings are not expanded, so $ signs and backticks stay literal.
        return "'" + text.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
    }

    /**
     * Turns a job state or return code into the failure reason text. Unlisted values such as -1, 4
     * or 32773 give "Execution of Task Failed". The callers never pass 7, because they treat it as
     * success.
     */
    private static String translateJobState(int jobState)
    {
        String translation = null;
        switch (jobState)
        {
            case 32769:
                translation = "Access Denied";
                break;

            case 32770:
                translation = "Not Supported";
                break;

            case 32771:
                translation = "Status is unknown";
                break;

            case 32772:
                translation = "Timeout";
                break;

            case 32774:
                translation = "System is in use";
                break;

            case 32775:
                translation = "Invalid state for this operation";
                break;

            case 32777:
                translation = "System is not available";
                break;

            case 32778:
                translation = "Out of memory";
                break;

            case 5:
                translation = "Suspended- The job is stopped, but can be restarted in a seamless manner";
                break;

            case 8:
                translation = "Terminated-The job has been stopped by a \"Terminate\" state change request. The job and all its underlying processes are ended and can be restarted (this is job-specific) only as a new job";
                break;

            case 9:
                translation = "Killed-The job has been stopped by a \"Kill\" state change request. Underlying processes might have been left running, and a cleanup might be required to free up resources";
                break;

            case 10:
                translation = "Exception-The job is in an abnormal state that might be indicative of an error condition. Actual status might be displayed though job-specific objects";
                break;

            default:
                translation = "Execution of Task Failed";
                break;
        }
        return translation;
    }

    /*
     * Request a power state change of the vm through WMI using j-interop. If a job is created, its
     * state is polled until it has finished, then a success or a failure event is raised.
     */
    private static void doVmOperationJI(HyperVServiceManager sm, QueryObject qo,
            String systemName, VsiOperationType operation)
    {
        Trace.logInfo(TRACE_CONTEXT, "::START doVmOperationJI() Submitting vm "
                + systemName + "operation " + operation);
        // Stays 0 when RequestStateChange finishes synchronously. That case is taken as success,
        // with no job to poll.
        int jobState = 0;
        boolean isError = false;
        VsiEvent vsiEvent = new VsiEvent();
        String jobInstanceId = null;
        JIVariant[] results = null;
        // The same dispatch is used both to find the VM and, inside monitorJob, to query its job.
        IJIDispatch dispatch = sm.getVirtualizationServices();
        try
        {
            // The VM is matched by Name against the object id passed in as systemName. The value
            // is placed between single quotes in the WQL text as it is.
            results = dispatch.callMethodA("ExecQuery", new Object[] {
                    new JIString("SELECT * FROM Msvm_ComputerSystem WHERE Name='"
                            + systemName + "'"), JIVariant.OPTIONAL_PARAM(),
                    JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
            IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory
                    .narrowObject((results[0]).getObjectAsComObject());
            JIVariant variantEnum = wbemObjectSet_dispatch.get("_NewEnum");
            IJIComObject comObj = variantEnum.getObjectAsComObject();
            // Enumerate the results to extract the Msvm_ComputerSystem object
            IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory
                    .narrowObject(comObj.queryInterface(IJIEnumVariant.IID));
            // Only the first matching instance is used.
            Object[] valuesEnum = enumVARIANT.next(1);
            JIArray array = (JIArray) valuesEnum[0];
            Object[] arrayObj = (Object[]) array.getArrayInstance();
            IJIDispatch wbemObject_dispatch = (IJIDispatch) JIObjectFactory
                    .narrowObject(((JIVariant) arrayObj[0]).getObjectAsComObject());
            // An empty by-reference variant is passed as the second argument so that the call can
            // return the job reference through it. It comes back as element 1 of the result array.
            JIVariant out = JIVariant.EMPTY_BYREF();
            // The out parameter receives the reference to the created job
            JIVariant[] variant2 = wbemObject_dispatch
                    .callMethodA(
                            "RequestStateChange",
                            new Object[] { HyperVActionPerformer.translateOperation(operation),
                                    out });
            // Element 0 is the return code. A code of 0 is taken as success at once, and 4096
            // leads to reading the job reference and polling the job. Any other code is a failure
            // whose text comes from translateJobState; for example, 32769 gives "Access Denied".
            jobState = (variant2[0]).getObjectAsInt();
            if (jobState != 0)
            {
                if (jobState == 4096)
                {
                    JIVariant c = null;
                    String key;
                    // The job reference is a string. Its double quotes are stripped, and the text
                    // between the first and second '=' becomes the instance id, so
                    // X.InstanceID="J1" yields J1. If the by-ref flag is not set, the id stays
                    // null and the queries below look for the text null.
                    if (variant2[1].isByRefFlagSet())
                    {
                        c = (JIVariant) variant2[1].getObjectAsVariant();
                        key = c.getObjectAsString().getString();
                        key = key.replaceAll("\"", "");
                        jobInstanceId = key.split("=")[1];
                    }
                    // Poll while the job is starting, running or shutting down
                    while (((jobState = HyperVActionPerformer.monitorJob(dispatch,
                            jobInstanceId)) == 2)
                            || (jobState == 3)
                            || (jobState == 4))
                        ;
                    // monitorJob is called again right after each answer, with no pause between
                    // queries. A -1 from a failed query ends the loop like any other state, and
                    // only a final state of 7 counts as success.
                    if (jobState != 7)
                    {
                        isError = true;
                        vsiEvent.setReason(HyperVActionPerformer.translateJobState(jobState));
                    }
                }
                else
                {
                    isError = true;
                    vsiEvent.setReason(HyperVActionPerformer.translateJobState(jobState));
                }
            }
        }
        catch (Exception ex)
        {
            Trace.logError(TRACE_CONTEXT,
                    "::doVmOperationJI()  Unable to perform requested vm operation. Exception: "
                            + ex.toString());
            // Any WMI failure here is reported as a failed operation, with the exception text as
            // the reason.
            isError = true;
            vsiEvent.setReason(ex.toString());
        }
        if (isError)
        {
            switch (operation)
            {
                case OPERATION_TURN_ON_VM:
                    vsiEvent.setEventType(VsiEventType.VM_POWER_ON_FAILED);
                    break;

                case OPERATION_TURN_OFF_VM:
                    vsiEvent.setEventType(VsiEventType.VM_POWER_OFF_FAILED);
                    break;

                case OPERATION_SUSPEND_VM:
                    vsiEvent.setEventType(VsiEventType.VM_SUSPEND_FAILED);
                    break;

                case OPERATION_FORCE_RESET_VM:
                    vsiEvent.setEventType(VsiEventType.VM_RESET_FAILED);
                    break;
            }
        }
        else
        {
            switch (operation)
            {
                case OPERATION_TURN_ON_VM:
                    vsiEvent.setEventType(VsiEventType.VM_POWERED_ON);
                    break;

                case OPERATION_TURN_OFF_VM:
                    vsiEvent.setEventType(VsiEventType.VM_POWERED_OFF);
                    break;

                case OPERATION_SUSPEND_VM:
                    vsiEvent.setEventType(VsiEventType.VM_SUSPENDED);
                    break;

                case OPERATION_FORCE_RESET_VM:
                    vsiEvent.setEventType(VsiEventType.VM_RESETTING);
                    break;
            }
        }
        vsiEvent.setCreatedTime(Calendar.getInstance());
        // Published from the worker thread that called this method, once per request.
        vsiEvent.setHostName(qo.getUnitName());
        vsiEvent.setQueryObject(qo);
        vsiEvent.setUserName(qo.getUserName());
        XenEventObservable.getInstance().setEvent(vsiEvent);
        Trace.logInfo(TRACE_CONTEXT, "::END doVmOperationJI() Operation " + operation
                + " status returned on the vm" + systemName + "is " + jobState);
    }

    /**
     * Reads the JobState of the Msvm_ConcreteJob whose InstanceID matches, using one WMI query per
     * call. It returns -1 if any step of the query throws or the property is null, and that value
     * stops the polling loop in doVmOperationJI.
     */
    private static int monitorJob(IJIDispatch dispatch, String jobInstanceId)
    {
        Trace.logInfo(TRACE_CONTEXT, "::START monitorJob() About to monitor jobInstanceId "
                + jobInstanceId);
        int jobState = -1;
        try
        {
            JIVariant[] results = dispatch.callMethodA("ExecQuery", new Object[] {
                    new JIString(
                            "SELECT * FROM Msvm_ConcreteJob where InstanceID='"
                                    + jobInstanceId + "'"),
                    JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM(),
                    JIVariant.OPTIONAL_PARAM() });

            // Enumerate the results to extract the Msvm_ConcreteJob object
            IJIDispatch wbemObjectSet_dispatch = (IJIDispatch) JIObjectFactory
                    .narrowObject((results[0]).getObjectAsComObject());
            JIVariant enumVariant = wbemObjectSet_dispatch.get("_NewEnum");
            IJIComObject comObj = enumVariant.getObjectAsComObject();
            IJIEnumVariant enumVARIANT = (IJIEnumVariant) JIObjectFactory
                    .narrowObject(comObj.queryInterface(IJIEnumVariant.IID));
            Object[] enumValues = enumVARIANT.next(1);
            JIArray enumArray = (JIArray) enumValues[0];
            Object[] enumArrayObj = (Object[]) enumArray.getArrayInstance();
            IJIDispatch wbemObjectDispatch = (IJIDispatch) JIObjectFactory
                    .narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject());
            // The property read uses the same convention as getHostStatusJI: an Integer 1
            // argument, and the value taken from element 0.
            JIVariant variant = (wbemObjectDispatch.get("JobState", new Object[] { new Integer(
                    1) })[0]);
            if (!variant.isNull())
            {
                jobState = variant.getObjectAsInt();
            }
        }
        catch (Exception ex)
        {
            Trace.logError(TRACE_CONTEXT,
                    "::monitorJob() Unable to get job state for InstanceId "
                            + jobInstanceId + ". Exception: " + ex.toString());
        }
        Trace.logInfo(TRACE_CONTEXT, "::END monitorJob() " + "jobInstanceId "
                + jobInstanceId + "is on state " + jobState);
        return jobState;
    }

    /**
     * Maps an operation to the numeric state used both as the RequestStateChange argument and as
     * the scripts' newState value; for example, OPERATION_TURN_OFF_VM gives 3. Reset and forced
     * reset share 11, and unlisted operations, such as host reboots, give null.
     */
    private static Integer translateOperation(VsiOperationType operation)
    {
        Integer result = null;
        switch (operation)
        {
            case OPERATION_TURN_ON_VM:
                result = new Integer(2);
                break;
            case OPERATION_TURN_OFF_VM:
                result = new Integer(3);
                break;
            case OPERATION_SUSPEND_VM:
                result = new Integer(9);
                break;
            case OPERATION_FORCE_RESET_VM:
            case OPERATION_RESET_VM:
                result = new Integer(11);
                break;
            case OPERATION_FORCE_SHUTDOWN_VM:
                result = new Integer(4);
                break;
        }
        return result;
    }

    /**
     * Background thread that monitors rebooting hosts. It checks the status of a host every minute
     * and raises the reboot event once the host is reachable again, or a failure event on timeout.
     * It takes its requests from OperationQueue and waits when the queue is empty.
     */
    public static final class HyperVWorkerThread implements Runnable
    {
        /**
         * The thread currently running this monitor. start() replaces it only when it is null or
         * has ended.
         */
        private Thread m_localThread;

        /**
         * Loop flag: run sets it to true and shutdown sets it to false. A sleeping or waiting
         * thread reacts to the interrupt from shutdown instead.
         */
        boolean m_working = false;

        /**
         * Fetched again from ConnectionFactory for every request, so each poll uses the manager
         * registered for that host's query object.
         */
        HyperVServiceManager hsm = null;

        /**
         * Counts polls since the last reset across all queued hosts, not per host. With one
         * rebooting host polled each minute, the ninth poll raises it to 9, which exceeds 8 and
         * triggers the timeout.
         */
        int counter = 0;

        /**
         * Package-private; only the host reboot paths create instances.
         */
        HyperVWorkerThread()
        {
        }

        /** Start the background thread. */
        synchronized void start()
        {
            if (m_localThread != null)
            {
                Trace.logInfo("VsiPortal$OperationRequestThread:Start",
                        "The thread is not null, but is alive? : "
                        + m_localThread.isAlive());
            }
            // Same start rule as WorkerThread: a new daemon thread at minimum priority, started
            // only when none exists or the last one has ended.
            if (m_localThread == null || !m_localThread.isAlive())
            {
                Trace.logInfo("HYperVActionPerformer$HyperVWorkerThread:Start",
                        "Starting hyper-v request thread.");
                m_localThread = new Thread(this, "HyperVWorkerThread");
                m_localThread.setPriority(Thread.MIN_PRIORITY);
                m_localThread.setDaemon(true);
                m_localThread.start();
            }
        }

        /**
         * Clearing the flag ends the loop after the current pass, and the interrupt cuts short a
         * sleep or a wait for a request.
         */
        public void shutdown()
        {
            Trace.logInfo("HyperVActionPerformer$HyperVWorkerThread:Shutdown",
                    "Ending hyper-v worker thread.");
            m_working = false;
            m_localThread.interrupt();
        }

        @Override
        public void run()
        {
            // Set again on every entry, including a re-entry from the catch below, so the loop
            // resumes.
            m_working = true;
            VsiOperationType operation = null;
            QueryObject qo = null;
            VsiEvent vsiEvent = null;
            QueryWrapper qw = null;
            HostSystem hs = null;
            VirtualCenter vc = null;
            try
            {

                while (m_working)
                {
                    // The one-minute pause comes before each take. The first check of a host
                    // therefore happens at least a minute after its reboot started, and later
                    // checks are at least 60000 ms apart.
                    Thread.sleep(1 * 60 * 1000);
                    Trace.logInfo("HyperVActionPerformer$HyperVWorkerThread:run",
                            "Inside run of hyper-v worker thread.");
                    // Blocks until a monitor request exists. The request is removed from the queue
                    // and goes back on only if the host is still unreachable.
                    List getList = (List) OperationQueue.getRequest();
                    counter++;
                    operation = (VsiOperationType) getList.get(0);
                    Trace.logInfo("HyperVActionPerformer$HyperVWorkerThread:run",
                            "Operation is :" + operation);
                    qo = (QueryObject) getList.get(1);
                    hsm = (HyperVServiceManager) ConnectionFactory.getInstance()
                            .getServiceManager(qo);
                    // A fresh wrapper pairs the stored query object with the current service
                    // manager, which the status calls below need.
                    qw = new QueryWrapper(qo, hsm);
                    vsiEvent = new VsiEvent();
                    vsiEvent.setQueryObject(qo);
                    // On timeout the request is reported as failed, the counter resets and
                    // shutdown is called. The status check below still runs for this request, and
                    // since m_working is now false the loop ends after this pass.
                    if (counter > 8)
                    {
                        counter = 0;
                        vsiEvent.setCreatedTime(Calendar.getInstance());
                        vsiEvent.setHostName(qo.getUnitName());
                        vsiEvent.setQueryObject(qo);
                        vsiEvent.setUserName(qo.getUserName());
                        vsiEvent.setReason("Operation Timeout.");
                        switch (operation)
                        {
                            case OPERATION_SOFT_REBOOT_HOST:
                                vsiEvent.setEventType(VsiEventType.HOST_SOFT_REBOOT_FAILED);
                                break;

                            case OPERATION_HARD_REBOOT_HOST:
                                vsiEvent.setEventType(VsiEventType.HOST_HARD_REBOOT_FAILED);
                                break;
                        }
                        XenEventObservable.getInstance().setEvent(vsiEvent);
                        this.shutdown();
                    }
                    // System Center hosts are checked with the getVMMHost script, as in
                    // getDeviceStatus. An IsConnected value of "true" sets vc to "running", and
                    // any failure is only logged.
                    if (qo.getObjectType() == VSIConstantsInterface.MICROSOFT_SYSTEM_CENTER)
                    {
                        PSUtils psUtils = new PSUtils();
                        vc = new VirtualCenter();
                        StringBuilder getScript = psUtils.getPSScript(
                                HyperVActionPerformer.GET_VMM_HOST_PS_SCRIPT, null);
                        HashMap<String, String> scriptVars = new HashMap<String, String>();
                        scriptVars.put("computer", qo.getAddress());
                        try
                        {
                            String results = psUtils.executePowerShell(qo,
                                    getScript.toString(), scriptVars, null);
                            ArrayList<HashMap<String, Object>> hsList = psUtils.processData(
                                    results, "Name");
                            if (hsList.size() == 0)
                            {
                                throw new VsiException("Connection Failed", VSIConstantsInterface.VSI_CONNECTION_FAILURE);
                            }
                            HashMap<String, Object> hMap = hsList.get(0);
                            if (hMap.containsKey("IsConnected")
                                    && !hMap.get("IsConnected").equals(""))
                            {
                                String vcStatus = (String) hMap.get("IsConnected");
                                if (vcStatus.equalsIgnoreCase("true"))
                                {
                                    vc.setState("running");
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            Trace.logError(TRACE_CONTEXT, "getStatus()", e);
                        }

                    }
                    else
                    {
                        // Hyper-V hosts are checked as in getDeviceStatus: PowerShell discovery
                        // without VMs, or the j-interop WMI query.
                        if (((HyperVServiceManager) qw.getServiceManager()).isPSAvailable())
                        {
                            HyperVDiscovery hd = new HyperVDiscovery();
                            hd.setVmCollectEnabled(false);
                            hs = (HostSystem) hd.discover(qw);
                        }
                        else
                        {
                            hs = (HostSystem) HyperVActionPerformer.getHostStatusJI(qw);
                        }
                    }
                    // Either a "connected" host or a "running" System Center result counts as back
                    // up, in any letter case.
                    if ((hs != null && hs.getState().equalsIgnoreCase("connected"))
                            || (vc != null && vc.getState().equalsIgnoreCase(
                                    "running")))
                    {
                        vsiEvent.setCreatedTime(Calendar.getInstance());
                        vsiEvent.setHostName(qo.getUnitName());
                        vsiEvent.setQueryObject(qo);
                        vsiEvent.setUserName(qo.getUserName());
                        switch (operation)
                        {
                            case OPERATION_SOFT_REBOOT_HOST:
                                // HOST_SOFT_REBOOT and HOST_HARD_REBOOT are the completion events
                                // that follow the STARTED events published by the host methods.
                                vsiEvent.setEventType(VsiEventType.HOST_SOFT_REBOOT);
                                break;

                            case OPERATION_HARD_REBOOT_HOST:
                                vsiEvent.setEventType(VsiEventType.HOST_HARD_REBOOT);
                                break;
                        }
                        XenEventObservable.getInstance().setEvent(vsiEvent);
                        // The thread stops once no other host is waiting. A later reboot starts a
                        // new thread through start(), because this one will have ended.
                        if (OperationQueue.getSize() == 0)
                        {
                            counter = 0;
                            this.shutdown();
                        }
                    }
                    else
                    {
                        // Add the request again in request Queue to keep retrieving for status
                        List<Object> addList = new ArrayList<Object>();
                        // The host is still down, so the request goes back to the tail. Several
                        // hosts are thus polled in turn, one per minute.
                        addList.add(operation);
                        addList.add(qo);
                        OperationQueue.addRequest(addList);
                    }
                }
            }
            catch (InterruptedException e)
            {
                // Reached when shutdown interrupts a sleep or a wait; the thread ends.
                Trace.logError("HyperVActionperformer$HyperVWorkerThread:run",
                        "Interrupted Exception. Stopping Hyper-V Worker thread.");
                m_working = false;
            }
            catch (Exception e)
            {
                // Any other failure, such as a status lookup that throws, puts the current request
                // back and re-enters run on the same thread. Polling continues, and the counter
                // keeps its value.
                Trace.logError("VSI-HyperVActionPerformer::doOperation",
                        "Exception: ", e);
                List<Object> addList = new ArrayList<Object>();
                addList.add(operation);
                addList.add(qo);
                OperationQueue.addRequest(addList);
                this.run();
            }
        }
    }

    /*
     * The Wrapper to add/remove the operation request along with qo in queue.
     */
    public static final class OperationQueue
    {
        /**
         * Holds the [operation, query object] monitor requests from both host reboot paths. It is
         * the lock and the wait/notify monitor for every method here, and
         * HyperVActionPerformer.shutdown clears it directly.
         */
        private static LinkedList queue = new LinkedList();

        /**
         * Removes all pending monitor requests while holding the lock.
         */
        public static void clean()
        {
            synchronized (queue)
            {
                queue.clear();
            }
        }

        /**
         * Appends at the tail and wakes one waiting consumer, so the order of arrival is the
         * polling order.
         */
        public static void addRequest(Object o)
        {
            synchronized (queue)
            {
                queue.addLast(o);
                queue.notify();
            }
        }

        /**
         * Waits while the queue is empty, re-checking after each wake-up, then removes the oldest
         * request. Interruption while waiting throws InterruptedException, which
         * HyperVWorkerThread treats as a stop.
         */
        public static Object getRequest() throws InterruptedException
        {
            Object o;
            synchronized (queue)
            {
                while (queue.isEmpty())
                {
                    queue.wait();
                }
                o = queue.removeFirst();
            }
            return o;
        }

        /**
         * Size at the moment of the call. HyperVWorkerThread stops itself when this is zero after
         * a host comes back.
         */
        public static int getSize() throws InterruptedException
        {
            int size;
            synchronized (queue)
            {
                size = queue.size();
            }
            return size;
        }
    }
}
