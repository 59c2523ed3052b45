package com.valtarex.vsi.common;

import com.valtarex.lib.debug.Trace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 *  This class extends VirtualObject. It represents a Xen server made of a
 *  master host system and its member host systems.
 */

public class XenServer extends VirtualObject
{
    private static final String TRACE_CONTEXT = "XenServer::"; //$NON-NLS-1$

    private String masterId = "";

    /**
     * Holds member hosts keyed by ID. The master is kept apart, never in this map, so hosts() and
     * getHosts() exclude it.
     */
    private HashMap<String, HostSystem> hostsMap = null;
    private HostSystem master = null;

    /**
     * Constructor, all instance variables are initiated.
     */
    public XenServer()
    {
    	hostsMap = new HashMap<>();
    }

    public String getMasterId()
    {
        return masterId;
    }

    public HostSystem getMaster()
    {
        return master;
    }

    public void setMasterId( String szMasterId )
    {
        masterId = szMasterId;
    }

    /**
     * Adds a host system, either as the master or as one of the member hosts.
     * 
     * @param host
     * @return true if the host was added
     */
    public boolean addHostSystem( HostSystem host )
    {
        boolean retVal = false;
        try
        {
            // A null host fails here, and the exception is logged and returns false. A second
            // master replaces the first, and a member with a known ID replaces the earlier one.
            String szHostId = host.getID();

            if( host.isMaster() )
            {
                master = host;
                masterId = szHostId;
            }
            else
            {
            	hostsMap.put( szHostId, host );
            }
            retVal = true;
        }
        catch( Exception e )
        {
            Trace.logInfo( TRACE_CONTEXT + "addHostSystem", "Exception: " + e.toString() ); //$NON-NLS-1$
        }
        return retVal;
    }

    public int hosts()
    {
        return hostsMap.size();
    }

    public Vector getHosts()
    {
        // A new Vector over the member hosts, so changes to it do not touch the map.
        return new Vector<>( hostsMap.values() );
    }

    /*
     * (non-Javadoc)
     * @see com.valtarex.vsi.common.VirtualObject#getVirtualObject(java.lang.String)
     */
    @Override
    public VirtualObject getVirtualObject( String uuid )
    {
        VirtualObject vo = null;

        Trace.logInfo( TRACE_CONTEXT + "getVirtualObject", //$NON-NLS-1$
            "Getting Virtual Object " + uuid ); //$NON-NLS-1$
        // Lookup order: member host IDs, then the master ID, then objects inside each member host,
        // then objects inside the master. Among members the first match in unspecified HashMap
        // order wins.
        if( hostsMap.containsKey( uuid ) )
        {
            Trace.logInfo( TRACE_CONTEXT + "getVirtualObject", //$NON-NLS-1$
                "Member Host System Found. uuid= " + uuid ); //$NON-NLS-1$

            vo = hostsMap.get( uuid );
        }
        else
        {
            if( uuid.equals( getMasterId() ) )
            {
                Trace.logInfo( TRACE_CONTEXT + "getVirtualObject", //$NON-NLS-1$
                    "Master Host System Found. uuid= " + uuid ); //$NON-NLS-1$
                vo = getMaster();
            }
            else
            {
                Set set = hostsMap.keySet();
                Iterator it = set.iterator();
                while( it.hasNext() )
                {
                    VirtualObject vObj = hostsMap.get( it.next() );
                    vo = vObj.getVirtualObject( uuid );
                    if( vo != null )
                    {
                        Trace.logInfo( TRACE_CONTEXT + "getVirtualObject", //$NON-NLS-1$
                            "VirtualMachine Found. uuid= " + uuid ); //$NON-NLS-1$
                        break;
                    }
                }
                if( vo == null && master != null )
                {
                    vo = master.getVirtualObject( uuid );
                }
            }
        }
        return vo;
    }
    
    @Override
    public VirtualObject getVirtualObject( QueryObject qo )
    {
    	return getVirtualObject(qo.getObjectId());
    }

    /**
     * Cleanup the internal objects of this XenServer Object
     */
    @Override
    public void cleanup()
    {
        // Only member hosts are cleared, and master and masterId stay set.
        super.cleanup();
        hostsMap.clear();
    }
}
