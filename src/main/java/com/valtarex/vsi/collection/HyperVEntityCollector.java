/*
 * Base for Hyper-V collectors, holding the query, its HyperVServiceManager and the handles used to
 * reach the target. When isPSAvailable() is false, the constructor opens a separate j-interop
 * session and gets virtualization and CIM dispatch handles for the query's address. Subclasses
 * implement the three abstract operations and can fill m_VMs by VM ID with loadVMs, then fetch
 * single VMs with getVmRecord. clean() must come last: it drops every reference and destroys the
 * session.
 */
package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.ConnectionFactory;
import com.valtarex.vsi.common.HyperVServiceManager;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VirtualMachine;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.discover.HyperVDiscovery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.impls.automation.IJIDispatch;

public abstract class HyperVEntityCollector
{
	private static final String TRACE_CONTEXT = "VSI-HyperVEntityCollector::";
	protected QueryWrapper queryWrapper;
	protected HyperVServiceManager srvMngr;
	protected QueryObject queryObject;
	protected String collectorType = "";
	
	/**
	 * Stays null when isPSAvailable() is true or the session could not be opened, and clean()
	 * skips destroying it in that case.
	 */
	protected JISession session = null;

    protected IJIDispatch dispatch = null;
    protected IJIDispatch virtualizationServices = null;
    protected IJIDispatch cimServices = null;
 
    /**
     * Stays null until loadVMs runs; loadVMs replaces the whole map each time it is called.
     */
    protected Map<String, VirtualMachine> m_VMs = null;

	public HyperVEntityCollector(QueryWrapper qw)
	{
		this.queryWrapper = qw;
		// If the manager is not a HyperVServiceManager, this cast throws ClassCastException out of
		// the constructor, because it sits before the try block.
		this.srvMngr = (HyperVServiceManager) qw.getServiceManager();
		this.queryObject = qw.getQueryObject();

		try
		{
			if(!((HyperVServiceManager)this.queryWrapper.getServiceManager()).isPSAvailable())
			{
				
				this.dispatch = srvMngr.getDispatch();
				session = ConnectionFactory.getInstance().getHyperVSession(queryObject.getDomainName(), queryObject.getUserName(), queryObject.getPassword());
		
				// These locals shadow the fields. this.dispatch keeps the service manager's
				// dispatch; the two service fields take this collector's own handles, which stay
				// off the shared service manager because clean() destroys their session.
				IJIDispatch dispatch = ConnectionFactory.getInstance().getHyperVDispatchInterface(this.queryObject.getAddress(), session);
				
				IJIDispatch virtualizationServices = ConnectionFactory.getInstance().getHyperVVirtualizationServices(dispatch, this.queryObject.getAddress());
				
				IJIDispatch cimServices = ConnectionFactory.getInstance().getHyperVCIMServices(dispatch, this.queryObject.getAddress());
				
				this.virtualizationServices = virtualizationServices; 
				this.cimServices = cimServices;
			}
			
		}
		catch (Exception ex) 
		{
			// Any failure while opening the session or fetching handles is only logged. The
			// constructor still completes, and every handle not yet assigned stays null.
			Trace.logError(TRACE_CONTEXT , "Exception: "+ ex.toString());
		}

	}
	
	/**
	 * References are nulled before the session is destroyed, so the collector cannot be used after
	 * this call. A failure to destroy the session is logged, not thrown.
	 */
	public void clean()
	{
		this.queryWrapper = null;
		this.srvMngr = null;
		this.queryObject = null;
		dispatch = null;
		virtualizationServices = null;
		cimServices = null;
		try
		{
			if (session != null) {
			  JISession.destroySession(session); 
			}
		}
		catch (JIException jie)
		{
			Trace.logError(TRACE_CONTEXT , "Unable to destroy j-interop session. "+ "Exception: "+ jie.toString());
		}
		
		
		
	}

	abstract public QueryObject collectData() throws VsiException;

	abstract public QueryObject getStatus() throws VsiException;

	abstract public QueryObject getInProgressOperations() throws VsiException;


	/**
	 * Looks up one VM by uuid through virtualizationServices and uses the first match, or null if
	 * discovery returns an empty list. The result, even null, is stored in m_VMs under uuid, so
	 * loadVMs must have run first. Any exception is logged, and whatever record was found by then
	 * is returned.
	 */
	protected VirtualMachine getVmRecord(String uuid)
	{
		VirtualMachine vmRecord = null;

		try {
			HyperVDiscovery hyperVDiscovery = new HyperVDiscovery();
			hyperVDiscovery.setQueryObject(this.queryObject);
			hyperVDiscovery.setPsAvailable(srvMngr.isPSAvailable());
			ArrayList<VirtualMachine> vmList = hyperVDiscovery.discoverAVirtualMachine(this.virtualizationServices,uuid,srvMngr);
			if(vmList.size() > 0)
			{
			  vmRecord = vmList.get(0);
			}
			m_VMs.put(uuid,vmRecord);
        }
        catch (Exception ex)
        {
        	Trace.logError(TRACE_CONTEXT + "getVmRecord", "Error reading VM.Record " + uuid +". Exception: "+ ex.toString());
        }
		return vmRecord;
	}

	/**
	 * Rebuilds m_VMs from one discovery pass with name lookup bypassed. Each VM is stamped with
	 * the query's unit name as host key and its address as system id, then keyed by getID, so a
	 * later VM with the same ID replaces an earlier one.
	 */
	protected void loadVMs() throws VsiException
	{
		Trace.logInfo(TRACE_CONTEXT + "getVMs()", "About to get Hyper-V virtual machines.");

		m_VMs = new HashMap<String,VirtualMachine>();
		
		ArrayList<VirtualMachine> vmList = new ArrayList<>();

		try
		{
			HyperVDiscovery hyperVDiscovery = new HyperVDiscovery();
			hyperVDiscovery.setBypassNSLookup(true);
			hyperVDiscovery.setQueryObject(this.queryObject);
			hyperVDiscovery.setPsAvailable(srvMngr.isPSAvailable());
			vmList = hyperVDiscovery.discoverVirtualMachines(this.virtualizationServices,srvMngr);
		}
		catch (JIException jie) {
				// After a JIException the list stays empty, which leaves m_VMs empty rather than
				// null.
				jie.printStackTrace();
		}

		Iterator it = vmList.iterator();
		while(it.hasNext())
		{
		  VirtualMachine vm = (VirtualMachine)it.next();
		  try
		  {
			 vm.setHostKey(this.queryObject.getUnitName());
			 vm.setSystemId(this.queryObject.getAddress());
			 m_VMs.put(vm.getID(), vm);
		  }
		  catch (Exception ex)
		  {
		    // A VM that fails here is skipped and the loop continues with the rest.
		    Trace.logError(TRACE_CONTEXT + "getHostedVirtualMachine", "Error reading VM.Record.  Exception: "+ ex.toString());
	      }
		}
	}

}
