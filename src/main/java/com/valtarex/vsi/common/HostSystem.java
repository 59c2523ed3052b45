/*
 * Represents a host as a VirtualObject that owns a map of its virtual machines keyed by each
 * machine's ID, plus master and embedded flags. Machines enter through addVirtualMachine and are
 * read back by count, as a list snapshot, or by ID. cleanup clears the base object's state and
 * then empties the map.
 */
package com.valtarex.vsi.common;

import com.valtarex.lib.debug.Trace;

import java.util.HashMap;
import java.util.Vector;

public class HostSystem extends VirtualObject
{
    private HashMap<Object, VirtualMachine> vmMap = null;

    private boolean isEmbedded = false;

    private boolean isMaster = false;

    private final static String TRACE_CONTEXT = "HostSystem::";

    public HostSystem()
    {
        super();
        vmMap = new HashMap<Object, VirtualMachine>();
    }

    public boolean isMaster()
    {
        return isMaster;
    }

    public void setMaster(boolean isMaster)
    {
        this.isMaster = isMaster;
    }

    public boolean isEmbedded()
    {
        return isEmbedded;
    }

    public void setEmbedded(boolean isEmbedded)
    {
        this.isEmbedded = isEmbedded;
    }

    public boolean addVirtualMachine(VirtualMachine vm)
    {
        boolean retVal = false;
        try
        {
            // A machine whose ID is already present replaces the earlier one. A null vm throws
            // inside getID, which is caught below, so the method returns false and the map is
            // unchanged.
            vmMap.put(vm.getID(), vm);
            retVal = true;
        }
        catch (Exception e)
        {
            Trace.logInfo(TRACE_CONTEXT + "addVirtualMachine", "Exception: " + e.toString());
        }
        return retVal;
    }

    public int virtualMachines()
    {
        return vmMap.size();
    }

    public Vector getVirtualMachines()
    {
        Trace.logInfo(TRACE_CONTEXT + "getVirtualMachines", " VirtualMachines=  size is :" + vmMap.size() + " values " + vmMap.values());
        // The Vector copies the current values, so adding to or removing from it does not change
        // the map.
        return new Vector(vmMap.values());
    }

    public VirtualObject getVirtualObject(String uuid)
    {
        VirtualObject vo = null;
        Trace.logInfo(TRACE_CONTEXT + "getVirtualObject", "Searching for VirtualMachine object. uuid=" + uuid);
        // Returns null when no machine is stored under this ID.
        if (vmMap.containsKey(uuid))
        {
            Trace.logInfo(TRACE_CONTEXT + "getVirtualObject", "VirtualMachine object found. uuid=" + uuid);
            vo = (VirtualObject) vmMap.get(uuid);
        }

        return vo;
    }

    public VirtualObject getVirtualObject(QueryObject qo)
    {
        // Looks the machine up by the query's object id.
        return getVirtualObject(qo.getObjectId());
    }

    public void cleanup()
    {
        super.cleanup();
        vmMap.clear();
    }

}
