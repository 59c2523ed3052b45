/*
 * Serves data and status requests for Hyper-V targets. Each request first makes sure the wrapper's
 * HyperVServiceManager is logged in, then picks a concrete HyperVEntityCollector from the query's
 * object and reference types, runs it, and calls clean() on it. A VsiException from the collector
 * is logged and rethrown unchanged. Any other exception is wrapped with
 * VSI_COLLECTION_GENERAL_ERROR, and a failed login becomes VSI_CONNECTION_FAILURE.
 */
package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.HyperVServiceManager;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;

public class HyperVDataCollector extends DataCollector
{

	private static final String TRACE_CONTEXT = "VSI-HyperVDataCollector::";

	@Override
	public QueryObject getDeviceStatus(QueryWrapper qw) throws VsiException
	{
		Trace.logInfo(TRACE_CONTEXT + "getDeviceStatus", "Attempting to get HyperV Device Status for: " + qw);
		// loginToHyperVSystem throws when the service manager is missing or of the wrong type. It
		// returns false only when the manager is still not logged in after one loginReset attempt.
		if (this.loginToHyperVSystem(qw))
		{
			try
			{
				HyperVEntityCollector hyperVEntityCollector = this.createHyperVEntityCollector(qw);
				// The QueryObject returned by getStatus is not kept here; the caller receives the
				// wrapper's own QueryObject.
				hyperVEntityCollector.getStatus();
				hyperVEntityCollector.clean();
			}
			catch (VsiException vsie)
			{
				Trace.logError(TRACE_CONTEXT + "getDeviceStatus", "Exception attempting to get device status in HyperV System. ", vsie);
				// VsiException is rethrown as is so its original error code survives; only other
				// exceptions are wrapped below, with the cause's message appended.
				throw vsie;
			}
			catch (Exception e)
			{
				String error = "Exception attempting to get device status in HyperV System. ";
				Trace.logError(TRACE_CONTEXT + "getDeviceStatus", error, e);
				VsiException vsie = new VsiException(error + e.getMessage(), VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, e);
				throw vsie;
			}
		}
		else
		{
			Trace.logError(TRACE_CONTEXT + "getDeviceStatus", "Cannot login to HyperV System.");
			VsiException vsie = new VsiException("Cannot login to HyperV System.", VSIConstantsInterface.VSI_CONNECTION_FAILURE);
			throw vsie;
		}
		// Reached only on the successful path, since the login-failure branch and both catch
		// blocks always throw.
		return qw.getQueryObject();
	}

	@Override
	public QueryObject collectData(QueryWrapper qw) throws VsiException
	{
		Trace.logInfo(TRACE_CONTEXT + "collectData", "Attempting to collectData on HyperV Device for: " + qw);
		// This starting value is never returned: success returns the collector's result and every
		// other path throws.
		QueryObject qo = qw.getQueryObject();

		if (this.loginToHyperVSystem(qw))
		{
			try
			{
				HyperVEntityCollector hyperVEntityCollector = this.createHyperVEntityCollector(qw);
				qo = hyperVEntityCollector.collectData();
				hyperVEntityCollector.clean();
				hyperVEntityCollector = null;
				return qo;
			}
			catch (VsiException vsie)
			{
				Trace.logError(TRACE_CONTEXT + "collectData", "Exception attempting to collectData in HyperV System. ", vsie);
				throw vsie;
			}
			catch (Exception e)
			{
				String error = "Exception attempting to collectData in HyperV System. ";
				Trace.logError(TRACE_CONTEXT + "collectData", error, e);
				VsiException vsie = new VsiException(error + e.getMessage(), VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, e);
				throw vsie;
			}
		}
		else
		{
			Trace.logError(TRACE_CONTEXT + "collectData", "Cannot login to HyperV System.");
			VsiException vsie = new VsiException("Cannot login to HyperV System.", VSIConstantsInterface.VSI_CONNECTION_FAILURE);
			throw vsie;
		}

	}
	
	/**
	 * The collector is chosen from the object type unless the reference type is
	 * MICROSOFT_SYSTEM_CENTER. Example: a MICROSOFT_VIRTUAL_MACHINE object referenced through
	 * MICROSOFT_SYSTEM_CENTER gets HyperVSCVMMCollector. The same VM referenced through
	 * MICROSOFT_HYPERV keeps its own type and gets HyperVVMCollector. Any unmatched type throws
	 * VSI_COLLECTION_INVALID_OBJECT_TYPE, so the method never returns null.
	 */
	private HyperVEntityCollector createHyperVEntityCollector(QueryWrapper qw) throws VsiException
	{
		HyperVEntityCollector hyperVEntityCollector = null;

		int type = qw.getQueryObject().getObjectType();
		// An object referenced through a System Center server is collected via that server
		if (type != qw.getQueryObject().getReferenceType())
		{
			if (qw.getQueryObject().getReferenceType() == VSIConstantsInterface.MICROSOFT_SYSTEM_CENTER)
			{
				type = qw.getQueryObject().getReferenceType();
			}
		}
		if (type == VSIConstantsInterface.MICROSOFT_HYPERV)
		{
			Trace.logInfo(TRACE_CONTEXT + "createHyperVEntityCollector", "Type matches MICROSOFT_HYPERV server will create HyperVHostCollector");
			hyperVEntityCollector = new HyperVHostCollector(qw);
		}
		else if (type == VSIConstantsInterface.MICROSOFT_SYSTEM_CENTER)
		{
			Trace.logInfo(TRACE_CONTEXT + "createHyperVEntityCollector", "Type matches MICROSOFT SYSTEM CENTER will create HyperVSCVMMCollector");
			hyperVEntityCollector = new HyperVSCVMMCollector(qw);
		}
		else if (type == VSIConstantsInterface.MICROSOFT_VIRTUAL_MACHINE)
		{
			Trace.logInfo(TRACE_CONTEXT + "createVMwareEntityCollector", "Type matches MICROSOFT_VIRTUAL_MACHINE will create HyperVVMCollector");
			hyperVEntityCollector = new HyperVVMCollector(qw);
		}
		else
		{
			String error = "Error. Wrong Object type passed in QueryObject: " + qw.getQueryObject().toString();
			Trace.logError(TRACE_CONTEXT + "createHyperVEntityCollector", error);
			VsiException e = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_INVALID_OBJECT_TYPE);
			throw e;

		}
		return hyperVEntityCollector;

	}

	/**
	 * Logs in at most once per call and reports the manager's login state afterwards. A missing
	 * manager or one that is not a HyperVServiceManager throws VSI_CONNECTION_NO_SERVICE_MANAGER.
	 */
	private boolean loginToHyperVSystem(QueryWrapper qw) throws VsiException
	{
		Trace.logInfo(TRACE_CONTEXT + "loginToHyperVSystem", "Attempting to loginToHyperVSystem");
		QueryObject qo = qw.getQueryObject();
		if (qw.getServiceManager() != null)
		{
			HyperVServiceManager hvsm;
			try
			{
				// This check matters because the HyperVEntityCollector constructor repeats this
				// cast outside any try block.
				hvsm = (HyperVServiceManager) qw.getServiceManager();
			}
			catch (ClassCastException e)
			{
				String error = "Wrong ServiceManager type. Expecting: " + "HyperVServiceManager ";
				Trace.logError(TRACE_CONTEXT + "loginToHyperVSystem", error, e);
				VsiException vsie = new VsiException(error + e.getMessage(), VSIConstantsInterface.VSI_CONNECTION_NO_SERVICE_MANAGER, e);
				throw vsie;
			}
			Trace.logInfo(TRACE_CONTEXT + "loginToHyperVSystem", "Attempting to login to HyperV System");
			if (!hvsm.isLogin())
			{
				Trace.logInfo(TRACE_CONTEXT + "loginToHyperVSystem", "Not logged in. Trying to login");
				hvsm.loginReset(qw);
			}
			else
			{
				Trace.logInfo(TRACE_CONTEXT + "loginToHyperVSystem", "Already logged in.");
			}
			// isLogin is read again so that an unsuccessful loginReset yields false, which the
			// callers turn into a connection failure.
			return hvsm.isLogin();
		}
		else
		{
			Trace.logError(TRACE_CONTEXT + "loginToHyperVSystem", "Error attempting to login to HyperV System. VMwareServiceManager is null");
			VsiException vsie = new VsiException(
					"Error attempting to login to HyperV System. HyperVServiceManager is null", VSIConstantsInterface.VSI_CONNECTION_NO_SERVICE_MANAGER);
			throw vsie;
		}
	}
}
