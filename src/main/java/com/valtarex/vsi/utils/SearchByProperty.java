package com.valtarex.vsi.utils;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.VMwareServiceManager;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.vmware.vim25.ManagedObjectReference;

import java.rmi.RemoteException;

/**
 * Static lookups of VMware inventory objects by UUID through the service manager's search index.
 */
public class SearchByProperty {
    private static final String TRACE_CONTEXT = "VSI-SearchByProperty::";

    /*
     * Search for a vm by it's uuid
     * 
     * @param serviceManager
     * 
     * @param uuid
     * 
     * @returns MangedObjectReference
     * 
     * @exception VsiException
     */
    public static ManagedObjectReference findVmByUuid(
        VMwareServiceManager serviceManager, String uuid) throws VsiException {
        try {
            // Passing true restricts the search to virtual machines; a null result is returned as
            // is, not treated as an error.
            return findByUuid(serviceManager, uuid, true);
        } catch (RemoteException ex) {
            String error = "Exception attempting to find vm in VMware System with UUID: "
                + uuid;

            Trace.logError(TRACE_CONTEXT + "findVmByUuid", error, ex);

            // Remote failures are logged, then wrapped with the original exception as cause so
            // callers only handle VsiException.
            VsiException vsiException = new VsiException(error + ex.getMessage(),
                    VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);
            throw vsiException;
        }
    }

    /*
     * Search for a physical box by it's uuid
     * 
     * @param serviceManager
     * 
     * @param uuid
     * 
     * @returns MangedObjectReference
     * 
     * @exception VsiException
     */
    public static ManagedObjectReference findHostByUuid(
        VMwareServiceManager serviceManager, String uuid) throws VsiException {
        try {
            return findByUuid(serviceManager, uuid, false);
        } catch (RemoteException ex) {
            String error = "Exception attempting to find host in VMware System with UUID: "
                + uuid;

            Trace.logError(TRACE_CONTEXT + "findHostByUuid", error, ex);

            VsiException vsiException = new VsiException(error + ex.getMessage(),
                    VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);
            throw vsiException;
        }
    }

    /*
     * Preform a search by the type of the host being searched for
     * 
     * @param serviceManager
     * 
     * @param uuid
     * 
     * @param vm
     * 
     * @returns MangedObjectReference
     * 
     * @exception RemoteException
     */

    private static ManagedObjectReference findByUuid(
        VMwareServiceManager serviceManager, String uuid, boolean vm)
        throws RemoteException {

        // A null service manager is logged and returns null rather than throwing, so callers must
        // check the result.
        if (serviceManager != null) {
            // Null datacenter searches the whole inventory.
            return serviceManager.getVimPortType()
                    .findByUuid(serviceManager.getServiceContent()
                            .getSearchIndex(), null, uuid, vm, null);
        } else {
            Trace.logError(TRACE_CONTEXT + "findHostByUuid",
                    "VMwareServiceManager is null.");
            return null;
        }
    }

}
