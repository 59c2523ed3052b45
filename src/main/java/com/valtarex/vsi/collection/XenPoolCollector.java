/*
 * Collects Xen pool data. Construction opens the connection and session through the base class,
 * then loads the pool records. getStatus reloads the pools and sets the "ROOT DEVICE" property to
 * 0, wrapping any failure in a VsiException with the general collection error code. collectData
 * and getInProgressOperations return the query object unchanged.
 */
package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.xensource.xenapi.Pool;

import java.util.ArrayList;

public class XenPoolCollector extends XenEntityCollector
{
    
    private static final String TRACE_CONTEXT = "VSI-XenPoolCollector::";
    private ArrayList<Pool.Record> allPools = null;
    
    public XenPoolCollector(QueryWrapper qw) throws VsiException
    {
        super(qw);
        m_QueryWrapper = qw;
        // Must follow super(qw), because the base constructor sets the xenConnection that
        // loadPools queries.
        loadPools();
        collectorType = TRACE_CONTEXT;
    }
    
    QueryWrapper m_QueryWrapper = null;
    
    public QueryObject getInProgressOperations() throws VsiException
    {
        return queryObject;
    }

    public QueryObject getStatus() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "getStatus",
            "Retrieving XEN status information");	
        
        try
        {
            // Re-querying the pools makes an unreachable server fail the status call before the
            // property is set.
            loadPools();
            queryObject.getPropertyMap().setProperty("ROOT DEVICE", 0);
        }
        catch (Exception ex)
        {
            String error = "Exception attempting to retrive properties from XEN System. ";
            Trace.logError(TRACE_CONTEXT + "getStatus()" , error, ex);
            VsiException vsiException = new VsiException(error + ex.getMessage(), VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);
            throw vsiException;
        }

        return queryObject;
    }

    public QueryObject collectData()  throws VsiException
    {
        return queryObject;

    }
    
}
