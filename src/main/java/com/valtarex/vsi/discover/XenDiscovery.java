/*
 * Discovers a Xen pool by fetching every host, VM, PIF and guest-metrics record over the service
 * manager's connection, then builds a XenServer whose master is the host whose address equals the
 * queried address. Each other host becomes a HostSystem holding the VMs resident on it.
 * getResidentVMs removes claimed VMs, templates and control domains from the shared VM map, and
 * the master is built last from whatever VMs remain. Any exception during this is logged and
 * rethrown as a VsiException with the general discovery failure code.
 */
package com.valtarex.vsi.discover;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.HostSystem;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VirtualMachine;
import com.valtarex.vsi.common.VirtualObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.common.XenServer;
import com.valtarex.vsi.common.XenServiceManager;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.PIF;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VM;
import com.xensource.xenapi.VMGuestMetrics;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class XenDiscovery extends Discovery {
    private static final String TRACE_CONTEXT = "XenDiscovery::";

    /**
     * Discovers the Xen server at the queried address together with its hosts and VMs.
     *
     * @param qw query wrapper holding the query object and service manager
     * @return the discovered Xen server
     * @throws VsiException if discovery fails
     */
    @Override
    public VirtualObject discover(QueryWrapper qw) throws VsiException {

        VirtualObject vo = null;
        HostSystem host = null;

        QueryObject qo = qw.getQueryObject();

        Trace.logInfo("XenDiscovery::discover",
                "User: " + qo.getUserName() + " IpAddr:" + qo.getAddress() + " Port:" + qo.getPort() + " Object Type: " + qo.getObjectType()
                        + " Object Id: " + qo.getObjectId());

        XenServiceManager xsm = (XenServiceManager) qw.getServiceManager();

        XenServer xs = null;

        try {

            String systemId = qo.getAddress() + ":" + qo.getPort();

            Trace.logInfo("XenDiscovery::discover", "Discovering Xen specific device. SystemId: " + systemId);

            Connection xenConnection = xsm.getConnection();

            // Each record set is fetched once and passed to the helpers; the vms map is later
            // modified by getResidentVMs, so its contents shrink as hosts are processed.
            Map<Host, Host.Record> hosts = Host.getAllRecords(xenConnection);
            Map<VM, VM.Record> vms = VM.getAllRecords(xenConnection);
            Map<PIF, PIF.Record> pifs = PIF.getAllRecords(xenConnection);
            Map<VMGuestMetrics, VMGuestMetrics.Record> vmMetrics = VMGuestMetrics.getAllRecords(xenConnection);

            // A null result means no host reports the queried address; szMasterId is then null,
            // every host is treated as a slave, and no master HostSystem is built.
            Host.Record masterHostRecord = getHostRecord(qo.getAddress(), hosts);
            String szMasterId = (masterHostRecord != null) ? masterHostRecord.uuid : null;

            xs = new XenServer();

            xs.setMasterId(szMasterId);
            xs.setIP(qo.getAddress());
            xs.setState("running");
            xs.setVirtualKey("xen-" + qo.getAddress());
            xs.setSystemId(systemId);
            xs.setType(VSIConstantsInterface.XEN_SERVER);

            //populate other xen server attribs
            if (masterHostRecord != null) {
                xs.setName(masterHostRecord.nameLabel);
                xs.setDescription(masterHostRecord.nameDescription);
                xs.setId(masterHostRecord.uuid);
                // The server version is the "product_version" entry of the master's software
                // version map.
                xs.setVersion((String) masterHostRecord.softwareVersion.get("product_version"));
            }

            //populate each host in this server
            Trace.logInfo("XenDiscovery::", "::discover() Discovering Xen specific device from " + hosts.size() + " slave servers reported by SystemId: " + systemId);

            Iterator it = hosts.keySet().iterator();
            while (it.hasNext()) {

                Host host1 = (Host) it.next();
                host = null;

                Host.Record hostRecord = hosts.get(host1);
                if (hostRecord != null) {
                    // The master is skipped here so it is built exactly once, after all slaves
                    // have claimed their VMs.
                    if (!hostRecord.uuid.equals(szMasterId)) {

                        // Create the Host system for each host
                        host = buildHostSystem(systemId, szMasterId, hostRecord, pifs);

                        // Add VMs belonging to the current host system to the vm list
                        Iterator itVm = (getResidentVMs(host1, vms)).iterator();
                        while (itVm.hasNext()) {
                            VM.Record vmRec = (VM.Record) itVm.next();
                            // Each VM's virtual key is its uuid and its host key is the owning
                            // host's name label.
                            VirtualMachine vmObj = buildVirtualMachine(systemId, vmRec.uuid, hostRecord.nameLabel, vmRec, vmMetrics);
                            host.addVirtualMachine(vmObj);
                        }
                        Trace.logInfo("XenDiscovery::", "::discover() found " + host.virtualMachines() + " VMs for host " + host.getName() + " with IP: " + host.getIP() + " from a total " + vms.size() + " reported by the master.");
                        //add the host system to the xen server
                        xs.addHostSystem(host);
                    }
                }
            }

            // This block must run after the slave loop: the master receives every VM left in vms,
            // i.e. those resident on it and those whose residentOn matches no slave host.
            if (masterHostRecord != null) {

                // VMs not claimed by any slave host are attributed to the master
                HostSystem hostMaster = buildHostSystem(systemId, szMasterId, masterHostRecord, pifs);
                Iterator itMasterVm = vms.values().iterator();

                while (itMasterVm.hasNext()) {
                    VM.Record vmMasterRec = (VM.Record) itMasterVm.next();
                    // Templates and control domains are filtered again here because they remain in
                    // vms when no slave host ran getResidentVMs.
                    if (isTemplateOrDomain(vmMasterRec))
                        continue;
                    VirtualMachine vmMasterObj = buildVirtualMachine(systemId, vmMasterRec.uuid, masterHostRecord.nameLabel, vmMasterRec, vmMetrics);
                    hostMaster.addVirtualMachine(vmMasterObj);
                }
                Trace.logInfo("XenDiscovery::", "::discover() found " + hostMaster.virtualMachines() + " VMs for Master host " + hostMaster.getName() + " with IP: " + hostMaster.getIP() + " from a total " + vms.size() + " reported by the master.");
                //add the host system to the xen server
                xs.addHostSystem(hostMaster);
            }

        } catch (Exception e) {
            // Catches every exception, including runtime ones from the helpers, so callers only
            // ever see VsiException.
            Trace.logError("XenDiscovery::discover", "Failed discovery.  Error: " + e.toString());
            throw new VsiException("Discover failed. Exception: " + e.toString(), VSIConstantsInterface.VSI_DISCOVER_GENERAL_FAILURE);
        }
        vo = xs;
        return vo;
    }


    // Check if a VM or Dom0 is a template or Control domain to delete them from the list
    private boolean isTemplateOrDomain(VM.Record record) {

        // Returns true when the record is a template, a control domain, or both.
        boolean bRetVal = false;

        // Don't add any templates to the list
        if (record.isATemplate || record.isControlDomain) {
            bRetVal = true;
        }

        return bRetVal;
    }


    /**
     * Returns the records of non-template, non-control-domain VMs resident on the given host, and
     * as a side effect removes those VMs and all templates and control domains from the caller's
     * map.
     */
    private Set<VM.Record> getResidentVMs(Host host, Map<VM, VM.Record> vms) {


        HashSet<VM.Record> residentVMs = new HashSet<VM.Record>();

        // Iterating over a copy of the key set lets vms.remove run inside the loop without a
        // ConcurrentModificationException.
        HashSet<VM> keys = new HashSet<VM>(vms.keySet());
        Iterator it = keys.iterator();

        while (it.hasNext()) {
            VM vm = (VM) it.next();
            VM.Record vmRecord = (VM.Record) vms.get(vm);

            // Remove any templates or control domain (dom0) from the list
            if (isTemplateOrDomain(vmRecord)) {
                vms.remove(vm); // Don't track templates
                continue;
            } // Don't add domain VMs to the list

            // Remove all VMs belonging to current host (residentOn) from vms and into the new set
            if (host.equals(vmRecord.residentOn)) {
                // A VM resident on another host stays in vms so a later host, or the master, can
                // claim it.
                residentVMs.add(vmRecord);
                vms.remove(vm);
            }
        }

        return residentVMs;
    }

    /**
     * Builds a VirtualMachine from the VM record, adding OS and IP details only when the VM's
     * guest metrics object is present in vmMetrics.
     */
    private VirtualMachine buildVirtualMachine(String systemId, String vmKey, String hostName, VM.Record vmRecord, Map<VMGuestMetrics, VMGuestMetrics.Record> vmMetrics) {

        VirtualMachine vm = new VirtualMachine();

        vm.setId(vmRecord.uuid);
        vm.setVirtualKey(vmKey);
        vm.setSystemId(systemId);
        vm.setType(VSIConstantsInterface.XEN_VIRTUAL_MACHINE);
        vm.setHostKey(hostName);
        // Guest name and id start as empty strings so they are never left unset when no guest
        // metrics are found.
        vm.setGuestName(""); // initialize value to ""
        vm.setGuestId(""); // initialize value to ""

        VMGuestMetrics vmGuestMetrics = vmRecord.guestMetrics;

        VMGuestMetrics.Record guestRecord = null;

        // Without a matching metrics record the guest fields keep their defaults and no IP is set.
        if (vmMetrics.containsKey(vmGuestMetrics)) {
            guestRecord = (VMGuestMetrics.Record) vmMetrics.get(vmGuestMetrics);

            Map osInfo = guestRecord.osVersion;
            // The guest id comes from the "distro" entry of the guest OS version map.
            if (osInfo.containsKey("distro")) {
                vm.setGuestId((String) osInfo.get("distro"));
            }

            Map record = guestRecord.osVersion;
            // The guest name is read only from a non-empty OS version map; if that map lacks
            // "name", the guest name becomes null.
            if ((record != null) && (record.size() > 0))
                vm.setGuestName((String) record.get("name"));

            vm.setIP("");
            // the guest IP address is reported in the guest metrics networks map
            Map<String, String> networks = guestRecord.networks;
            if (networks != null) {
                // Only the "0/ip" entry of the guest networks map is used; an empty or missing
                // value leaves the IP as "".
                String szIp = networks.get("0/ip");
                if (szIp != null && !szIp.equals("")) {
                    vm.setIP(szIp);
                    vm.addIP(szIp);
                }
            }
        }
        if (vmRecord != null) {
            vm.setDescription(vmRecord.nameDescription);
            vm.setName(vmRecord.nameLabel);
            // The numeric user version is stored as its decimal string, e.g. 1 becomes "1".
            vm.setVersion(new Long(vmRecord.userVersion).toString());
            // PAUSED and SUSPENDED map to "suspended", RUNNING to "poweredOn", and every other
            // power state to "poweredOff".
            if ((vmRecord.powerState == Types.VmPowerState.PAUSED) || (vmRecord.powerState == Types.VmPowerState.SUSPENDED)) {
                vm.setState("suspended");
            } else if (vmRecord.powerState == Types.VmPowerState.RUNNING) {
                vm.setState("poweredOn");
            } else {
                vm.setState("poweredOff");
            }
        }

        return vm;

    }


    /**
     * Builds a HostSystem whose primary IP is the host's address, with each PIF IP added to its IP
     * list; it is marked master when its uuid equals szMasterId.
     */
    private HostSystem buildHostSystem(String systemId, String szMasterId, Host.Record hostRecord, Map<PIF, PIF.Record> pifs) {

        HostSystem hs = new HostSystem();
        String ip = hostRecord.address;
        String name = hostRecord.nameLabel;

        // A host with a null or empty name label is named by its IP; the virtual key below still
        // uses the raw label.
        if (name == null || name.equalsIgnoreCase(""))
            name = ip;
        Trace.logInfo("XenDiscovery::", "::buildHostSystem() building host system for host:" + name + " with IP: " + ip);

        hs.setIP(ip);
        hs.addIP(ip);
        Set sPifs = hostRecord.PIFs;
        Iterator it = sPifs.iterator();
        while (it.hasNext()) {
            PIF tPif = (PIF) it.next();
            // Each PIF listed by the host is looked up in the pool-wide PIF map fetched once in
            // discover.
            PIF.Record pifRecord = (PIF.Record) pifs.get(tPif);
            String ipAddr = pifRecord.IP;
            if (!(ipAddr == null || ipAddr.equals("") || ipAddr.equals("0.0.0.0")))
                hs.addIP(ipAddr);
        }

        hs.setName(name);
        hs.setSystemId(systemId);
        hs.setType(VSIConstantsInterface.XEN_SERVER);

        //populate other host system attribs
        hs.setDescription(hostRecord.nameDescription);
        hs.setId(hostRecord.uuid);
        hs.setVersion((String) hostRecord.softwareVersion.get("product_version"));
        hs.setDomainName(hostRecord.hostname);
        // The state depends only on the host's enabled flag: enabled gives "connected", otherwise
        // "disconnected".
        if (hostRecord.enabled) {
            hs.setState("connected");
        } else {
            hs.setState("disconnected");
        }
        hs.setVirtualKey(hostRecord.nameLabel);

        //determine if this system is the master in the physical server
        if (hostRecord.uuid.equals(szMasterId)) {
            hs.setMaster(true);
        }

        Trace.logInfo("XenDiscovery::", "::buildHostSystem() built host system for host:" + name + " with IP: " + ip + " with connected state " + hs.getState());
        return hs;
    }


    /**
     * Returns the first host record whose address exactly equals ipAddress, or null when either
     * argument is null or no host matches; with several matches, the map's iteration order decides
     * which is returned.
     */
    private Host.Record getHostRecord(String ipAddress, Map<Host, Host.Record> hosts) {
        Host.Record retVal = null;

        if ((hosts != null) && (ipAddress != null)) {
            Iterator iterator = hosts.values().iterator();
            while (iterator.hasNext()) {
                Host.Record hostRecord = (Host.Record) iterator.next();
                if (ipAddress.equals(hostRecord.address)) {
                    retVal = hostRecord;
                    break;
                }
            }
        }

        return retVal;
    }


    private String getHostId(Host.Record record) {
        return record.uuid;
    }

}
