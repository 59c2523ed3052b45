/*
 * Gathers status or full data for a VMware ESX host, Virtual Center or virtual machine described
 * by a QueryWrapper. getDeviceStatus and collectData follow the same sequence: loginToVMwareSystem
 * reuses or opens the wrapper's session, createVMwareEntityCollector picks a collector from the
 * QueryObject's object type, and that collector runs the query. All failures surface as
 * VsiException, with other exceptions wrapped under a general collection code. The helpers
 * executePropertyFilter and getManagedEntityName are public and static, so they run
 * property-collector queries on an already logged-in manager without an instance.
 */
package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VMwareServiceManager;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.utils.Validation;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PropertyFilterSpec;

import java.rmi.RemoteException;

/**
 * This class is resposible for creating specialized Collector objects for each type of VMware
 * object, i.e, VMwareVCCollector, VMwareHostCollector and VMwareVMCollector. It first
 * attempts to login against the VMware system and then, creates and executes the corresponding
 * Collector.
 * 
 */
public class VMwareDataCollector extends DataCollector {
    /**
     * Prefix for the trace contexts of the instance methods; the static helpers log under a
     * VMwareEntityCollector context instead.
     */
    private static final String
    TRACE_CONTEXT = "VSI-VMwareDataCollector::";

    /*
     * (non-Javadoc)
     * @see com.valtarex.vsi.collection.DataCollector#getDeviceStatus(com.valtarex.vsi.common.
     * QueryWrapper)
     */
    @Override
    public com.valtarex.vsi.common.QueryObject getDeviceStatus(QueryWrapper qw)
            throws com.valtarex.vsi.common.VsiException {
        // The collector's getStatus result is not used; the method returns the wrapper's own
        // QueryObject. The status the caller sees, such as the ROOT DEVICE property read by
        // VMwareActionPerformer, is therefore whatever getStatus stored in that object.
        Trace.logInfo(TRACE_CONTEXT + "getDeviceStatus",
                "Attempting to get VMware Device Status for: " + qw);
        // A false result means the manager still reports not logged in after the login attempt;
        // that case becomes a VsiException with the connection-failure code.
        if(loginToVMwareSystem(qw)) {
            try {
                VMwareEntityCollector vMwareEntityCollector = createVMwareEntityCollector(qw);
                vMwareEntityCollector.getStatus();
            } catch(VsiException vsie) {
                Trace.logError(TRACE_CONTEXT + "getDeviceStatus",
                        "Exception attempting to get device status in VMware System. ", vsie);
                // VsiExceptions, including the invalid-type one from createVMwareEntityCollector,
                // are rethrown unchanged so they keep their error codes.
                throw vsie;
            } catch(Exception e) {
                String error = "Exception attempting to get device status in VMware System. ";
                Trace.logError(TRACE_CONTEXT + "getDeviceStatus", error, e);
                // Any other exception is wrapped with the general collection code and kept as the
                // cause, with its message appended to the fixed text.
                VsiException vsiException = new VsiException(error + e.getMessage(),
                        VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, e);
                throw vsiException;
            }
        } else {
            Trace.logError(TRACE_CONTEXT + "getDeviceStatus",
                    "Cannot login to VMware System.");
            VsiException vsiException = new VsiException("Cannot login to VMware System.",
                    VSIConstantsInterface.VSI_CONNECTION_FAILURE);
            throw vsiException;
        }

        return qw.getQueryObject();
    }

    /**
     * This method implements the collectData operation. It first attempts to login against the
     * VMware System and then, creates the specialized Collector object according to the VMware
     * object type and execute it.
     * 
     * @param qw QueryWrapper
     * @return com.valtarex.vsi.common.QueryObject
     * @throws VsiException
     * @see com.valtarex.vsi.collection.DataCollector#collectData(com.valtarex.vsi.common.QueryWrapper)
     */
    @Override
    public com.valtarex.vsi.common.QueryObject collectData(QueryWrapper qw)
            throws com.valtarex.vsi.common.VsiException {
        Trace.logInfo(TRACE_CONTEXT + "collectData",
                "Attempting to collectData on VMware Device for: " + qw);
        // Starts as the wrapper's QueryObject but is replaced by whatever the collector returns,
        // unlike in getDeviceStatus.
        QueryObject qo = qw.getQueryObject();
        if(loginToVMwareSystem(qw)) {
            try {
                VMwareEntityCollector vMwareEntityCollector = createVMwareEntityCollector(qw);
                // clean runs only when collectData returns normally; if collectData throws, the
                // collector is dropped without clean being called.
                qo = vMwareEntityCollector.collectData();
                // Help JVM release the memory
                vMwareEntityCollector.clean();
                vMwareEntityCollector = null;
            } catch(VsiException vsie) {
                Trace.logError(TRACE_CONTEXT + "collectData",
                        "Exception attempting to collectData in VMware System. ", vsie);
                throw vsie;
            } catch(Exception e) {
                String error = "Exception attempting to collectData in VMware System. ";
                Trace.logError(TRACE_CONTEXT + "collectData", error, e);
                VsiException vsiException = new VsiException(error + e.getMessage(),
                        VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, e);
                throw vsiException;
            }
        } else {
            Trace.logError(TRACE_CONTEXT + "collectData",
                    "Cannot login to VMware System.");
            VsiException vsiException = new VsiException("Cannot login to VMware System.",
                    VSIConstantsInterface.VSI_CONNECTION_FAILURE);
            throw vsiException;
        }

        return qo;
    }

    /**
     * This is a specialized Collector factory method, it creates the specialized Collector object
     * according to the VMware object type.
     * 
     * @param qw QueryWrapper
     * @return VMwareEntityCollector
     * @throws VsiException
     */
    private VMwareEntityCollector createVMwareEntityCollector(QueryWrapper qw)
            throws VsiException {
        VMwareEntityCollector vMwareEntityCollector = null;
        // Each collector gets the whole QueryWrapper, so it has the same service manager and
        // QueryObject that loginToVMwareSystem worked with.
        int type = qw.getQueryObject().getObjectType();

        // 100 = VMWARE_ESX_SERVER, 101 = VMWARE_VIRTUAL_CENTER, 106 = VMWARE_VIRTUAL_MACHINE
        if(type == VSIConstantsInterface.VMWARE_ESX_SERVER) {
            Trace.logInfo(TRACE_CONTEXT + "createVMwareEntityCollector", "Type matches "
                    + "VMWARE_ESX_SERVER will create VMwareHostCollector");
            vMwareEntityCollector = new VMwareHostCollector(qw);

        } else if(type == VSIConstantsInterface.VMWARE_VIRTUAL_CENTER) {
            Trace.logInfo(TRACE_CONTEXT + "createVMwareEntityCollector", "Type matches "
                    + "VMWARE_VIRTUAL_CENTER will create VMwareVCCollector");
            vMwareEntityCollector = new VMwareVCCollector(qw);

        } else if(type == VSIConstantsInterface.VMWARE_VIRTUAL_MACHINE) {
            Trace.logInfo(TRACE_CONTEXT + "createVMwareEntityCollector", "Type matches "
                    + "VMWARE_VIRTUAL_MACHINE will create VMwareVMCollector");
            vMwareEntityCollector = new VMwareVMCollector(qw);
        } else {
            // Any other object type raises VSI_COLLECTION_INVALID_OBJECT_TYPE, and no collector is
            // built.
            String error = "Error. Wrong Object type passed in QueryObject: "
                    + qw.getQueryObject().toString();
            Trace.logError(TRACE_CONTEXT + "createVMwareEntityCollector", error);
            VsiException vsiException = new VsiException(error,
            		VSIConstantsInterface.VSI_COLLECTION_INVALID_OBJECT_TYPE);
            throw vsiException;
        }

        return vMwareEntityCollector;
    }

    /**
     * This method login to the VMware system
     * 
     * @param qw QueryWrapper
     * @return boolean
     * @throws VsiException
     */
    private boolean loginToVMwareSystem(QueryWrapper qw)
            throws VsiException {
        // Returns the manager's login state after at most one login call. A login that is already
        // open is kept, which lets doOperation's session be reused. A null manager, or one of the
        // wrong class, raises VSI_CONNECTION_NO_SERVICE_MANAGER instead of returning false.
        Trace.logInfo(TRACE_CONTEXT + "loginToVMwareSystem",
                "Attempting to loginToVMwareSystem");

        QueryObject qo = qw.getQueryObject();
        VMwareServiceManager sm;
        if(qw.getServiceManager() != null) {
            try {
                // The cast sits inside the try so that a wrong manager class becomes a
                // VsiException instead of an unchecked ClassCastException.
                sm = (VMwareServiceManager) qw.getServiceManager();
            } catch(ClassCastException e) {
                String error = "Wrong ServiceManager type. Expecting: VMwareServiceManager ";
                Trace.logError(TRACE_CONTEXT + "loginToVMwareSystem", error, e);
                VsiException vsiException = new VsiException(error + e.getMessage(),
                        VSIConstantsInterface.VSI_CONNECTION_NO_SERVICE_MANAGER, e);
                throw vsiException;
            }
            Trace.logInfo(TRACE_CONTEXT + "loginToVMwareSystem", "Attempting to login to VMware System"); 
            if(!sm.isLogin()) {
                sm.login(qo.getUserName(), qo.getPassword());
            }
            else {
                Trace.logInfo(TRACE_CONTEXT + "loginToVMwareSystem", "Already logged in."); 
            }
            // Reading isLogin again, instead of assuming success, lets a login that failed without
            // throwing show up as false in the callers.
            return sm.isLogin();
        } else {
            Trace.logError(TRACE_CONTEXT + "loginToVMwareSystem",
                    "Error attempting to login to VMware System. VMwareServiceManager is null");
            VsiException vsiException = new VsiException(
                    "Error attempting to login to VMware System. VMwareServiceManager is null",
                    VSIConstantsInterface.VSI_CONNECTION_NO_SERVICE_MANAGER);
            throw vsiException;
        }
    }

    /**
     * This method executes a given PropertyFilterSpec using the given VMwareServiceManager and
     * returns the corresponding ObjectContents retrieved from the Vmware System.
     * 
     * @param sm VMareServiceManager
     * @param filter PropertyFilterSpec
     * @return ObjectContent[]
     * @throws VsiException
     */
    public static ObjectContent[] executePropertyFilter(VMwareServiceManager sm,
            PropertyFilterSpec[] filter)
            throws VsiException {
        // Sends all filter specs in one retrieveProperties call to the server's property
        // collector. The manager must already be logged in; this method does not check that.
        Trace.logInfo("VMwareEntityCollector:" + "executePropertyFilter", "About to retrieve properties.");
        ObjectContent[] ocs = null;
        try {
            ocs = sm.getVimPortType().retrieveProperties(
                    sm.getServiceContent().getPropertyCollector(), filter);
        } catch(RemoteException ex) {
            // Only RemoteException is wrapped here, with the general collection code; unchecked
            // exceptions pass through unchanged.
            String error = "Exception attempting to retrive properties from VMware System. ";
            Trace.logError("VMwareEntityCollector:" + "executePropertyFilter", error, ex);
            VsiException vsiException = new VsiException(error + ex.getMessage(),
            		VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);
            throw vsiException;
        }

        // A null result from the server becomes an empty array, so callers can test its length or
        // loop over it without a null check.
        if(ocs == null) {
            Trace.logInfo("VMwareEntityCollector:" + "executePropertyFilter", 
                    "Nothing was retrived. Will return empty ObjectContent[] ");
            ocs = new ObjectContent[0];
        }
        return ocs;
    }

    /**
     * This method returns a VMware object name.
     * 
     * @param entity ManagedObjectReference
     * @return String
     */
    public static String getManagedEntityName(VMwareServiceManager sm,
            ManagedObjectReference entity)
            throws VsiException {
        // Default returned whenever the name cannot be read, so an empty string means either no
        // result or an unreadable value.
        String name = "";
        Trace.logInfo("VMwareEntityCollector:" + "getManagedEntityName", "About to retrieve name for ManagedEntity.");

        String nameProp = "name";
        // Queries only the name property of the single entity, through a filter built by
        // VMwareDataCollectorFilters.getSimpleFilter.
        ObjectContent[] objectContents = executePropertyFilter(sm,
                new PropertyFilterSpec[] {
                    VMwareDataCollectorFilters.getSimpleFilter(entity, new String[] {
                        nameProp
                    })
                });

        // Reads the first property of the first returned object, which is the name because only
        // name was requested. A missing property set or a non-String value is caught and logged,
        // leaving the empty default.
        if(Validation.isListValid(objectContents)) {
            try {
                name = (String) objectContents[0].getPropSet(0).getVal();
            } catch(Exception e) {
                Trace.logError("VMwareEntityCollector:" + "getManagedEntityName", "Name was not retrived. Will return empty String. ", e);
            }
        } else {
            Trace.logError("VMwareEntityCollector:" + "getManagedEntityName", "Name was not retrived. Will return empty String. ");
        }
		//Help JVM release memory
        objectContents = null;
        return name;
    }

    

}
