package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.common.XenServiceManager;
import com.valtarex.vsi.externals.VSIConstantsInterface;

/**
* Data Collector for Xen systems. Collects and pass device specific data upstream to the VNA
*/
public class XenDataCollector extends DataCollector
{
    private static final String TRACE_CONTEXT = "VSI-XenDataCollector::";

    /**
    * get in progress flag for a device.
    * 
    * @throws VsiException
    *             general invalid parameter Exception
    */
    public QueryObject getInProgressOperations(QueryWrapper qw) throws VsiException
    {
        // The collector's return value is ignored and the caller gets the QueryObject held by qw.
        // Whatever the collector does reaches the caller only through changes made to that same
        // object.
        Trace.logInfo(TRACE_CONTEXT + "getInProgressOperations", "Attempting to get Xen Device operations for: " + qw);
        // 1. Login to Xen System
        boolean bSuccess = loginToXenSystem(qw);

        // 2. If Login to Xen System is successful then
        // create the appropriate EntityCollector to collectData.
        if (bSuccess)
        {
            // Login runs before this try, so a VsiException it throws (code 8) passes through
            // unlogged and unwrapped.
            try
            {
                // 3. Create the appropriate collector type
                XenEntityCollector xenEntityCollector = createXenEntityCollector(qw);

                // 4. Set the appropriate status for the device
                xenEntityCollector.getInProgressOperations();

            }
            catch (VsiException vsie)
            {
                Trace.logError(TRACE_CONTEXT + "getInProgressOperations",
                        "Exception attempting to get device in progress operations in Xen System. ", vsie);
                // VsiException must be caught before Exception so it is rethrown with its own code
                // instead of being rewrapped as code 9.
                throw vsie;
            }
            catch (Exception e)
            {
                String error = "Exception attempting to get device in progress operations in Xen System. ";
                Trace.logError(TRACE_CONTEXT + "getInProgressOperations", error, e);
                // Any other failure, including a runtime exception from the collector, becomes
                // code 9 with the cause's message appended.
                VsiException vsiException = new VsiException(error + e.getMessage(), VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, e);
                throw vsiException;
            }
        }
        else
        {
            Trace.logError(TRACE_CONTEXT + "getInProgressOperations", "Cannot login to Xen System.");
            // Code 4 means login returned false without throwing. A missing or wrong service
            // manager is reported as code 8 by loginToXenSystem instead.
            VsiException vsiException = new VsiException("Cannot login to Xen System.",
                    VSIConstantsInterface.VSI_CONNECTION_FAILURE);
            throw vsiException;
        }

        // Reached only when login succeeded and the collector ran without throwing.
        return qw.getQueryObject();
    }

    /**
    * Get the device status - success or fail.
    * 
    * @return the queryObject whose status is set.
    * @throws VsiException
    *             general invalid parameter Exception
    */
    public QueryObject getDeviceStatus(QueryWrapper qw) throws VsiException
    {
        // This follows the same steps as getInProgressOperations. The status lands in the
        // QueryObject held by qw, and getStatus()'s return value is not used.
        Trace.logInfo(TRACE_CONTEXT + "getDeviceStatus", "Attempting to get Xen Device Status for: " + qw);
        boolean bSuccess = loginToXenSystem(qw);

        // 2. If Login to Xen System is successful then
        // create the appropriate EntityCollector to collectData.
        if (bSuccess)
        {
            try
            {
                // 3. Create the appropriate collector type
                XenEntityCollector xenEntityCollector = createXenEntityCollector(qw);

                // 4. Set the appropriate status for the device
                xenEntityCollector.getStatus();

            }
            catch (VsiException vsie)
            {
                Trace.logError(TRACE_CONTEXT + "getDeviceStatus",
                        "Exception attempting to get device status in Xen System. ", vsie);
                throw vsie;
            }
            catch (Exception e)
            {
                String error = "Exception attempting to get device status in Xen System. ";
                Trace.logError(TRACE_CONTEXT + "getDeviceStatus", error, e);
                VsiException vsiException = new VsiException(error + e.getMessage(), VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, e);
                throw vsiException;
            }
        }
        else
        {
            Trace.logError(TRACE_CONTEXT + "getDeviceStatus", "Cannot login to Xen System.");
            VsiException vsiException = new VsiException("Cannot login to Xen System.",
                    VSIConstantsInterface.VSI_CONNECTION_FAILURE);
            throw vsiException;
        }

        return qw.getQueryObject();
    }

    /**
    * Collect all the data we want to display to the user via the UI. This information is retrieved
    * from the Xen server in various ways via the specific entities EntityCollector's.
    * 
    * @param qw
    *            the query wrapper
    * @return the queryObject whose status is set.
    * @throws VsiException
    *             general invalid parameter Exception for Xen specific exceptions
    */
    public QueryObject collectData(QueryWrapper qw) throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "collectData", "Attempting to collectData on Xen Device for: " + qw);
        QueryObject qo = qw.getQueryObject();
        // 1. Login to Xen System
        boolean bSuccess = loginToXenSystem(qw);
        // 2. If Login to Xen System is successful then
        // create the appropriate EntityCollector to collectData.
        if (bSuccess)
        {
            try
            {
                // 3. Create the appropriate collector type
                XenEntityCollector xenEntityCollector = createXenEntityCollector(qw);

                // 4. collect the data for the appropriate device.
                qo = xenEntityCollector.collectData();

                // clean() runs only on this success path. When collection throws, the collector is
                // not cleaned.
                xenEntityCollector.clean();
                xenEntityCollector = null;
                // Unlike the two status methods, this returns the collector's QueryObject rather
                // than qw.getQueryObject().
                return qo;
            }
            catch (VsiException vsie)
            {
                Trace.logError(TRACE_CONTEXT + "collectData", "Exception attempting to collectData in Xen System. ",
                        vsie);
                throw vsie;
            }
            catch (Exception e)
            {
                String error = "Exception attempting to collectData in Xen System. ";
                Trace.logError(TRACE_CONTEXT + "collectData", error, e);
                VsiException vsiException = new VsiException(error + e.getMessage(), VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, e);
                throw vsiException;
            }
        }
        else
        {
            Trace.logError(TRACE_CONTEXT + "collectData", "Cannot login to XEN System.");
            VsiException vsiException = new VsiException("Cannot login to XEN System.",
                    VSIConstantsInterface.VSI_CONNECTION_FAILURE);
            throw vsiException;
        }
    }

    /**
    * Login to the XEN System server.
    * 
    * @param qw
    *            the query wrapper holding the service manager and credentials
    * @return true if login successful, false otherwise
    * @throws VsiException
    *             general invalid parameter Exception for XEN specific exceptions
    */
    private boolean loginToXenSystem(QueryWrapper qw) throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "loginToXenSystem", "Attempting to loginToXenSystem");
        QueryObject qo = qw.getQueryObject();
        // A null manager gives code 8, the same code as a manager of the wrong type.
        if (qw.getServiceManager() != null)
        {
            XenServiceManager sm = null;

            try
            {
                sm = (XenServiceManager) (qw.getServiceManager());
            }
            catch (ClassCastException cce)
            {
                String error = "Wrong ServiceManager type. Expecting: VMwareServiceManager ";
                Trace.logError(TRACE_CONTEXT + "loginToXenSystem", error, cce);
                VsiException vsiException = new VsiException(error + cce.getMessage(), VSIConstantsInterface.VSI_CONNECTION_NO_SERVICE_MANAGER,
                        cce);
                throw vsiException;
            }

            // Login to the Xen Server box
            Trace.logInfo(TRACE_CONTEXT + "loginToXenSystem", "Attempting to login to Xen Server");
            // Login is attempted only when the manager reports no session, using the user name and
            // password from the QueryObject.
            if (!sm.isLogin())
            { 
                // if already logged in no need to login again.
                sm.login(qo.getUserName(), qo.getPassword());
            }
            else
            {
                Trace.logInfo(TRACE_CONTEXT + "loginToXenSystem", "Already logged in.");
            }
            // isLogin() is read again after login. A login call that returns without throwing but
            // leaves the manager logged out yields false, which callers report as code 4.
            return sm.isLogin();
        } // end if clause
        else
        {
            Trace.logError(TRACE_CONTEXT + "loginToXenSystem",
                    "Error attempting to login to Xen System. XenServiceManager is null");
            VsiException vsiException = new VsiException(
                    "Error attempting to login to Xen Server. XenServiceManager is null",
                    VSIConstantsInterface.VSI_CONNECTION_NO_SERVICE_MANAGER);
            throw vsiException;
        }
    }

    /**
    * Create the appropriate EntityCollector based on the queryObject instance.
    * 
    * @param qw
    *            the query wrapper
    * @return the XenEntityCollector interface
    * @throws VsiException
    *             general invalid parameter Exception
    */
    private XenEntityCollector createXenEntityCollector(QueryWrapper qw) throws VsiException
    {
        XenEntityCollector xenEntityCollector = null;

        // Only types 200 and 201 are accepted; anything else is code 10. Building either collector
        // opens a new connection and session and installs them on the service manager, after login
        // has already run.
        int type = qw.getQueryObject().getObjectType();
        // 200: XEN_SERVER
        if (type == VSIConstantsInterface.XEN_SERVER)
        {
            Trace.logInfo(TRACE_CONTEXT + "createXenEntityCollector",
                    "Type matches XEN_SERVER will create XenHostCollector");
            xenEntityCollector = new XenHostCollector(qw);
        }
        // 201: XEN_VIRTUAL_MACHINE
        else if (type == VSIConstantsInterface.XEN_VIRTUAL_MACHINE)
        {
            Trace.logInfo(TRACE_CONTEXT + "createVMwareEntityCollector",
                    "Type matches XEN_VIRTUAL_MACHINE will create XenVMCollector");
            xenEntityCollector = new XenVMCollector(qw);
        }
        else
        {
            String error = "Error. Wrong Object type passed in QueryObject: " + qw.getQueryObject().toString();
            Trace.logError(TRACE_CONTEXT + "createXenEntityCollector", error);
            VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_INVALID_OBJECT_TYPE);
            throw vsiException;
        }
        return xenEntityCollector;
    }

}
