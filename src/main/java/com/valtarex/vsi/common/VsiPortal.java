/*
 * Static entry point that routes each request about a managed system through ConnectionFactory.
 * Most calls turn a QueryObject into a QueryWrapper holding the ServiceManager that was found or
 * connected for it, call one ServiceManager facility, then clean the wrapper. Failures are logged
 * and rethrown as VsiException, and unexpected exceptions are wrapped under a general error code.
 * Operations run asynchronously: performOperation queues an OperationWrapper on a static
 * RequestQueue, and a background OperationRequestThread drains it and reports failures as VsiEvent
 * objects. The queue and the thread are static state created together on first use and stopped by
 * disableOperations or shutdownAllSystems.
 */
package com.valtarex.vsi.common;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.authorization.AuthorizationRoles;
import com.valtarex.vsi.collection.OperationWrapper;
import com.valtarex.vsi.events.HyperVEventObservable;
import com.valtarex.vsi.events.VMwareEventObservable;
import com.valtarex.vsi.events.VsiEvent;
import com.valtarex.vsi.events.XenEventObservable;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observer;

/**
 * A portal class that contains all the static methods to initialize a manager
 * and to connect to the manager.
 */
public class VsiPortal
{
    /**
     * Prefix for every Trace context string in this class; the method name is appended to it.
     */
    private static final String TRACE_CONTEXT = "VSI-VsiPortal::"; //$NON-NLS-1$

    /**
     * Shared by performOperation, which adds requests, and OperationRequestThread.run, which takes
     * them. It is replaced with a new queue whenever the thread reference is null at start time.
     */
    static RequestQueue m_OperationQueue = null;
    /**
     * Null until the first performOperation call, and set back to null by disableOperations and
     * shutdownAllSystems so that the next operation builds a fresh queue and thread.
     */
    static OperationRequestThread m_OperationThread = null;

    /**
     * Hands the whole array to ConnectionFactory so that every service is set up in one call.
     */
    public static void initSystem(QueryObject[] qo) throws VsiException
    {
        ConnectionFactory.getInstance().initializeAllServices(qo);
    }

    /**
     * Stops the operation thread before the connections so that no queued operation runs against a
     * factory that is being shut down.
     */
    public static void shutdownAllSystems()
    {
        if (m_OperationThread != null)
        {
            m_OperationThread.shutdown();
            m_OperationThread = null;
        }

        ConnectionFactory.getInstance().shutdown();
    }

    /**
     * Reports the factory's static emptiness flag. The getInstance call comes first so that the
     * factory singleton is touched before its static state is read.
     */
    public static boolean areAllSystemsShutdown()
    {
        ConnectionFactory.getInstance();
        return ConnectionFactory.isEmpty();
    }

    /**
     * Builds a wrapper for the query, attaches the requested topics and lets the service manager's
     * data collector produce the returned QueryObject. Exceptions that are not VsiException are
     * wrapped with VSI_COLLECTION_GENERAL_ERROR rather than the general code used elsewhere.
     */
    public static QueryObject collectData(QueryObject qo, ArrayList<VSIConstantsInterface.CollectionTopicsEnum> topics) throws VsiException
    {
        QueryObject qoToRtn = null;
        try
        {
            Trace.logInfo(TRACE_CONTEXT + "collectData", //$NON-NLS-1$
                    "Attemp to collect Data with Query Object: " + qo); //$NON-NLS-1$

            // The query object itself decides whether an existing connection may be reused or a
            // new one must be forced.
            QueryWrapper qw = getQueryWrapper(qo, qo.isForceConnection());
            // Topics travel on the wrapper rather than the QueryObject, so the collector reads
            // them from qw.
            qw.setTopics(topics);
            Trace.logInfo(TRACE_CONTEXT + "collectData", "Created Query Wrapper: " + qw); //$NON-NLS-1$

            qoToRtn = qw.getServiceManager().getDataCollector().collectData(qw);

            // The wrapper is cleaned only after the collector has returned its result object.
            qw.clean();
            qw = null;

        }
        catch (VsiException vsie)
        {
            Trace.logError(TRACE_CONTEXT + "collectData", "Exception while trying to collect data", vsie); //$NON-NLS-1$
            throw vsie;
        }
        catch (Exception e)
        {
            Trace.logError(TRACE_CONTEXT + "collectData", "Exception while trying to collect data", e); //$NON-NLS-1$
            VsiException vsiException = new VsiException("Exception while trying to collect data. " + e.getMessage(), //$NON-NLS-1$
                    VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, e);
            throw vsiException;
        }
        return qoToRtn;
    }

    /**
     * The collector reports status by updating the wrapper, so the result is read back from
     * qw.getQueryObject() rather than from the call's return value. Unexpected exceptions become
     * VsiException with VSI_GENERAL_ERROR.
     */
    public static QueryObject getDeviceStatus(QueryObject qo) throws VsiException
    {
        QueryObject qoToRtn = null;

        try
        {
            Trace.logInfo(TRACE_CONTEXT + "getDeviceStatus", "Attemp to get Device Status. " + qo); //$NON-NLS-1$

            QueryWrapper qw = getQueryWrapper(qo, qo.isForceConnection());
            Trace.logInfo(TRACE_CONTEXT + "getDeviceStatus", "Created Query Wrapper: " + qw); //$NON-NLS-1$

            qw.getServiceManager().getDataCollector().getDeviceStatus(qw);
            // The wrapper's query object is captured here, before clean() is called on the
            // wrapper.
            qoToRtn = qw.getQueryObject();

            qw.clean();
            qw = null; // Easier GC
        }
        catch (VsiException vsie)
        {
            Trace.logError(TRACE_CONTEXT + "getDeviceStatus", //$NON-NLS-1$
                    "Exception while trying to get Device Status", vsie); //$NON-NLS-1$
            throw vsie;
        }
        catch (Exception e)
        {
            Trace.logError(TRACE_CONTEXT + "getDeviceStatus", //$NON-NLS-1$
                    "Exception while trying to get Device Status", e); //$NON-NLS-1$
            VsiException vsiException = new VsiException("Exception while trying to get Device Status. " //$NON-NLS-1$
                    + e.getMessage(), VSIConstantsInterface.VSI_GENERAL_ERROR, e);
            throw vsiException;
        }
        return qoToRtn;
    }

    /**
     * Validates the query and queues the operation without waiting for it. The caller gets an
     * exception only for validation or queuing problems; failures of the operation itself surface
     * later as events from the worker thread.
     */
    public static void performOperation(QueryObject qo, VSIConstantsInterface.VsiOperationType operation) throws VsiException
    {
        try
        {
            // Rejects the request before any thread or queue is created. For example, an object id
            // of null or "" throws VSI_INVALID_QUERY_OBJECT_ID.
            validateQuery(qo);

            Trace.logInfo(TRACE_CONTEXT + "performOperation", "Operation: " + operation + " Query Object: " + qo); //$NON-NLS-1$
            // Must run before addRequest, because startOperationRequestThread creates
            // m_OperationQueue when no thread exists yet.
            m_OperationThread = startOperationRequestThread();
            m_OperationQueue.addRequest(new OperationWrapper(qo, operation));
        }
        catch (VsiException vsie)
        {
            Trace.logError(TRACE_CONTEXT + "reconfigureEntity", "Exception while trying to reconfigureEntity", vsie); //$NON-NLS-1$
            throw vsie;
        }
        catch (Exception e)
        {
            Trace.logError(TRACE_CONTEXT + "reconfigureEntity", "Exception while trying to reconfigureEntity", e); //$NON-NLS-1$
            VsiException vsiException = new VsiException("Exception while trying to collect data. " + e.getMessage(), //$NON-NLS-1$
                    VSIConstantsInterface.VSI_GENERAL_ERROR, e);
            throw vsiException;
        }
    }

    /**
     * Stops only the operation worker and leaves connections in ConnectionFactory untouched.
     * Clearing the reference makes the next performOperation create a new queue and worker.
     */
    public static void disableOperations()
    {
        Trace.logInfo(TRACE_CONTEXT + "disableOperations", "Stop the Operation Request Thread"); //$NON-NLS-1$
        if (m_OperationThread != null)
        {
            m_OperationThread.shutdown();
            m_OperationThread = null;
        }
    }

    /**
     * Only the object id is checked, as a non-null, non-empty string; any other field of the query
     * is passed through as is.
     */
    private static void validateQuery(QueryObject qo) throws VsiException
    {
        String qid = qo.getObjectId();
        if (qid == null || qid.equals(""))
        {
            throw new VsiException("Query Object does not contain a valid object id", //$NON-NLS-1$
                    VSIConstantsInterface.VSI_INVALID_QUERY_OBJECT_ID);
        }
    }

    /**
     * Creates the queue and the worker together when no worker exists, then always calls start().
     * start() itself skips launching if its thread is already alive, so repeated calls are cheap.
     */
    private static OperationRequestThread startOperationRequestThread()
    {
        Trace.logInfo(TRACE_CONTEXT + "startOperationRequestThread", "Checking  m_OperationThread == null? : " //$NON-NLS-1$
                + (m_OperationThread == null));

        if (m_OperationThread == null)
        {
            // A new queue is made only alongside a new worker, so requests queued before a
            // shutdown never reach the replacement thread.
            m_OperationQueue = new RequestQueue();
            m_OperationThread = new OperationRequestThread();
        }

        m_OperationThread.start();

        return m_OperationThread;
    }

    /**
     * Returns true only when an observer was added to the observable for a supported type. Types
     * 200 and 201 share the VMware observable, 202 uses the Xen one and 301 the Hyper-V one. Any
     * other value, for example 100, is logged and gives false.
     */
    public static boolean registerEventObserver(int type, Observer observer)
    {
        boolean retVal = false;

        switch (type)
        {
            case 200:
            case 201:
                // Exceptions from adding the observer are logged and turned into a false return
                // instead of being thrown to the caller.
                try
                {
                    VMwareEventObservable.getInstance().addObserver(observer);
                    retVal = true;
                }
                catch (Exception e)
                {
                    Trace.logError(TRACE_CONTEXT,
                            "registerEventObserver() Exception while trying to add an observer. Error: " + e.toString());
                }
                break;
            case 202:
                try
                {
                    XenEventObservable.getInstance().addObserver(observer);
                    retVal = true;
                }
                catch (Exception e)
                {
                    Trace.logError(TRACE_CONTEXT,
                            "registerEventObserver() Exception while trying to add an observer. Error: " + e.toString());
                }
                break;

            case 301:
                try
                {
                    HyperVEventObservable.getInstance().addObserver(observer);
                    retVal = true;
                }
                catch (Exception e)
                {
                    Trace.logError(TRACE_CONTEXT,
                            "registerEventObserver() Exception while trying to add an observer of type " + type + ". Error: " + e.toString());
                }
                break;
            default:
                Trace.logError(TRACE_CONTEXT + "registerEventObserver", "Invalid register event type. Value=" + type); //$NON-NLS-1$
                break;
        }

        return retVal;
    }

    /**
     * Uses the same type-to-observable mapping as registerEventObserver. An unknown type is only
     * logged, and nothing signals to the caller that no observer was removed.
     */
    public static void unregisterEventObserver(int type, Observer observer)
    {
        switch (type)
        {
            case 200:
            case 201:
                VMwareEventObservable.getInstance().deleteObserver(observer);
                break;

            case 202:
                XenEventObservable.getInstance().deleteObserver(observer);
                break;

            case 301:
                HyperVEventObservable.getInstance().deleteObserver(observer);
                break;

            default:
                Trace.logError(TRACE_CONTEXT + "unregisterEventObserver", // $NON-NLS-1$ //$NON-NLS-1$
                        "Invalid register event type. Value=" + type); //$NON-NLS-1$
                break;
        }
    }

    // Area used to manage event logs
    /**
     * returns the last timestamp
     * 
     * @param qo
     * @return
     */
    public static long getConnectedSystemTimeStamp(QueryObject qo) throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "getConnectedSystemTimeStamp", "QueryObject: " + qo); //$NON-NLS-1$ //$NON-NLS-2$
        long retVal = 0;
        try
        {
            // Uses an existing connection without forcing a new one; a missing service manager
            // surfaces as VsiException from getQueryWrapper.
            retVal = getQueryWrapper(qo, false).getServiceManager().getTimeStamp();
        }
        catch (VsiException vsie)
        {
            Trace.logError(TRACE_CONTEXT + "getConnectedSystemTimeStamp", "Error: " + vsie.toString());
            throw vsie;
        }
        return retVal;
    }

    /**
     * sets the timestamp to the current time
     * 
     * @param qo
     */
    public static void updateConnectedSystemTimeStamp(QueryObject qo)
    {
        Trace.logInfo(TRACE_CONTEXT + "updateConnectedSystemTimeStamp", "QueryObject: " + qo);

        try
        {
            // Errors are logged and swallowed, so a failed timestamp update never reaches the
            // caller.
            getQueryWrapper(qo, false).getServiceManager().updateTimeStamp();
        }
        catch (VsiException vsie)
        {
            Trace.logError(TRACE_CONTEXT + "updateConnectedSystemTimeStamp", "Error: " + vsie.toString());
        }
    }

    /**
     * Central lookup used by almost every method here. It asks ConnectionFactory for the service
     * manager, connecting first when force is true, and pairs it with the query. A null manager
     * becomes VSI_CONNECTION_NO_SERVICE_MANAGER; any other non-VsiException becomes
     * VSI_GENERAL_ERROR carrying the original message.
     */
    public static QueryWrapper getQueryWrapper(QueryObject qo, boolean force) throws VsiException
    {
        try
        {
            Trace.logInfo(TRACE_CONTEXT + "getQueryWrapper", //$NON-NLS-1$
                    "Attempt to getQueryWrapper, with query object: " + qo); //$NON-NLS-1$

            ServiceManager sm = ConnectionFactory.getInstance().getServiceManager(qo, force);
            if (sm == null)
            {
                throw new VsiException("Unable to obtain Service Manager for query object: " + qo, //$NON-NLS-1$
                        VSIConstantsInterface.VSI_CONNECTION_NO_SERVICE_MANAGER);
            }

            Trace.logInfo(TRACE_CONTEXT + "getQueryWrapper", //$NON-NLS-1$
                    "Found Service manager with type: " + sm.getType()); //$NON-NLS-1$

            return new QueryWrapper(qo, sm);
        }
        catch (VsiException vsie)
        {
            Trace.logError(TRACE_CONTEXT + "getQueryWrapper", "Exception while trying to get the Service manager", //$NON-NLS-1$
                    vsie);
            throw vsie;
        }
        catch (Exception e)
        {
            Trace.logError(TRACE_CONTEXT + "getQueryWrapper", "Exception while trying to get the Service manager", e); //$NON-NLS-1$
            VsiException vsiException = new VsiException(e.getMessage(), VSIConstantsInterface.VSI_GENERAL_ERROR, e);
            throw vsiException;
        }
    }

    /**
     * Causes a connection to be made to the remote system.
     * 
     * @param qo
     * @throws VsiException
     */
    public static void connectSystem(QueryObject qo) throws VsiException
    {
        try
        {
            Trace.logInfo(TRACE_CONTEXT + "connectSystem", "Attempt to connect to system connection");
            // The wrapper is discarded: the forced lookup is called only for its side effect of
            // making the connection in ConnectionFactory.
            getQueryWrapper(qo, true);
        }
        catch (VsiException vsie)
        {
            Trace.logError(TRACE_CONTEXT + "connectionSystem", "Exception while attempting a system connection", vsie); //$NON-NLS-1$
            throw vsie;
        }
    }

    public static void loginSystem(QueryObject qo) throws VsiException
    {
        try
        {
            // Reuses the current connection instead of forcing one, unlike reloginSystem, which
            // follows the query's own force flag.
            QueryWrapper qw = getQueryWrapper(qo, false);

            ServiceManager sm = qw.getServiceManager();

            // loginReset receives the whole wrapper, so the manager can read the query's
            // connection details from it.
            sm.loginReset(qw);

            qw.clean();
            qw = null; // For easier GC
        }
        catch (VsiException vsie)
        {
            Trace.logError(TRACE_CONTEXT + "loginSystem", "Failed to login to system. Error: " + vsie.toString()); //$NON-NLS-1$
            throw vsie;
        }
    }

    /**
     * This method will reset the login of the managed System, login info is
     * not needed as this is expected to be done from a session with already
     * "logged" in credentials.
     * 
     * @param qo
     *            The query object
     * @throws VsiException
     */
    public static void reloginSystem(QueryObject qo) throws VsiException
    {
        try
        {
            QueryWrapper qw = getQueryWrapper(qo, qo.isForceConnection());

            ServiceManager sm = qw.getServiceManager();

            sm.loginReset(qw);

            qw.clean();
            qw = null; // Might help the GC
        }
        catch (VsiException vsie)
        {
            Trace.logError(TRACE_CONTEXT + "loginSystem", "Failed to login to system. Error: " + vsie.toString()); //$NON-NLS-1$
            throw vsie;
        }
    }

    /**
     * Tries to contact the server. If the server cannot be contacted, an
     * exception is thrown.
     * 
     * @param qo
     *            The query Object
     * @throws VsiException
     * 
     */
    public static void testLogin(QueryObject qo) throws VsiException
    {
        try
        {
            Trace.logInfo(TRACE_CONTEXT + "testLogin", "Attempting to test a system connection");
            // Goes to ConnectionFactory directly rather than through getQueryWrapper, so no
            // service manager is looked up or cached by this call.
            ConnectionFactory.getInstance().testConnection(qo);
        }
        catch (VsiException vsie)
        {
            Trace.logError(TRACE_CONTEXT + "testSystem", "Exception while attempting a system test connection", vsie); //$NON-NLS-1$
            throw vsie;
        }
        // Reached only when testConnection returned without throwing.
        Trace.logInfo(TRACE_CONTEXT + "testLogin", "System test connection successful");
    }

    /**
     * This method will validate the creds.
     * 
     * @param qo
     *            The query Object
     * @throws VsiException
     */
    public static void confirmSystem(QueryObject qo, boolean force) throws VsiException
    {
        try
        {
            // The connection is always forced here, whatever value the force parameter has.
            QueryWrapper qw = getQueryWrapper(qo, true);

            ServiceManager sm = qw.getServiceManager();

            sm.confirm(qw);

            qw.clean();
            qw = null; // Easier the GC
        }
        catch (VsiException vsie)
        {
            Trace.logInfo(TRACE_CONTEXT + "confirmSystem", "Failed to confirm system. Error: " + vsie.toString());
            // Failures whose message contains one of the listed texts or codes are replaced by a
            // generic bad-credentials VsiException with VSI_LOGIN_FAILED, and the original
            // exception is not attached.
            if (vsie.getMessage().contains("Access is denied") || vsie.getMessage().contains("The attempted logon is invalid. This is either due to a bad username or authentication information.") //$NON-NLS-1$ //$NON-NLS-2$
                    || vsie.getMessage().contains("Message not found for errorCode: 0x800703FA") || vsie.getMessage().contains("0x80070005") //$NON-NLS-1$ //$NON-NLS-2$
                    || vsie.getMessage().contains("0xC000006D") || vsie.getMessage().contains("0x800703FA"))
            {
                throw new VsiException("Login failed. Bad Credentials", //$NON-NLS-1$
                        VSIConstantsInterface.VSI_LOGIN_FAILED);
            }
            else if (vsie.getMessage().contains("1604") || vsie.getMessage().contains("1605")) //$NON-NLS-1$ //$NON-NLS-2$
            {
                // Messages containing 1604 or 1605 also map to VSI_LOGIN_FAILED, but with a
                // shorter message. Every other failure is rethrown unchanged below.
                throw new VsiException("Login failed", VSIConstantsInterface.VSI_LOGIN_FAILED); //$NON-NLS-1$
            }
            throw vsie;
        }
    }

    /**
     * Eliminates the entry for such ServiceManager in the internal
     * ConnectionFactory.
     * 
     * @param qo
     *            The Query Object
     */
    public static void removeSystem(QueryObject qo)
    {
        ConnectionFactory.getInstance().removeServiceManager(qo);
    }

    /**
     * This should launch a event collection process
     * 
     * @param qo
     *            The query object to initiate the session with the system we
     *            want to work with.
     * @throws VsiException
     */
    public static void activateSystem(QueryObject qo) throws VsiException
    {
        try
        {
            Trace.logInfo(TRACE_CONTEXT + "activateSystem", "Checking if service manager is available"); //$NON-NLS-1$
            QueryWrapper qw = getQueryWrapper(qo, false);

            Trace.logInfo(TRACE_CONTEXT + "activateSystem", "Launching event collector"); //$NON-NLS-1$
            // Starts the service manager's event collector with the fixed argument 15. The manager
            // must already be connected, because the lookup above does not force a connection.
            qw.getServiceManager().launchEventCollector(15);

            qw.clean();
            qw = null; // easier GC
        }
        catch (VsiException vsie)
        {
            Trace.logError(TRACE_CONTEXT + "activateSystem", "Failed to activate system. Error: " + vsie.toString());
            throw vsie;
        }
    }

    /**
     * Always forces a connection. If one already existed and its session turns out to be inactive,
     * the system is removed and connected again before discovery, so discover runs on a live
     * session.
     */
    public static VirtualObject discoverSystem(QueryObject qo) throws VsiException
    {
        VirtualObject vo = null;
        boolean bNewDiscovery = true;
        try
        {
            // Checked before the forced lookup, because after getQueryWrapper(qo, true) the system
            // would always appear available.
            if (isSystemAvailable(qo))
            {
                Trace.logError(TRACE_CONTEXT + "discoverSystem", "Attempting to discover an already present connection"); //$NON-NLS-1$
                bNewDiscovery = false;
            }

            QueryWrapper qw = getQueryWrapper(qo, true);
            if (!bNewDiscovery)
            {
                Trace.logInfo(TRACE_CONTEXT + "discoverSystem()", "Checking if the current session is active");
                if (!qw.getServiceManager().isCurrentSessionActive(qw))
                {
                    Trace.logError(TRACE_CONTEXT + "discoverSystem()", "Current Session is inactive, remove,reconnect, and discover"); //$NON-NLS-1$
                    removeSystem(qo);
                    // Removing the system first makes this forced lookup build a new connection
                    // instead of returning the stale one.
                    qw = getQueryWrapper(qo, true);
                }
            }

            vo = qw.getServiceManager().discover(qw);

            qw.clean();
            qw = null; // Clean the wrapper at this point
        }
        catch (VsiException vsie)
        {
            Trace.logError(TRACE_CONTEXT + "discoverSystem", "Failed to discover system. Error: " + vsie.toString());
            throw vsie;
        }
        return vo;
    }

    /**
     * Will be use to retrieve the authorization Roles associated to User
     * 
     * @param qo
     * @return
     * @throws VsiException
     */
    public static AuthorizationRoles getAuthorizationRoles(QueryObject qo) throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "getAuthorizationRoles", "Retrieving Authorization Roles"); //$NON-NLS-1$
        // Records whether this call created the connection itself, so that only a connection made
        // here is removed afterwards.
        boolean bForce = false;
        AuthorizationRoles authorizationRoles = null;
        try
        {
            if (!isSystemAvailable(qo))
            {
                Trace.logInfo(TRACE_CONTEXT + "getAuthorizationRoles", "Connection does NOT exist.  Forcing a connection");//$NON-NLS-1$//$NON-NLS-2$
                bForce = true;
            }

            QueryWrapper qw = getQueryWrapper(qo, bForce);
            authorizationRoles = qw.getServiceManager().getAuthorizationRoles(qw);
        }
        catch (VsiException vsie)
        {
            Trace.logError(TRACE_CONTEXT + "getAuthorizationRole", "Exception retrieving authorization roles. " + vsie.toString());//$NON-NLS-1$//$NON-NLS-2$
            // On failure a connection opened by this call is removed before the exception is
            // rethrown, so a failed lookup leaves no extra connection behind.
            if (bForce && isSystemAvailable(qo))
            {
                Trace.logInfo(TRACE_CONTEXT + "getAuthorizationRoles", "Forced connection therefore remove it !!");//$NON-NLS-1$//$NON-NLS-2$
                removeSystem(qo);
            }

            throw vsie;
        }

        // The same cleanup on success. For example, with no connection beforehand the call
        // connects, reads the roles and removes the connection again; with an existing connection
        // it is left in place.
        if (bForce && isSystemAvailable(qo))
        {
            Trace.logInfo(TRACE_CONTEXT + "getAuthorizationRoles", "Forced connection therefore remove it !!");//$NON-NLS-1$//$NON-NLS-2$
            removeSystem(qo);
        }

        return authorizationRoles;
    }

    public static boolean isSystemAvailable(QueryObject qo)
    {
        return ConnectionFactory.getInstance().isServiceAvailable(qo);
    }

    /**
     * Runs a full discoverSystem, which may reconnect, and then searches the returned object tree
     * for the query's object id. A null result becomes VSI_VIRTUAL_OBJECT_NOT_FOUND.
     */
    public static VirtualObject getVirtualObject(QueryObject qo) throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "getVirtualObject", "Retrieving Virtual Object"); //$NON-NLS-1$
        VirtualObject retVal = null;
        try
        {
            VirtualObject vo = discoverSystem(qo);
            retVal = vo.getVirtualObject(qo);

            if (retVal == null)
            {
                throw new VsiException("Virtual object (uuid: " + qo.getObjectId() + ") not found", //$NON-NLS-1$
                        VSIConstantsInterface.VSI_VIRTUAL_OBJECT_NOT_FOUND);
            }
        }
        catch (VsiException vsie)
        {
            Trace.logError(TRACE_CONTEXT + "getVirtualObject", "Exception retrieving virtual object. " + vsie.toString());//$NON-NLS-1$//$NON-NLS-2$
            throw vsie;
        }

        return retVal;
    }

    /**
     * Worker that executes queued operations one at a time on its own daemon thread. It shares
     * m_OperationQueue with the outer class and stops when m_Running is cleared or its thread is
     * interrupted.
     */
    public static final class OperationRequestThread implements Runnable
    {
        /**
         * Recreated by start() whenever it is null or no longer alive, so one Runnable instance
         * can be run again on a new thread.
         */
        private Thread m_localThread;
        /**
         * Set to true at the top of run() and cleared by shutdown() or by an interrupt. It is read
         * and written from different threads without synchronization.
         */
        private boolean m_Running = false;

        /**
         * Loop: take the next request, force a connection for it, run the operation through the
         * action performer, then clean up. Any failure other than an interrupt becomes a failure
         * VsiEvent, and the loop continues with the next request.
         */
        @Override
        public void run()
        {
            Trace.logInfo("VsiPortal$OperationRequestThread:run", "Starting Operation Request Thread"); //$NON-NLS-1$

            OperationWrapper poReq = null;
            m_Running = true;
            QueryWrapper qw = null;
            while (m_Running)
            {
                try
                {
                    // Checks the interrupt flag before the next wait, so an interrupt raised
                    // outside the catch path still ends the loop.
                    if (m_localThread.isInterrupted())
                    {
                        m_Running = false;
                        continue;
                    }

                    Trace.logInfo("VsiPortal$OperationRequestThread:run", "Waiting for a request"); //$NON-NLS-1$

                    poReq = (OperationWrapper)m_OperationQueue.getRequest();
                    // Marks the query as an action before the wrapper is built, so the connection
                    // lookup and the operation both see action mode.
                    poReq.getQueryObject().setActionMode(true);

                    // Every operation forces a connection, so a queued request does not depend on
                    // a session already existing.
                    qw = getQueryWrapper(poReq.getQueryObject(), true);

                    Trace.logInfo("VsiPortal$OperationRequestThread:run", "calling action performer"); //$NON-NLS-1$
                    qw.getServiceManager().getActionPerformer().doOperation(qw, poReq.getOperation());

                    Trace.logInfo("VsiPortal$OperationRequestThread:run", "after operation"); //$NON-NLS-1$
                    qw.clean();
                    qw = null; // For easier GC

                    poReq.clean();
                    poReq = null;
                }
                catch (InterruptedException ie)
                {
                    // An InterruptedException from the loop body ends the loop and logs nothing
                    // further; pending requests are not processed.
                    Trace.logError(TRACE_CONTEXT + "$OperationRequestThread:run", "Thread interrupted !!!");
                    m_Running = false;
                }
                catch (Exception e)
                {
                    // The event is built from the failing request's query: its unit name fills
                    // both the host and the VM name fields.
                    Trace.logError("VsiPortal$OperationRequestThread:run", "Exception occurred.  Error: " + e.toString());//$NON-NLS-1$//$NON-NLS-2$

                    VsiEvent vsiEvent = new VsiEvent();
                    vsiEvent.setCreatedTime(Calendar.getInstance());
                    vsiEvent.setHostName(poReq.getQueryObject().getUnitName());
                    vsiEvent.setVmName(poReq.getQueryObject().getUnitName());
                    vsiEvent.setQueryObject(poReq.getQueryObject());
                    vsiEvent.setUserName(poReq.getQueryObject().getUserName());

                    // A null message falls into the else branch and is stored as a null reason. A
                    // message containing the connection-thread text is replaced with a fixed
                    // communication-failure reason.
                    if (e.getMessage() != null && e.getMessage().contains("Connection thread failed to make the connection for"))
                    {
                        vsiEvent.setReason("Communication failure with the server. Check if the server is running.");
                    }
                    else
                    {
                        vsiEvent.setReason(e.getMessage());
                    }

                    // Resume failures report VM_POWER_ON_FAILED, forced reset VM_RESET_FAILED,
                    // forced shutdown VM_POWER_OFF_FAILED and rename VM_RENAME_FAILED.
                    switch (poReq.getOperation())
                    {
                        case OPERATION_TURN_ON_VM:
                            vsiEvent.setEventType(VSIConstantsInterface.VsiEventType.VM_POWER_ON_FAILED);
                            break;
                        case OPERATION_TURN_OFF_VM:
                            vsiEvent.setEventType(VSIConstantsInterface.VsiEventType.VM_POWER_OFF_FAILED);
                            break;
                        case OPERATION_SUSPEND_VM:
                            vsiEvent.setEventType(VSIConstantsInterface.VsiEventType.VM_SUSPEND_FAILED);
                            break;
                        case OPERATION_RESUME_VM:
                            vsiEvent.setEventType(VSIConstantsInterface.VsiEventType.VM_POWER_ON_FAILED);
                            break;
                        case OPERATION_RESET_VM:
                            vsiEvent.setEventType(VSIConstantsInterface.VsiEventType.VM_RESET_FAILED);
                            break;
                        case OPERATION_SOFT_REBOOT_HOST:
                            vsiEvent.setEventType(VSIConstantsInterface.VsiEventType.HOST_SOFT_REBOOT_FAILED);
                            break;
                        case OPERATION_HARD_REBOOT_HOST:
                            vsiEvent.setEventType(VSIConstantsInterface.VsiEventType.HOST_HARD_REBOOT_FAILED);
                            break;
                        case OPERATION_FORCE_RESET_VM:
                            vsiEvent.setEventType(VSIConstantsInterface.VsiEventType.VM_RESET_FAILED);
                            break;
                        case OPERATION_FORCE_SHUTDOWN_VM:
                            vsiEvent.setEventType(VSIConstantsInterface.VsiEventType.VM_POWER_OFF_FAILED);
                            break;
                        case OPERATION_RENAME_VM:
                            vsiEvent.setEventType(VSIConstantsInterface.VsiEventType.VM_RENAME_FAILED);
                            break;
                        default:
                            break;
                    }
                    // Failure events for every operation type and hypervisor are published through
                    // XenEventObservable. Operation types outside the switch keep whatever event
                    // type VsiEvent starts with.
                    XenEventObservable.getInstance().setEvent(vsiEvent);
                }
            }

            Trace.logInfo("VsiPortal$OperationRequestThread:run", "Operation Request thread stopped."); //$NON-NLS-1$
        }

        /**
         * Synchronized so that two concurrent callers cannot both see a dead or missing thread and
         * launch two workers for the same Runnable.
         */
        synchronized void start()
        {
            if (m_localThread != null)
            {
                Trace.logInfo("VsiPortal$OperationRequestThread:Start", "The thread is not null, but is alive? : "
                        + m_localThread.isAlive());
            }

            // A live thread is left running, so calling start() once per queued operation does not
            // create extra workers.
            if (m_localThread == null || !m_localThread.isAlive())
            {
                Trace.logInfo("VsiPortal$OperationRequestThread:Start", "Starting Operation Request thread."); //$NON-NLS-1$

                m_localThread = new Thread(this, "Operation Request Thread/Service"); //$NON-NLS-1$
                // Minimum priority and daemon status keep the worker from competing with other
                // threads or keeping the JVM alive at exit.
                m_localThread.setPriority(Thread.MIN_PRIORITY);
                m_localThread.setDaemon(true);
                m_localThread.start();
            }
        }

        /**
         * To disable the thread, just disable the "m_Running" variable to
         * "false", but allow the interrupt signal too, just in case that the
         * thread is put to wait.
         */
        public void shutdown()
        {
            Trace.logInfo("VsiPortal$OperationRequestThread:Shutdown", "Ending Operation Request thread."); //$NON-NLS-1$

            // Requests still waiting in the queue are discarded and are never executed or reported
            // as failed events.
            m_OperationQueue.queue.clear();

            m_Running = false;
            // Interrupting the thread wakes it from a blocking wait, so it can observe the stop
            // request without receiving another request first.
            m_localThread.interrupt();
        }
    }
}
