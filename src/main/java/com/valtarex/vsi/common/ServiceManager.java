/*
 * Abstract base for a connection to a virtualization server: it stores the target's type,
 * protocol, address, port, domain and locale, and declares the session, discovery, collection and
 * event operations that each concrete manager implements. Event handling is shared state across
 * threads: subclasses assign ewThread when they start a worker and set the synchronized running
 * flag, which stopEventCollector and other status checks read.
 */
package com.valtarex.vsi.common;

import com.valtarex.vsi.authorization.AuthorizationRoles;
import com.valtarex.vsi.collection.ActionPerformer;
import com.valtarex.vsi.collection.DataCollector;
import com.valtarex.vsi.events.EventCollector;
import com.valtarex.vsi.events.EventWorkerThread;

public abstract class ServiceManager {

	// The context for the trace statements
	private static final String TRACE_CONTEXT = "VSI-ServiceManager::";
	private String locale = "";
	private int type;
	private int protocol;
	private int port;
	private String ip = null;
	private String szDomain = "";
	// creation time of this manager
	private long created;
	
	private boolean active = true;
	private boolean eventCollectorRunning=false;
	 
	
	// Thread that collects all vmware events
	protected EventWorkerThread ewThread = null;

	/**
	 * Records only the creation time; type, protocol, port and address stay at their defaults
	 * until the setters run.
	 */
	public ServiceManager() {
		created = System.currentTimeMillis();
	}

	public ServiceManager(int type, int protocol, String ip, int port) {
		setType(type);
		setIp(ip);
		setPort(port);
		setProtocol(protocol);
		created = System.currentTimeMillis();
	}

	/**
	 * Sets the domain but not the protocol or port, so both of those stay 0.
	 */
	public ServiceManager(int type, String ip, String szDomain)
	{
		setType(type);
		setIp(ip);
		setDomain(szDomain);
		created = System.currentTimeMillis();
	}
	
	// Generic methods for each type of service manager
	public abstract void confirm(QueryWrapper aNSData) throws VsiException;

	public abstract void loginReset(QueryWrapper aNSData) throws VsiException;

	public abstract VirtualObject discover(QueryWrapper aNSData) throws VsiException;

	public abstract AuthorizationRoles getAuthorizationRoles(QueryWrapper qw) throws VsiException;
	
	public abstract DataCollector getDataCollector();

	public abstract ActionPerformer getActionPerformer();

	public abstract EventCollector getEventCollector() throws VsiException;
	
	public abstract void launchEventCollector(int latency_secs);

	public abstract void login() throws VsiException;

	public abstract void login(String szUserName, String szPassword) throws VsiException;

	public abstract void logout();

	public abstract void shutdown();
	
	public abstract void setTimeStamp(long timestamp);

	public abstract long updateTimeStamp();

	public abstract long getTimeStamp();
	
	// Determine if the current session is still active
	public abstract boolean isCurrentSessionActive(QueryWrapper aNSData);

	/**
	 * Does nothing when no worker has been started, and it leaves the running flag unchanged.
	 */
	public void stopEventCollector() {
		if(ewThread != null) {
			ewThread.stopExecution();
		}
	}
	
	public void setDomain(String domain)
	{
		this.szDomain = domain;
	}
	
	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public int getProtocol() {
		return protocol;
	}

	public int getPort() {
		return port;
	}

	public String getIp() {
		return ip;
	}

	public int getType() {
		return type;
	}

	public String getLocale() {
		return locale;
	}

	public String getDomain()
	{
		return szDomain;
	}
	
	/**
	 * Synchronized so a flag set on one thread is seen on another, such as a shutdown loop polling
	 * it while the worker stops.
	 */
	public synchronized boolean isEventCollectorRunning() {
		return eventCollectorRunning;
	}

	public synchronized void setEventCollectorRunning(boolean status) {
		this.eventCollectorRunning=status;
	}
}
