/*
 * Manages one connection to a Hyper-V server. It holds the credentials and login flag, the DCOM
 * session and dispatch interfaces built through ConnectionFactory, and the event collector thread.
 * Login state moves through validateLogin, login or loginReset, and logout, and loginReset logs
 * out first because validateLogin rejects a request while a login is flagged. When PowerShell is
 * marked available, no DCOM session is created or destroyed; only the credentials and the flag
 * change. confirm checks an incoming query's type and credentials and resets the login on a
 * mismatch. shutdown stops the action performer, then stops the event collector and waits a
 * bounded time, then logs out.
 */
package com.valtarex.vsi.common;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.authorization.AuthorizationRoles;
import com.valtarex.vsi.authorization.HyperVAuthorization;
import com.valtarex.vsi.collection.ActionPerformer;
import com.valtarex.vsi.collection.DataCollector;
import com.valtarex.vsi.collection.HyperVActionPerformer;
import com.valtarex.vsi.collection.HyperVDataCollector;
import com.valtarex.vsi.discover.HyperVDiscovery;
import com.valtarex.vsi.events.EventCollector;
import com.valtarex.vsi.events.EventWorkerThread;
import com.valtarex.vsi.events.HyperVEventCollector;
import com.valtarex.vsi.events.HyperVEventObservable;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.impls.automation.IJIDispatch;

public class HyperVServiceManager extends ServiceManager
{

    private final static String TRACE_CONTEXT = "VSI-HyperVServiceManager::";

    private String username;

    private String password;

    private String domain;

    private String locale;

    private boolean isLogin;

    private long loginDate;

    private JISession m_Session;

    private IJIDispatch dispatch;

    private IJIDispatch virtualizationServices;

    private IJIDispatch cimServices;

    private long timestamp;

    /**
     * With the 250 ms sleep in shutdown, 20 iterations cap the wait for the event collector at
     * about 5 seconds.
     */
    private int maxIterationsWait = 20;

    /**
     * When true, loginReset and logout skip all JISession and dispatch work.
     */
    private boolean bPowerShellAvailable = false;

    // HyperV Specific Members
    private HyperVEventCollector m_HyperVEventCollector;

    /**
     * Starts with empty credentials, no session and no collector, and sets the timestamp to the
     * creation time.
     */
    public HyperVServiceManager(int type, String ip, String host)
    {
        super(type, ip, host);
        this.username = "";
        this.password = "";
        this.domain = "";
        this.locale = "";

        this.timestamp = 0;
        this.isLogin = false;
        this.m_Session = null;
        this.dispatch = null;
        this.virtualizationServices = null;
        this.cimServices = null;
        this.m_HyperVEventCollector = null;
        setTimeStamp(System.currentTimeMillis());
    }

    public void setPSAvailable(boolean bAvail)
    {
        bPowerShellAvailable = bAvail;
    }

    public boolean isPSAvailable()
    {
        return bPowerShellAvailable;
    }

    public void setDispatch(IJIDispatch dispatch)
    {
        this.dispatch = dispatch;
    }

    public void setVirtualizationServices(IJIDispatch vServices)
    {
        this.virtualizationServices = vServices;
    }

    public void setCIMServices(IJIDispatch cimServices)
    {
        this.cimServices = cimServices;
    }

    public void setSession(JISession session)
    {
        this.m_Session = session;
    }

    public JISession getSession()
    {
        return this.m_Session;
    }

    public IJIDispatch getDispatch()
    {
        return dispatch;
    }

    public IJIDispatch getVirtualizationServices()
    {
        return virtualizationServices;
    }

    public IJIDispatch getCIMServices()
    {
        return cimServices;
    }

    /**
     * Builds a new HyperVDiscovery for each call. A VsiException propagates unchanged.
     */
    public VirtualObject discover(QueryWrapper qw) throws VsiException
    {
        VirtualObject vo = null;

        Trace.logInfo(TRACE_CONTEXT + "discover", "Starting HyperV Server discovery");
        try
        {
            HyperVDiscovery hvd = new HyperVDiscovery();
            vo = hvd.discover(qw);
            return vo;
        }
        catch (VsiException vsie)
        {
            vo = null;
            throw vsie;
        }
    }

    //
    // Is the current session active
    public boolean isCurrentSessionActive(QueryWrapper qw)
    {
        // Reports an active session without looking at qw or at the stored session.
        return true;
    }

    //
    // Get the authorization roles that are available for this user on this server
    public AuthorizationRoles getAuthorizationRoles(QueryWrapper qw) throws VsiException
    {
        AuthorizationRoles authorizationRoles = null;
        try
        {
            HyperVAuthorization vma = new HyperVAuthorization();
            // Builds a new HyperVAuthorization for each call and returns the roles it collects for
            // the query's credentials.
            authorizationRoles = vma.collectRoles(qw);
            return authorizationRoles;
        }
        catch (VsiException vsie)
        {
            throw vsie;
        }
    }

    public void loginReset(QueryWrapper qw) throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "loginReset", "QueryWrapper Data: " + qw.toString());
        try
        {
            QueryObject qo = qw.getQueryObject();

            // Logout before we reset login
            this.logout();

            String szUsername = qo.getUserName();
            String szPassword = qo.getPassword();

            // validateLogin throws if a login is flagged, so this call depends on the logout above
            // having cleared the flag. It also rejects a null or empty username or password before
            // any session is opened.
            this.validateLogin(szUsername, szPassword);

            if (!isPSAvailable())
            {
                // The session comes from domain, user and password, and the dispatch from the
                // address and that session. The virtualization and CIM services are both derived
                // from the same dispatch. The fields are set only after all four calls succeed, so
                // a failure leaves them null from the earlier logout.
                JISession session = ConnectionFactory.getHyperVSession(qo.getDomainName(), qo.getUserName(), qo.getPassword());

                IJIDispatch dispatch = ConnectionFactory.getHyperVDispatchInterface(qo.getAddress(), session);

                IJIDispatch vServices = ConnectionFactory.getHyperVVirtualizationServices(dispatch, qo.getAddress());

                IJIDispatch cimServices = ConnectionFactory.getHyperVCIMServices(dispatch, qo.getAddress());

                this.setSession(session);

                this.setDispatch(dispatch);

                this.setVirtualizationServices(vServices);

                this.setCIMServices(cimServices);
            }

            // The login date, flag and credentials are recorded only after validation and any
            // session setup have succeeded.
            this.setLoginDate(System.currentTimeMillis());
            this.setIsLogin(true);
            this.setUser(szUsername);
            this.setPassword(szPassword);
        }
        catch (VsiException vsie)
        {
            Trace.logError(TRACE_CONTEXT + "loginReset", "VsiException: " + vsie.toString());
            throw vsie;
        }
        catch (Exception e)
        {
            // Any other exception is wrapped as VSI_LOGIN_FAILED and keeps its original message.
            Trace.logInfo(TRACE_CONTEXT + "loginReset", "Throwing exception: " + e.getMessage());
            throw new VsiException("HyperV Login Error:  Message: " + e.getMessage(), VSIConstantsInterface.VSI_LOGIN_FAILED);
        }
    }

    public void confirm(QueryWrapper qw) throws VsiException
    {
        QueryObject qo = qw.getQueryObject();
        Trace.logInfo(TRACE_CONTEXT + "confirm", "*** HyperVServiceManager: " + qw.toString());
        // Check if modes are the same
        if (this.getType() == qo.getObjectType())
        {
            // Check username and password
            if (!(this.getUser().equalsIgnoreCase(qo.getUserName())) || !(this.getPassword().equals(qo.getPassword())))
            {
                // The username is compared ignoring case and the password exactly. For example, a
                // stored "Admin" and an incoming "admin" with the same password cause no reset.
                // After a logout the stored user is empty, so any non-empty name triggers a reset.
                Trace.logInfo(TRACE_CONTEXT + "confirm", "Username/Password did NOT match.  Resetting login " + qw.toString());
                this.loginReset(qw);
            }
        }
        else
        {
            // A type mismatch throws before the credentials are checked and leaves the login
            // untouched.
            throw new VsiException("Connection types do not match", VSIConstantsInterface.VSI_INVALID_CONNECTION_TYPE);
        }
    }

    public void setTimeStamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public long updateTimeStamp()
    {
        // Refreshes the timestamp to now and returns the new value.
        this.timestamp = System.currentTimeMillis();
        return this.timestamp;
    }

    public long getTimeStamp()
    {
        return this.timestamp;
    }

    private boolean isLoginValid(QueryWrapper qw)
    {
        // Unlike confirm, this compares the username case-sensitively, and it also requires the
        // login flag to be set.
        boolean retVal = false;
        // We only compare the person's username and password. That is the
        // only way we know that it
        // is the same connection

        if ((this.isLogin() == true) && (this.getUser().equals(qw.getQueryObject().getUserName()))
                && (this.getPassword().equals(qw.getQueryObject().getPassword())))
        {

            retVal = true;

        }
        return retVal;
    }

    void setLoginDate(long loginDate)
    {
        this.loginDate = loginDate;
    }

    /**
     * The setter and isLogin share the instance lock, so a thread reading the flag sees the latest
     * value.
     */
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

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public String getDomain()
    {
        return this.domain;
    }

    public void setLocale(String locale)
    {
        this.locale = locale;
    }

    public String getLocale()
    {
        return this.locale;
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
        return this.isLogin;
    }

    public long getLoginDate()
    {
        return this.loginDate;
    }

    /**
     * login: logs in again with the stored username and password.
     * 
     * @throws VsiException
     */

    public synchronized void login() throws VsiException
    {
        try
        {
            // Reuses the stored credentials. After a logout they are empty, so validateLogin
            // rejects them with "No user specified", and the login method below rethrows that as a
            // connection failure.
            login(this.getUser(), this.getPassword());
        }
        catch (VsiException vsie)
        {
            throw vsie;
        }
    }

    public void validateLogin(String username, String password) throws VsiException
    {
        //
        // Checking user
        Trace.logInfo(TRACE_CONTEXT + "validateLogin", "Username:" + username);
        Trace.logInfo(TRACE_CONTEXT + "validateLogin", "Validate User");
        // The checks run in the order user, existing login, password. A request with an empty user
        // is therefore reported as having no user even when another login is active.
        if ((username == null) || (username.equals("")))
        {
            throw new VsiException("Login failed. No user specified", VSIConstantsInterface.VSI_LOGIN_FAILED);
        }

        //
        // Check if another user is already logged in
        Trace.logInfo(TRACE_CONTEXT + "validateLogin", "Check if another user is already logged in");
        if (this.isLogin())
        {

            // The message shows the requested username, not the one that is already logged in.
            throw new VsiException("Login failed. Another user " + username + " is already logged in",
                    VSIConstantsInterface.VSI_LOGIN_FAILED);
        }

        //
        // Check Password
        Trace.logInfo(TRACE_CONTEXT + "validateLogin", "Validate Password");
        if ((password == null) || (password.equals("")))
        {
            throw new VsiException("Login failed. No password specified", VSIConstantsInterface.VSI_LOGIN_FAILED);
        }
    }

    public synchronized void login(String username, String password) throws VsiException
    {

        Trace.logInfo(TRACE_CONTEXT + "login", "Attempting login. User:" + username);
        try
        {
            // we validate login if we do not have an existing connection.
            if (!this.isLogin)
                validateLogin(username, password);

            if (!this.isLogin)
            {

            }

            // When a login is already flagged, validation is skipped and the stored credentials
            // are overwritten with the new ones.
            this.setLoginDate(System.currentTimeMillis());
            // the flag to reflect that this connection is now logged in.
            this.setIsLogin(true);
            // Set the username and password of this manager
            this.setUser(username);
            this.setPassword(password);

            Trace.logInfo(TRACE_CONTEXT + "login", "Login succeeded !");
        }
        catch (Exception e)
        {
            // Every exception, including a VsiException from validateLogin, is rethrown with
            // VSI_CONNECTION_FAILURE and the original message.
            throw new VsiException("HyperV login error:  Message: " + e.getMessage(), VSIConstantsInterface.VSI_CONNECTION_FAILURE);
        }
    }

    /**
     * logout: used to disconnect from the HyperV server and release the session.
     */
    public synchronized void logout()
    {
        Trace.logInfo(TRACE_CONTEXT + "logout", "Attempting to logout");
        // The flag and credentials are cleared before the session work, so they reset even if
        // destroying the session fails.
        this.setIsLogin(false);
        this.setLoginDate(0);
        this.setUser("");
        this.setPassword("");

        try
        {
            // Destroy the JISession
            if (!this.isPSAvailable())
            {
                // A session is created only when PowerShell is unavailable, so it is destroyed
                // only under the same condition.
                if (this.m_Session != null)
                    JISession.destroySession(this.m_Session);
            }

            // These assignments follow destroySession inside the try, so if destroySession throws
            // they are skipped and the references remain set.
            this.m_Session = null;
            this.dispatch = null;
            this.virtualizationServices = null;
            this.cimServices = null;

            Trace.logInfo(TRACE_CONTEXT + "logout", "Logout from HyperV Server succeeded");

        }
        catch (Exception e)
        {
            // The failure is logged and not thrown, so loginReset and shutdown continue after it.
            Trace.logInfo(TRACE_CONTEXT + "logout", "Logout failed Exception: " + e.getMessage());
        }

    }

    public ActionPerformer getActionPerformer()
    {
        // Each call returns a new HyperVActionPerformer instance.
        return new HyperVActionPerformer();
    }

    public DataCollector getDataCollector()
    {
        // Each call returns a new HyperVDataCollector instance.
        return new HyperVDataCollector();
    }

    public void launchEventCollector(int latency_secs)
    {
        // The key "ip:port" identifies this server's event worker thread in its log messages.
        String key = getIp() + ":" + getPort();

        if (isEventCollectorRunning() == false)
        {
            try
            {
                // A negative latency is clamped, so -5 becomes 0.
                if (latency_secs < 0)
                {
                    latency_secs = 0;
                }

                ewThread = new EventWorkerThread(this, key, latency_secs);
                ewThread.start();
                // The running flag is set only after start returns. If an exception occurs, the
                // flag stays false and a later call can try again.
                this.setEventCollectorRunning(true);
            }
            catch (Exception e)
            {
                Trace.logInfo(TRACE_CONTEXT + "launchEventCollector", "Failed to launch HyperV Event Collector. Key: " + key);
            }
        }
        else
        {
            Trace.logInfo(TRACE_CONTEXT + ":launchEventCollector", "HyperV Event Collector " + key + " already running");
        }
    }

    public void stopEventCollector()
    {
        Trace.logInfo(TRACE_CONTEXT + ":stopEventCollector", "About to stop the Event Collector");
        super.stopEventCollector();

        // The HyperV collector exists only if getEventCollector was called before.
        if (m_HyperVEventCollector != null)
        {
            m_HyperVEventCollector.stop();
        }
    }

    public void stopActionPerformer()
    {
        Trace.logInfo(TRACE_CONTEXT + ":stopActionperformer", "About to stop the Action Performer");

        if (getActionPerformer() != null)
        {
            getActionPerformer().shutdown();
        }
    }

    public void shutdown()
    {
        int currentIterations = 0;

        Trace.logInfo(TRACE_CONTEXT + "shutdown", "Shutting down HyperV Service Manager");
        // The action performer is stopped first, then the event collector, and logout comes last
        // so the session is released after both have stopped.
        stopActionPerformer();

        if (isEventCollectorRunning())
        {
            Trace.logInfo(TRACE_CONTEXT + "shutdown", "Removing Event Collector thread");
            stopEventCollector();

            // Polls every 250 ms up to maxIterationsWait times, which is 20 × 250 ms, about 5
            // seconds. After that it logs out whether or not the collector has stopped.
            while (isEventCollectorRunning() && (currentIterations < maxIterationsWait))
            {
                try
                {
                    currentIterations++;
                    Thread.currentThread().sleep(250);
                }
                catch (Exception e)
                {
                    // An interrupted sleep still uses up an iteration, because the counter was
                    // incremented before the sleep.
                    Trace.logInfo(TRACE_CONTEXT + "shutdown", "Interrupted while waiting for Event Collector thread to stop");
                }
            }
        }

        logout();
    }

    public synchronized EventCollector getEventCollector() throws VsiException
    {
        // The collector is created lazily under the instance lock, so at most one exists per
        // manager. It is tied to the shared observable returned by
        // HyperVEventObservable.getInstance.
        if (m_HyperVEventCollector == null)
        {
            m_HyperVEventCollector = new HyperVEventCollector(this, HyperVEventObservable.getInstance());
        }
        return m_HyperVEventCollector;
    }

}
