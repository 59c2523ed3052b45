/*
 * Base type for a discovered virtual entity, holding its identity, addressing and status strings
 * plus a list of distinct IP addresses. Lookups by ID go through getVirtualObject, which here
 * matches only the object itself; container types such as VirtualCenter override it to search
 * their children.
 */
package com.valtarex.vsi.common;

import java.util.ArrayList;

public abstract class VirtualObject {
	private String id = "";
	private int type = 0;
	private String ip = "";
	private String description = "";
	private String name = "";
	private String systemId = "";
	private String version = "";
	private String state = "";
	private String virtualKey = "";
	private String domainName = "";
	private String dnsName = "";
	private ArrayList<String> ipAddrList = null;

	public VirtualObject(){
		ipAddrList = new ArrayList<String>();
	}

	// IP address management
	public void addIP(String aIpAddr) {
		// Uses exact string matching, so adding the same text twice leaves one entry, but the same
		// address written differently is stored twice.
		if (!this.ipAddrList.contains(aIpAddr)) {
			this.ipAddrList.add(aIpAddr);
		}
	}

	/**
	 * Returns the live list, so changes made by the caller bypass the duplicate check in addIP.
	 */
	public ArrayList<String> getIpList() {
		return ipAddrList;
	}

	public int numIPs() {
		return ipAddrList.size();
	}

	public String getID() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getIP() {
		return ip;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public String getSystemId() {
		return systemId;
	}

	public String getVersion() {
		return version;
	}

	public String getState() {
		return state;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getDNSName() {
		return dnsName;
	}

	public String getVirtualKey() {
		return virtualKey;
	}

	/**
	 * Resets every string field to "" and the type to 0, but leaves the IP list as it is.
	 */
	public void cleanup() {
		setVirtualKey("");
		setDomainName("");
		setDNSName("");
		setId("");
		setIP("");
		setDescription("");
		setName("");
		setSystemId("");
		setVersion("");
		setState("");
		setType(0);
	}

	public void setVirtualKey(String vkey) {
		virtualKey = vkey;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public void setDNSName(String dnsName) {
		this.dnsName = dnsName;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setIP(String ip) {
		this.ip = ip;
	}

	public void setDescription(String desc) {
		description = desc;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSystemId(String sysId) {
		this.systemId = sysId;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setState(String state) {
		this.state = state;
	}

	public VirtualObject getVirtualObject(String uuid) {
		VirtualObject vo = null;
		// A null uuid makes this call throw NullPointerException, because equals is called on the
		// argument.
		if (uuid.equals(this.getID())) {
			vo = this;
		}
		return vo;
	}

	/**
	 * Delegates by dynamic dispatch, so a subclass that overrides only the String version, as
	 * VirtualCenter does, also changes what this query lookup returns.
	 */
	public VirtualObject getVirtualObject(QueryObject qo) {
		return getVirtualObject(qo.getObjectId());
	}

	public String toString() {
		String str = " Name=" + name + " Id=" + id + " IP=" + ip + " Desc="
				+ description + " Version=" + version + " State=" + state
				+ " SystemId=" + systemId + " Type=" + type + " VirtualKey="
				+ getVirtualKey() + " DomainName=" + domainName
				+ "DNS Name =" + dnsName;

		return str;
	}
}
