package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.ConnectionFactory;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.common.XenServiceManager;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.HostCpu;
import com.xensource.xenapi.HostMetrics;
import com.xensource.xenapi.HostPatch;
import com.xensource.xenapi.Pool;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VM;
import com.xensource.xenapi.VMGuestMetrics;
import com.xensource.xenapi.VMMetrics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.xmlrpc.XmlRpcException;

/**
* Base entity collector class for Xen entities
*/
public abstract class XenEntityCollector
{
    /** Define the context for tracing. */
    private static final String TRACE_CONTEXT = "VSI-XenEntityCollector::";

    /** Type to print out. */
    protected String collectorType = "";

    /** Hold a reference to the servicemanager associated with this session. */
    protected XenServiceManager srvMngr = null;

    /** Query wrapper to pass around */
    protected QueryWrapper queryWrapper;

    /** Hold the queryObject we will use in this collector. */
    protected QueryObject queryObject = null;

    /** Xen Connection */
    protected Connection xenConnection = null;

    /** The maps we want to hold in each XEN entity collector. */
    private Map<Pool, Pool.Record> m_Pools = null;

    /**
     * Each map stays null until its load method runs. The record getters for host metrics, host
     * cpus, VM metrics and VM guest metrics use their map without a null check, so the matching
     * load method must run first.
     */
    private Map<Host, Host.Record> m_Hosts = null;

    private Map<VM, VM.Record> m_VMs = null;

    private Map<HostCpu, HostCpu.Record> m_HostCpus = null;

    private Map<HostMetrics, HostMetrics.Record> m_HostMetrics = null;

    private Map<VMMetrics, VMMetrics.Record> m_VMMetrics = null;

    private Map<VMGuestMetrics, VMGuestMetrics.Record> m_VMGuestMetrics = null;

    private Map<HostPatch, HostPatch.Record> m_HostPatches = null;

    //////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// Constructor //////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////

    /**
    * Constructor of the EntiyCollector instance. Sets the ServiceManager and the query object
    * properties. These are used throughout the class.
    * 
    * @param qw
    *            the XenQuery object to process
    */
    public XenEntityCollector(QueryWrapper qw) throws VsiException
    {
        queryWrapper = qw;
        // The cast throws ClassCastException if the manager is not a XenServiceManager.
        // XenDataCollector checks this in loginToXenSystem before it builds a collector.
        srvMngr = (XenServiceManager) (qw.getServiceManager());
        queryObject = qw.getQueryObject();

        // The connection is created first because the session is created on it. Both replace
        // whatever the service manager held before.
        try
        {
            xenConnection = ConnectionFactory.xenCreateConnection(queryObject);
            srvMngr.setConnection(xenConnection);
            srvMngr.setSession(ConnectionFactory.xenCreateSession(queryObject, xenConnection));
        }
        catch (VsiException ex)
        {
            // A VsiException is logged and reported to the caller, so no collector is built
            // without a connection and session.
            Trace.logInfo(TRACE_CONTEXT + "XenEntityCollector", "VSI Exception :" + ex);
            throw ex;
        }
    }

    ////////// END Constructor ///////////////////////////////////////////////

    /**
    * The EntityCollector instance should clean up any variables at the end of processing.
    */
    public void clean()
    {
        // Only these three references are released; the loaded maps and xenConnection stay.
        // Methods that use queryObject or srvMngr must not be called after this.
        queryWrapper = null;
        srvMngr = null;
        queryObject = null;
    }

    //////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// Abstract Methods Section //////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////

    /**
    * Initiate the collection of data. This is where the subclassed instances of the EntiyCollector
    * take place.
    * 
    * @throws VsiException
    *             general XMLRPC Exception
    */
    public abstract QueryObject collectData() throws VsiException;

    /**
    * Get the current status of the xen entity collected by this instance
    * 
    * @throws VsiException
    *             general XMLRPC Exception
    */
    public abstract QueryObject getStatus() throws VsiException;

    /**
    * Get the current in progress flag for a xen entity collected by this instance
    * 
    * @throws VsiException
    *             general XMLRPC Exception
    */
    public abstract QueryObject getInProgressOperations() throws VsiException;

    //////////////////////////////////////////////////////////////////////////////////
    //////////////////////// Collection Methods Section //////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////

    /**
    * Retrieve all VMs from the XEN system.
    * 
    * @throws VsiException
    */

    protected void loadVMs() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "getVMs()", "About to get XEN virtual machines.");
        // The map is cleared first so a failed fetch leaves null, which the null-checking getters
        // treat as nothing loaded, instead of the previous snapshot. The other load methods follow
        // the same rule.
        m_VMs = null;
        try
        {
            // One call fetches every VM record, templates and control domains included.
            // getAllVmRecords filters those out.
            m_VMs = VM.getAllRecords(xenConnection);
            Trace.logInfo(TRACE_CONTEXT + "getVMs()", "got the XEN virtual machines.");
        }
        catch (Types.XenAPIException bsr)
        {
            // The helpers return rather than throw the exception, so writing throw here lets the
            // compiler see that every path ends. Both kinds of failure map to code 9.
            throw processBadServerResponse(bsr);
        }
        catch (XmlRpcException xre)
        {
            throw processXmlRpcException(xre);
        }
    }

    /**
    * Get all Hosts from the XEN system.
    * 
    * @throws VsiException
    */
    protected void loadHosts() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "getHosts()", "About to get XEN hosts.");
        m_Hosts = null;
        try
        {
            m_Hosts = Host.getAllRecords(xenConnection);
        }
        catch (Types.XenAPIException bsr)
        {
            throw processBadServerResponse(bsr);
        }
        catch (XmlRpcException xre)
        {
            throw processXmlRpcException(xre);
        }
    }

    /**
    * Get all pools from Xen system
    * 
    * @throws VsiException
    */
    protected void loadPools() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "getHosts()", "About to get XEN pools.");
        m_Pools = null;
        try
        {
            m_Pools = Pool.getAllRecords(xenConnection);
        }
        catch (Types.XenAPIException bsr)
        {
            throw processBadServerResponse(bsr);
        }
        catch (XmlRpcException xre)
        {
            throw processXmlRpcException(xre);
        }
    }

    /**
    * Get all host metrics from the XEN system.
    * 
    * @throws VsiException
    */
    protected void loadHostMetrics() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "loadHostMetrics()", "About to get XEN host metrics.");
        m_HostMetrics = null;
        try
        {
            m_HostMetrics = HostMetrics.getAllRecords(xenConnection);
        }
        catch (Types.XenAPIException bsr)
        {
            throw processBadServerResponse(bsr);
        }
        catch (XmlRpcException xre)
        {
            throw processXmlRpcException(xre);
        }
    }

    /**
    * getHostPatches from the XEN system.
    * 
    * @throws VsiException
    */
    protected void loadHostPatches() throws VsiException
    {
        Trace
                .logInfo(TRACE_CONTEXT + "loadHostPatches() ",
                        "About to get all known patches in system");
        m_HostPatches = null;
        try
        {
            m_HostPatches = HostPatch.getAllRecords(xenConnection);
        }
        catch (Types.XenAPIException bsr)
        {
            throw processBadServerResponse(bsr);
        }
        catch (XmlRpcException xre)
        {
            throw processXmlRpcException(xre);
        }
    }

    protected HostMetrics.Record getHostMetricsRecord(HostMetrics hm)
    {
        HostMetrics.Record record = null;
        // loadHostMetrics must have run, or this throws NullPointerException.
        if (m_HostMetrics.containsKey(hm))
        {
            record = (HostMetrics.Record) m_HostMetrics.get(hm);
        }
        return record;
    }

    /**
    * Get all host cpus from the XEN system.
    * 
    * @throws VsiException
    */
    protected void loadHostCpus() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "loadHostCpu()", "About to get XEN host cpu metrics.");
        m_HostCpus = null;
        try
        {
            m_HostCpus = HostCpu.getAllRecords(xenConnection);
        }
        catch (Types.XenAPIException bsr)
        {
            throw processBadServerResponse(bsr);
        }
        catch (XmlRpcException xre)
        {
            throw processXmlRpcException(xre);
        }
    }

    protected HostCpu.Record getHostCpuRecord(HostCpu hc)
    {
        HostCpu.Record record = null;
        // loadHostCpus must have run first, for the same reason.
        if (m_HostCpus.containsKey(hc))
        {
            record = (HostCpu.Record) m_HostCpus.get(hc);
        }
        return record;
    }

    /**
    * Get all VMMetrics from the XEN system.
    * 
    * @throws VsiException
    */
    protected void loadVMMetrics() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "loadVMMetrics()", "About to get XEN virtual machine metrics.");
        m_VMMetrics = null;
        try
        {
            m_VMMetrics = VMMetrics.getAllRecords(xenConnection);
        }
        catch (Types.XenAPIException bsr)
        {
            throw processBadServerResponse(bsr);
        }
        catch (XmlRpcException xre)
        {
            throw processXmlRpcException(xre);
        }
    }

    protected VMMetrics.Record getVMMetricsRecord(VMMetrics vm)
    {
        VMMetrics.Record record = null;

        // loadVMMetrics must have run first, for the same reason.
        if (m_VMMetrics.containsKey(vm))
        {
            record = (VMMetrics.Record) m_VMMetrics.get(vm);
        }

        return record;
    }

    /**
    * Get all VMGuestMetrics records from the XEN system.
    * 
    * @throws VsiException
    */
    protected void loadVMGuestMetrics() throws VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "loadVMGuestMetrics()", "About to get XEN virtual machine guest metrics.");
        m_VMGuestMetrics = null;
        try
        {
            m_VMGuestMetrics = VMGuestMetrics.getAllRecords(xenConnection);
        }
        catch (Types.XenAPIException bsr)
        {
            throw processBadServerResponse(bsr);
        }
        catch (XmlRpcException xre)
        {
            throw processXmlRpcException(xre);
        }

    }

    protected VMGuestMetrics.Record getVMGuestMetricsRecord(VMGuestMetrics gvm)
    {
        VMGuestMetrics.Record record = null;
        // loadVMGuestMetrics must have run first, for the same reason.
        if (m_VMGuestMetrics.containsKey(gvm))
        {
            record = (VMGuestMetrics.Record) m_VMGuestMetrics.get(gvm);
        }
        return record;
    }

    /**
    * Retrieve host records from the XEN system. Found in loadHosts()
    * 
    * @return ArranyList of XEN host records if found, empty array list if none are found.
    */
    protected ArrayList<Host.Record> getAllHostRecords()
    {
        // A new list is built on each call. An unloaded map gives an empty list, not null.
        ArrayList<Host.Record> allRecords = new ArrayList<Host.Record>();

        if (m_Hosts != null)
        {
            allRecords = new ArrayList<Host.Record>(m_Hosts.values());
        }

        return allRecords;
    }

    /**
    * Retrieve a host records from the XEN system by uuid. Found in loadHosts()
    * 
    * @return XEN host record if found, null if not found
    */
    protected Host.Record getHostRecord(String uuid)
    {
        Host.Record hostRecord = null;

        if (m_Hosts != null)
        {
            // This is a linear scan over all hosts and the first record with a matching uuid wins.
            // A null uuid throws NullPointerException once any host is loaded.
            Iterator iterator = m_Hosts.values().iterator();
            while (iterator.hasNext())
            {
                Host.Record record = (Host.Record) iterator.next();
                if (uuid.equals(record.uuid))
                {
                    hostRecord = record;
                    break;
                }
            }
        }

        return hostRecord;
    }

    /**
    * Retrieve a host records from the XEN system by HOST hostId. Found in loadHosts()
    * 
    * @return XEN host record if found, null if not found
    */
    protected Host.Record getHostRecord(Host host)
    {
        Host.Record hostRecord = null;

        if ( (m_Hosts != null) && m_Hosts.containsKey(host))
        {
            hostRecord = m_Hosts.get(host);
        }

        return hostRecord;
    }

    /**
    * Retrieve all VM records from the XEN system.Found in loadVMs()
    * 
    * @return ArrayList of vm records if found, empty array list if none are found
    */
    protected ArrayList<VM.Record> getAllVmRecords()
    {
        ArrayList<VM.Record> allRecords = new ArrayList<VM.Record>();

        if (m_VMs != null)
        {
            Set sVms = m_VMs.keySet();
            Iterator it = sVms.iterator();
            while (it.hasNext())
            {
                VM virtualMachine = (VM) it.next();
                if (m_VMs.containsKey(virtualMachine))
                {
                    VM.Record vmRec = (VM.Record) m_VMs.get(virtualMachine);
                    // Templates and control-domain VMs never appear in the result.
                    if (!vmRec.isATemplate && !vmRec.isControlDomain)
                    {
                        allRecords.add(vmRec);
                    }
                }
            }
        }
        return allRecords;
    }

    /**
    * Retrieve a vm record from the XEN system by uuid. Found in loadVMs()
    * 
    * @param uuid
    *            vm uuid to find
    * @return vm record if found, null if none are found
    */
    protected VM.Record getVmRecord(String uuid)
    {
        VM.Record vmRecord = null;

        if (m_VMs != null)
        {
            Iterator iterator = m_VMs.values().iterator();

            while (iterator.hasNext())
            {
                VM.Record record = (VM.Record) iterator.next();
                if (uuid.equals(record.uuid))
                {
                    vmRecord = record;
                    break;
                }
            }
        }

        return vmRecord;
    }

    protected VM getVM(String uuid)
    {
        VM retVal = null;

        if (m_VMs != null)
        {
            // This returns the VM reference, not its record. It gives null when VMs are not loaded
            // or no uuid matches.
            Iterator iterator = m_VMs.keySet().iterator();
            while (iterator.hasNext())
            {
                VM vm = (VM) iterator.next();
                VM.Record record = (VM.Record) m_VMs.get(vm);
                if (uuid.equals(record.uuid))
                {
                    retVal = vm;
                    break;
                }
            }
        }
        return retVal;
    }

    protected Host getHost(String uuid)
    {
        Host retVal = null;

        if (m_Hosts != null)
        {
            Iterator iterator = m_Hosts.keySet().iterator();
            while (iterator.hasNext())
            {
                Host host = (Host) iterator.next();
                Host.Record record = (Host.Record) m_Hosts.get(host);
                if (uuid.equals(record.uuid))
                {
                    retVal = host;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
    * Retrieve a HostPatch from the XEN system by uuid. Found in loadHostPatches()
    * 
    * @return host patch record if found, null if not found
    */
    protected HostPatch.Record getHostPatch(String uuid)
    {
        if (m_HostPatches != null)
        {

            Iterator iterator = m_HostPatches.values().iterator();
            while (iterator.hasNext())
            {
                HostPatch.Record record = (HostPatch.Record) iterator.next();
                if (uuid.equals(record.uuid))
                {
                    return record;
                }
            }

        }

        return null;
    }


    /**
    * Retrieve all the pool masters in the XEN system.
    * 
    * @return host records of the pool master if found, empty array list if  none are found.
    */
    protected ArrayList<Host.Record> getPoolMasters()
    {
        ArrayList<Host.Record> masters = new ArrayList<Host.Record>();

        if (m_Pools != null)
        {
            for (Pool.Record record : m_Pools.values())
            {
                // Hosts must be loaded as well. getHostRecord returns null for an unloaded host
                // map or an unknown master, and that null is still added, so the list has one
                // entry per pool and may contain nulls.
                masters.add(getHostRecord(record.master));
            }
        }

        return masters;
    }

    /**
     * Returns the exception for the caller to throw, with the message prefixed, the cause kept and
     * code 9.
     */
    private VsiException processBadServerResponse(Types.XenAPIException bsr)
    {
        String error = "Bad server response exception while attempting to get data from XEN System. ";
        Trace.logError(TRACE_CONTEXT + "processBadServerResponse", error, bsr);
        VsiException vsie = new VsiException(error + bsr.getMessage(), VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, bsr);
        return vsie;
    }

    private VsiException processXmlRpcException(XmlRpcException xre)
    {
        String error = "Xml RPC Exception while attempting to get data from XEN System. ";
        Trace.logError(TRACE_CONTEXT + "processBadServerResponse", error, xre);
        VsiException vsie = new VsiException(error + xre.getMessage(), VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, xre);
        return vsie;

    }
}
