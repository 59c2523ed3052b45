package com.valtarex.vsi.common;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.authorization.AuthorizationRoles;
import com.valtarex.vsi.collection.ActionPerformer;
import com.valtarex.vsi.collection.DataCollector;
import com.valtarex.vsi.collection.XenActionPerformer;
import com.valtarex.vsi.collection.XenDataCollector;
import com.valtarex.vsi.discover.XenDiscovery;
import com.valtarex.vsi.events.EventCollector;
import com.valtarex.vsi.events.EventWorkerThread;
import com.valtarex.vsi.events.XenEventCollector;
import com.valtarex.vsi.events.XenEventObservable;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Event;
import com.xensource.xenapi.Session;
import com.xensource.xenapi.Types;

import java.net.URL;
import java.util.Set;
import java.util.TreeSet;

import org.apache.xmlrpc.XmlRpcException;

/**
 * This class used as the ServiceManager for Xen.  The ServiceManager class enables
 * the externally pluggable module <br>
 */
public class XenServiceManager extends ServiceManager
{
    private final static String TRACE_CONTEXT =
        "VSI-XenServiceManager::";
    private String             username = "", password = "";
    private boolean            isLogin = false;
    private long               loginDate = 0l;
    private Connection         xenConnection = null;
    private Session            xenSession = null;
    private long               timestamp = 0;
    private int                maxIterationsWait = 20;  // 250ms per iteration, max 5 seconds
    
    /**
     * The base constructor for the XenServiceManager.
     * @param    iType      - Indicates the type of servicemanager this is
     * @param    iProtocol  - The protocol used.  On example, a VirtualObject (VM), could use http, https, or xcap
     * @param    szIP       - The IP address of the Xen server
     * @param    iPort      - The port of the Xen server
     */
    public XenServiceManager(int iType, int iProtocol, String szIP, int iPort)
    {
        super(iType, iProtocol, szIP, iPort);
        // The timestamp starts at construction time and changes only through setTimeStamp or
        // updateTimeStamp.
        setTimeStamp(System.currentTimeMillis());
    }

    /**
     * discover() is used to get the discovered objects and return them to the caller.
     * @param    QueryWrapper           The QueryWrapper is passed into this method, which indicated things like object type,
     *                                  protocol and port 
     * @return   VirtualObject          The Virtual of a given type is returned once discovered.  On example is VirtualMachine
     */
    public VirtualObject discover(QueryWrapper qw) throws VsiException
    {
        VirtualObject    vo = null;
        
        Trace.logInfo(TRACE_CONTEXT + "discover", "Starting Xen Server discovery");
        
        try {
            XenDiscovery    vmd = null;
            vmd = new XenDiscovery();
            vo = vmd.discover(qw);
            
        } catch (VsiException vsie) {
            vo = null;
            throw vsie;
        }
        return vo;
    }

    /** Xen is not session based; always reports the session as active.
     * @param qw QueryWrapper
     * @return boolean
     */
    public boolean isCurrentSessionActive(QueryWrapper qw) {
        return true;
    }

    /**
     * Return null here - not used for XenServer
     * @param qw QueryWrapper
     * @return AuthorizationRoles
     */
    public AuthorizationRoles getAuthorizationRoles(QueryWrapper qw) throws VsiException
    {
        AuthorizationRoles  authorizationRoles = null;

        return authorizationRoles;
    }

    /**
     * The loginReset() method will also logoff from the Xen manager then log
     * the user back in.
     * @see     #login(String, String)
     * @param   qw - QueryWrapper holding the username and password
     */
    public void loginReset(QueryWrapper qw) throws VsiException {
        QueryObject     qo = null;
        String          szProtocol = "http";
       
        Trace.logInfo(TRACE_CONTEXT + "loginReset", "QueryWrapper Data: " + qw.toString());        
        
        try {
            qo = qw.getQueryObject();
            // Logging out first clears isLogin, which validateLogin would otherwise reject as
            // "another user already logged in"; it also ends the old session before xenConnection
            // is replaced.
            logout();

            szProtocol = ConnectionFactory.getProtocolString(getProtocol());
            URL url = new URL(szProtocol, getIp(), getPort(), "");
            xenConnection = new Connection(url.toString(), qo.getUserName(), qo.getPassword());
            login(qo.getUserName(), qo.getPassword());
        } catch (VsiException vsie) {
            Trace.logError(TRACE_CONTEXT + "loginReset", "VsiException: " + vsie.toString());
            throw vsie;
        } catch (Exception e) {
            Trace.logInfo(TRACE_CONTEXT + "loginReset", "Throwing exception: " + e.getMessage());            
            // Any non-VsiException failure, such as a malformed URL or a session error, is wrapped
            // with code 1.
            throw new VsiException("Xen Login Error: " + " Message: " + e.getMessage(), VSIConstantsInterface.VSI_LOGIN_FAILED); 
        }
    }
    
    /**
     * In order to test incoming QueryWrapper vs. the ServiceManager.
     * If this is ok to use, the ServiceManager will use that as the active username/password
     * @param    QueryWrapper    Contains the QueryObject which contains the information to confirm
     */
    public void confirm(QueryWrapper qw) throws VsiException
    {
        QueryObject     qo;

        qo = qw.getQueryObject();
        Trace.logInfo(TRACE_CONTEXT + "confirm", "*** XenServiceManager: " + qw.toString());
        
        // A type mismatch throws code 2 before any credential check, so no relogin happens for the
        // wrong object type.
        if (this.getType() !=  qo.getObjectType()) {
            throw new VsiException("Connection types do not match", VSIConstantsInterface.VSI_INVALID_CONNECTION_TYPE);
        }
        
        // The user name is compared ignoring case and the password exactly. A mismatch does not
        // throw; it re-logs in with the incoming credentials, replacing the active ones.
        if (!(this.getUser().equalsIgnoreCase(qo.getUserName())) || (!this.getPassword().equals(qo.getPassword())))
        {
            Trace.logInfo(TRACE_CONTEXT + "confirm", "Username/Password did NOT match.  Resetting login " + qw.toString());
        	loginReset(qw);
        }
        
        // This check runs after any loginReset above, so a protocol mismatch can throw after the
        // credentials have already been switched.
        if (this.getProtocol() != qo.getProtocolType())
        {
            throw new VsiException("Usernames did not match", VSIConstantsInterface.VSI_INVALID_PROTOCOL);
        }
    }
    
    public void setTimeStamp(long timestamp)
    {
        this.timestamp = timestamp;
    }
    
    public long updateTimeStamp()
    {
        timestamp = System.currentTimeMillis();
        return timestamp;
    }
    
    public long getTimeStamp()
    {
        return timestamp;
    }

    private boolean isLoginValid(QueryWrapper qw)
    {
    	boolean    retVal = false;
    	// Unlike confirm(), the user name comparison here is case-sensitive.
    	if (isLogin() && getUser().equals(qw.getQueryObject().getUserName()) && getPassword().equals(qw.getQueryObject().getPassword()))
    	{
    		retVal = true;
    	}
    	return retVal;
    }
    
    /**
     * Set the connection object.
     * @param     Connection       
     */
    public void setConnection(Connection xenConnection) {
    	this.xenConnection = xenConnection;
    }

    public void setSession(Session xenSession) {
    	this.xenSession = xenSession;
    }

    public Connection getConnection() {
    	return this.xenConnection;
    }

    public Session getSession() {
    	return this.xenSession;
    }

    void setLoginDate(long loginDate)
    {
        this.loginDate = loginDate;
    }
    
    public synchronized void setIsLogin(boolean isLogin)
    {
        this.isLogin = isLogin;
    }

    public void setUser(String username)
    {
        this.username = username;
    }
    
    public void setPassword(String password) 
    {
        this.password = password;
    }
    
    public String getUser() 
    {
        return this.username;
    }

    public String getPassword()
    {
        return this.password;
    }

    public synchronized boolean isLogin()
    {
        return isLogin;
    }
    
    public long getLoginDate()
    {
        return loginDate;
    }
    
    /**
     * Attempt to login with the stored username and password.
     * @throws VsiException
     */
    public synchronized void login() throws VsiException 
    {
        try {
            // logout() sets the stored user to "", so after a logout this fails with "No user
            // specified" unless setUser and setPassword are called first.
            login(getUser(), getPassword());
        } catch (VsiException vsie) {
            throw vsie;
        }
    }
    
    public void validateLogin(String username, String password) throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "validateLogin", "Username:" + username);
        Trace.logInfo(TRACE_CONTEXT + "validateLogin", "Validate User");

        if ((username == null) || (username.equals(""))) {
        	throw new VsiException("Login failed. No user specified", VSIConstantsInterface.VSI_LOGIN_FAILED);
        }

        Trace.logInfo(TRACE_CONTEXT + "validateLogin", "Check if another user is already logged in");
        // A second login without logout is refused, so any re-login path must call logout() first,
        // as loginReset does.
        if (isLogin()) {
        	throw new VsiException("Login failed. Another user " + username + " is already logged in", VSIConstantsInterface.VSI_LOGIN_FAILED);
        }
        
        Trace.logInfo(TRACE_CONTEXT + "validateLogin", "Validate Password");
        
        if ((password == null) || (password.equals(""))) {
        	throw new VsiException("Login failed. No password specified", VSIConstantsInterface.VSI_LOGIN_FAILED);
        }
    }
    
    /**
     * Attempt to login with the given username and password.  The resulting Session object
     * is stored within this object.
     * @throws VsiException
     */
    public synchronized void login(String username, String password) throws VsiException 
    {
    	Trace.logInfo(TRACE_CONTEXT + "login", "Attempting login. User:" + username);

    	try {
    		validateLogin(username, password);
    		
        	Trace.logInfo(TRACE_CONTEXT + "login", "Check xenConnection object");
        	
            if (xenConnection == null) {
            	throw new VsiException("Login failed. Connection or Session object is null", VSIConstantsInterface.VSI_CONNECTION_FAILURE);
            }
        	Trace.logInfo(TRACE_CONTEXT + "login", "Get Xen session");
            Session    xenSession = Session.loginWithPassword(xenConnection, username, password, "");
            
            // Session, date, flag and credentials are stored only after loginWithPassword returns,
            // so a failed attempt leaves the previous values in place.
            setSession(xenSession);
            setLoginDate(System.currentTimeMillis());
            setIsLogin(true);
            setUser(username);
            setPassword(password);
            
            Trace.logInfo(TRACE_CONTEXT + "login", "Login succeeded !");
        } catch (Types.SessionAuthenticationFailed sae) {
            throw new VsiException("Login Error. User and password combination invalid.  Message: " + sae.getMessage(), VSIConstantsInterface.VSI_LOGIN_FAILED);
        } catch (Exception e) {
            throw new VsiException("Xen login error: " + " Message: " + e.getMessage(), VSIConstantsInterface.VSI_CONNECTION_FAILURE);
        } 
    }
    
    /**
     * The logout method will log the user off from the Xen manager.
     * @see     #login(String, String)
     */
    public synchronized void logout() 
    {
        Trace.logInfo(TRACE_CONTEXT + "logout", "Attempting to logout");
        // Local state is cleared before the server call, so it is reset even when the server
        // logout fails. Failures are only logged and never reach the caller.
        setIsLogin(false);
        setLoginDate(0);
        setUser("");
        setPassword("");
        
        try {
            Session.logout(xenConnection);
            Trace.logInfo(TRACE_CONTEXT + "logout", "Logout from Xen Server succeeded");
        } catch (Exception e) {
            Trace.logInfo(TRACE_CONTEXT + "logout", "Logout failed Exception: " + e.getMessage() );
        }

    }
    
    
    /**
     * Return a XenActionPerformer to the caller
     */
    public ActionPerformer getActionPerformer() {
        return new XenActionPerformer();
    }

    /**
     * Return a XenDataCollector to the caller
     */
    public DataCollector getDataCollector() {
        return new XenDataCollector();
    }
    
    /**
     * Create and launch the XEN Event Collector thread
     */
    public void launchEventCollector(int latency_secs)
    {
        // The collector thread is keyed by "ip:port" of this server.
        String  key = getIp() + ":" + getPort();

        if (isEventCollectorRunning() == false)
        {
            try {
                // check for negative latency and sanity check it
                if (latency_secs < 0)
                    latency_secs = 0;
                
                ewThread = new EventWorkerThread(this, key, latency_secs); 
                ewThread.start();
                // The running flag is set only after start() succeeds. On failure it stays false,
                // so a later call tries again.
                setEventCollectorRunning(true);
            } catch (Exception e) {
                Trace.logInfo(TRACE_CONTEXT + "launchEventCollector", "Failed to launch Xen Event Collector. Key: " + key);
            }
        } else {
            Trace.logInfo(TRACE_CONTEXT + ":launchEventCollector", "Xen Event Collector " + key + " already running");
        }
    }
    
    /**
     * stopEventCollector requests the thread to stop
     */
   public void stopEventCollector()
   {
       Trace.logInfo(TRACE_CONTEXT +":stopEventCollector", "About to stop the Event Collector");
       super.stopEventCollector();
       try {
		   // Unregisters the same four event classes: VM, Host, Pool and Task. Only
		   // XenAPIException and XmlRpcException are caught here; other exceptions reach the
		   // caller.
		   Set    classesSet = new TreeSet();
		   classesSet.add("VM");
		   classesSet.add("Host");
		   classesSet.add("Pool");
		   classesSet.add("Task");
		   Event.unregister(xenConnection, classesSet);
       } catch (Types.XenAPIException ex) {
           Trace.logError(TRACE_CONTEXT + ":stopEventCollector", "Bad Server Response Exception is :"+ ex.getMessage());
       } catch (XmlRpcException ex) {
           Trace.logError(TRACE_CONTEXT + ":stopEventCollector", "Xml Rpc Exception is :"+ ex.getMessage());
       }
	}

    public void stopActionPerformer()
    {
    	Trace.logInfo(TRACE_CONTEXT +":stopActionperformer", "About to stop the Action Performer");
    	getActionPerformer().shutdown();
    }

   /**
    * shutdown stops the Action Performer and the Event Collector, </br>
    * then logs out from the Xen server  </br>
    */
   public void shutdown()
   {
      int      currentIterations = 0;

      Trace.logInfo(TRACE_CONTEXT + "shutdown", "Shutting down XEN Service Manager");
      
      // stop the Action Performer
      stopActionPerformer();

      if (isEventCollectorRunning())
      {
          Trace.logInfo(TRACE_CONTEXT + "shutdown", "Removing Event Collector thread");

          stopEventCollector();
          
          // Polls at most maxIterationsWait times at 250 ms each: 20 x 250 ms = 5 s. The counter
          // is incremented before sleeping, so an interrupted sleep still uses up one iteration.
          while (isEventCollectorRunning() && (currentIterations < maxIterationsWait)) 
          {
              try
              {
                  currentIterations++;
                  Thread.currentThread().sleep(250);
              } catch (Exception e) {
                  Trace.logInfo(TRACE_CONTEXT + "shutdown", "Interrupted while waiting for Event Collector thread to stop");
              }
          }
      }
      // This runs whether or not the event collector stopped within the wait.
      logout();
   }
   
   public synchronized EventCollector getEventCollector() throws VsiException {
	   return new XenEventCollector(this, XenEventObservable.getInstance());
   }
}
