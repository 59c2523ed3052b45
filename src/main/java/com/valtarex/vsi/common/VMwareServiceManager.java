/*
 * Connects the generic service manager to a VMware server through a VimPortType port and its
 * ServiceContent. Callers must supply both through the package-level setters before login, which
 * opens a session through the session manager and then records the user, password and login time.
 * logout closes that session, and loginReset closes and reopens it. confirm checks an incoming
 * query against the stored connection and logs in again when the credentials differ. Discovery,
 * roles, data collection and actions are delegated to newly created helper objects, and event
 * collection runs on an EventWorkerThread that shutdown stops and waits for before logging out.
 */
package com.valtarex.vsi.common;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.authorization.AuthorizationRoles;
import com.valtarex.vsi.authorization.VMwareAuthorization;
import com.valtarex.vsi.collection.ActionPerformer;
import com.valtarex.vsi.collection.DataCollector;
import com.valtarex.vsi.collection.VMwareActionPerformer;
import com.valtarex.vsi.collection.VMwareDataCollector;
import com.valtarex.vsi.collection.VMwareSessionCollector;
import com.valtarex.vsi.discover.VMwareDiscovery;
import com.valtarex.vsi.events.EventCollector;
import com.valtarex.vsi.events.EventWorkerThread;
import com.valtarex.vsi.events.VMwareEventCollector;
import com.valtarex.vsi.events.VMwareEventObservable;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;

import java.rmi.RemoteException;

public class VMwareServiceManager extends ServiceManager {
	
	private static final String TRACE_CONTEXT="VSI-VMwareServiceManager::";
	private String username = "";
	private String password = "";
	private boolean isLogin = false;
	private long loginDate = 0;
	private VimPortType service = null;
	private ServiceContent sic = null;
	private long timestamp = 0; 
	/**
	 * Upper bound on the 250 ms polls in shutdown, so it waits at most 20 × 250 = 5000 ms for the
	 * event thread to report that it stopped.
	 */
	private int maxIterationsWait=20;
	
	
	/**
	 * Starts the timestamp at construction time, so getTimeStamp reports that moment until it is
	 * set or updated.
	 */
	public VMwareServiceManager(int type, int protocol, String ip, int port) {
		super(type, protocol, ip, port);
		setTimeStamp(System.currentTimeMillis());
	}

	/**
	 * Builds a new VMwareDiscovery on every call; a VsiException from it reaches the caller
	 * unchanged.
	 */
	public VirtualObject discover(QueryWrapper aqw) throws VsiException {
		VirtualObject vo = null;
		try {
			VMwareDiscovery vmd = new VMwareDiscovery();
			vo = vmd.discover(aqw);
		} catch (VsiException vsie) {
			vo = null;
			throw vsie;
		}
		return vo;
	}

	
	/**
	 * Delegates to a new VMwareSessionCollector on each call; this manager's own isLogin flag is
	 * not consulted.
	 */
	public boolean isCurrentSessionActive(QueryWrapper aNSData) {
		return new VMwareSessionCollector().isCurrentSessionActive(aNSData);
	}
	
	public AuthorizationRoles getAuthorizationRoles(QueryWrapper qw) throws VsiException {
		AuthorizationRoles authorizationRoles = null;
		try {
			VMwareAuthorization vma = new VMwareAuthorization();
			authorizationRoles = vma.collectRoles(qw);
		} catch (VsiException vsie) {
			throw vsie;
		}
		return authorizationRoles;
	}
	
	/**
	 * Ends the current session before logging in with the query's credentials, because login
	 * refuses to run while isLogin is true; logout clears that flag even if the server call fails.
	 */
	public void loginReset(QueryWrapper aNSData) throws VsiException {
		Trace.logInfo(TRACE_CONTEXT+"loginReset", "QueryWrapper Data: "
				+ aNSData.toString());
		try {
			QueryObject nso = aNSData.getQueryObject();
			logout();
			login(nso.getUserName(), nso.getPassword());
		} catch (VsiException vsie) {
			// log and re-throw the exception
			Trace.logError(TRACE_CONTEXT+"loginReset", "VsiException: "
					+ vsie.toString());
			throw vsie;
		}
	}

	
	public void confirm(QueryWrapper aNSData) throws VsiException {
		QueryObject qo = aNSData.getQueryObject();

		// Log entry
		Trace.logInfo(TRACE_CONTEXT+"confirm", "*** VMwareServiceManager: "
				+ aNSData.toString());

		// The type is checked first, so a type mismatch fails before any re-login is attempted.
		if (this.getType() != qo.getObjectType())
			throw (new VsiException("Connection types do not match", VSIConstantsInterface.VSI_INVALID_CONNECTION_TYPE));
		
		 
		// The username is compared case-insensitively and the password exactly. For example, a
		// stored user Admin and a query user admin with the same password keep the session, while
		// any difference in the password forces loginReset.
		if (!this.getUser().equalsIgnoreCase(qo.getUserName())
				|| !this.getPassword().equals(qo.getPassword())) {
			Trace.logInfo(TRACE_CONTEXT+"confirm",
					"Username/Password did NOT match.  Resetting login "
							+ aNSData.toString());
			this.loginReset(aNSData);
		}

		// The protocol is checked after the credential step, so a re-login may already have
		// happened by the time this check throws.
		if (this.getProtocol() != qo.getProtocolType())
			throw (new VsiException("Usernames did not match", VSIConstantsInterface.VSI_INVALID_PROTOCOL));
	}

	
	public void setTimeStamp(long ts) {
		timestamp = ts;
	}

	
	/**
	 * Returns the new value so callers can use it without a second read.
	 */
	public long updateTimeStamp() {
		timestamp = System.currentTimeMillis();
		return timestamp;
	}

	
	public long getTimeStamp() {
		return timestamp;
	}


	private boolean isLoginValid(QueryWrapper aNSData)
	{
		boolean retVal = false;
		
		if (isLogin())
    	{
    		if (getUser().equals(aNSData.getQueryObject().getUserName()) &&
    			getPassword().equals(aNSData.getQueryObject().getPassword()))
    		{
    			retVal = true;
    		}
    	}
		return retVal;
	}
	
	
	/**
	 * login needs both service and sic to be set through these package-level setters. If either is
	 * null, login fails with VSI_CONNECTION_FAILURE and logout only logs the problem.
	 */
	void setVimPortType(VimPortType service) {
		this.service = service;
	}

	void setServiceContent(ServiceContent sic) {
		this.sic = sic;
	}

	void setLoginDate(long loginDate) {
		this.loginDate = loginDate;
	}

	public ServiceContent getServiceContent() {
		return sic;
	}

	public VimPortType getVimPortType() {
		return service;
	}

	public synchronized void setIsLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public void setUser(String userName) {
		this.username = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUser() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}

	public synchronized boolean isLogin() {
		return isLogin;
	}

	public long getLoginDate() {
		return this.loginDate;
	}

	
	/**
	 * Reuses the stored credentials; after shutdown has reset them to empty strings, this call
	 * fails the no-user check.
	 */
	public synchronized void login() throws VsiException {
		try {
			this.login(this.getUser(), this.getPassword());
		} catch (VsiException vsie) {
			throw vsie;
		}
	}

	
	public synchronized void login(String szUserName, String szPassword) throws VsiException {
		Trace.logInfo(TRACE_CONTEXT+"login",
				"Attempting login. User:" + szUserName);
		try {
			// validate the user
			Trace.logInfo(TRACE_CONTEXT+"login", "Validate User");
			// The checks run in this order: user present, no session already open, password
			// present, service objects available, session manager available. The first check that
			// fails throws.
			if (szUserName == null || szUserName.equals(""))
				throw (new VsiException("Login failed. No user specified", VSIConstantsInterface.VSI_LOGIN_FAILED));

			// make sure we aren't already logged in as another user
			Trace.logInfo(TRACE_CONTEXT+"login", "Check if another user is already logged in");
			if (this.isLogin())
				throw (new VsiException("Login failed. Another user "
						+ szUserName + " is already logged in", VSIConstantsInterface.VSI_LOGIN_FAILED));

			// check the password
			Trace.logInfo(TRACE_CONTEXT+"login", "Validate Password");
			if (szPassword == null || szPassword.equals(""))
				throw (new VsiException("Login failed. No password specified", VSIConstantsInterface.VSI_LOGIN_FAILED));

			// check the service and the service content
			Trace.logInfo(TRACE_CONTEXT+"login", "Check service and service content");
			if ((this.service == null) || (this.sic == null))
				throw (new VsiException(
						"Login failed. Service or service content is null", VSIConstantsInterface.VSI_CONNECTION_FAILURE));

			// get the session manager
			Trace.logInfo(TRACE_CONTEXT+"login", "Get session manager");
			if (this.sic.getSessionManager() == null)
				throw (new VsiException(
						"VMware login error: Session manager not available", VSIConstantsInterface.VSI_CONNECTION_FAILURE));

			// log the user in
			Trace.logInfo(TRACE_CONTEXT+"login", "Logging in .......");
			// The server call comes before any local state change, so if it throws, isLogin, user,
			// password and loginDate keep their earlier values.
			this.service.login(this.sic.getSessionManager(), szUserName,
					szPassword, null);

			// otherwise, set our loginDate and isLogged in
			this.setLoginDate(System.currentTimeMillis());
			this.setIsLogin(true);
			this.setUser(szUserName);
			this.setPassword(szPassword);

			Trace.logInfo(TRACE_CONTEXT+"login", "Login succeeded !");

		} catch (InvalidLogin ile) {
			// Server-side rejections map to separate codes: bad credentials give VSI_LOGIN_FAILED,
			// and a valid user without rights gives VSI_CONNECTION_NO_PERMISSION.
			throw (new VsiException(
					"Login Error. User and password combination invalid.  Message: "
							+ ile.getMessage(), VSIConstantsInterface.VSI_LOGIN_FAILED));
		} catch (NoPermission npe) {
			throw (new VsiException(
					"Login Error: User is valid but has no access granted  Message: "
							+ npe.getMessage(), VSIConstantsInterface.VSI_CONNECTION_NO_PERMISSION));
		} catch (Exception e) {
			throw (new VsiException("VMWare login error:  Message: "
					+ e.getMessage(), VSIConstantsInterface.VSI_CONNECTION_FAILURE));
		}
	}

	/**
	 * Log the user out.
	 */
	synchronized public void logout() {

		Trace.logInfo(TRACE_CONTEXT+"logout", "Attempting to logout");

		// We are not logged in
		this.setIsLogin(false);
		this.setLoginDate(0);

		try {
			// if objects unavailable
			if ((this.service == null) || (this.sic == null)) {
				Trace.logInfo(TRACE_CONTEXT+"logout",
						"Logout failed. Service or ServiceContent is null");
			}
			// If manager is unavailable
			else if (this.sic.getSessionManager() == null) {
				Trace.logInfo(TRACE_CONTEXT+"logout",
						"Logout failed. SessionManager unavailable");
			}
			// otherwise log out
			else {
				this.service.logout(this.sic.getSessionManager());
			}
		} catch (Exception e) {
			Trace.logInfo(TRACE_CONTEXT+"logout", "Logout failed Exception: "
					+ e.getMessage());
		}
	}

	
	/**
	 * Each call returns a new performer; no instance is cached here.
	 */
	public ActionPerformer getActionPerformer() {
		return new VMwareActionPerformer();
	}

 
	public DataCollector getDataCollector() {
		return new VMwareDataCollector();
	}

	
	public void launchEventCollector(int latency_secs) {

		// The key joins address and port, so host vc1 with port 443 gives "vc1:443". It is passed
		// to the worker and used in the log messages below.
		String key = getIp() + ":" + getPort();
		
		if (!isEventCollectorRunning()) {
			try {
				// A negative latency is clamped to 0, so -5 becomes 0; values of 0 or more pass
				// through unchanged.
				if(latency_secs < 0)
					latency_secs = 0;
				
				ewThread = new EventWorkerThread(this, key, latency_secs);
				ewThread.start();

				// The running flag is set only after start returns. If construction or start
				// throws, the flag stays false and a later call can try again.
				setEventCollectorRunning(true);
			}
			catch(Exception ex) {
				Trace.logInfo(TRACE_CONTEXT+"launchEventCollector",
						"Failed to launch VMware Event Collector. Key: " + key);
			}
		} else {
			Trace.logInfo(TRACE_CONTEXT+":launchEventCollector",
					"VMware Event Collector " + key + " already running");
		}
	}

	// cancel the event collector wait, notifying the thread to exit;
	// the pending wait for updates is cancelled so the worker thread
	// can notice the stop request and terminate
	public void stopEventCollector() {
		
		Trace.logInfo(TRACE_CONTEXT+":stopEventCollector", "About to stop the Event Collector");
		
		super.stopEventCollector();
		
		// Cancelling the property collector's pending wait is tried only when sic is set; a
		// RemoteException here is logged and not rethrown.
		try{
			if(sic != null)
				service.cancelWaitForUpdates(sic.getPropertyCollector());
		}
        catch(RemoteException ex)
        {
        	Trace.logInfo(TRACE_CONTEXT+":stopEventCollector", "Exception trying to cancelWaitForUpdates. Error: " + ex.toString());
        }
	}

	
	public void shutdown() {

		
		Trace.logInfo(TRACE_CONTEXT+"shutdown", "Shutting down VMWare Service Manager");

		if (isEventCollectorRunning()) 
		{
			Trace.logInfo(TRACE_CONTEXT+"shutdown", "Removing Event Collector thread");

			stopEventCollector();
			
			int currentIterations = 0;
			
			// Polls until the running flag clears or maxIterationsWait polls have passed,
			// whichever comes first. Nothing in this method clears the flag, so the loop ends
			// early only if another thread does.
			while(isEventCollectorRunning() && currentIterations < maxIterationsWait){
				
				try {

					// The counter advances before the sleep, so an interrupted sleep still uses up
					// one of the 20 polls.
					currentIterations++;
					
					Thread.currentThread().sleep(250);
					
				} catch (Exception e) {
					
					Trace.logInfo(TRACE_CONTEXT+"shutdown", "Interrupted while waiting for Event Collector thread to stop");
					
				}
				
			}
		}

		// then logout
		logout();

		// The server objects and credentials are dropped after logout, so a later login fails
		// until new service objects and credentials are supplied.
		sic = null;
		service = null;
		username = "";
		password = "";
	}

	
	/**
	 * Returns a new collector bound to this manager and to the observable returned by
	 * VMwareEventObservable.getInstance().
	 */
	public synchronized EventCollector getEventCollector() throws VsiException
    {
		return new VMwareEventCollector(this, VMwareEventObservable.getInstance());
    }	
}
