// Stand-in vCenter Server / ESX host agent, in process: it registers itself at a host and port with
// VimServiceLocator.register and answers the VimPortType calls the library makes from an inventory
// built through its own small public API below (datacenters, clusters, compute resources, resource
// pools, hosts, VMs, datastores, networks, roles and privileges, licences, alarms). The property
// collector, the history collectors, the filters and the operations (StandInCollector) work on that
// inventory; operations change it, run as tasks and post events.
package standin.vcenter;

import com.vmware.vim25.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Answers every call whether or not a session is logged in, where vCenter refuses most calls made
 * outside a session with NotAuthenticated; only one user name and password are known.
 */
public class StandInVCenter extends StandInCollector implements VimPortType {
    /** Task description ids and labels, as the task manager describes them. */
    static final String[][] TASKS = { { "VirtualMachine.powerOn", "Power On virtual machine" },
            { "VirtualMachine.powerOff", "Power Off virtual machine" }, { "VirtualMachine.suspend", "Suspend virtual machine" },
            { "VirtualMachine.reset", "Reset virtual machine" }, { "VirtualMachine.reconfigure", "Reconfigure virtual machine" },
            { "HostSystem.reboot", "Reboot host" } };

    private final String user;
    private final String password;
    private final ServiceContent content = new ServiceContent();
    private final ManagedObject root;
    private final ManagedObject authorizationManager;
    private final List<Object[]> licenses = new ArrayList<Object[]>();
    private String licenseServer;
    private int sessions;
    private Calendar loginTime;
    private int tickets;

    /**
     * @param apiType "VirtualCenter" for a vCenter, "HostAgent" for an ESX host
     */
    public StandInVCenter(String apiType, String fullName, String version, String user, String password) {
        this.user = user;
        this.password = password;
        AboutInfo about = new AboutInfo();
        about.setApiType(apiType);
        about.setFullName(fullName);
        about.setVersion(version);
        content.setAbout(about);
        root = create("Folder", "group-d").set("name", "Datacenters");
        content.setRootFolder(root.getRef());
        content.setPropertyCollector(create("PropertyCollector", "propertyCollector").getRef());
        content.setSearchIndex(create("SearchIndex", "SearchIndex").getRef());
        content.setSessionManager(create("SessionManager", "SessionManager")
                .set("currentSession", (Supplier<Object>) this::currentSession).getRef());
        content.setEventManager(create("EventManager", "EventManager")
                .set("description.eventInfo", (Supplier<Object>) this::eventInfo).getRef());
        TaskDescription taskDescription = new TaskDescription();
        taskDescription.setMethodInfo(Arrays.stream(TASKS).map(t -> element(t[0], t[1], t[1])).toArray(ElementDescription[]::new));
        content.setTaskManager(create("TaskManager", "TaskManager").set("description", taskDescription).getRef());
        ManagedObject assignments = create("LicenseAssignmentManager", "LicenseAssignmentManager");
        content.setLicenseManager(create("LicenseManager", "LicenseManager")
                .set("licenseAssignmentManager", assignments.getRef()).getRef());
        authorizationManager = create("AuthorizationManager", "AuthorizationManager");
        content.setAuthorizationManager(authorizationManager.getRef());
    }

    // ---- inventory API -------------------------------------------------------------------------

    public void register(String host, int port) {
        VimServiceLocator.register(host, port, this);
    }

    public void unregister(String host, int port) {
        VimServiceLocator.unregister(host, port);
    }

    public synchronized ManagedObject addDatacenter(String name) {
        // A host agent has the one datacenter "ha-datacenter", which is also its reference's value.
        boolean hostAgent = "HostAgent".equals(content.getAbout().getApiType());
        // Only the vm and host folders are made, where a vCenter datacenter also has
        // datastoreFolder and networkFolder; datastores and networks added later get no folder as
        // parent here.
        ManagedObject dc = create("Datacenter", hostAgent ? "ha-datacenter" : "datacenter-").set("name", name).set("parent", root.getRef());
        dc.set("vmFolder", create("Folder", "group-v").set("name", "vm").set("parent", dc.getRef()).getRef());
        dc.set("hostFolder", create("Folder", "group-h").set("name", "host").set("parent", dc.getRef()).getRef());
        dc.set("datastore", new ManagedObjectReference[0]).set("network", new ManagedObjectReference[0]);
        link(root, "childEntity", dc);
        return dc;
    }

    public ManagedObject addCluster(ManagedObject dc, String name) {
        ManagedObject cluster = addComputeResource(dc, "ClusterComputeResource", "domain-c", name);
        cluster.set("configuration.dasConfig.enabled", Boolean.FALSE).set("configuration.drsConfig.enabled", Boolean.FALSE);
        return cluster.set("migrationHistory", new ClusterDrsMigration[0]);
    }

    public ManagedObject addComputeResource(ManagedObject dc, String name) {
        return addComputeResource(dc, "ComputeResource", "domain-s", name);
    }

    private synchronized ManagedObject addComputeResource(ManagedObject dc, String type, String prefix, String name) {
        ManagedObject cr = create(type, prefix).set("name", name).set("parent", dc.get("hostFolder"));
        cr.set("host", new ManagedObjectReference[0]).set("datastore", new ManagedObjectReference[0]);
        cr.set("network", new ManagedObjectReference[0]);
        cr.set("resourcePool", pool(cr, "Resources").getRef());
        cr.set("summary.numHosts", (Supplier<Object>) () -> hosts(cr).size());
        cr.set("summary.numCpuCores", (Supplier<Object>) () -> (int) sum(cr, "summary.hardware.numCpuCores"));
        cr.set("summary.totalCpu", (Supplier<Object>) () -> (int) hosts(cr).stream()
                .mapToLong(h -> number(h, "summary.hardware.cpuMhz") * number(h, "summary.hardware.numCpuCores")).sum());
        cr.set("summary.totalMemory", (Supplier<Object>) () -> sum(cr, "summary.hardware.memorySize"));
        link(get((ManagedObjectReference) dc.get("hostFolder")), "childEntity", cr);
        return cr;
    }

    /** A resource pool under a compute resource's root pool or under another pool. */
    public synchronized ManagedObject addResourcePool(ManagedObject parent, String name) {
        return pool(parent.getType().endsWith("ComputeResource") ? get((ManagedObjectReference) parent.get("resourcePool")) : parent, name);
    }

    private ManagedObject pool(ManagedObject parent, String name) {
        ManagedObject pool = create("ResourcePool", "resgroup-").set("name", name).set("parent", parent.getRef());
        pool.set("resourcePool", new ManagedObjectReference[0]).set("vm", new ManagedObjectReference[0]);
        if ("ResourcePool".equals(parent.getType())) {
            link(parent, "resourcePool", pool);
        }
        return pool;
    }

    /** A connected host in a compute resource or cluster, with one management vNIC at ip. */
    public synchronized ManagedObject addHost(ManagedObject computeResource, String name, String uuid, String ip) {
        ManagedObject host = create("HostSystem", "host-").set("name", name).set("parent", computeResource.getRef());
        host.set("hardware.systemInfo.uuid", uuid).set("config.network.dnsConfig.hostName", name);
        host.set("summary.config.product.name", "VMware ESXi").set("summary.config.product.fullName", "VMware ESXi 5.5.0 build-1331820");
        host.set("summary.config.product.version", "5.5.0").set("summary.config.product.productLineId", "embeddedEsx");
        host.set("config.product.name", "VMware ESXi");
        host.set("summary.runtime.connectionState", HostSystemConnectionState.connected);
        host.set("summary.runtime.inMaintenanceMode", Boolean.FALSE).set("capability.rebootSupported", Boolean.TRUE);
        host.set("runtime.bootTime", Calendar.getInstance()).set("configStatus", ManagedEntityStatus.green);
        HostIpConfig ipConfig = new HostIpConfig();
        ipConfig.setIpAddress(ip);
        HostVirtualNicSpec spec = new HostVirtualNicSpec();
        spec.setIp(ipConfig);
        host.add("config.network.vnic", HostVirtualNic.class, new HostVirtualNic()).setSpec(spec);
        host.set("config.autoStart.defaults.enabled", Boolean.FALSE).set("config.autoStart.defaults.stopAction", "PowerOff");
        host.set("config.autoStart.defaults.startDelay", 120).set("config.autoStart.defaults.stopDelay", 120);
        host.set("config.autoStart.powerInfo", new AutoStartPowerInfo[0]);
        host.set("configManager.networkSystem", create("HostNetworkSystem", "networkSystem-").getRef());
        host.set("vm", new ManagedObjectReference[0]).set("datastore", new ManagedObjectReference[0]);
        host.set("network", new ManagedObjectReference[0]);
        HostSystemResourceInfo system = resource("host/system", 0L, 10L);
        host.set("systemResources", resource("host", 0L, -1L, system, resource("host/vim", 0L, -1L)));
        link(computeResource, "host", host);
        return host;
    }

    /** The resource tree node with a cpu and memory reservation and limit (Long, -1 unlimited). */
    private static HostSystemResourceInfo resource(String key, Long reservation, Long limit, HostSystemResourceInfo... children) {
        HostSystemResourceInfo info = new HostSystemResourceInfo();
        info.setKey(key);
        info.setChild(children);
        ResourceConfigSpec config = new ResourceConfigSpec();
        config.setCpuAllocation(allocation(reservation, limit));
        config.setMemoryAllocation(allocation(reservation, limit));
        info.setConfig(config);
        return info;
    }

    private static ResourceAllocationInfo allocation(Long reservation, Long limit) {
        ResourceAllocationInfo allocation = new ResourceAllocationInfo();
        allocation.setReservation(reservation);
        allocation.setLimit(limit);
        allocation.setExpandableReservation(Boolean.FALSE);
        SharesInfo shares = new SharesInfo();
        shares.setShares(1000);
        allocation.setShares(shares);
        return allocation;
    }

    /** A VM on a host, in its datacenter's VM folder and its compute resource's root pool. */
    public synchronized ManagedObject addVm(ManagedObject host, String name, String uuid, VirtualMachinePowerState state) {
        ManagedObject dc = datacenterOf(host);
        ManagedObject vm = create("VirtualMachine", "vm-").set("name", name).set("parent", dc.get("vmFolder"));
        vm.set("summary.config.name", (Supplier<Object>) () -> vm.get("name")).set("summary.vm", vm.getRef());
        vm.set("config.name", (Supplier<Object>) () -> vm.get("name")).set("config.uuid", uuid).set("config.version", "vmx-08");
        vm.set("runtime.host", host.getRef()).set("summary.runtime.host", (Supplier<Object>) () -> vm.get("runtime.host"));
        vm.set("runtime.powerState", state).set("summary.runtime.powerState", (Supplier<Object>) () -> vm.get("runtime.powerState"));
        vm.set("summary.config.template", Boolean.FALSE).set("summary.runtime.numMksConnections", 0);
        vm.set("guest.toolsStatus", VirtualMachineToolsStatus.toolsOk);
        vm.set("network", new ManagedObjectReference[0]).set("datastore", new ManagedObjectReference[0]);
        vm.set("recentTask", new ManagedObjectReference[0]);
        ManagedObject pool = get((ManagedObjectReference) get((ManagedObjectReference) host.get("parent")).get("resourcePool"));
        vm.set("resourcePool", pool.getRef());
        link(pool, "vm", vm);
        link(host, "vm", vm);
        link(get((ManagedObjectReference) dc.get("vmFolder")), "childEntity", vm);
        return vm;
    }

    /** A datastore of the datacenter, mounted on the given hosts and holding the given VMs' files. */
    public synchronized ManagedObject addDatastore(ManagedObject dc, String name, DatastoreInfo info, long capacity, long free,
            ManagedObject... users) {
        ManagedObject ds = create("Datastore", "datastore-").set("name", name).set("summary.name", name).set("info", info);
        ds.set("summary.capacity", capacity).set("summary.freeSpace", free).set("summary.url", info.getUrl());
        ds.set("summary.type", info instanceof VmfsDatastoreInfo ? "VMFS" : info instanceof NasDatastoreInfo ? "NFS" : "local");
        ds.set("host", new ManagedObjectReference[0]).set("vm", new ManagedObjectReference[0]);
        link(dc, "datastore", ds);
        for (ManagedObject user : users) {
            link(ds, "HostSystem".equals(user.getType()) ? "host" : "vm", user);
            link(user, "datastore", ds);
            if ("VirtualMachine".equals(user.getType())) {
                VirtualMachineFileLayoutExFileInfo file = new VirtualMachineFileLayoutExFileInfo();
                file.setName("[" + name + "] " + user.get("name") + "/" + user.get("name") + ".vmx");
                user.add("layoutEx.file", VirtualMachineFileLayoutExFileInfo.class, file);
            }
        }
        return ds;
    }

    public static VmfsDatastoreInfo vmfs(String url, String version, int majorVersion, String diskName, int partition) {
        HostScsiDiskPartition extent = new HostScsiDiskPartition();
        extent.setDiskName(diskName);
        extent.setPartition(partition);
        HostVmfsVolume volume = new HostVmfsVolume();
        volume.setVersion(version);
        volume.setMajorVersion(majorVersion);
        volume.setBlockSizeMb(1);
        volume.setUuid(url.substring(url.lastIndexOf('/', url.length() - 2) + 1).replace("/", ""));
        volume.setExtent(new HostScsiDiskPartition[] { extent });
        VmfsDatastoreInfo info = new VmfsDatastoreInfo();
        info.setUrl(url);
        info.setVmfs(volume);
        return info;
    }

    public static NasDatastoreInfo nas(String url, String remoteHost, String remotePath) {
        HostNasVolume volume = new HostNasVolume();
        volume.setRemoteHost(remoteHost);
        volume.setRemotePath(remotePath);
        NasDatastoreInfo info = new NasDatastoreInfo();
        info.setUrl(url);
        info.setNas(volume);
        return info;
    }

    /** A network of the datacenter, used by the given hosts and VMs. */
    public synchronized ManagedObject addNetwork(ManagedObject dc, String name, ManagedObject... users) {
        ManagedObject network = create("Network", "network-").set("name", name).set("summary.name", name);
        link(dc, "network", network);
        for (ManagedObject user : users) {
            link(user, "network", network);
        }
        return network;
    }

    /** A physical NIC of the host; the host's network system hints at the subnet seen on it. */
    public synchronized void addPhysicalNic(ManagedObject host, String device, int speedMb, boolean duplex, String subnet) {
        PhysicalNic pnic = host.add("config.network.pnic", PhysicalNic.class, new PhysicalNic());
        pnic.setKey("key-vim.host.PhysicalNic-" + device);
        pnic.setDevice(device);
        PhysicalNicLinkInfo link = new PhysicalNicLinkInfo();
        link.setSpeedMb(speedMb);
        link.setDuplex(duplex);
        pnic.setLinkSpeed(link);
        PhysicalNicIpHint ipHint = new PhysicalNicIpHint();
        ipHint.setIpSubnet(subnet);
        PhysicalNicHintInfo hint = new PhysicalNicHintInfo();
        hint.setDevice(device);
        hint.setSubnet(new PhysicalNicIpHint[] { ipHint });
        get((ManagedObjectReference) host.get("configManager.networkSystem")).add("networkHint", PhysicalNicHintInfo.class, hint);
    }

    public synchronized void addVirtualSwitch(ManagedObject host, String name, int numPorts, String... pnicDevices) {
        HostVirtualSwitch vswitch = host.add("config.network.vswitch", HostVirtualSwitch.class, new HostVirtualSwitch());
        vswitch.setName(name);
        vswitch.setNumPorts(numPorts);
        vswitch.setPnic(Arrays.stream(pnicDevices).map(d -> "key-vim.host.PhysicalNic-" + d).toArray(String[]::new));
        vswitch.setPortgroup(new String[0]);
    }

    public synchronized void addPortGroup(ManagedObject host, String vswitchName, String name, int vlanId) {
        HostPortGroup group = host.add("config.network.portgroup", HostPortGroup.class, new HostPortGroup());
        group.setKey("key-vim.host.PortGroup-" + name);
        HostPortGroupSpec spec = new HostPortGroupSpec();
        spec.setName(name);
        spec.setVlanId(vlanId);
        group.setSpec(spec);
        for (HostVirtualSwitch vswitch : (HostVirtualSwitch[]) host.get("config.network.vswitch")) {
            if (vswitch.getName().equals(vswitchName)) {
                List<String> groups = new ArrayList<String>(Arrays.asList(vswitch.getPortgroup()));
                groups.add(group.getKey());
                vswitch.setPortgroup(groups.toArray(new String[0]));
            }
        }
    }

    /** A host bus adapter; an iSCSI one when iScsiName is given. */
    public synchronized void addHostBusAdapter(ManagedObject host, String device, String model, String iScsiName) {
        HostHostBusAdapter hba = iScsiName == null ? new HostHostBusAdapter() : new HostInternetScsiHba();
        hba.setDevice(device);
        hba.setModel(model);
        if (iScsiName != null) {
            ((HostInternetScsiHba) hba).setIScsiName(iScsiName);
        }
        host.add("config.storageDevice.hostBusAdapter", HostHostBusAdapter.class, hba);
    }

    /** A firewall rule, in the host's ruleset of that label (made on first use). */
    public synchronized void addFirewallRule(ManagedObject host, String label, boolean enabled, String protocol, int port,
            HostFirewallRuleDirection direction) {
        HostFirewallRuleset[] rulesets = (HostFirewallRuleset[]) host.get("config.firewall.ruleset");
        HostFirewallRuleset ruleset = rulesets == null ? null
                : Arrays.stream(rulesets).filter(r -> r.getLabel().equals(label)).findFirst().orElse(null);
        if (ruleset == null) {
            ruleset = host.add("config.firewall.ruleset", HostFirewallRuleset.class, new HostFirewallRuleset());
            ruleset.setLabel(label);
            ruleset.setRule(new HostFirewallRule[0]);
        }
        ruleset.setEnabled(enabled);
        HostFirewallRule rule = new HostFirewallRule();
        rule.setProtocol(protocol);
        rule.setPort(port);
        rule.setDirection(direction);
        List<HostFirewallRule> rules = new ArrayList<HostFirewallRule>(Arrays.asList(ruleset.getRule()));
        rules.add(rule);
        ruleset.setRule(rules.toArray(new HostFirewallRule[0]));
    }

    public synchronized void addVirtualDisk(ManagedObject vm, long capacityInKB) {
        VirtualDisk disk = new VirtualDisk();
        disk.setCapacityInKB(capacityInKB);
        vm.add("config.hardware.device", VirtualDevice.class, disk);
    }

    public synchronized void addGuestDisk(ManagedObject vm, String diskPath, long capacity, long freeSpace) {
        GuestDiskInfo disk = vm.add("guest.disk", GuestDiskInfo.class, new GuestDiskInfo());
        disk.setDiskPath(diskPath);
        disk.setCapacity(capacity);
        disk.setFreeSpace(freeSpace);
    }

    public synchronized void addGuestNic(ManagedObject vm, String network, String macAddress, boolean connected, String... ipAddress) {
        GuestNicInfo nic = vm.add("guest.net", GuestNicInfo.class, new GuestNicInfo());
        nic.setNetwork(network);
        nic.setMacAddress(macAddress);
        nic.setConnected(connected);
        nic.setIpAddress(ipAddress);
    }

    public synchronized void addPrivilege(String privId, String name, String groupName, String label, String summary) {
        AuthorizationPrivilege privilege = authorizationManager.add("privilegeList", AuthorizationPrivilege.class, new AuthorizationPrivilege());
        privilege.setPrivId(privId);
        privilege.setName(name);
        privilege.setPrivGroupName(groupName);
        authorizationManager.add("description.privilege", ElementDescription.class, element(privId, label, summary));
    }

    public synchronized void addRole(int roleId, String name, String label, String summary, boolean system, String... privileges) {
        AuthorizationRole role = authorizationManager.add("roleList", AuthorizationRole.class, new AuthorizationRole());
        role.setRoleId(roleId);
        role.setName(name);
        Description info = new Description();
        info.setLabel(label);
        info.setSummary(summary);
        role.setInfo(info);
        role.setSystem(system);
        role.setPrivilege(privileges);
    }

    /** A licensed feature of a host, or of the vCenter when host is null. */
    public synchronized void addLicense(ManagedObject host, String key, String name, int total, int available, int required) {
        licenses.add(new Object[] { host == null ? null : host.getRef(), key, name, total, available, required });
    }

    /** The licence server ("port@host") that serves the licences; none means a local licence file. */
    public synchronized void setLicenseServer(String licenseServer) {
        this.licenseServer = licenseServer;
    }

    /** An alarm defined on an entity. */
    public synchronized ManagedObject addAlarm(ManagedObject definedIn, String name, String description) {
        return create("Alarm", "alarm-").set("info.name", name).set("info.description", description).set("info.entity", definedIn.getRef());
    }

    /** Sets the state of an alarm on an entity: declared always, triggered when red or yellow. */
    public synchronized void setAlarmState(ManagedObject alarm, ManagedObject entity, ManagedEntityStatus status) {
        AlarmState state = new AlarmState();
        state.setAlarm(alarm.getRef());
        state.setEntity(entity.getRef());
        state.setOverallStatus(status);
        state.setTime(Calendar.getInstance());
        for (String path : new String[] { "declaredAlarmState", "triggeredAlarmState" }) {
            AlarmState[] old = (AlarmState[]) entity.get(path);
            List<AlarmState> states = new ArrayList<AlarmState>(old == null ? List.of() : Arrays.asList(old));
            states.removeIf(s -> s.getAlarm().equals(alarm.getRef()));
            if (path.startsWith("declared") || status == ManagedEntityStatus.red || status == ManagedEntityStatus.yellow) {
                states.add(state);
            }
            entity.set(path, states.toArray(new AlarmState[0]));
        }
    }

    /** Number of sessions logged in now. */
    public synchronized int getSessionCount() {
        return sessions;
    }

    private static ElementDescription element(String key, String label, String summary) {
        ElementDescription element = new ElementDescription();
        element.setKey(key);
        element.setLabel(label);
        element.setSummary(summary);
        return element;
    }

    private void link(ManagedObject parent, String path, ManagedObject child) {
        parent.add(path, ManagedObjectReference.class, child.getRef());
    }

    private List<ManagedObject> hosts(ManagedObject cr) {
        List<ManagedObject> hosts = new ArrayList<ManagedObject>();
        for (ManagedObjectReference ref : (ManagedObjectReference[]) cr.get("host")) {
            hosts.add(get(ref));
        }
        return hosts;
    }

    private long sum(ManagedObject cr, String path) {
        return hosts(cr).stream().mapToLong(h -> number(h, path)).sum();
    }

    private static long number(ManagedObject mo, String path) {
        Object value = mo.get(path);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private ManagedObject datacenterOf(ManagedObject mo) {
        while (mo != null && !"Datacenter".equals(mo.getType())) {
            mo = get((ManagedObjectReference) mo.get("parent"));
        }
        return mo;
    }

    // ---- sessions --------------------------------------------------------------------------------

    public ServiceContent retrieveServiceContent(ManagedObjectReference _this) {
        return content;
    }

    /**
     * The locale argument is ignored and the session always reports en, and the UserSession
     * carries no key, which vCenter sets on every session.
     */
    public synchronized UserSession login(ManagedObjectReference _this, String userName, String password, String locale)
            throws InvalidLogin {
        if (!user.equals(userName) || !this.password.equals(password)) {
            InvalidLogin fault = new InvalidLogin();
            fault.setFaultString("Cannot complete login due to an incorrect user name or password.");
            throw fault;
        }
        // Sessions are only counted, sharing the login time of the latest login; logout lowers the
        // count rather than ending the caller's session, so currentSession stays set while any
        // login remains.
        sessions++;
        loginTime = Calendar.getInstance();
        return currentSession();
    }

    public synchronized void logout(ManagedObjectReference _this) {
        sessions = Math.max(0, sessions - 1);
    }

    private synchronized UserSession currentSession() {
        if (sessions == 0) {
            return null;
        }
        UserSession session = new UserSession();
        session.setUserName(user);
        session.setFullName(user);
        session.setLocale("en");
        session.setLoginTime(loginTime);
        session.setLastActiveTime(Calendar.getInstance());
        return session;
    }

    public synchronized String acquireCloneTicket(ManagedObjectReference _this) {
        return "cst-" + user + "-" + (++tickets);
    }

    // ---- search ---------------------------------------------------------------------------------

    public synchronized ManagedObjectReference findByUuid(ManagedObjectReference _this, ManagedObjectReference datacenter,
            String uuid, boolean vmSearch, Boolean instanceUuid) {
        // The datacenter and instanceUuid arguments are ignored: the whole inventory is searched
        // and VMs always match on config.uuid, where vCenter limits the search to the datacenter
        // and uses the instance UUID when instanceUuid is true.
        String path = vmSearch ? "config.uuid" : "hardware.systemInfo.uuid";
        for (ManagedObject mo : objects.values()) {
            if (mo.getType().equals(vmSearch ? "VirtualMachine" : "HostSystem") && uuid != null && uuid.equals(mo.get(path))) {
                return mo.getRef();
            }
        }
        return null;
    }

    public synchronized ManagedObjectReference findChild(ManagedObjectReference _this, ManagedObjectReference entity, String name) {
        ManagedObject parent = get(entity);
        for (String path : new String[] { "childEntity", "vmFolder", "hostFolder", "host", "resourcePool" }) {
            for (ManagedObjectReference ref : refs(parent == null ? null : parent.get(path))) {
                if (name.equals(get(ref).get("name"))) {
                    return ref;
                }
            }
        }
        return null;
    }

    public synchronized PhysicalNicHintInfo[] queryNetworkHint(ManagedObjectReference _this, String[] device) {
        PhysicalNicHintInfo[] hints = (PhysicalNicHintInfo[]) get(_this).get("networkHint");
        List<String> devices = device == null ? List.of() : Arrays.asList(device);
        return hints == null ? new PhysicalNicHintInfo[0]
                : Arrays.stream(hints).filter(h -> devices.isEmpty() || devices.contains(h.getDevice())).toArray(PhysicalNicHintInfo[]::new);
    }

    // ---- licences -------------------------------------------------------------------------------

    /** The licences of a host (with the vCenter's, which its hosts use too), or the vCenter's own. */
    private List<Object[]> licensesOf(ManagedObjectReference host, boolean withVCenter) {
        List<Object[]> found = new ArrayList<Object[]>();
        for (Object[] license : licenses) {
            if (license[0] == null ? host == null || withVCenter : license[0].equals(host)) {
                found.add(license);
            }
        }
        return found;
    }

    private static LicenseFeatureInfo feature(Object[] license) {
        LicenseFeatureInfo feature = new LicenseFeatureInfo();
        feature.setKey((String) license[1]);
        feature.setFeatureName((String) license[2]);
        feature.setState(LicenseFeatureInfoState.enabled);
        return feature;
    }

    /**
     * Every feature is reported enabled and every reservation licensed, whatever the total and
     * available counts say.
     */
    public synchronized LicenseUsageInfo queryLicenseUsage(ManagedObjectReference _this, ManagedObjectReference host) {
        LicenseUsageInfo usage = new LicenseUsageInfo();
        usage.setSourceAvailable(true);
        LicenseServerSource server = new LicenseServerSource();
        server.setLicenseServer(licenseServer);
        usage.setSource(licenseServer == null ? new LocalLicenseSource() : server);
        List<Object[]> used = licensesOf(host, true);
        usage.setFeatureInfo(used.stream().map(StandInVCenter::feature).toArray(LicenseFeatureInfo[]::new));
        usage.setReservationInfo(used.stream().filter(l -> (Integer) l[5] > 0).map(l -> {
            LicenseReservationInfo reservation = new LicenseReservationInfo();
            reservation.setKey((String) l[1]);
            reservation.setRequired((Integer) l[5]);
            reservation.setState(LicenseReservationInfoState.licensed);
            return reservation;
        }).toArray(LicenseReservationInfo[]::new));
        return usage;
    }

    public synchronized LicenseAvailabilityInfo[] queryLicenseSourceAvailability(ManagedObjectReference _this,
            ManagedObjectReference host) {
        return licensesOf(host, false).stream().map(l -> {
            LicenseAvailabilityInfo availability = new LicenseAvailabilityInfo();
            availability.setFeature(feature(l));
            availability.setTotal((Integer) l[3]);
            availability.setAvailable((Integer) l[4]);
            return availability;
        }).toArray(LicenseAvailabilityInfo[]::new);
    }

    public synchronized LicenseAssignmentManagerLicenseAssignment[] queryAssignedLicenses(ManagedObjectReference _this,
            String entityId) {
        return licenses.stream().filter(l -> l[0] != null && ((ManagedObjectReference) l[0]).get_value().equals(entityId)).map(l -> {
            KeyValue feature = new KeyValue();
            feature.setKey((String) l[1]);
            feature.setValue((String) l[2]);
            KeyAnyValue property = new KeyAnyValue();
            property.setKey("feature");
            property.setValue(feature);
            LicenseManagerLicenseInfo info = new LicenseManagerLicenseInfo();
            info.setEditionKey((String) l[1]);
            info.setName((String) l[2]);
            info.setProperties(new KeyAnyValue[] { property });
            info.setTotal((Integer) l[3]);
            info.setUsed((Integer) l[3] - (Integer) l[4]);
            LicenseAssignmentManagerLicenseAssignment assignment = new LicenseAssignmentManagerLicenseAssignment();
            assignment.setAssignedLicense(info);
            return assignment;
        }).toArray(LicenseAssignmentManagerLicenseAssignment[]::new);
    }

    // ---- operations -----------------------------------------------------------------------------

    public ManagedObjectReference powerOnVM_Task(ManagedObjectReference _this, ManagedObjectReference host) throws RuntimeFault {
        // The host argument is ignored and the VM stays on its runtime.host, where vCenter powers
        // it on at the host given.
        return vmTask(_this, "VirtualMachine.powerOn", VirtualMachinePowerState.poweredOn, VmPoweredOnEvent::new, reason -> {
            VmFailedToPowerOnEvent event = new VmFailedToPowerOnEvent();
            event.setReason(reason);
            return event;
        }, VirtualMachinePowerState.poweredOff, VirtualMachinePowerState.suspended);
    }

    public ManagedObjectReference powerOffVM_Task(ManagedObjectReference _this) throws RuntimeFault {
        return vmTask(_this, "VirtualMachine.powerOff", VirtualMachinePowerState.poweredOff, VmPoweredOffEvent::new, reason -> {
            VmFailedToPowerOffEvent event = new VmFailedToPowerOffEvent();
            event.setReason(reason);
            return event;
        }, VirtualMachinePowerState.poweredOn, VirtualMachinePowerState.suspended);
    }

    public ManagedObjectReference suspendVM_Task(ManagedObjectReference _this) throws RuntimeFault {
        return vmTask(_this, "VirtualMachine.suspend", VirtualMachinePowerState.suspended, VmSuspendedEvent::new, reason -> {
            VmFailedToSuspendEvent event = new VmFailedToSuspendEvent();
            event.setReason(reason);
            return event;
        }, VirtualMachinePowerState.poweredOn);
    }

    public ManagedObjectReference resetVM_Task(ManagedObjectReference _this) throws RuntimeFault {
        return vmTask(_this, "VirtualMachine.reset", VirtualMachinePowerState.poweredOn, VmResettingEvent::new, reason -> {
            VmFailedToResetEvent event = new VmFailedToResetEvent();
            event.setReason(reason);
            return event;
        }, VirtualMachinePowerState.poweredOn);
    }

    /**
     * Only spec.name is applied; every other VirtualMachineConfigSpec field is ignored.
     */
    public synchronized ManagedObjectReference reconfigVM_Task(ManagedObjectReference _this, VirtualMachineConfigSpec spec)
            throws RuntimeFault {
        ManagedObject vm = entity(_this, "VirtualMachine");
        return task(vm, "VirtualMachine.reconfigure", () -> {
            if (spec.getName() != null) {
                vm.set("name", spec.getName());
            }
            return new VmReconfiguredEvent();
        }, null);
    }

    /**
     * Only runtime.bootTime changes and the host stays connected throughout, where a rebooting ESX
     * host drops its connection until it is back up.
     */
    public synchronized ManagedObjectReference rebootHost_Task(ManagedObjectReference _this, boolean force) throws RuntimeFault {
        ManagedObject host = entity(_this, "HostSystem");
        return task(host, "HostSystem.reboot", () -> {
            if (host.get("summary.runtime.connectionState") != HostSystemConnectionState.connected) {
                throw new IllegalStateException("The host is not connected.");
            }
            if (!force && !Boolean.TRUE.equals(host.get("summary.runtime.inMaintenanceMode"))) {
                throw new IllegalStateException("The host is not in maintenance mode.");
            }
            host.set("runtime.bootTime", Calendar.getInstance());
            return new HostConnectedEvent();
        }, null);
    }

    /** A VM power task: allowed from the given states, and only while the VM's host is connected. */
    private synchronized ManagedObjectReference vmTask(ManagedObjectReference ref, String descriptionId, VirtualMachinePowerState to,
            Supplier<Event> done, Function<LocalizedMethodFault, Event> failed, VirtualMachinePowerState... from) throws RuntimeFault {
        ManagedObject vm = entity(ref, "VirtualMachine");
        return task(vm, descriptionId, () -> {
            Object state = vm.get("runtime.powerState");
            if (!Arrays.asList(from).contains(state)) {
                throw new IllegalStateException("The attempted operation cannot be performed in the current state (" + state + ").");
            }
            if (get((ManagedObjectReference) vm.get("runtime.host")).get("summary.runtime.connectionState")
                    != HostSystemConnectionState.connected) {
                throw new IllegalStateException("The host of the virtual machine is not connected.");
            }
            vm.set("runtime.powerState", to);
            if (state == VirtualMachinePowerState.poweredOff || descriptionId.endsWith("reset")) {
                vm.set("summary.runtime.bootTime", Calendar.getInstance());
            }
            vm.set("summary.runtime.suspendTime", to == VirtualMachinePowerState.suspended ? Calendar.getInstance() : null);
            return done.get();
        }, failed);
    }

    private ManagedObject entity(ManagedObjectReference ref, String type) throws RuntimeFault {
        ManagedObject mo = get(ref);
        if (mo == null || !type.equals(mo.getType())) {
            RuntimeFault fault = new RuntimeFault();
            fault.setFaultString("The object has already been deleted or has not been completely created");
            throw fault;
        }
        return mo;
    }

    /**
     * Runs an operation as a task: a TaskEvent opens the chain, the operation's event (or the
     * failure event, with the TaskInfo ending in error) closes it.
     */
    private ManagedObjectReference task(ManagedObject entity, String descriptionId, Supplier<Event> operation,
            Function<LocalizedMethodFault, Event> failed) {
        // The task finishes before the call returns, so the Task handed back is already in success
        // or error, where vCenter returns at once and runs the task afterwards; its TaskInfo has
        // no key, task or entity set, and an error holds only localizedMessage, without the typed
        // fault, such as InvalidPowerState, that vCenter puts in LocalizedMethodFault.
        int chainId = nextChain();
        TaskInfo info = new TaskInfo();
        info.setDescriptionId(descriptionId);
        info.setEntityName((String) entity.get("name"));
        info.setQueueTime(Calendar.getInstance());
        info.setStartTime(info.getQueueTime());
        info.setState(TaskInfoState.running);
        TaskReasonUser reason = new TaskReasonUser();
        reason.setUserName(user);
        info.setReason(reason);
        ManagedObject task = create("Task", "task-").set("info", info).set("entity", entity.getRef());
        entity.add("recentTask", ManagedObjectReference.class, task.getRef());
        TaskEvent taskEvent = new TaskEvent();
        taskEvent.setInfo(info);
        String label = Arrays.stream(TASKS).filter(t -> t[0].equals(descriptionId)).findFirst().get()[1];
        post(taskEvent, entity, chainId, "Task: " + label);
        Event event;
        try {
            event = operation.get();
            info.setState(TaskInfoState.success);
        } catch (IllegalStateException e) {
            LocalizedMethodFault fault = new LocalizedMethodFault();
            fault.setLocalizedMessage(e.getMessage());
            info.setError(fault);
            info.setState(TaskInfoState.error);
            event = failed == null ? null : failed.apply(fault);
        }
        info.setCompleteTime(Calendar.getInstance());
        if (event != null) {
            post(event, entity, chainId, label + " on " + entity.get("name")
                    + (info.getError() == null ? " completed" : " failed: " + info.getError().getLocalizedMessage()));
        }
        changed();
        return task.getRef();
    }

    /** Fills an event's common fields from the entity it is about and adds it to the history. */
    private void post(Event event, ManagedObject entity, int chainId, String message) {
        // Events get no key, which every vCenter event has, and no datacenter or computeResource
        // argument.
        event.setChainId(chainId);
        event.setCreatedTime(Calendar.getInstance());
        event.setUserName(user);
        event.setFullFormattedMessage(message);
        ManagedObject host = entity;
        if ("VirtualMachine".equals(entity.getType())) {
            VmEventArgument vm = new VmEventArgument();
            vm.setName((String) entity.get("name"));
            vm.setVm(entity.getRef());
            event.setVm(vm);
            host = get((ManagedObjectReference) entity.get("runtime.host"));
        }
        HostEventArgument hostArgument = new HostEventArgument();
        hostArgument.setName((String) host.get("name"));
        hostArgument.setHost(host.getRef());
        event.setHost(hostArgument);
        events.add(event);
    }

    /**
     * Each detail holds only key and category, with error for names containing Failed and info
     * otherwise, where vCenter's details also carry format strings and use the warning and user
     * categories too.
     */
    private EventDescriptionEventDetail[] eventInfo() {
        Map<String, EventDescriptionEventDetail> details = new LinkedHashMap<String, EventDescriptionEventDetail>();
        List<Class<?>> classes = new ArrayList<Class<?>>(List.of(TaskEvent.class, VmPoweredOnEvent.class, VmPoweredOffEvent.class,
                VmSuspendedEvent.class, VmResettingEvent.class, VmReconfiguredEvent.class, HostConnectedEvent.class,
                VmFailedToPowerOnEvent.class, VmFailedToPowerOffEvent.class, VmFailedToSuspendEvent.class, VmFailedToResetEvent.class));
        events.forEach(e -> classes.add(e.getClass()));
        for (Class<?> type : classes) {
            EventDescriptionEventDetail detail = new EventDescriptionEventDetail();
            detail.setKey(type.getSimpleName());
            detail.setCategory(type.getSimpleName().contains("Failed") ? "error" : "info");
            details.put(detail.getKey(), detail);
        }
        return details.values().toArray(new EventDescriptionEventDetail[0]);
    }
}
