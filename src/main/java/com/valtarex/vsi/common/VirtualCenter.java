/*
 * Holds the host systems found under one management server, keyed by each host's ID. It finds any
 * object in that tree by ID, checking the host IDs first and then asking each host to search its
 * own children.
 */
package com.valtarex.vsi.common;

import com.valtarex.lib.debug.Trace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class VirtualCenter extends VirtualObject {
	
	private static final String TRACE_CONTEXT="VirtualCenter::";

	private HashMap esxMap = null;

	public VirtualCenter() {
		esxMap = new HashMap();
	}

	public boolean addHostSystem(HostSystem host) {
		boolean retVal = false;

		try {
			// A host whose ID is already present replaces the earlier entry. A null host makes
			// getID throw, which is caught and reported as false.
			esxMap.put(host.getID(), host);
			retVal = true;
		} catch (Exception e) {
			Trace.logInfo(TRACE_CONTEXT+"addHostSystem", "Exception: "
					+ e.toString());
		}
		return retVal;
	}

	public int hosts() {
		return esxMap.size();
	}
	
	public Vector getHosts()
	{
		// Returns a new Vector, so changing it does not change the map.
		Vector v = new Vector(esxMap.values());
		return v;
	}

	public VirtualObject getVirtualObject(String uuid) {
		VirtualObject vo = null;

		Trace.logInfo(TRACE_CONTEXT+"getVirtualObject", "Getting Virtual Object " + uuid);

		if (esxMap.containsKey(uuid)) {
			Trace.logInfo(TRACE_CONTEXT+"getVirtualObject", "Host System Found. uuid= "
					+ uuid);
			vo = (VirtualObject) esxMap.get(uuid);
		} else {
			// look in each child
			Set set = esxMap.keySet();
			Iterator it = set.iterator();
			while (it.hasNext()) {
				VirtualObject vObj = (VirtualObject) esxMap.get(it.next());
				vo = vObj.getVirtualObject(uuid);
				if (vo != null) {
					Trace.logInfo(TRACE_CONTEXT+"getVirtualObject", "VirtualMachine Found. uuid= "
							+ uuid);
					break;
				}
			}
		}
		return vo;
	}

	public VirtualObject getVirtualObject(QueryObject qo) {
		return getVirtualObject(qo.getObjectId());
	}

	/**
	 * Resets the inherited fields first, then drops every host from the map.
	 */
	public void cleanup() {
		super.cleanup();
		esxMap.clear();
	}
}
