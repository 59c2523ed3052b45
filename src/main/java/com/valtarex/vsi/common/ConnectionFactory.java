/*
 * Hands out one shared service manager per VMware, Xen or Hyper-V endpoint, keyed by protocol,
 * address, port and action mode, and tracks each endpoint's connection attempt in a second map of
 * ConnectionState values. Callers use getServiceManager. It reads the state, starts a
 * ConnectionWorkerThread when no attempt is running, and polls once a second until the worker
 * records success or failure. The worker calls makeConnection, which picks vmwareConnect,
 * xenConnect or hyperVConnect by system type and stores the resulting manager.
 * removeServiceManager and the shutdown thread log managers out and drop their entries from both
 * maps, while testConnection opens a session without storing anything.
 */
package com.valtarex.vsi.common;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.utils.PSUtils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimServiceLocator;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Session;
import com.xensource.xenapi.Types;

import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;


import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JIProgId;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;

/**
 * ConnectionFactory is singleton class which serves as a distributor of the
 * connection to a specific backend system.
 */
public class ConnectionFactory {
    /**
     * Private members
     */
    private static final String TRACE_CONTEXT = "VSI-ConnectionFactory::";

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller
     * shares one instance. The two maps are static as well, so they are shared whichever reference
     * to the factory is used.
     */
    private static ConnectionFactory m_ConnectionFactory = new ConnectionFactory();

    /**
     * Holds one manager per connection key from buildKey. A key mapped to null still counts as
     * present for isServiceAvailable. The map is synchronized, as worker, caller and shutdown
     * threads share it.
     */
    private static Map m_ServiceMap = Collections.synchronizedMap(new HashMap());

    /**
     * Holds the ConnectionState last written by setConnectionState for each key from buildKey. A
     * key missing here reads as CONNECTION_STATE_UNAVAILABLE through getConnectionState, which is
     * what lets getServiceManager start a worker for an endpoint it has never seen.
     */
    private static Map m_ConnectionStateMap = Collections.synchronizedMap(new HashMap()) ;

    /**
     * Script names passed to PSUtils.getPSScript in hyperVConnect: this one is run for the Hyper-V
     * type and the next one for the System Center type.
     */
    private final String GET_HYPERV_HOST_PS_SCRIP = "getHost.ps1";

    private final String GET_VMM_HOST_PS_SCRIP = "getVMMHost.ps1";

    /**
     * Run before either host script, with the locale "en", so its output can be parsed before the
     * target's own locale is known.
     */
    private final String GET_HYPERV_LOCALE_PS_SCRIP = "getLocale.ps1";
    
    /**
     * Private constructor. Use getInstance to obtain the factory.
     */
    private ConnectionFactory()
    {
    }
    
    /**
     * Starts a connection worker thread for each of the given services
     */
    public void initializeAllServices(QueryObject[] qos)
    {
    	// qos must not be null; an empty array starts no threads. Each entry gets its own thread
    	// and this method returns without waiting, so the outcome shows up later only through
    	// getConnectionState.
    	int qlen = qos.length;
    	Trace.logInfo(TRACE_CONTEXT + "initializeAllServices", " Attempting to initialize " + qlen +" services");		
        for (int i = 0; i < qlen; i++)
        {
        	QueryObject qo = qos[i];
        	try  {
        		 Trace.logInfo(TRACE_CONTEXT + "initializeAllServices", "Creating ConnectionWorkerThread: " + ConnectionFactory.buildKey(qo));
        		 // The true flag makes the worker launch the manager's event collector after
        		 // connecting, which the workers started by getServiceManager do not do. The
        		 // thread name carries the key, e.g. ConnectionWorkerThread-https::host1::443.
        		 new Thread(new ConnectionWorkerThread(qo,true),"ConnectionWorkerThread-" + ConnectionFactory.buildKey(qo)).start();
        	}
        	catch(Exception e) {
        		// Only a failure to create or start the thread is caught here; connection errors
        		// happen inside the worker and end up in the state map instead.
        		Trace.logInfo(TRACE_CONTEXT + "initializeAllServices", "Service Initialization failed. Error: " + e.toString());
            }
        }
    }
    
    /**
     * Returns the singleton instance of the factory.
     */
    public static ConnectionFactory getInstance() {
    	// Logs toString on each call, and toString walks the whole state map, so each call writes
    	// one line per known endpoint into the log.
    	Trace.logInfo(TRACE_CONTEXT + "getInstance()", "ConnectionFactory:\n " + m_ConnectionFactory.toString());
    	return m_ConnectionFactory;
    }
    
    public static boolean isEmpty() {
    	boolean retVal = true;
    	// Counts keys, not values, so a key left mapped to null by a disconnect helper keeps the
    	// factory non-empty until removeServiceManager removes it.
    	if (m_ServiceMap.size() > 0)
    		retVal = false;
    	return retVal;
    }
    
    public void shutdown() {
    	Trace.logInfo(TRACE_CONTEXT + "shutdown()", "Shutting down the Connection Factory");
    	// Returns at once; the managers are shut down and the maps cleared on the
    	// ShutdownWorkerThread, so they may still hold entries when this call returns.
    	new Thread(new ShutdownWorkerThread(),"ShutdownWorkerThread").start();
    	
    }
    
    /**
     * Tests key presence, not the value, so readServiceManager and the disconnect helpers that
     * rely on it can still meet a null manager.
     */
    private boolean isServiceAvailable(String key)
    {
        boolean retVal = false;
        
        Trace.logInfo(TRACE_CONTEXT + "isServiceAvailable", "Searching for " + key);

        if (m_ServiceMap != null)
        {
            if (m_ServiceMap.containsKey(key))
            {
                Trace.logInfo(TRACE_CONTEXT + "isServiceAvailable", "Service Manager " + key + " found");
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * The key is built from qo, so its action-mode flag decides which of the two possible entries
     * for an endpoint is checked.
     */
    public boolean isServiceAvailable(QueryObject qo)
    {
        return isServiceAvailable(buildKey(qo));
    }

    /**
     * Same presence test against the state map; removeServiceManager uses it before it removes
     * state entries.
     */
    private boolean isConnectionStateAvailable(String key)
    {
        boolean retVal = false;
        
        Trace.logInfo(TRACE_CONTEXT + "isConnectionStateAvailable", "Searching for " + key);

        if (m_ConnectionStateMap != null)
        {
            if (m_ConnectionStateMap.containsKey(key))
            {
                Trace.logInfo(TRACE_CONTEXT + "isConnectionStateAvailable", "Service Manager " + key + " found");
                retVal = true;
            }
        }

        return retVal;
    }

    public boolean isConnectionStateAvailable(QueryObject qo)
    {
        return isConnectionStateAvailable(buildKey(qo));
    }

    /**
     * Non-forcing variant that never starts a worker itself. With state 2 and a stored manager it
     * returns that manager at once, and with state 1 it waits on the running attempt through the
     * one-argument overload. Any other state, including no entry at all, throws
     * VSI_CONNECTION_NO_SERVICE_MANAGER. With bForce true it behaves exactly like the one-argument
     * overload.
     */
    public ServiceManager getServiceManager(QueryObject qo, boolean bForce) throws VsiException {
        ServiceManager retVal = null;
        try {
            if (bForce == false) {
                Trace.logInfo("ConnectionFactory.getServiceManager", "Do not force the connection if the service manager doesn't exist");
                int cs = ConnectionFactory.getConnectionState(qo).getState();
                Trace.logFine(TRACE_CONTEXT, "getServiceManager() got connection state value" + cs);
                // Both checks must pass; state 2 with no stored manager falls through to the
                // exception below.
                if (cs == 2 && isServiceAvailable(qo)) {
                    retVal = readServiceManager(qo);
                }
                else if (cs == 1){
                    // State 1 means an attempt is running, so this waits for it, up to the polling
                    // limit of the overload, rather than failing.
                    retVal = this.getServiceManager(qo);
                }
                else {
                    throw new VsiException("ServiceManager is not in the connection Map", VSIConstantsInterface.VSI_CONNECTION_NO_SERVICE_MANAGER);
                }
            }
            else {
                Trace.logInfo(TRACE_CONTEXT + "getServiceManager", "Force service manager connection if the service manager doesn't exist");
                retVal = getServiceManager(qo);
            }
        }
        catch(VsiException vsie) {
            Trace.logError(TRACE_CONTEXT + "getServiceManager", "Failed to establish connection. Timeout set to 180 seconds. Error:" + vsie.toString());
            throw vsie;
        }
        return retVal;
    }

    /**
     * Forcing variant. It reads the current state once and then either returns the stored manager,
     * waits for a running attempt, or starts a new ConnectionWorkerThread and waits for that. A
     * state value not named in the switch returns null without waiting.
     */
    public ServiceManager getServiceManager(QueryObject qo) throws VsiException {
    	// Polling budget in milliseconds: 180 * 1000 = 180000, spent 1000 per one-second sleep, so
    	// the loop below checks at most 180 times, about three minutes.
    	int timeout = (180 * 1000);
        ServiceManager retVal = null;

        try {
        	ConnectionState connState = null; 
        	/*
        	 * A single worker thread makes and manages each connection; an attempt
        	 * already in progress is waited on instead of being started again.
        	 */
        	int cs = ConnectionFactory.getConnectionState(qo).getState();
        	switch (cs) {
        		case VSIConstantsInterface.CONNECTION_STATE_PASSED:
        			// A connected endpoint is served straight from the service map; the result is
        			// null if the key has been removed or mapped to null since the state was
        			// written.
        			retVal = readServiceManager(qo);
        		    return retVal;

        		case VSIConstantsInterface.CONNECTION_STATE_INPROGRESS:
        			break;
        		case VSIConstantsInterface.CONNECTION_STATE_UNAVAILABLE:
        		case VSIConstantsInterface.CONNECTION_STATE_FAILED:
    		        // A failed or never-tried endpoint gets a fresh worker. A failure is not
    		        // sticky, so each request after one starts a new attempt. The worker skips its
    		        // work if the state has already moved to 1 or 2.
    		        new Thread(new ConnectionWorkerThread(qo),"ConnectionWorkerThread-" + buildKey(qo)).start();
        		    break;
        		default:
        			return retVal;
        	}

        	/*
        	 * Wait for the ConnectionWorkerThread to finish
        	 */
    		while (timeout > 0) {
    			// Sleeping before the first check means even a worker that finishes at once is
    			// seen no sooner than one second later.
    			Thread.currentThread().sleep(1000);
    			timeout = timeout - (1*1000);
    			
    			connState = ConnectionFactory.getConnectionState(qo); 
    			// connState and cs come from two separate reads of the map, so the state tested
    			// here may be newer than the object whose error fields are logged and thrown
    			// below.
    			cs = ConnectionFactory.getConnectionState(qo).getState();
        		// State 2 is treated as a finished connection and 3 as a failed one; any other
        		// value, such as the in-progress state, keeps the loop polling.
        		if (cs == 2) {
        			retVal = readServiceManager(qo);
        			break;
        		}
        		else if (cs == 3) {
        			Trace.logInfo(TRACE_CONTEXT + "getServiceManager", "ConnectionFailed " + " State:" + connState.getState() + " Error:" + connState.getErrorCode() + " ErrorMessage: " + connState.getErrorMessage());
        			// xenConnect uses this code when the host answers HOST_IS_SLAVE. The worker
        			// stored the code and the details in the state, and they are passed on here so
        			// the caller receives them in the exception.
        			if (connState.getErrorCode() == VSIConstantsInterface.VSI_ATTEMPT_SLAVE_CONNECT_FAILURE) {
        				throw new VsiException("Attempted a connection to a Xen server member/slave " + buildKey(qo), connState.getErrorCode(),connState.getDetails());
        			}
        			else {
        				throw new VsiException("Connection thread failed to make the connection for " + buildKey(qo), connState.getErrorCode(),connState.getDetails());
        			}
        				
        		}
    		} // end while
    		
    		// After the loop; once the 180000 ms budget is spent the caller gets
    		// VSI_CONNECTION_ATTEMPT_TIMEOUT, while the worker may still be running and may later
    		// record success.
    		if (timeout <= 0) {
    			throw new VsiException("Connection attempt timed out for " + buildKey(qo),VSIConstantsInterface.VSI_CONNECTION_ATTEMPT_TIMEOUT);
    		}
		}
        catch(VsiException vsie) {
        	Trace.logError(TRACE_CONTEXT + "getServiceManager", "Failed to establish connection. Error:" + vsie.toString());
        	throw vsie;
        }
        catch (InterruptedException ie) {
        	// An interrupt during the sleep ends the wait with VSI_CONNECTION_FAILURE; the worker
        	// is a separate thread and carries on with its own attempt.
        	throw new VsiException("Connection thread failed (Interrupted Exception) to make the connection for " + buildKey(qo),VSIConstantsInterface.VSI_CONNECTION_FAILURE);
        }
        
        return retVal;
    }
    
    /**
     * Unlike getServiceManager, this ignores the state map. With bForce false it only returns a
     * manager that is already stored and otherwise throws VSI_CONNECTION_NO_SERVICE_MANAGER; with
     * bForce true it connects on the calling thread through the one-argument overload.
     */
    private ServiceManager makeConnection(QueryObject qo, boolean bForce) throws VsiException {
        ServiceManager retVal = null;

        try {
            if (bForce == false) {
                Trace.logInfo(TRACE_CONTEXT + "makeConnection", "Do not force the connection if the service manager doesn't exist");
                if (isServiceAvailable(qo)) {
                    retVal = readServiceManager(qo);
                }
                else {
                    throw new VsiException("ServiceManager is not in the connection Map", VSIConstantsInterface.VSI_CONNECTION_NO_SERVICE_MANAGER);
                }
            }
            else {
                Trace.logInfo(TRACE_CONTEXT + "makeConnection", "Force service manager connection if the service manager doesn't exist");
                retVal = makeConnection(qo);
            }
        }
        catch(VsiException vsie) {
            Trace.logError(TRACE_CONTEXT + "makeConnection", "Failed to establish connection. Error:" + vsie.toString());
            throw vsie;
        }
        return retVal;
    }

    /**
     * Connects on the calling thread and stores the manager; ConnectionWorkerThread.run calls this
     * after marking the state in progress. It writes nothing to the state map, so its caller has
     * to record success or failure.
     */
    private ServiceManager makeConnection(QueryObject qo) throws VsiException {

        ServiceManager retVal = null;
        
        String srvKey = buildKey(qo);

        // An existing key skips the connect. A key mapped to null also counts as existing here, so
        // the caller then gets null back instead of a new connection.
        if (isServiceAvailable(qo))
        {
            Trace.logInfo(TRACE_CONTEXT + "makeConnection", "Service already exists returning service manager");
            retVal = readServiceManager(qo);
            return retVal;
        }
        
        try {

            Trace.logInfo(TRACE_CONTEXT + "makeConnection", "Service doesn't exist.  Attempting to make a connection");

            // A nonzero reference type wins over the object type (see getSystemType), and that
            // value decides which back end is contacted.
            int sysType = getSystemType(qo);
           
            switch (sysType) {
                case VSIConstantsInterface.VMWARE_ESX_SERVER:
                case VSIConstantsInterface.VMWARE_VIRTUAL_CENTER:
                    VMwareServiceManager sm = vmwareConnect(qo);
                    
                    if (sm == null)
                    {
                        Trace.logInfo(TRACE_CONTEXT + "makeConnection", "Connection not found");
                        throw new VsiException("Connection not found. Value=" + sysType, VSIConstantsInterface.VSI_CONNECTION_NOT_FOUND);
                    }
                        
                    // Only non VSI Action Login
                    if (qo.isActionMode() == false){
	                	Trace.logInfo(TRACE_CONTEXT + "makeConnection", "Attempting to login into service");
	                    // A failed login throws before addServiceManager below, so nothing is
	                    // stored under the key and the worker records the failure; the action-mode
	                    // manager is stored without any login.
	                    sm.login(qo.getUserName(), qo.getPassword());
                    }
                    
                    addServiceManager(srvKey, sm);
                    retVal = sm;
                    
                    Trace.logInfo(TRACE_CONTEXT + "makeConnection", "Service Manager " + srvKey + " added");
                    
                    break;

                case VSIConstantsInterface.XEN_SERVER:
                    // xenConnect logs in itself and either returns a manager or throws, so no
                    // separate login step follows.
                    XenServiceManager xsm = xenConnect(qo);
                    if (xsm == null)
                    {
                        Trace.logInfo(TRACE_CONTEXT + "makeConnection", "Connection not found");
                        throw new VsiException("Connection not found. Value=" + sysType, VSIConstantsInterface.VSI_CONNECTION_NOT_FOUND);
                    }
                        
                    addServiceManager(srvKey, xsm);
                    retVal = xsm;
                    
                    Trace.logInfo(TRACE_CONTEXT + "makeConnection", "Service Manager " + srvKey + " added");

                    break;

                case VSIConstantsInterface.MICROSOFT_HYPERV:
                case VSIConstantsInterface.MICROSOFT_SYSTEM_CENTER:
                    // hyperVConnect checks the credentials itself, through PowerShell scripts or a
                    // DCOM session, so no login call follows.
                    HyperVServiceManager hvsm = hyperVConnect(qo);
                    if (hvsm == null)
                    {
                        Trace.logInfo(TRACE_CONTEXT + "makeConnection", "Connection not found");
                        throw new VsiException("Connection not found. Value=" + sysType, VSIConstantsInterface.VSI_CONNECTION_NOT_FOUND);
                    }
                        
                    addServiceManager(srvKey, hvsm);
                    retVal = hvsm;
                    
                    Trace.logInfo(TRACE_CONTEXT + "makeConnection (HyperV)", "Service Manager " + srvKey + " added");

                    break;

                default:
                    Trace.logInfo(TRACE_CONTEXT + "makeConnection", "Invalid connection type specified");
                    // Any type not matched above ends here with VSI_INVALID_CONNECTION_TYPE, and
                    // nothing is stored.
                    throw new VsiException("Invalid connection type specified. Value=" + sysType, VSIConstantsInterface.VSI_INVALID_CONNECTION_TYPE);
            }
            
        }
        catch(VsiException vsie) {
            // Rethrown after logging. Unchecked exceptions from the connect helpers are not caught
            // here and reach the worker's RuntimeException handler.
            Trace.logError(TRACE_CONTEXT + "makeConnection", "Failed to establish connection. Error:" + vsie.toString());
            throw vsie;
        }
        
        return retVal;
    }

    /**
     * Opens and closes a throwaway session, adding nothing to the service map or the state map.
     * Every type contacts the server: VMware, Xen and Hyper-V types all connect and log out.
     */
    public void testConnection(QueryObject qo) throws VsiException
    {
        try {

            Trace.logInfo(TRACE_CONTEXT + "testConnection", "Attempting to make a test connection");

            int sysType = getSystemType(qo);

            switch (sysType) {
                case VSIConstantsInterface.VMWARE_ESX_SERVER:
                case VSIConstantsInterface.VMWARE_VIRTUAL_CENTER:
                    // Unlike makeConnection, this logs in whatever the action mode, then logs
                    // straight out, so it checks both that the server is reachable and that the
                    // credentials work.
                    VMwareServiceManager sm = vmwareConnect(qo);

                    if (sm == null)
                    {
                        Trace.logInfo(TRACE_CONTEXT + "testConnection", "Test connection not found");
                        throw new VsiException("Test connection not found. Value=" + sysType, VSIConstantsInterface.VSI_CONNECTION_NOT_FOUND);
                    }

                    Trace.logInfo(TRACE_CONTEXT + "testConnection", "Attempting to login into service");
                    sm.login(qo.getUserName(), qo.getPassword());

                    sm.logout();
                    sm = null;

                    Trace.logInfo(TRACE_CONTEXT + "testConnection", "Test Connection was successful.");

                    break;
                case VSIConstantsInterface.XEN_SERVER:
                    // xenConnect logs in, so a failed login has already thrown here.
                    XenServiceManager xsm = xenConnect(qo);
                    xsm.logout();
                    Trace.logInfo(TRACE_CONTEXT + "testConnection", "Test Connection was successful.");
                    break;
                    
                case VSIConstantsInterface.MICROSOFT_HYPERV:
                case VSIConstantsInterface.MICROSOFT_SYSTEM_CENTER:
                    // The full connect runs, including the PowerShell scripts on Windows, so a
                    // test can take as long as a real connection.
                    HyperVServiceManager hvsm = hyperVConnect(qo);
                    if (hvsm == null)
                    {
                        Trace.logInfo(TRACE_CONTEXT + "testConnection", "Test connection not found");
                        throw new VsiException("Test connection not found. Value=" + sysType, VSIConstantsInterface.VSI_CONNECTION_NOT_FOUND);
                    }
                    hvsm.logout();
                    Trace.logInfo(TRACE_CONTEXT + "testConnection", "Test Connection was successful.");
                    break;

                default:
                    Trace.logInfo(TRACE_CONTEXT + "testConnection", "Invalid connection type specified");
                    throw new VsiException("Invalid connection type specified. Value=" + sysType, VSIConstantsInterface.VSI_INVALID_CONNECTION_TYPE);
            }

        }
        catch(VsiException vsie) {
            // Logged and rethrown unchanged. Nothing is written to the state map, so a failed test
            // leaves any stored connection and its state as they were.
            Trace.logError(TRACE_CONTEXT + "testConnection", "Failed to establish test connection. Error:" + vsie.toString());
            throw vsie;
        }

        return;
    }

    /**
     * Returns null when the key is absent or mapped to null; it never starts a connection.
     */
    private ServiceManager readServiceManager(QueryObject qo) {
        ServiceManager retVal = null;

        String srvKey = buildKey(qo);

        if (isServiceAvailable(srvKey))
        {
            Trace.logInfo(TRACE_CONTEXT + "readServiceManager", "Getting service map.  Key: " + srvKey);
            retVal = (ServiceManager) m_ServiceMap.get(srvKey);
        }

        return retVal;
    }

    /**
     * Disconnects the manager stored for qo and drops both its entry and the matching action-mode
     * entry from both maps. Any exception inside is logged and swallowed, so the steps after a
     * failing one are skipped and the caller is not told.
     */
    public void removeServiceManager(QueryObject qo)
    {
        String srvKey = buildKey(qo);
        
        Trace.logInfo(TRACE_CONTEXT + "removeServiceManager", "Attempting to remove service manager " + srvKey);

        // If the key built from qo is not stored, the action-mode entry is not looked for either.
        if (isServiceAvailable(srvKey) == false)
        {
            Trace.logInfo(TRACE_CONTEXT + "removeServiceManager", "Not in connection factory. return");
            return;
        }

        try
        {
            // The type comes from qo, not from the stored manager, so callers must pass the same
            // reference and object types that were used to connect.
            int sysType = this.getSystemType(qo);

            Trace.logInfo(TRACE_CONTEXT + "removeServiceManager", "Disconnecting system " + sysType + " ....");

            // Each disconnect helper logs out and leaves the key mapped to null; the removals
            // below then drop the key itself.
            switch (sysType) {
                case VSIConstantsInterface.VMWARE_ESX_SERVER:
                case VSIConstantsInterface.VMWARE_VIRTUAL_CENTER:
                    this.vmwareDisconnect(qo);
                    break;

                case VSIConstantsInterface.XEN_SERVER:
                    this.xenDisconnect(qo);
                    break;

                case VSIConstantsInterface.MICROSOFT_HYPERV:
                case VSIConstantsInterface.MICROSOFT_SYSTEM_CENTER:
                    this.hyperVDisconnect(qo);
                    break;

                default:
                    Trace.logInfo(TRACE_CONTEXT + "removeServiceManager", "Invalid type " + sysType);
                    // An unknown type returns before anything is removed, so both maps keep their
                    // entries for this key.
                    return;
            }
            
            Trace.logInfo(TRACE_CONTEXT + "removeServiceManager", "Removing the connection (key=" + srvKey + ")");
            // The manager entry and its state are dropped together, so a later getServiceManager
            // finds no state and starts a new worker.
            m_ServiceMap.remove(srvKey);
            
            if (isConnectionStateAvailable(srvKey))
            {
                Trace.logInfo(TRACE_CONTEXT + "removeServiceManager", "Removing the connection state (key=" + srvKey + ")");
                m_ConnectionStateMap.remove(srvKey);
            }

            // The VSI Action connection uses a different key
            qo.setActionMode(true);
            // Switching action mode on just long enough to build the key gives, for example,
            // https::host1::443::Action. Afterwards action mode is false whatever it was on entry.
            srvKey = buildKey(qo);
            qo.setActionMode(false);
            
            // The action-mode manager is removed from the map without any logout or stop call,
            // unlike the one handled above.
            if (isServiceAvailable(srvKey))
            {
                Trace.logInfo(TRACE_CONTEXT + "removeServiceManager", "Removing the operations (key=" + srvKey + ") service manager");
                m_ServiceMap.remove(srvKey);
                
                if (isConnectionStateAvailable(srvKey))
                {
                    Trace.logInfo(TRACE_CONTEXT + "removeServiceManager", "Removing the connection state (key=" + srvKey + ")");
                    m_ConnectionStateMap.remove(srvKey);
                }
            }
            
            Trace.logInfo(TRACE_CONTEXT + "removeServiceManager", "Removed from connection factory");

            }
            catch(Exception e)
            {
                // Any exception above ends the removal here without being rethrown, so callers see
                // no difference between a failed and a completed removal.
                Trace.logInfo(TRACE_CONTEXT + "removeServiceManager", "Failed to remove service. Error: " + e.toString());
            }

    }

    /**
     * Overwrites whatever is stored under the key. A null value is accepted, and the disconnect
     * helpers use it to mark a key as logged out.
     */
    private void addServiceManager(String key, ServiceManager serviceMgr) {
        m_ServiceMap.put(key, serviceMgr);
    }

    private void addServiceManager(QueryObject qo, ServiceManager serviceMgr) {
        addServiceManager(buildKey(qo), serviceMgr);
    }
    
    /**
     * Builds a VIM SOAP client for the endpoint, fetches the ServiceContent and checks the
     * reported API type against the requested type. It does not log in; makeConnection and
     * testConnection do that on the returned manager.
     */
    private VMwareServiceManager vmwareConnect(QueryObject qo) throws VsiException
    {
        buildKey(qo);
        String ipAddr = qo.getAddress();
        int protocol = qo.getProtocolType();
        int port = qo.getPort();
        int type = getSystemType(qo);
        
        Trace.logInfo(TRACE_CONTEXT + "vmwareConnect()", "Type: " + type + " Protocol: " + protocol + " IP: " + ipAddr + " Port: " + port);
        
        ManagedObjectReference svcRef = null;
        VimPortType service = null;
        ServiceContent sic = null;
        
        try
        {
            // A reference whose type and value are both ServiceInstance; retrieveServiceContent
            // below is called on it.
            svcRef = new ManagedObjectReference();
            svcRef.setType("ServiceInstance");
            svcRef.set_value("ServiceInstance");
            
            VimServiceLocator locator = new VimServiceLocator();
            // Session maintenance is switched on so that calls through this port share one HTTP
            // session, which the later login relies on.
            locator.setMaintainSession(true);
            
            String szProtocol = getProtocolString(protocol);

            // getProtocolString returns an empty string for anything but HTTP and HTTPS; that
            // becomes VSI_INVALID_PROTOCOL before any network call is made.
            if (szProtocol.equals("")) {
                Trace.logInfo(TRACE_CONTEXT + "vmwareConnect", "Invalid protocol type specified. Value=" + protocol);
                throw new VsiException("Invalid protocol type specified. Value=" + protocol, VSIConstantsInterface.VSI_INVALID_PROTOCOL);
            }
           
            URL url = new URL(szProtocol, ipAddr, port,"/sdk");

            Trace.logInfo(TRACE_CONTEXT + "vmwareConnect()", "getVimPort: " + url.toString());
            service = locator.getVimPort(url);

            Calendar cStart = Calendar.getInstance();
            Trace.logInfo(TRACE_CONTEXT + "vmwareConnect()", "retrieveServiceContent()");
            sic = service.retrieveServiceContent(svcRef);
            Calendar cEnd = Calendar.getInstance();
            
            // Difference of the seconds fields of two clock readings; it is used only in the log
            // line below.
            int delay = cEnd.get(Calendar.SECOND) - cStart.get(Calendar.SECOND);
            
            Trace.logInfo(TRACE_CONTEXT + "vmwareConnect()", "Service Content Retrieval Time: " + delay + " seconds");
            
            // The vCenter type must report VirtualCenter and the ESX type HostAgent. A mismatch
            // fails with VSI_CONNECTION_MISMATCH_FAILURE, so a caller who asked for the wrong kind
            // of server gets no manager.
            if (isSystemTypeValid(sic.getAbout().getApiType(), type) == false) {
                throw new VsiException("VMWare Connection error: Request Type doesn't match ApiType.", VSIConstantsInterface.VSI_CONNECTION_MISMATCH_FAILURE);
            }
            
            Trace.logInfo(TRACE_CONTEXT + "vmwareConnect", "Connectin established. Initializing service manager");

            VMwareServiceManager vmsmMgr = new VMwareServiceManager(type, protocol, ipAddr, port);
            vmsmMgr.setVimPortType(service);
            vmsmMgr.setServiceContent(sic);
            
            return vmsmMgr;
            
        } catch (VsiException ve) {
            Trace.logInfo(TRACE_CONTEXT + "vmwareConnect", "Throwing exception: " + ve.getMessage());
            throw ve;
        }catch (Exception e) {
            // Any other exception, such as a bad URL or a SOAP fault, becomes
            // VSI_CONNECTION_FAILURE and keeps only its message.
            Trace.logInfo(TRACE_CONTEXT + "vmwareConnect", "Throwing exception: " + e.getMessage());
            throw new VsiException("VMWare Connection error:  Message: " + e.getMessage(), VSIConstantsInterface.VSI_CONNECTION_FAILURE);
        }
    }

    /**
     * Checks the credentials, opens a Xen API connection and session, and stores the connection,
     * session and credentials on a new XenServiceManager. Server errors are turned into
     * VsiException codes, with HOST_IS_SLAVE and authentication failure singled out.
     */
    private XenServiceManager xenConnect(QueryObject qo) throws VsiException {
        buildKey(qo);
        String ipAddr = qo.getAddress();
        int protocol = qo.getProtocolType();
        int port = qo.getPort();
        int type = getSystemType(qo);
        Connection xenConnection = null;
        Session xenSession = null;

        Trace.logInfo(TRACE_CONTEXT + "xenConnect()", "Type: " + type + " Protocol: " + protocol + " IP: " + ipAddr + " Port: " + port);

        try {
            String szProtocol = getProtocolString(protocol);
            
            if (szProtocol.equals("")) {
                Trace.logInfo(TRACE_CONTEXT + "xenConnect", "Invalid protocol type specified. Value=" + protocol);
                throw new VsiException("Invalid protocol type specified. Value=" + protocol, VSIConstantsInterface.VSI_INVALID_PROTOCOL);
            }

            URL url = new URL(szProtocol, ipAddr, port,"");
            
            Trace.logInfo(TRACE_CONTEXT + "xenConnect()", "Xen Url: " + url.toString());
  
            XenServiceManager xenMgr = new XenServiceManager(type, protocol, ipAddr, port);
            
            String szUserName = qo.getUserName();
            String szPassword = qo.getPassword();
            
            xenMgr.setUser(szUserName);
            xenMgr.setPassword(szPassword);
           
            // Verify given username/password first
            xenMgr.validateLogin(szUserName, szPassword);
            
            // The same credentials go both into the Connection and into the login call below.
            xenConnection = new Connection(url.toString(), szUserName, szPassword);
            // The "1.2" argument is the API version string sent with the login; xenCreateSession
            // sends the same value.
            xenSession = Session.loginWithPassword(xenConnection, szUserName, szPassword,"1.2");
            // The record is fetched and discarded; this makes one authenticated call on the new
            // session, so an unusable session fails here rather than after the manager is stored.
            xenSession.getRecord(xenConnection);
       
            xenMgr.setConnection(xenConnection);
            xenMgr.setSession(xenSession);
            
            return xenMgr;
        }
        
        catch (Types.BadServerResponse bsr) {
            
            Object[] errorDesc = bsr.errorDescription;
            
            // errorDescription[0] names the error. For HOST_IS_SLAVE the second element becomes
            // the error details, which the worker stores in the state and getServiceManager passes
            // back to the caller. The description must have at least two elements in this case.
            if (((String)errorDesc[0]).equals("HOST_IS_SLAVE")) {
                Trace.logInfo(TRACE_CONTEXT + "xenConnect", "BadServerResponse. Throwing exception: " + bsr.getMessage());
                VsiException vsiEx = new VsiException("XEN Connection error.  Attempted a connection to a Xen server member/slave. " + bsr.getMessage(), VSIConstantsInterface.VSI_ATTEMPT_SLAVE_CONNECT_FAILURE);
                vsiEx.setErrorDetails((String)errorDesc[1]);
                xenSession = null;
                throw vsiEx;
            }
            else {
                Trace.logInfo(TRACE_CONTEXT + "xenConnect", "BadServerResponse. Throwing exception: " + bsr.getMessage());
                throw new VsiException("XEN Connection error:  Message: " + bsr.getMessage(), VSIConstantsInterface.VSI_CONNECTION_FAILURE);
            }
        }
        
        catch (VsiException ve) {
            Trace.logInfo(TRACE_CONTEXT + "xenConnect", "Throwing exception: " + ve.getMessage());
            throw ve;
        }
        
        catch (Types.SessionAuthenticationFailed saf) {
            // Caught after BadServerResponse and VsiException, this gives authentication failure
            // its own code, VSI_LOGIN_FAILED, instead of the generic connection failure.
            Trace.logInfo(TRACE_CONTEXT,"::xenConnect() Session authentication failure: " + saf.getMessage());
            throw new VsiException("Message: " + saf.getMessage(), VSIConstantsInterface.VSI_LOGIN_FAILED);
        }

        catch (Exception e) {
            Trace.logInfo(TRACE_CONTEXT + "xenConnect", "Throwing exception: " + e.getMessage());
            throw new VsiException("XEN Connection error:  Message: " + e.getMessage(), VSIConstantsInterface.VSI_CONNECTION_FAILURE);
        }
    }

    /**
     * Stops the manager's action performer and event collector, logs out and maps the key to null.
     * A VsiException from any step is logged, the remaining steps are skipped, and the key is
     * still nulled.
     */
    private void xenDisconnect(QueryObject qo)
    {
        String key = buildKey(qo);

        Trace.logInfo(TRACE_CONTEXT + "xenDisconnect()", "Type: " + qo.getObjectType() + " Protocol: " + qo.getProtocolType() + " IP: " + qo.getAddress() + " Port: " + qo.getPort() + " Reference Type: " + qo.getReferenceType());

        if (isServiceAvailable(key))
        {
            Trace.logInfo(TRACE_CONTEXT + "xenDisonnect()", "Connection is  available");
            try {
              // The manager is fetched through getServiceManager, so what comes back depends on
              // the connection state for the key, not only on the service map.
              XenServiceManager xsm = (XenServiceManager)getServiceManager(qo);
              xsm.stopActionPerformer();
              xsm.stopEventCollector(); 
              xsm.logout();
            }
            catch (VsiException vsie) {
               Trace.logInfo(TRACE_CONTEXT + "xenDisconnect", "Logout failed. Removing the Service Manager");
            }
            Trace.logInfo(TRACE_CONTEXT + "xenDisonnect()", "Removing(nulled) Xen Service manager");
            addServiceManager(key, null);
        }
    }

    
   /**
    * Builds a Xen API Connection for the query's endpoint without logging in; xenCreateSession
    * turns it into a session. Nothing is stored in either map.
    */
   public static Connection xenCreateConnection(QueryObject qo) throws VsiException {
       Connection xConnection = null;

       String ipAddr = qo.getAddress();
       int protocol = qo.getProtocolType();
       int port = qo.getPort();

       Trace.logInfo(TRACE_CONTEXT + "xenCreateConnection()", " Protocol: " + protocol + " IP: " + ipAddr + " Port: " + port);

       try {
           String szProtocol = getProtocolString(protocol);

           if (szProtocol.equals("")) {
               Trace.logInfo(TRACE_CONTEXT + "xenCreateConnection", "Invalid protocol type specified. Value=" + protocol);
               throw new VsiException("Invalid protocol type specified. Value=" + protocol, VSIConstantsInterface.VSI_INVALID_PROTOCOL);
           }

           URL url = new URL(szProtocol, ipAddr, port,"");

           Trace.logInfo(TRACE_CONTEXT + "xenCreateConnection()", "Xen Url: " + url.toString());

           xConnection= new Connection(url.toString(),qo.getUserName(),qo.getPassword());
           return xConnection;
       }

       catch (Types.BadServerResponse bsr) {

           Object[] errorDesc = bsr.errorDescription;

           if (((String)errorDesc[0]).equals("HOST_IS_SLAVE")) {
               Trace.logInfo(TRACE_CONTEXT + "xenCreateConnection", "BadServerResponse. Throwing exception: " + bsr.getMessage());
               VsiException vsiEx = new VsiException("XEN Connection error.  Attempted a connection to a Xen server member/slave. " + bsr.getMessage(), VSIConstantsInterface.VSI_ATTEMPT_SLAVE_CONNECT_FAILURE);
               vsiEx.setErrorDetails((String)errorDesc[1]);
               throw vsiEx;
           }
           else {
               Trace.logInfo(TRACE_CONTEXT + "xenCreateConnection", "BadServerResponse. Throwing exception: " + bsr.getMessage());
               throw new VsiException("XEN Connection error:  Message: " + bsr.getMessage(), VSIConstantsInterface.VSI_CONNECTION_FAILURE);
           }
       }

       catch (VsiException ve) {
           Trace.logInfo(TRACE_CONTEXT + "xenCreateConnection", "Throwing exception: " + ve.getMessage());
           throw ve;
       }

       catch (Exception e) {
           Trace.logInfo(TRACE_CONTEXT + "xenCreateConnection", "Throwing exception: " + e.getMessage());
           throw new VsiException("XEN Connection error:  Message: " + e.getMessage(), VSIConstantsInterface.VSI_CONNECTION_FAILURE);
       }
   }
 

    /**
     * Logs in over the given connection with the query's credentials and API version "1.2".
     * HOST_IS_SLAVE becomes VSI_ATTEMPT_SLAVE_CONNECT_FAILURE with details; any other exception
     * becomes VSI_CONNECTION_FAILURE, with no separate login-failure code as in xenConnect. The
     * session is not stored by this class.
     */
    public static Session xenCreateSession(QueryObject qo,Connection connection) throws VsiException {

        try {
            return Session.loginWithPassword(connection, qo.getUserName(), qo.getPassword(),"1.2");
        }
        catch (Types.BadServerResponse bsr) {

            Object[] errorDesc = bsr.errorDescription;

            if (((String)errorDesc[0]).equals("HOST_IS_SLAVE")) {
                Trace.logInfo(TRACE_CONTEXT + "xenCreateSession", "BadServerResponse. Throwing exception: " + bsr.getMessage());
                VsiException vsiEx = new VsiException("XEN Connection error.  Attempted a connection to a Xen server member/slave. " + bsr.getMessage(), VSIConstantsInterface.VSI_ATTEMPT_SLAVE_CONNECT_FAILURE);
                vsiEx.setErrorDetails((String)errorDesc[1]);
                throw vsiEx;
            }
            else {
                Trace.logInfo(TRACE_CONTEXT + "xenCreateSession", "BadServerResponse. Throwing exception: " + bsr.getMessage());
                throw new VsiException("XEN Connection error:  Message: " + bsr.getMessage(), VSIConstantsInterface.VSI_CONNECTION_FAILURE);
            }
        }
        catch (Exception e) {
            Trace.logInfo(TRACE_CONTEXT + "xenCreateSession", "Throwing exception: " + e.getMessage());
            throw new VsiException("XEN Connection error:  Message: " + e.getMessage(), VSIConstantsInterface.VSI_CONNECTION_FAILURE);
        }
    }
    
    /**
     * Returns the reference type, or the object type when no reference type is set.
     */
    private int getSystemType(QueryObject qo) {
    	
    	int retVal = 0;
    	
    	retVal = qo.getReferenceType();
    	
    	// Zero means unset: a query with reference type 0 and object type 5 yields 5, while a
    	// nonzero reference type is returned as is.
    	if (retVal == 0) {
    		retVal = qo.getObjectType();
    	}
    	
    	return retVal;
    }

    /**
     * Converts protocol integers into a string.
     */
    public static String getProtocolString(int protocol) {
        // The empty string signals failure. The connect helpers test for it, but buildKey uses it
        // as it is, which gives keys that start with "::".
        String retVal = "";

        switch (protocol) {
            case VSIConstantsInterface.HTTP_PROTOCOL:
                retVal = "http";
                break;
            case VSIConstantsInterface.HTTPS_PROTOCOL:
                retVal = "https";
                break;
            default:
                Trace.logInfo(TRACE_CONTEXT + "getProtocolString()", "Invalid protocol specified.");
                retVal = "";
        }

        return retVal;
    }
    
    /**
     * Verifies that the api type reported by ESX, ESXi or vCenter does not conflict
     * with the specified request type.
     */
    private boolean isSystemTypeValid(String apiType, int reqType) {
        // Starts false, so any request type not matched below is rejected. The Xen and both
        // Microsoft types pass without looking at apiType.
        boolean retVal = false;

        Trace.logInfo(TRACE_CONTEXT + "isTypeValid","ApiType: " + apiType + " ReqType: " + reqType);

        // Verify VC types
        if (reqType == VSIConstantsInterface.VMWARE_VIRTUAL_CENTER) {
            if (apiType.equals("VirtualCenter")) {
                retVal = true;
            }
        }

        // Verify ESX/ESXi types
        if (reqType == VSIConstantsInterface.VMWARE_ESX_SERVER) {
            if (apiType.equals("HostAgent")) {
                retVal = true;
            }
        }

        if (reqType == VSIConstantsInterface.XEN_SERVER) {
            retVal = true;
        }
        
        if (reqType == VSIConstantsInterface.MICROSOFT_SYSTEM_CENTER || reqType == VSIConstantsInterface.MICROSOFT_HYPERV){
        	retVal = true;
        }
        
        return retVal;
    }

    /**
     * Stops the event collector and logs out, then maps the key to null even if a VsiException cut
     * that short. Unlike the Xen and Hyper-V helpers there is no stopActionPerformer call.
     */
    private void vmwareDisconnect(QueryObject qo) {
        String key = buildKey(qo);

        Trace.logInfo(TRACE_CONTEXT + "vmwareDisconnect()", "Type: " + qo.getObjectType() + " Protocol: " + qo.getProtocolType() + " IP: " + qo.getAddress() + " Port: " + qo.getPort() + " Reference Type: " + qo.getReferenceType());

        if (isServiceAvailable(key))
        {
            Trace.logInfo(TRACE_CONTEXT + "vmwareDisonnect()", "Connection is  available");
            try {
              VMwareServiceManager vmsm = (VMwareServiceManager)getServiceManager(qo);
              vmsm.stopEventCollector();
              vmsm.logout();
            }
            catch (VsiException vsie) {
               Trace.logInfo(TRACE_CONTEXT + "vmwareDisconnect", "Logout failed. Removing the Service Manager");
            }
            addServiceManager(key, null);
        }
    }

    /**
     * Joins the protocol name, address and port with "::", adding "::Action" in action mode.
     * HTTPS, esx01 and 443 give https::esx01::443, or https::esx01::443::Action in action mode.
     * The address is used as given, so a host name and its numeric address give different keys.
     */
    private static String buildKey(int protocol, String ipAddr, int port, boolean isAction)
    {
    	String szProtocol = ConnectionFactory.getProtocolString(protocol);
		String retVal = "";
		
		if (isAction == true) {
			retVal = szProtocol + "::" + ipAddr + "::" + port + "::Action";
		}
		else {
			retVal = szProtocol + "::" + ipAddr + "::" + port;
		}
        
		return retVal;
    }

    public static String buildKey(QueryObject qo)
    {
        return buildKey(qo.getProtocolType(), qo.getAddress(), qo.getPort(), qo.isActionMode());
    }
    
    /**
     * Replaces the state for the key with a new ConnectionState object, so a reader holding the
     * older object keeps seeing its old values.
     */
    public static void setConnectionState(QueryObject qo, int state, int errorCode, String errorMsg, String szDetails)
    {
        Trace.logInfo(TRACE_CONTEXT + "setConnectionState","Key:" + buildKey(qo) + " State: " + state + " errorCode:" + errorCode + " Msg:" + errorMsg);
        m_ConnectionStateMap.put(buildKey(qo), new ConnectionState(state,errorCode,errorMsg,szDetails));
    }
    
    /**
     * A missing key yields a new UNAVAILABLE state with VSI_OK and an empty message. It is not
     * stored, so the map stays unchanged and repeated calls return distinct objects.
     */
    public static ConnectionState getConnectionState(QueryObject qo) {
        
    	ConnectionState retVal = null;
    	String key = buildKey(qo);
    	
    	Trace.logInfo(TRACE_CONTEXT,"getConnectionState() for object " + qo.getAddress() + " with key ##" + key + "##");
    	if (m_ConnectionStateMap.containsKey(key) == true) {	
    		retVal = (ConnectionState)m_ConnectionStateMap.get(key);
    	}
    	else {
    		Trace.logInfo(TRACE_CONTEXT,"getConnectionState() for object " + qo.getAddress() + " could not find key ##" + key + "## in the following entries " + m_ConnectionStateMap.toString());
    		retVal = new ConnectionState(VSIConstantsInterface.CONNECTION_STATE_UNAVAILABLE,VSIConstantsInterface.VSI_OK,"");
    	}
    	return retVal;
    }

    /**
     * Runnable that makes one connection attempt for a query and records the outcome in the state
     * map, which is how getServiceManager learns the result. As an inner class it is created
     * through a factory instance.
     */
    public class ConnectionWorkerThread implements Runnable
    {
    	private QueryObject qo = null;
    	/**
    	 * Set only by the two-argument constructor. initializeAllServices passes true, while
    	 * getServiceManager uses the one-argument form and leaves it false.
    	 */
    	private boolean bLaunchEventCollector = false;
    	
    	public ConnectionWorkerThread(QueryObject qo) {
    		this.qo = qo;
    	}

    	public ConnectionWorkerThread(QueryObject qo, boolean launchEventCollector) {
    		this.qo = qo;
    		this.bLaunchEventCollector = launchEventCollector;
    	}
    	
        public void run() {
            Trace.logInfo("ConnectionFactory$ConnectionWorkerThread:run", "Launching Connection Worker Thread: Key=" + buildKey(qo) );
            ConnectionFactory cf = ConnectionFactory.getInstance();	
            String key = buildKey(qo);
            try {
            	int currentState = ConnectionFactory.getConnectionState(qo).getState();
            	// States 1 and 2 make the run do nothing, so a second worker for an endpoint that
            	// is already connecting or connected changes nothing.
            	if (currentState != 1 && currentState != 2) {
	            	// Written before connecting, so callers arriving during the attempt take the
	            	// waiting branch of getServiceManager instead of starting another worker.
	            	ConnectionFactory.setConnectionState(qo, VSIConstantsInterface.CONNECTION_STATE_INPROGRESS,VSIConstantsInterface.VSI_OK, "Connection Inprogress", "");
		            ServiceManager sm = cf.makeConnection(qo);
		            
		            if (bLaunchEventCollector) {
		            	Trace.logInfo("ConnectionFactory$ConnectionWorkerThread:run", "Launch Event Collectory: Key=" + key );
		            	sm.launchEventCollector(0);
		            }
		            
		            // Written only after the manager is stored and, when asked for, its collector
		            // launched, so a poller that sees this state can read a stored manager.
		            ConnectionFactory.setConnectionState(qo, VSIConstantsInterface.CONNECTION_STATE_PASSED,VSIConstantsInterface.VSI_OK, "Connection Successful", "");
		            Trace.logInfo("ConnectionFactory$ConnectionWorkerThread:run", "Connection Succeeded. Key=" + key);
            	}
            }
            catch(VsiException vsie) {
            	// The code and details from the VsiException, such as
            	// VSI_ATTEMPT_SLAVE_CONNECT_FAILURE with the Xen details, are kept so a waiting
            	// getServiceManager can rethrow them.
            	ConnectionFactory.setConnectionState(qo,VSIConstantsInterface.CONNECTION_STATE_FAILED, vsie.getErrorCode(), vsie.toString(), vsie.getErrorDetails());
            	Trace.logInfo("ConnectionFactory$ConnectionWorkerThread:run", "Connection Failed. Key=" + key + " Error: " + vsie.toString());
            }
            catch(RuntimeException re) {
            	// An unchecked error also ends the attempt with state 3, as code 4, so waiters
            	// stop polling and a later request starts a new worker.
            	ConnectionFactory.setConnectionState(qo,VSIConstantsInterface.CONNECTION_STATE_FAILED, VSIConstantsInterface.VSI_CONNECTION_FAILURE, re.toString(), "");
            	Trace.logInfo("ConnectionFactory$ConnectionWorkerThread:run", "Connection Failed. Key=" + key + " Error: " + re.toString());
            }
        }
    }
    
    /**
     * Removes the PowerShell components, calls shutdown on every stored manager and then empties
     * both maps; it runs on its own thread, started by shutdown.
     */
    public class ShutdownWorkerThread implements Runnable
    {
        
        public void run() {
            Trace.logInfo(TRACE_CONTEXT + "ShutdownWorkerThread:run()","service map size is :" + m_ServiceMap.size());
            
            // Remove the PowerShell components
            PSUtils psUtils = new PSUtils();
            psUtils.removePSComponents();
            
            if (m_ServiceMap.size() > 0) {
            	
                // Iterates over a copy of the keys, so the live key set is not walked while other
                // threads change the map.
                Iterator it = new ArrayList(m_ServiceMap.keySet()).iterator();

                while (it.hasNext()) {
                    String key = (String) it.next();
                	Trace.logInfo(TRACE_CONTEXT + "ShutdownWorkerThread:run()","Shutting down:" + key);
                    // Checked again because another thread may have removed the key after the copy
                    // was taken.
                    if (m_ServiceMap.containsKey(key)) {
                        ServiceManager sm = (ServiceManager) m_ServiceMap.get(key);
                        sm.shutdown();
                    }
                }
                // Cleared only after every shutdown call has returned, so one slow manager delays
                // the clearing.
                m_ServiceMap.clear();
            }

            // The states are cleared too, so afterwards every endpoint reads as unavailable and
            // the next getServiceManager starts a fresh worker.
            if (m_ConnectionStateMap.size() > 0) {
                m_ConnectionStateMap.clear();
            }
        }
    }
    
    /**
     * Lists one line per state entry as Key, State and Type, e.g. "Key=https::esx01::443
     * State=Available Type=-1" when no manager is stored under that key. Keys that have a manager
     * but no state entry are not listed.
     */
    @Override
    public String toString() {
        
    	String retVal = "No connections currently present";
    	
    	if (m_ConnectionStateMap.size() > 0) {
        
    		StringBuilder sBuf = new StringBuilder();
    		
    		// Copies the entries so the loop does not walk the synchronized map directly while
    		// other threads update it.
    		Iterator it = new ArrayList(m_ConnectionStateMap.entrySet()).iterator();
       	
        	while (it.hasNext()) {
        		
        		Map.Entry entry = (Map.Entry)it.next();
        		String key = (String)entry.getKey();
        		String connectState = "";
        		int connectType = -1;
        		
        		if (m_ServiceMap.size() > 0) {
        	     	if (m_ServiceMap.containsKey(key)) {
        	  	        ServiceManager sm = (ServiceManager)m_ServiceMap.get(key);
        	  	   		connectType = sm.getType();
        	     	}
        		}
        		
        		connectState = "Connection state not available";
        		ConnectionState cs = (ConnectionState)entry.getValue();

        		switch(cs.getState()) {
        			case VSIConstantsInterface.CONNECTION_STATE_UNAVAILABLE:
        				connectState = "Unavailable";
        				break;

        			case VSIConstantsInterface.CONNECTION_STATE_PASSED:
        				connectState = "Available";
        				break;

        			case VSIConstantsInterface.CONNECTION_STATE_INPROGRESS:
        				connectState = "Attempt in-progress";
        				break;

        			case VSIConstantsInterface.CONNECTION_STATE_FAILED:
        				connectState = "Failed  Error=" + cs.getErrorCode() + " Error Msg=" + cs.getErrorMessage();
        				break;

        			default:
        				// Any state outside the four named constants prints as "?????".
        				connectState = "?????";
        				break;
        		}

        		
        		sBuf.append("Key=" +key+ " State="+ connectState + " Type=" + connectType + "\n");
        	}  // end while
        	retVal = sBuf.toString();
        } // end if
    	
    	return retVal;
   
    }
    
   /**
     * HyperV methods
     */
    
    private HyperVServiceManager hyperVConnect(QueryObject qo) throws VsiException {
        buildKey(qo);
        String ipAddr = qo.getAddress();
        String domain = qo.getDomainName();
        
        int type = getSystemType(qo);
        
        Trace.logInfo(TRACE_CONTEXT + "hyperVConnect() - Start", "Connecting to hyperV server. IpAddr=" + ipAddr + " Domain=" + domain);
        
        // There are two ways to a connected manager. On a Windows host with PowerShell, it runs a
        // locale script and then a host script against the target and marks PowerShell as
        // available. Otherwise it opens a j-interop DCOM session and binds two WMI namespaces, and
        // that route is not offered for System Center.
        HyperVServiceManager hyperVMgr = new HyperVServiceManager(type,ipAddr,domain);
        
        try {
        	
        	String szUserName = qo.getUserName();
        	String szPassword = qo.getPassword();
        	String szDomain = qo.getDomainName();
        	
        	hyperVMgr.setUser(szUserName);
        	hyperVMgr.setPassword(szPassword);
        	hyperVMgr.setDomain(szDomain);
        	hyperVMgr.setType(type);
        	hyperVMgr.setProtocol(qo.getProtocolType());
        	hyperVMgr.setPort(qo.getPort());
        	hyperVMgr.setIp(ipAddr);
        	hyperVMgr.setDomain(domain);
        	
        	Trace.logFine(TRACE_CONTEXT + "hyperVConnect()", "Validating username/password. User=" + szUserName + "  Domain:"+ szDomain);
            
        	// Called before any script or DCOM call; a VsiException from it goes through the
        	// credential-message mapping in the catch below.
        	hyperVMgr.validateLogin(szUserName, szPassword);
        	
        	String szPlatform = System.getProperty("os.name");
        	Trace.logFine(TRACE_CONTEXT + "hyperVConnect()", "System Type: " + type + " Platform Type: " + szPlatform);
        	
        	// os.name is lowercased and searched for "win", so any name containing it in any case
        	// takes the PowerShell branch.
        	if (szPlatform.toLowerCase().indexOf("win") != -1) {
        		PSUtils psUtils = new PSUtils();
        		PropertyMap propMap = psUtils.getPowerShellVersion();
        		
        		// An empty property map means no PowerShell version was found, and control drops
        		// to the j-interop path below.
        		if (propMap.isEmpty() == false) {
        			Trace.logFine(TRACE_CONTEXT + "hyperVConnect()", "PowerShell command line shell exists.  Version: " + propMap.getProperty("Version"));
        			
        			if (type == VSIConstantsInterface.MICROSOFT_HYPERV || type == VSIConstantsInterface.MICROSOFT_SYSTEM_CENTER) {
        				
        				HashMap<String,String> scriptVars = new HashMap<String,String>();
        				// The target address is passed as the computer variable to both scripts
        				// through this one map.
        				scriptVars.put("computer",qo.getAddress());
        				
        				StringBuilder getPSLocale = psUtils.getPSScript(GET_HYPERV_LOCALE_PS_SCRIP);
        				// The locale script runs with "en" because the target's locale is not
        				// known yet.
        				String getLocale = psUtils.executePowerShell(qo, getPSLocale.toString(), scriptVars,"en");
        				
        				ArrayList<HashMap<String,Object>> lcList = psUtils.processData(getLocale,"Locale");
        				// Only the first row is used. An empty result or a non-numeric Locale
        				// value raises an unchecked exception here, which the catch below does not
        				// handle.
        				HashMap<String,Object> lMap = lcList.get(0);
        				
        				String locale = "";
        				// Codes other than the three LCID constants leave locale empty, and the
        				// host script is then loaded and run with that empty locale.
        				int code = Integer.parseInt(lMap.get("Locale").toString());
        				
        				if (code == VSIConstantsInterface.LCID_EN) {
        					locale = "en";
        				}
        				else if (code == VSIConstantsInterface.LCID_JA) {
        					locale = "ja";
        				}
        				else if (code == VSIConstantsInterface.LCID_ZH) {
        					locale = "zh";
        				}
        				
        				hyperVMgr.setLocale(locale);
        				
        				// The Hyper-V type runs getHost.ps1 and System Center runs getVMMHost.ps1,
        				// each loaded for the locale found above.
        				String szScript = ( type == VSIConstantsInterface.MICROSOFT_HYPERV) ? GET_HYPERV_HOST_PS_SCRIP : GET_VMM_HOST_PS_SCRIP;
        				StringBuilder getScript = psUtils.getPSScript(szScript,locale);
        				
        				String results = "";
        				results = psUtils.executePowerShell(qo, getScript.toString(), scriptVars, locale);
        	        	
        				ArrayList<HashMap<String,Object>> hsList = psUtils.processData(results,"Name");
        			
        				// A nonzero exit value or an empty result counts as failure, and the error
        				// text picks the code. Text containing "Access is denied", 0x80070005,
        				// 1604 or 1605 gives VSI_LOGIN_FAILED; anything else gives
        				// VSI_CONNECTION_FAILURE.
        				if (psUtils.getExecutionExitValue() != 0 || hsList.size() == 0) {
        					String errorMsg = psUtils.getLastErrorMessages();
        					
        					if (errorMsg.contains("Access is denied") || errorMsg.contains("0x80070005")) {
        						throw new VsiException("Login failed",VSIConstantsInterface.VSI_LOGIN_FAILED);
        					}
        					else if (errorMsg.contains("1604") || errorMsg.contains("1605")) {
        						throw new VsiException("Login failed",VSIConstantsInterface.VSI_LOGIN_FAILED);
        					}
        					else {
        						throw new VsiException("Connection Failed",VSIConstantsInterface.VSI_CONNECTION_FAILURE);
        					}
        				}
        				else {
        					HashMap<String,Object> hMap = hsList.get(0);
        				
        					// A first row whose Name is missing or empty is also a failure, so the
        					// PowerShell flag is set only when a host name comes back.
        					if (hMap.containsKey("Name") && hMap.get("Name").equals("") == false) {
        						Trace.logFine(TRACE_CONTEXT + "hyperVConnect", "Connection to HyperV Host: " + hMap.get("Name"));
        						hyperVMgr.setPSAvailable(true);
        					}
        					else {
        						throw new VsiException("Connection Failed",VSIConstantsInterface.VSI_CONNECTION_FAILURE);
        					}
        				}
        				// Returns here, skipping the j-interop setup and the final log line.
        				return hyperVMgr;
        			}
        			else {
        				throw new VsiException("Invalid Type. Type=" + type + " No connection attempted. ", VSIConstantsInterface.VSI_COLLECTION_INVALID_OBJECT_TYPE);
        			}
        		}
        		else {
        			Trace.logInfo(TRACE_CONTEXT + "hyperVConnect()", "PowerShell doesn't exist on this platform, attempt j-interop connection");
        		}
        	}
        
        	/*
        	 * If this is not from a Windows platform or PowerShell is not on the platform
        	 * attempt the j-interop connection. Used j-interop connection to attach to the
        	 * Hyper-V system.
        	 */
        
        	if (type == VSIConstantsInterface.MICROSOFT_SYSTEM_CENTER) {
        		// This method has no j-interop route for System Center, so without PowerShell that
        		// type fails with VSI_CONNECTION_FAILURE.
        		Trace.logInfo(TRACE_CONTEXT + "hyperVConnect()", "PowerShell doesn't exist on this platform. Can't connect to System Center using j-interop");
        		throw new VsiException("PowerShell not available for VMM connection. ", VSIConstantsInterface.VSI_CONNECTION_FAILURE);
        	}
        	
        	Trace.logInfo(TRACE_CONTEXT + "hyperVConnect()", "getHyperVSession");
        	// Order matters: the session carries the credentials, the dispatch is the locator
        	// created over that session, and both namespace connections are made through that
        	// dispatch.
        	JISession session = getHyperVSession(domain,szUserName,szPassword);
        	Trace.logInfo(TRACE_CONTEXT + "hyperVConnect()", "getHyperVDispatchInterface");
        	IJIDispatch dispatch = getHyperVDispatchInterface(ipAddr,session);
        	Trace.logInfo(TRACE_CONTEXT + "hyperVConnect()", "getHyperVVirtualizationServices");
        	IJIDispatch vServices = getHyperVVirtualizationServices(dispatch,ipAddr);
        	Trace.logInfo(TRACE_CONTEXT + "hyperVConnect()", "getHyperVCIMServices");
        	IJIDispatch cimServices = getHyperVCIMServices(dispatch,ipAddr);

        	hyperVMgr.setSession(session);
        	hyperVMgr.setDispatch(dispatch);
        	hyperVMgr.setVirtualizationServices(vServices);
        	hyperVMgr.setCIMServices(cimServices);
        }
        catch (VsiException vsie) {
        	Trace.logInfo(TRACE_CONTEXT + "hyperVConnect()","VsiException Error: " + vsie.toString());
        	// Messages containing access-denied text or the listed error codes are rewritten to
        	// VSI_LOGIN_FAILED with a fixed message. All others are rethrown unchanged, including
        	// the "Login failed" exceptions thrown above, whose text matches none of these
        	// strings.
        	if (vsie.getMessage().contains("Access is denied") || 
        		vsie.getMessage().contains("The attempted logon is invalid. This is either due to a bad username or authentication information.") || 
        		vsie.getMessage().contains("Message not found for errorCode: 0x800703FA") ||
        		vsie.getMessage().contains("0x80070005") || 
        		vsie.getMessage().contains("0xC000006D") ||
        		vsie.getMessage().contains("0x800703FA")) {
        		
        		throw new VsiException("Login failed. Bad Credentials", VSIConstantsInterface.VSI_LOGIN_FAILED);
        	}
        	else {
        		throw vsie;
        	}
        
        }
        
		Trace.logInfo(TRACE_CONTEXT + "hyperVConnect()", "End");
        return hyperVMgr;
    }

    /**
     * Calls ConnectServer on the locator dispatch for namespace ROOT\virtualization on host szIp.
     * Apart from the integer 0, the remaining arguments are optional. The first returned value is
     * narrowed to an IJIDispatch, and a JIException becomes VSI_CONNECTION_FAILURE.
     */
    public static IJIDispatch getHyperVVirtualizationServices(IJIDispatch dispatch, String szIp) throws VsiException {
    	Trace.logInfo(TRACE_CONTEXT + "getHyperVWbemServices()","Start  IP="+szIp);
    	
    	IJIDispatch wbemServices = null;
    	try {
    		JIVariant[] results = dispatch.callMethodA("ConnectServer",
    				new Object[] {
    					new JIString(szIp), 
    					new JIString("ROOT\\virtualization"), 
    					JIVariant.OPTIONAL_PARAM(),
    					JIVariant.OPTIONAL_PARAM(),
    					JIVariant.OPTIONAL_PARAM(),
    					JIVariant.OPTIONAL_PARAM(),
    					new Integer(0),
    					JIVariant.OPTIONAL_PARAM()
    				});

    		wbemServices = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());	
    	}
    	catch (JIException jie) {
    		Trace.logInfo(TRACE_CONTEXT + "getHyperVWebServices()","JIException caught. Throwing VSIException.  Error: " + jie.getMessage());
    		throw new VsiException("HyperV Connection error:  Message: " + jie.getMessage(), VSIConstantsInterface.VSI_CONNECTION_FAILURE);
    	}
    	
    	Trace.logInfo(TRACE_CONTEXT + "getHyperVWbemServices()","Start  IP="+szIp);
    	return wbemServices;
    }
    
    /**
     * Same ConnectServer call as getHyperVVirtualizationServices, but for ROOT\CIMV2.
     * hyperVConnect makes both calls on one dispatch and stores both results on the manager.
     */
    public static IJIDispatch getHyperVCIMServices(IJIDispatch dispatch, String szIp) throws VsiException {
    	Trace.logInfo(TRACE_CONTEXT + "getHyperVCIMServices()","Start  IP="+szIp);
    	
    	IJIDispatch cimServices = null;
    	try {
    		JIVariant[] results = dispatch.callMethodA("ConnectServer",
    				new Object[] {
    					new JIString(szIp), 
    					new JIString("ROOT\\CIMV2"), 
    					JIVariant.OPTIONAL_PARAM(),
    					JIVariant.OPTIONAL_PARAM(),
    					JIVariant.OPTIONAL_PARAM(),
    					JIVariant.OPTIONAL_PARAM(),
    					new Integer(0),
    					JIVariant.OPTIONAL_PARAM()
    				});

    		cimServices = (IJIDispatch) JIObjectFactory.narrowObject(results[0].getObjectAsComObject());	
    	}
    	catch (JIException jie) {
    		Trace.logInfo(TRACE_CONTEXT + "getHyperVCIMServices()","JIException caught. Throwing VSIException.  Error: " + jie.getMessage());
    		throw new VsiException("HyperV Connection error:  Message: " + jie.getMessage(), VSIConstantsInterface.VSI_CONNECTION_FAILURE);
    	}
    	
    	Trace.logInfo(TRACE_CONTEXT + "getHyperVCIMServices()","Start  IP="+szIp);
    	return cimServices;
    }

    /**
     * Creates a j-interop session for the domain and user with session security switched on;
     * getHyperVDispatchInterface then uses it to reach the remote host.
     */
    public static JISession getHyperVSession(String szDomain,String szUser, String szPassword)  {
    	
    	Trace.logInfo(TRACE_CONTEXT + "getHyperVSession()-Start","Start  Domain="+ szDomain + " User=" + szUser);
    	
    	JISession session = JISession.createSession(szDomain, szUser, szPassword);
    	session.useSessionSecurity(true);
		session.setGlobalSocketTimeout(0);

		Trace.logInfo(TRACE_CONTEXT + "getHyperVSession()-End","Returing session object");
    	return session;
    }

    /**
     * Creates a WbemScripting.SWbemLocator object on the remote host over the session, narrows it
     * through two interface queries to an IJIDispatch, and returns it for the ConnectServer calls.
     * An unknown host or a JIException becomes VSI_CONNECTION_FAILURE.
     */
    public static IJIDispatch getHyperVDispatchInterface(String szIp,JISession session) throws VsiException {
    	Trace.logInfo(TRACE_CONTEXT + "getHyperVDispatchInterface()-Start","IP="+szIp);

    	IJIDispatch dispatch = null;
    	try {
    		// Auto registration is switched on for the whole JISystem before the COM server object
    		// is created.
    		JISystem.setAutoRegisteration( true );
    		JIComServer comStub = new JIComServer( JIProgId.valueOf( "WbemScripting.SWbemLocator" ), szIp, session );

    		IJIComObject unknown = comStub.createInstance();
    		IJIComObject comObject = unknown.queryInterface( "76A6415B-CB41-11d1-8B02-00600806D9B6" );

    		dispatch = (IJIDispatch) JIObjectFactory.narrowObject(comObject.queryInterface("00020400-0000-0000-c000-000000000046"));
    	}
    	catch (UnknownHostException uhe) {
    		Trace.logInfo(TRACE_CONTEXT + "getHyperVDispatchInterface()","JIException caught. Throwing VSIException.  Error: " + uhe.getMessage());
    		throw new VsiException("HyperV Connection error:  Message: " + uhe.getMessage(), VSIConstantsInterface.VSI_CONNECTION_FAILURE);
    	}
    	catch (JIException jie) {
    		Trace.logInfo(TRACE_CONTEXT + "getHyperVDispatchInterface()","JIException caught. Throwing VSIException.  Error: " + jie.getMessage());
    		throw new VsiException("HyperV Connection error:  Message: " + jie.getMessage(), VSIConstantsInterface.VSI_CONNECTION_FAILURE);
    	}

    	Trace.logInfo(TRACE_CONTEXT + "getHyperVDispatchInterface()","End.  Returning IJIDispatch object");
    	return dispatch;
    }
    
    /**
     * Stops the action performer and the event collector, logs out and leaves the key mapped to
     * null; removeServiceManager drops the key afterwards.
     * Logout failures are logged and ignored.
     */
    private void hyperVDisconnect(QueryObject qo)
    {
        String key = buildKey(qo);

        Trace.logInfo(TRACE_CONTEXT + "xenDisconnect()", "Type: " + qo.getObjectType() + " Protocol: " + qo.getProtocolType() + " IP: " + qo.getAddress() + " Port: " + qo.getPort() + " Reference Type: " + qo.getReferenceType());

        if (isServiceAvailable(key))
        {
            Trace.logInfo(TRACE_CONTEXT + "hyperVDisonnect()", "Connection is  available");

            try {
            	// As in the other disconnect helpers, the manager is fetched through
            	// getServiceManager, so the connection state for the key decides what is returned.
            	HyperVServiceManager hvsm = (HyperVServiceManager)getServiceManager(qo);
            	hvsm.stopActionPerformer();
            	hvsm.stopEventCollector();
            	hvsm.logout();
            }
            catch (VsiException vsie) {
            	Trace.logInfo(TRACE_CONTEXT + "hyperVDisconnect", "Logout failed. Removing the Service Manager");
            }

            Trace.logInfo(TRACE_CONTEXT + "hyperVDisonnect()", "Removing(nulled) Xen Service manager");
            addServiceManager(key, null);
        }
    }

}
