/*
 * Carries out power and rename actions on VMware virtual machines, and host reboots, through the
 * vim25 web-service port, and reports failures as events. doOperation logs in with the credentials
 * in the QueryWrapper's QueryObject and then calls validateOperation. That method reads the unit's
 * current status through VMwareDataCollector.getDeviceStatus on the same wrapper. doOperation then
 * resolves the target reference by UUID and issues the matching task call. Any exception in that
 * sequence becomes a failure event through sendErrorEvent, and the session is logged out on every
 * path where the service manager was obtained.
 */
package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VMwareServiceManager;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.events.VMwareEventObservable;
import com.valtarex.vsi.events.VsiEvent;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.utils.SearchByProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VirtualMachineConfigSpec;

import java.util.Calendar;

public class VMwareActionPerformer extends ActionPerformer {

    private static final String
    TRACE_CONTEXT = "VSI-VMwareActionPerformer::";

    /**
     * Maps the failed operation to its failure event type and publishes it through the
     * VMwareEventObservable singleton. Operations without a mapping fall to the default branch and
     * publish nothing. The reason string is VSI followed by the error code, so a code of 7 becomes
     * VSI7.
     */
    private void sendErrorEvent(QueryWrapper qw, VSIConstantsInterface.VsiOperationType operation, int error) {

        VSIConstantsInterface.VsiEventType eventType = null;
        switch(operation) {
            case OPERATION_TURN_ON_VM:
                eventType = VSIConstantsInterface.VsiEventType.VM_POWER_ON_FAILED;
                break;
            case OPERATION_TURN_OFF_VM:
                eventType = VSIConstantsInterface.VsiEventType.VM_POWER_OFF_FAILED;
                break;
            case OPERATION_SUSPEND_VM:
                eventType = VSIConstantsInterface.VsiEventType.VM_SUSPEND_FAILED;
                break;
            case OPERATION_RESET_VM:
                eventType = VSIConstantsInterface.VsiEventType.VM_RESET_FAILED;
                break;
            case OPERATION_SOFT_REBOOT_HOST:
                eventType = VSIConstantsInterface.VsiEventType.HOST_SOFT_REBOOT_FAILED;
                break;
            case OPERATION_HARD_REBOOT_HOST:
                eventType = VSIConstantsInterface.VsiEventType.HOST_HARD_REBOOT_FAILED;
                break;
            case OPERATION_RENAME_VM:
                eventType = VSIConstantsInterface.VsiEventType.VM_RENAME_FAILED;
                break;
			default:
				break;
        }
        
        if(eventType != null) {
            VsiEvent event = new VsiEvent();
            event.setEventType(eventType);
            event.setQueryObject(qw.getQueryObject());
            event.setCreatedTime(Calendar.getInstance());
            event.setVmName(null);
            event.setHostName(null);
            // The unit owner is the QueryObject's object id, the same UUID that doOperation uses
            // to find the VM or host; the VM and host names are deliberately left null.
            event.setUnitOwnerId(qw.getQueryObject().getObjectId());
            event.setReason("VSI" + error);
   
            VMwareEventObservable.getInstance().setEvent(event);
        }
    }

    /**
     * Throws a VsiException with a specific error code when the unit's current status rules out
     * the operation, and returns normally otherwise. Operations not listed in the switch, such as
     * rename, pass unchecked, though the status is still fetched and parsed.
     */
    private void validateOperation(QueryWrapper qw, VSIConstantsInterface.VsiOperationType operation)
            throws VsiException {
        Trace.logInfo(TRACE_CONTEXT + "validateOperation", "Validating operation: " + operation);
        /*
         * The only way to figure out if VM/Host is in right state for the operation is to get its
         * properties and check its status.
         */
        VMwareDataCollector vmdc = new VMwareDataCollector();
        // Uses the same QueryWrapper, so getDeviceStatus sees the session that doOperation already
        // opened and does not log in again.
        QueryObject qo = vmdc.getDeviceStatus(qw);

        // 2 = device is ON, 1 = device is not responding
        int status = Integer.parseInt(qo.getPropertyMap().getProperty("ROOT DEVICE").toString());
        // If the ROOT DEVICE property is missing or not numeric, the parse above throws, and
        // doOperation reports that as a general error rather than a validation failure.
        boolean error = false;
        // Power-state refusal is the default code; only the host branch below replaces it with a
        // not-responding, not-in-maintenance or not-supported code.
        int errorCode = VSIConstantsInterface.VSI_OPERATION_INVALID_POWER_STATE;

        switch(operation) {
            case OPERATION_TURN_ON_VM:
                // Power on is refused only when the VM already reports the power-on status. The
                // other three VM operations below require exactly that status, so any other value,
                // including not responding, refuses them.
                if(status == VSIConstantsInterface.STATUS_VM_POWER_ON) {
                    error = true;
                    Trace.logInfo(TRACE_CONTEXT + "validateOperation",
                            "Will not power on VM because VM is already ON");
                }
                break;
            case OPERATION_TURN_OFF_VM:
                if(status != VSIConstantsInterface.STATUS_VM_POWER_ON) {
                    error = true;
                    Trace.logInfo(TRACE_CONTEXT + "validateOperation",
                            "Will not power off VM because VM is not ON");
                }
                break;
            case OPERATION_SUSPEND_VM:
                if(status != VSIConstantsInterface.STATUS_VM_POWER_ON) {
                    error = true;
                    Trace.logInfo(TRACE_CONTEXT + "validateOperation",
                            "Will not suspend VM because VM is not ON");
                }
                break;
            case OPERATION_RESET_VM:
                if(status != VSIConstantsInterface.STATUS_VM_POWER_ON) {
                    error = true;
                    Trace.logInfo(TRACE_CONTEXT + "validateOperation",
                            "Will not reset VM because VM is not ON");
                }
                break;
            case OPERATION_SOFT_REBOOT_HOST:
            case OPERATION_HARD_REBOOT_HOST:
                if(status == VSIConstantsInterface.STATUS_NOT_RESPONDING) {
                    error = true;
                    errorCode = VSIConstantsInterface.VSI_OPERATION_HOST_NOT_RESPONDING;
                    Trace.logInfo(TRACE_CONTEXT + "validateOperation",
                            "Will not reboot Host because Host is not responding");
                } else
                {
                	// Boolean.parseBoolean gives false for a null value or any text other than
                	// true in any letter case, so an absent property counts as not in maintenance
                	// and not supported. The cast fails if the stored value is not a String.
                	Boolean maintenanceMode = Boolean.parseBoolean((String)qo.getPropertyMap()
                            .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_IN_MAINTENANCE_MODE.toString()));

                    Boolean rebootAllowed = Boolean.parseBoolean((String) qo.getPropertyMap()
                            .getProperty(VSIConstantsInterface.KeyNamesEnum.HOST_REBOOT_SUPPORTED.toString()));

                	// Only a soft reboot demands maintenance mode; a hard reboot goes straight to
                	// the support check. Example: soft reboot, maintenance true, supported false
                	// gives VSI_OPERATION_NOT_SUPPORTED, while soft reboot with maintenance false
                	// gives VSI_OPERATION_NOT_IN_MAINTENANCE whatever the support flag says.
                	if(!maintenanceMode && VSIConstantsInterface.VsiOperationType.OPERATION_SOFT_REBOOT_HOST == operation)                    	
	                {
	                    error = true;
	                    errorCode = VSIConstantsInterface.VSI_OPERATION_NOT_IN_MAINTENANCE;
	                    Trace.logInfo(TRACE_CONTEXT + "validateOperation",
	                            "Will not reboot Host because Host is not in maintenance mode");
                	}
	                else if (!rebootAllowed) 
                	{
	                    error = true;
                        errorCode = VSIConstantsInterface.VSI_OPERATION_NOT_SUPPORTED;
	                    Trace.logInfo(TRACE_CONTEXT + "validateOperation",
	                            "Will not reboot Host because the operation is not allowed");
	                } 	
                }
                break;
			default:
				break;
        }

        // The exception carries errorCode, which doOperation passes to sendErrorEvent to build the
        // event reason.
        if(error) {
            throw new VsiException("Unit:" + qw.getQueryObject().getUnitName()
                    + " is in invalid power state for operation: " + operation, errorCode);
        }

    }

    /**
     * No connection or session is kept between calls, since doOperation logs in and out each time,
     * so there is nothing to release.
     */
    @Override
    public void shutdown() {
    }

    /**
     * Returns nothing and lets no exception out. The task calls' results are not awaited, so
     * success here means only that the request was issued, and every failure ends as a log entry
     * plus a failure event.
     */
    @Override
    public void doOperation(QueryWrapper qw, VSIConstantsInterface.VsiOperationType operation) {

        VMwareServiceManager vmsm = null;
        VimPortType service = null;
        try {
            QueryObject qo = qw.getQueryObject();

            // A service manager that is not a VMwareServiceManager throws ClassCastException here.
            // vmsm then stays null, so the finally block skips logout and the general catch
            // reports the failure.
            vmsm = (VMwareServiceManager) qw.getServiceManager();
            service = vmsm.getVimPortType();
            // Login must come before validateOperation, because the status query there reuses this
            // open session instead of opening its own.
            vmsm.login(qo.getUserName(), qo.getPassword());

            String uuid = qw.getQueryObject().getObjectId();


            //  Make sure we can perform this operation
            validateOperation(qw, operation);

            ManagedObjectReference vmRef = null;
            ManagedObjectReference esxRef = null;
            // Only one of the two references is looked up, chosen by the operation's unit type.
            // The other stays null, so each case below uses the reference that matches its unit.
            if("VirtualMachine".equals(operation.getOperationUnit())) {
                vmRef = SearchByProperty.findVmByUuid(vmsm, uuid);
            } else if("HostSystem".equals(operation.getOperationUnit())) {
                esxRef = SearchByProperty.findHostByUuid(vmsm, uuid);
            }

            Trace.logInfo(TRACE_CONTEXT + "doOperation", "About to perform operation: " + operation);
            switch(operation) {
                case OPERATION_TURN_ON_VM:
                    service.powerOnVM_Task(vmRef, null);
                    break;
                case OPERATION_TURN_OFF_VM:
                    service.powerOffVM_Task(vmRef);
                    break;
                case OPERATION_SUSPEND_VM:
                    service.suspendVM_Task(vmRef);
                    break;
                case OPERATION_RESET_VM:
                    service.resetVM_Task(vmRef);
                    break;
                case OPERATION_SOFT_REBOOT_HOST:
                    service.rebootHost_Task(esxRef, false);
                    break;
                case OPERATION_HARD_REBOOT_HOST:
                    service.rebootHost_Task(esxRef, true);
                    break;
                case OPERATION_RENAME_VM: {
                    String vmName = (String) qw.getQueryObject().getPropertyMap().getProperty(
                            VSIConstantsInterface.KeyNamesEnum.VM_NAME.getKey());
                    // Only an exactly empty name is rejected; it is logged without raising an
                    // exception or sending an event.
                    if("".equals(vmName)) {
                        Trace.logError(TRACE_CONTEXT + "doOperation",
                                "Invalid parameter passed to renameVM.");
                    } else {
                        Trace.logInfo(TRACE_CONTEXT + "doOperation", "About to rename VM to: "
                                + vmName);
                        // A config spec with only the name set asks the server to change just the
                        // display name and leave the rest of the configuration as it is.
                        VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
                        spec.setName(vmName);
                        service.reconfigVM_Task(vmRef, spec);
                    }
                    break;
                }
                default:
                    Trace.logError(TRACE_CONTEXT + "doOperation", "Invalid operation. Value: "
                            + operation);
                    break;
            }
        } catch(VsiException e) {
            // A VsiException keeps its own error code, such as the validation codes set in
            // validateOperation. Any other exception, including lookup or remote failures, is
            // reported with the general error code below.
            sendErrorEvent(qw, operation, e.getErrorCode());
            Trace.logError(TRACE_CONTEXT + "doOperation", "Exception error: ", e);
        } catch(Exception e) {
            sendErrorEvent(qw, operation, VSIConstantsInterface.VSI_GENERAL_ERROR);
            Trace.logError(TRACE_CONTEXT + "doOperation", "Exception error: ", e);
        } finally {
            // Logout runs after success and failure alike whenever the manager was obtained.
            if(vmsm != null) {
                vmsm.logout();
            }
        }
    }
}
