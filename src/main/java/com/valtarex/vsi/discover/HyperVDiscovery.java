/*
 * Builds the VirtualObject tree for a Microsoft system from a QueryWrapper. discover reads the
 * service manager's PowerShell flag and picks the system type from the query object: the reference
 * type, or the object type when that is 0. It then takes one of three paths: System Center, a
 * Hyper-V host over PowerShell, or a Hyper-V host over WMI. The PowerShell paths run scripts
 * through PSUtils and split their Key=Value output into records; the WMI path queries
 * Msvm_ComputerSystem, CIMV2 classes and KVP exchange items through j-Interop. queryObject,
 * psAvailable and the two option flags are shared instance state, so the public VM methods need
 * setQueryObject and setPsAvailable (or an earlier discover) before they are called. Every object
 * is built by buildHostSystem or buildVirtualMachine, which stamp the same address:port systemId
 * on it.
 */
package com.valtarex.vsi.discover;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.collection.HyperVPropertiesIntepreter;
import com.valtarex.vsi.common.HostSystem;
import com.valtarex.vsi.common.HyperVServiceManager;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VirtualCenter;
import com.valtarex.vsi.common.VirtualMachine;
import com.valtarex.vsi.common.VirtualObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.utils.PSUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jinterop.dcom.impls.automation.IJIEnumVariant;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Discovers a System Center VMM server (300) as a VirtualCenter holding a HostSystem per managed
 * Hyper-V host, or a Hyper-V host (301) as a HostSystem; each host holds its virtual machines (302).
 * A Hyper-V host is read through PowerShell scripts when PowerShell is available, else through WMI
 * over j-Interop DCOM; System Center is read through PowerShell only.
 */
public class HyperVDiscovery extends Discovery
{
    /**
     * Prefix for every Trace context in this class, followed by the method name.
     */
    private static final String TRACE_CONTEXT = "HyperVDiscovery::";

    /**
     * Prepended to the System Center scripts so the VMM cmdlets are loaded. SilentlyContinue keeps
     * a failed add-PSSnapin from reporting an error, so the script goes on to its own commands.
     */
    private static final String VMM_SNAPIN = "add-PSSnapin 'Microsoft.SystemCenter.VirtualMachineManager' -ErrorAction SilentlyContinue ";
    private static final String GET_HOSTS_SCRIPT = "getHostedHosts.ps1";
    private static final String GET_VMM_HOSTED_VMS_PS_SCRIPT = "getVMMHostedVMs.ps1";
    // The hosting computer system as the first Name record, then one Name record per VM
    private static final String GET_HYPERV_VMS_PS_SCRIPT = "getHyperVVMs.ps1";

    /**
     * Selects the host's own Msvm_ComputerSystem; getHostingSystem uses the first match.
     */
    private static final String HOSTING_QUERY = "select * from Msvm_ComputerSystem where Caption ='Hosting Computer System'";

    private QueryObject queryObject = null;
    /**
     * discover overwrites this from the service manager on every call, so the setter only matters
     * for direct calls to the VM methods.
     */
    private boolean psAvailable = false;
    /**
     * When true, lookupIP returns "" without a DNS query. Hosts then keep only their reported
     * addresses, and VMs get no IP.
     */
    private boolean bypassNSLookup = false;
    /**
     * When false, the System Center path skips the VM script, the PowerShell host script gets
     * listVMs=False, and discoverHostJI adds no VMs. getVirtualMachinesJI itself does not check
     * this flag.
     */
    private boolean vmCollectEnabled = true;

    public void setQueryObject(QueryObject qo)
    {
        this.queryObject = qo;
    }

    public void setPsAvailable(boolean psAvailable)
    {
        this.psAvailable = psAvailable;
    }

    public void setBypassNSLookup(boolean bypassNSLookup)
    {
        this.bypassNSLookup = bypassNSLookup;
    }

    public void setVmCollectEnabled(boolean vmCollectEnabled)
    {
        this.vmCollectEnabled = vmCollectEnabled;
    }

    @Override
    public VirtualObject discover(QueryWrapper qw) throws VsiException
    {
        VirtualObject vo = null;
        // Replaced on every call, so every helper below uses this wrapper's address and port for
        // scripts, queries and systemIds.
        queryObject = qw.getQueryObject();
        Trace.logInfo(TRACE_CONTEXT + "discover", "User: " + queryObject.getUserName() + " IpAddr:" + queryObject.getAddress() + " Port:" + queryObject.getPort() + " Object Type: " + queryObject.getObjectType() + " Object Id: " + queryObject.getObjectId());
        try
        {
            HyperVServiceManager hvsm = (HyperVServiceManager) qw.getServiceManager();
            psAvailable = hvsm.isPSAvailable();
            int systemType = getSystemType(queryObject);
            if (systemType == VSIConstantsInterface.MICROSOFT_SYSTEM_CENTER)
            {
                vo = discoverVMM();
            }
            else if (systemType == VSIConstantsInterface.MICROSOFT_HYPERV)
            {
                // A null uuid asks the PowerShell script for every VM. The j-Interop path needs
                // both the virtualization and the CIMV2 services.
                vo = psAvailable ? discoverHostPS(null, hvsm.getLocale()) : discoverHostJI(hvsm.getVirtualizationServices(), hvsm.getCIMServices());
            }
            else
            {
                // vo stays null, so discover returns null for any other system type instead of
                // throwing.
                Trace.logInfo(TRACE_CONTEXT + "discover", "Invalid object type");
            }
        }
        catch (VsiException vsie)
        {
            Trace.logError(TRACE_CONTEXT + "discover", "Failed discovery.  Error: " + vsie.toString());
            // A VsiException is rethrown unchanged so its error code survives. Any other
            // exception, including a NumberFormatException from a bad VMCount, is wrapped below
            // with VSI_DISCOVER_GENERAL_FAILURE.
            throw vsie;
        }
        catch (Exception e)
        {
            Trace.logError(TRACE_CONTEXT + "discover", "Failed discovery.  Error: " + e.toString());
            throw new VsiException("Discover failed. Exception: " + e.toString(), VSIConstantsInterface.VSI_DISCOVER_GENERAL_FAILURE);
        }
        return vo;
    }

    /**
     * Every virtual machine of the Hyper-V host at the query object's address.
     */
    public ArrayList<VirtualMachine> discoverVirtualMachines(IJIDispatch virtualizationServices, HyperVServiceManager sm) throws JIException, VsiException
    {
        return getVirtualMachines(virtualizationServices, null, sm);
    }

    /**
     * The virtual machine whose GUID is uuid, as a list of at most one.
     */
    public ArrayList<VirtualMachine> discoverAVirtualMachine(IJIDispatch virtualizationServices, String uuid, HyperVServiceManager sm) throws JIException, VsiException
    {
        return getVirtualMachines(virtualizationServices, uuid, sm);
    }

    /**
     * The PowerShell branch runs the whole host script and copies the host's VMs into a new list,
     * ignoring virtualizationServices. The j-Interop branch first fetches the hosting system so
     * its Name can be excluded from, or matched against, the VM query.
     */
    private ArrayList<VirtualMachine> getVirtualMachines(IJIDispatch virtualizationServices, String uuid, HyperVServiceManager sm) throws JIException, VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "getVirtualMachines", "Discovering " + (uuid == null ? "all VMs" : "VM " + uuid) + " at " + queryObject.getAddress() + (psAvailable ? " using PowerShell" : " using j-interop"));
        if (psAvailable)
        {
            return new ArrayList<VirtualMachine>(discoverHostPS(uuid, sm.getLocale()).getVirtualMachines());
        }
        return getVirtualMachinesJI(virtualizationServices, getHostingSystem(virtualizationServices), uuid);
    }

    // Falls back to the object type when no reference type is set
    private int getSystemType(QueryObject qo)
    {
        // For example, a reference type of 300 with object type 302 gives 300, while reference
        // type 0 with object type 301 gives 301.
        int referenceType = qo.getReferenceType();
        if (referenceType == 0)
        {
            referenceType = qo.getObjectType();
        }
        return referenceType;
    }

    private String getSystemId()
    {
        return queryObject.getAddress() + ":" + queryObject.getPort();
    }

    private VirtualCenter discoverVMM() throws VsiException
    {
        String address = queryObject.getAddress();
        VirtualCenter vc = new VirtualCenter();
        vc.setName("System Center " + address);
        vc.setState("running");
        vc.setIP(address);
        vc.setType(VSIConstantsInterface.MICROSOFT_SYSTEM_CENTER);
        // The id changes with every discovery, since it comes from the clock. The virtual key
        // "vmm-" plus the address stays the same across discoveries.
        vc.setId(String.valueOf(System.currentTimeMillis()));
        vc.setSystemId(getSystemId());
        vc.setVirtualKey("vmm-" + address);

        // Title 0 records: one per managed host
        HashMap<String, HostSystem> hosts = new HashMap<String, HostSystem>();
        // The script output is split into a record at every Title key. Only records whose Title is
        // "0" describe managed hosts; the others are ignored.
        for (HashMap<String, Object> hostEntry : runScript(VMM_SNAPIN, GET_HOSTS_SCRIPT, null, null, "Title"))
        {
            if ("0".equals(value(hostEntry, "Title")))
            {
                String name = value(hostEntry, "Name");
                // VMM reports a healthy host's OverallState as OK
                String state = "OK".equalsIgnoreCase(value(hostEntry, "OverallState")) ? "2" : value(hostEntry, "OverallState");
                // The map is keyed by host name, so a later record with the same name replaces the
                // earlier one. The IP comes from a DNS lookup of that name.
                hosts.put(name, buildHostSystem(name, name, value(hostEntry, "OperatingSystem"), state, lookupIP(name)));
            }
        }
        // Host records holding VMCount and the indexed "<i> VMId", "<i> Name", ... of its VMs
        if (vmCollectEnabled)
        {
            for (HashMap<String, Object> vmEntry : runScript(VMM_SNAPIN, GET_VMM_HOSTED_VMS_PS_SCRIPT, null, null, "Host"))
            {
                String hostName = value(vmEntry, "Host");
                // Only hosts from the first script can take VMs. A record for any other host is
                // logged and skipped.
                HostSystem hs = hosts.get(hostName);
                if (hs == null)
                {
                    Trace.logInfo(TRACE_CONTEXT + "discoverVMM", "Host " + hostName + " is NOT in the hosts table");
                    continue;
                }
                // A missing VMCount gives "", so parseInt throws, and discover turns that into a
                // general discovery failure.
                int nVms = Integer.parseInt(value(vmEntry, "VMCount"));
                // With VMCount 2, the loop reads "0 VMId", "0 Name" and so on, then "1 VMId", "1
                // Name" and so on. A missing indexed key reads as "".
                for (int i = 0; i < nVms; i++)
                {
                    // The VMM host name is used as both the host key and the server name.
                    hs.addVirtualMachine(buildVirtualMachine(value(vmEntry, i + " VMId"), value(vmEntry, i + " Name"), value(vmEntry, i + " Description"), value(vmEntry, i + " Status"), value(vmEntry, i + " OSName"), value(vmEntry, i + " ComputerName"), hostName, hostName));
                }
            }
        }
        // Hosts are added only after all their VMs are attached. They come out in HashMap order,
        // so their order under the VirtualCenter is not fixed.
        for (HostSystem hs : hosts.values())
        {
            vc.addHostSystem(hs);
        }
        Trace.logInfo(TRACE_CONTEXT + "discoverVMM", "Found " + vc.hosts() + " hosts managed by " + address);
        return vc;
    }

    /**
     * PowerShell path: the first record is the hosting computer system, the others are its VMs (only
     * the one whose GUID is uuid when uuid is set; none when VM collection is disabled).
     */
    private HostSystem discoverHostPS(String uuid, String locale) throws VsiException
    {
        HashMap<String, String> scriptVars = new HashMap<String, String>();
        // Script variables are strings, so a null uuid is passed as "".
        scriptVars.put("vmId", uuid == null ? "" : uuid);
        scriptVars.put("listVMs", vmCollectEnabled ? "True" : "False");
        ArrayList<HashMap<String, Object>> records = runScript("", GET_HYPERV_VMS_PS_SCRIPT, locale, scriptVars, "Name");
        // With no records there is no host record, so the host cannot be built.
        if (records.size() == 0)
        {
            throw new VsiException("Discover failed. No Hyper-V host found at " + queryObject.getAddress(), VSIConstantsInterface.VSI_DISCOVER_GENERAL_FAILURE);
        }
        HashMap<String, Object> hostEntry = records.get(0);
        // The host's display name is its ElementName and its id and virtual key are its Name. Its
        // first IP is the query object's address, not a looked-up one.
        HostSystem hs = buildHostSystem(value(hostEntry, "ElementName"), value(hostEntry, "Name"), value(hostEntry, "Description"), value(hostEntry, "EnabledState"), queryObject.getAddress());
        hs.setDomainName(value(hostEntry, "Domain"));
        hs.setVersion(value(hostEntry, "Version"));
        addHostIPs(hs, Arrays.asList(value(hostEntry, "IPAddress").split(" ")));
        // The loop starts at 1 because record 0 is the host.
        for (int i = 1; i < records.size(); i++)
        {
            HashMap<String, Object> vmEntry = records.get(i);
            // The VM's Name becomes its id, ElementName its display name and FQDN its DNS name.
            // The host's name and id become its host key and server name.
            hs.addVirtualMachine(buildVirtualMachine(value(vmEntry, "Name"), value(vmEntry, "ElementName"), value(vmEntry, "Description"), value(vmEntry, "EnabledState"), value(vmEntry, "OSName"), value(vmEntry, "FQDN"), hs.getName(), hs.getID()));
        }
        return hs;
    }

    /**
     * j-Interop path: the hosting Msvm_ComputerSystem, host details from CIMV2, and its VMs.
     */
    private HostSystem discoverHostJI(IJIDispatch virtualizationServices, IJIDispatch cimServices) throws JIException, VsiException
    {
        Trace.logInfo(TRACE_CONTEXT + "discoverHostJI", "Discovering Hyper-V specific device. SystemId: " + getSystemId());
        IJIDispatch hostObject = getHostingSystem(virtualizationServices);
        HostSystem hs = buildHostSystem(HyperVPropertiesIntepreter.getWbemString(hostObject, "ElementName"), HyperVPropertiesIntepreter.getWbemString(hostObject, "Name"),
                HyperVPropertiesIntepreter.getWbemString(hostObject, "Description"), String.valueOf(HyperVPropertiesIntepreter.getWbemInt(hostObject, "EnabledState")), queryObject.getAddress());
        // A failure reading CIMV2 is only logged. The host is still returned, possibly without a
        // domain, a version or extra IPs.
        try
        {
            // If more than one instance is returned, the last one's Domain is kept; the same holds
            // for Version below.
            for (IJIDispatch cs : getWbemObjects(cimServices, "select * from Win32_ComputerSystem"))
            {
                hs.setDomainName(HyperVPropertiesIntepreter.getWbemString(cs, "Domain"));
            }
            for (IJIDispatch os : getWbemObjects(cimServices, "select * from Win32_OperatingSystem"))
            {
                hs.setVersion(HyperVPropertiesIntepreter.getWbemString(os, "Version"));
            }
            for (IJIDispatch nic : getWbemObjects(cimServices, "select IPAddress from Win32_NetworkAdapterConfiguration where IPEnabled = TRUE"))
            {
                addHostIPs(hs, getWbemStrings(nic, "IPAddress"));
            }
        }
        catch (Exception ex)
        {
            Trace.logError(TRACE_CONTEXT + "discoverHostJI", "Error reading host details from CIMV2.  Exception: " + ex.toString());
        }
        if (vmCollectEnabled)
        {
            for (VirtualMachine vm : getVirtualMachinesJI(virtualizationServices, hostObject, null))
            {
                hs.addVirtualMachine(vm);
            }
        }
        return hs;
    }

    private IJIDispatch getHostingSystem(IJIDispatch virtualizationServices) throws JIException, VsiException
    {
        // When there is more than one match, the first is used.
        ArrayList<IJIDispatch> hosts = getWbemObjects(virtualizationServices, HOSTING_QUERY);
        if (hosts.size() == 0)
        {
            throw new VsiException("Discover failed. No hosting computer system found at " + queryObject.getAddress(), VSIConstantsInterface.VSI_DISCOVER_GENERAL_FAILURE);
        }
        return hosts.get(0);
    }

    /**
     * The VMs are the Msvm_ComputerSystem instances other than the hosting one; guest OS and FQDN
     * come from each VM's Msvm_KvpExchangeComponent.
     */
    private ArrayList<VirtualMachine> getVirtualMachinesJI(IJIDispatch virtualizationServices, IJIDispatch hostObject, String uuid) throws JIException, VsiException
    {
        String hostName = HyperVPropertiesIntepreter.getWbemString(hostObject, "ElementName");
        String serverName = HyperVPropertiesIntepreter.getWbemString(hostObject, "Name");
        // With uuid null and serverName ABC, the query ends in "where Name <> 'ABC'", meaning
        // every system but the host. With a uuid, it ends in "where Name ='<uuid>'". The closing
        // quote is appended after the choice.
        String szQuery = "select * from Msvm_ComputerSystem where " + (uuid == null ? "Name <> '" + escapeWql(serverName) : "Name ='" + escapeWql(uuid)) + "'";
        ArrayList<VirtualMachine> vmList = new ArrayList<VirtualMachine>();
        for (IJIDispatch vmObject : getWbemObjects(virtualizationServices, szQuery))
        {
            String id = HyperVPropertiesIntepreter.getWbemString(vmObject, "Name");
            // Each VM costs one more KVP query. Missing items fall back to "" in the getOrDefault
            // calls below.
            HashMap<String, String> guestItems = getGuestItems(virtualizationServices, id);
            vmList.add(buildVirtualMachine(id, HyperVPropertiesIntepreter.getWbemString(vmObject, "ElementName"), HyperVPropertiesIntepreter.getWbemString(vmObject, "Description"),
                    String.valueOf(HyperVPropertiesIntepreter.getWbemInt(vmObject, "EnabledState")), guestItems.getOrDefault("OSName", ""), guestItems.getOrDefault("FullyQualifiedDomainName", ""), hostName, serverName));
        }
        return vmList;
    }

    // Name/Data pairs of the Msvm_KvpExchangeDataItem XML instances in GuestIntrinsicExchangeItems
    private HashMap<String, String> getGuestItems(IJIDispatch virtualizationServices, String vmId)
    {
        // A failure is logged, and the items read before it are still returned, so this method
        // never throws.
        HashMap<String, String> items = new HashMap<String, String>();
        try
        {
            XPath xpath = XPathFactory.newInstance().newXPath();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // A DOCTYPE declaration in an item makes its parse throw, which ends the reading
            // through the catch below.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            for (IJIDispatch kvp : getWbemObjects(virtualizationServices, "select * from Msvm_KvpExchangeComponent where SystemName ='" + escapeWql(vmId) + "'"))
            {
                for (String item : getWbemStrings(kvp, "GuestIntrinsicExchangeItems"))
                {
                    Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(item)));
                    // Each item gives one entry: its Name property is the key and its Data
                    // property the value. A later item with the same Name replaces an earlier one.
                    items.put(xpath.evaluate("/INSTANCE/PROPERTY[@NAME='Name']/VALUE", doc), xpath.evaluate("/INSTANCE/PROPERTY[@NAME='Data']/VALUE", doc));
                }
            }
        }
        catch (Exception ex)
        {
            Trace.logError(TRACE_CONTEXT + "getGuestItems", "Error reading Msvm_KvpExchangeComponent of " + vmId + ".  Exception: " + ex.toString());
        }
        return items;
    }

    private HostSystem buildHostSystem(String name, String id, String description, String state, String ip)
    {
        HostSystem hs = new HostSystem();
        // An empty name falls back to the IP, so the host always has a display name when an
        // address is known.
        hs.setName(name.equals("") ? ip : name);
        hs.setId(id);
        hs.setVirtualKey(id);
        hs.setDescription(description);
        // The state string is mapped here; for example, "2" gives connected and "3" gives
        // disconnected.
        hs.setState(HyperVPropertiesIntepreter.interpretHostStateInfo(state));
        hs.setType(VSIConstantsInterface.MICROSOFT_HYPERV);
        hs.setSystemId(getSystemId());
        hs.setIP(ip);
        addHostIPs(hs, Arrays.asList(ip));
        Trace.logInfo(TRACE_CONTEXT + "buildHostSystem", "Built host system " + hs.getName() + " with IP: " + ip + " with connected state " + hs.getState());
        return hs;
    }

    private void addHostIPs(HostSystem hs, List<String> ips)
    {
        for (String ip : ips)
        {
            if (!(ip == null || ip.equals("") || ip.equals("0.0.0.0")))
            {
                hs.addIP(ip);
            }
        }
    }

    private VirtualMachine buildVirtualMachine(String id, String name, String description, String state, String osName, String dnsName, String hostName, String serverName) throws VsiException
    {
        VirtualMachine vm = new VirtualMachine();
        vm.setId(id);
        vm.setVirtualKey(id);
        vm.setSystemId(getSystemId());
        vm.setType(VSIConstantsInterface.MICROSOFT_VIRTUAL_MACHINE);
        vm.setName(name);
        vm.setDescription(description);
        // For example, "2" gives poweredOn, "32768" gives suspended and "3" gives poweredOff.
        vm.setState(HyperVPropertiesIntepreter.interpretVmStateInfo(state));
        vm.setGuestName(osName);
        vm.setGuestId(HyperVPropertiesIntepreter.getGuestInfo(osName));
        vm.setDNSName(dnsName);
        vm.setHostKey(hostName);
        vm.setServerName(serverName);
        // The IP is looked up from the DNS name. An empty result, such as an empty FQDN or a
        // bypassed lookup, leaves the VM without an IP.
        String ip = lookupIP(dnsName);
        if (!ip.equals(""))
        {
            vm.setIP(ip);
            vm.addIP(ip);
        }
        return vm;
    }

    // DNS lookup of name, skipped for an empty name or when NS lookup is bypassed
    private String lookupIP(String name) throws VsiException
    {
        return (bypassNSLookup || name.equals("")) ? "" : HyperVPropertiesIntepreter.getIPInfo(name);
    }

    /**
     * Runs a script from the psScripts folder of locale (prefix goes in front of it) against the
     * query object's address and splits its Key=Value output into records by sectionKey.
     */
    private ArrayList<HashMap<String, Object>> runScript(String prefix, String scriptName, String locale, HashMap<String, String> scriptVars, String sectionKey) throws VsiException
    {
        PSUtils psUtils = new PSUtils();
        StringBuilder script = new StringBuilder(prefix).append(psUtils.getPSScript(scriptName, locale));
        // A map passed in by the caller is changed in place, because computer is added to that
        // same map.
        HashMap<String, String> vars = (scriptVars == null) ? new HashMap<String, String>() : scriptVars;
        vars.put("computer", queryObject.getAddress());
        String results = psUtils.executePowerShell(queryObject, script.toString(), vars, locale);
        // Any non-zero exit fails the discovery. The exception carries the exit value and the last
        // error messages.
        if (psUtils.getExecutionExitValue() != 0)
        {
            throw new VsiException("Discover failed. " + scriptName + " exited with " + psUtils.getExecutionExitValue() + ". " + psUtils.getLastErrorMessages(), VSIConstantsInterface.VSI_DISCOVER_GENERAL_FAILURE);
        }
        return psUtils.processData(results, sectionKey, "=");
    }

    private static String value(HashMap<String, Object> entry, String key)
    {
        Object value = entry.get(key);
        // A missing key reads as "", so callers never see null. A missing VMCount still fails,
        // because parseInt rejects "".
        return (value == null) ? "" : value.toString();
    }

    // escape the value so it cannot break out of the WQL string literal
    private static String escapeWql(String value)
    {
        // Backslashes are doubled before quotes get their backslash; the reverse order would
        // double that new backslash too. For example, O'Brien becomes O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private static ArrayList<IJIDispatch> getWbemObjects(IJIDispatch services, String szQuery) throws JIException
    {
        ArrayList<IJIDispatch> objects = new ArrayList<IJIDispatch>();
        IJIDispatch wbemObjectSet_dispatch = HyperVPropertiesIntepreter.getWbemObj(services, szQuery);
        IJIEnumVariant enumVARIANT = HyperVPropertiesIntepreter.getEnumVariant(wbemObjectSet_dispatch);
        // The loop reads exactly Count items. Each next(1) yields a JIArray holding one variant,
        // which is narrowed to a dispatch.
        int count = wbemObjectSet_dispatch.get("Count").getObjectAsInt();
        for (int i = 0; i < count; i++)
        {
            Object[] enumValues = enumVARIANT.next(1);
            Object[] enumArrayObj = (Object[]) ((JIArray) enumValues[0]).getArrayInstance();
            objects.add((IJIDispatch) JIObjectFactory.narrowObject(((JIVariant) enumArrayObj[0]).getObjectAsComObject()));
        }
        return objects;
    }

    // An array property (null gives an empty list)
    private static ArrayList<String> getWbemStrings(IJIDispatch wbemObject, String property) throws JIException
    {
        ArrayList<String> values = new ArrayList<String>();
        JIVariant variant = wbemObject.get(property);
        // A null property gives an empty list, so callers can loop over the result without a
        // check.
        if (!variant.isNull())
        {
            for (JIVariant value : (JIVariant[]) variant.getObjectAsArray().getArrayInstance())
            {
                values.add(value.getObjectAsString().getString());
            }
        }
        return values;
    }
}
