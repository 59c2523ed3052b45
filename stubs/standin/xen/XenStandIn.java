/*
 * Serves an in-memory XenAPI inventory over XML-RPC. The public add methods build linked Obj
 * records under one monitor. call sends each request through the session checks, then to the
 * generic getters or to the VM and host actions. Every change goes through power and emit, so
 * resident lists, free memory and event queues stay in step. Each operation is finished before its
 * call returns, unlike a real server, where operations run as tasks over time.
 */
package standin.xen;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Stand-in XenServer for tests and examples: an XML-RPC server on 127.0.0.1 that answers the
 * XenAPI calls the Xen SDK (xen-api 6.2) makes, over plain HTTP, from an inventory built through
 * the public methods below (a pool, hosts with CPUs, metrics, PIFs, PBDs/SRs, networks and
 * patches, VMs with metrics, guest metrics, VBDs/VDIs and VIFs). Wire typing follows XenAPI:
 * every answer is a {Status, Value} or {Status, ErrorDescription} struct and int64 values travel
 * as strings. A generic dispatcher serves CLASS.get_all_records, CLASS.get_record and
 * CLASS.get_FIELD for every class; the session, event, VM and host calls change the inventory,
 * and each change is queued as an event.next record for the sessions registered for its class.
 */
public class XenStandIn {
    private static final String NULL = "OpaqueRef:NULL";
    private static final long MB = 1024 * 1024;
    /** Longest time an event.next call blocks before it answers an empty batch. */
    private static final long EVENT_WAIT_MS = 10000;

    private final String user, password;
    private final Map<String, Obj> objs = new LinkedHashMap<>();
    private final Map<String, Sess> sessions = new HashMap<>();
    private final Map<String, Integer> calls = new HashMap<>();
    private Obj pool;
    private int eventId, macs, waiting;
    private boolean stopped;
    private WebServer web;

    /** One XenAPI object: its class, reference and wire-typed fields. */
    private static final class Obj {
        final String cls, ref;
        final Map<String, Object> f = new LinkedHashMap<>();

        Obj(String cls, String ref) {
            this.cls = cls;
            this.ref = ref;
        }
    }

    /** Event registration and queue of one session. */
    private static final class Sess {
        final Set<String> classes = new HashSet<>();
        final List<Object> queue = new ArrayList<>();
        boolean registered;
    }

    /** A XenAPI failure: ErrorDescription is the code followed by its parameters. */
    private static final class Fail extends Exception {
        final Object[] desc;

        Fail(Object... desc) {
            super(String.valueOf(desc[0]));
            this.desc = desc;
        }
    }

    /** A stand-in that accepts only this user name and password. */
    public XenStandIn(String user, String password) {
        this.user = user;
        this.password = password;
    }

    // ---------------------------------------------------------------- inventory

    /**
     * Adds an enabled, live host with its CPUs, metrics and control domain; the first host is the
     * pool master. Returns the host's uuid.
     */
    public synchronized String addHost(String address, String name, String cpuModel, int cpus, int mhz, long memoryMb) {
        Obj metrics = add("host_metrics", "memory_total", s(memoryMb * MB), "memory_free", s(memoryMb * MB),
                "live", true, "last_updated", new Date(), "other_config", map());
        Obj h = add("host", "name_label", name, "name_description", "", "hostname", name, "address", address,
                "enabled", true, "software_version", strings("product_brand", "XenServer", "product_version", "6.2.0",
                        "build_number", "70446c"),
                "API_version_major", "2", "API_version_minor", "1", "API_version_vendor", "XenSource",
                "other_config", strings("boot_time", System.currentTimeMillis() / 1000 + ".", "iscsi_iqn",
                        "iqn.2013-01.standin:" + name),
                "license_params", strings("sku_type", "free", "sku_marketing_name", "XenServer", "expiry",
                        "20300101T00:00:00Z", "sockets", "1", "name", name, "company", ""),
                "edition", "free", "metrics", metrics.ref, "PIFs", list(), "PBDs", list(), "host_CPUs", list(),
                "resident_VMs", list(), "patches", list(), "current_operations", map(), "allowed_operations", list());
        hostOperations(h);
        for (int i = 0; i < cpus; i++) {
            Obj cpu = add("host_cpu", "host", h.ref, "number", s(i), "modelname", cpuModel, "speed", s(mhz),
                    "vendor", cpuModel.contains("AMD") ? "AuthenticAMD" : "GenuineIntel", "utilisation", 0.0,
                    "family", "6", "model", "44", "stepping", "2", "flags", "", "features", "", "other_config", map());
            list(h, "host_CPUs").add(cpu.ref);
        }
        if (pool == null) {
            pool = add("pool", "name_label", "", "name_description", "", "master", h.ref, "default_SR", NULL,
                    "other_config", map(), "ha_enabled", false);
        }
        Obj dom0 = vm(h, "Control domain on host: " + name, "Running", Math.min(752, memoryMb / 4), cpus);
        dom0.f.put("is_control_domain", true);
        return uuid(h);
    }

    /** Adds a PIF with this IP to the host, on the network of this name (made on first use). */
    public synchronized String addPif(String hostUuid, String network, String ip) {
        Obj h = byUuid(hostUuid), net = network(network);
        Obj pif = add("PIF", "device", "eth" + list(h, "PIFs").size(), "network", net.ref, "host", h.ref, "MAC", mac(),
                "MTU", "1500", "VLAN", "-1", "IP", ip, "netmask", "255.255.255.0", "gateway", "", "DNS", "",
                "management", list(h, "PIFs").isEmpty(), "physical", true, "currently_attached", true,
                "ip_configuration_mode", "Static", "metrics", NULL, "other_config", map());
        list(h, "PIFs").add(pif.ref);
        list(net, "PIFs").add(pif.ref);
        return uuid(pif);
    }

    /** Adds an SR plugged (through one PBD each) into the given hosts. Returns the SR's uuid. */
    public synchronized String addStorage(String name, String type, long sizeMb, boolean shared, String... hostUuids) {
        Obj sr = add("SR", "name_label", name, "name_description", "", "type", type, "content_type", "user",
                "physical_size", s(sizeMb * MB), "physical_utilisation", "0", "virtual_allocation", "0",
                "shared", shared, "other_config", map(), "sm_config", map(), "PBDs", list(), "VDIs", list(),
                "allowed_operations", list(), "current_operations", map());
        for (String hostUuid : hostUuids) {
            Obj h = byUuid(hostUuid);
            Obj pbd = add("PBD", "host", h.ref, "SR", sr.ref, "device_config", map(), "currently_attached", true,
                    "other_config", map());
            list(sr, "PBDs").add(pbd.ref);
            list(h, "PBDs").add(pbd.ref);
        }
        return uuid(sr);
    }

    /**
     * Adds a VM ("Running", "Halted", "Suspended" or "Paused") with its metrics; hostUuid is where
     * it runs or would start (may be null for a halted VM). Returns the VM's uuid.
     */
    public synchronized String addVm(String hostUuid, String name, String powerState, long memoryMb, int vcpus) {
        return uuid(vm(hostUuid == null ? null : byUuid(hostUuid), name, powerState, memoryMb, vcpus));
    }

    /** Adds a disk (VDI on the SR, attached through a VBD) to the VM. Returns the VDI's uuid. */
    public synchronized String addDisk(String vmUuid, String srUuid, String name, long sizeMb, long usedMb) {
        Obj vm = byUuid(vmUuid), sr = byUuid(srUuid);
        Obj vdi = add("VDI", "name_label", name, "name_description", "", "SR", sr.ref, "VBDs", list(),
                "virtual_size", s(sizeMb * MB), "physical_utilisation", s(usedMb * MB), "type", "user",
                "sharable", false, "read_only", false, "managed", true, "missing", false, "other_config", map(),
                "allowed_operations", list(), "current_operations", map());
        vdi.f.put("location", uuid(vdi));
        int n = list(vm, "VBDs").size();
        Obj vbd = add("VBD", "VM", vm.ref, "VDI", vdi.ref, "device", "xvd" + (char) ('a' + n), "userdevice", s(n),
                "bootable", n == 0, "mode", "RW", "type", "Disk", "empty", false, "currently_attached", true,
                "status_code", "0", "status_detail", "", "other_config", map(), "allowed_operations", list(),
                "current_operations", map());
        list(vdi, "VBDs").add(vbd.ref);
        list(vm, "VBDs").add(vbd.ref);
        list(sr, "VDIs").add(vdi.ref);
        sr.f.put("physical_utilisation", s(Long.parseLong((String) sr.f.get("physical_utilisation")) + usedMb * MB));
        sr.f.put("virtual_allocation", s(Long.parseLong((String) sr.f.get("virtual_allocation")) + sizeMb * MB));
        return uuid(vdi);
    }

    /** Adds a VIF of the VM on the network of this name (made on first use). Returns its MAC. */
    public synchronized String addNic(String vmUuid, String network) {
        Obj vm = byUuid(vmUuid), net = network(network);
        Obj vif = add("VIF", "device", s(list(vm, "VIFs").size()), "network", net.ref, "VM", vm.ref, "MAC", mac(),
                "MTU", "1500", "currently_attached", true, "status_code", "0", "status_detail", "",
                "other_config", map(), "allowed_operations", list(), "current_operations", map());
        list(vm, "VIFs").add(vif.ref);
        list(net, "VIFs").add(vif.ref);
        return (String) vif.f.get("MAC");
    }

    /** Installs guest tools in the VM: its guest metrics report this OS, IP and free memory. */
    public synchronized void setGuest(String vmUuid, String os, String distro, String ip, long freeMb) {
        Obj vm = byUuid(vmUuid);
        long totalKb = Long.parseLong((String) metrics(vm).f.get("memory_actual")) / 1024;
        Obj gm = add("VM_guest_metrics", "os_version", strings("name", os, "distro", distro),
                "networks", strings("0/ip", ip), "memory", strings("total", s(totalKb), "free", s(freeMb * 1024)),
                "PV_drivers_version", strings("major", "6", "minor", "2"), "PV_drivers_up_to_date", true,
                "disks", map(), "other", map(), "other_config", map(), "live", true, "last_updated", new Date());
        vm.f.put("guest_metrics", gm.ref);
        vm.f.put("allowed_operations", vmOperations(vm));
    }

    /** Records a patch as applied on the host. Returns the patch's uuid. */
    public synchronized String addPatch(String hostUuid, String name, String version) {
        Obj h = byUuid(hostUuid);
        Obj patch = add("host_patch", "name_label", name, "name_description", name + " hotfix", "version", version,
                "host", h.ref, "applied", true, "timestamp_applied", new Date(), "size", "0", "pool_patch", NULL,
                "other_config", map());
        list(h, "patches").add(patch.ref);
        return uuid(patch);
    }

    /**
     * Live-migrates a running VM to another host as a pool_migrate started by another client
     * would: the VM shows the operation, the migrate task is recorded, the VM runs on the new
     * host, then the task succeeds.
     */
    public synchronized void migrate(String vmUuid, String hostUuid) {
        Obj vm = byUuid(vmUuid), to = byUuid(hostUuid);
        if (!"Running".equals(vm.f.get("power_state"))) {
            throw new IllegalStateException("VM is not running");
        }
        Date now = new Date();
        // The task is created with progress 1.0 and with its finished time equal to its created
        // time. A real migrate task has its progress rise while the VM moves.
        Obj task = add("task", "name_label", "Async.VM.pool_migrate", "name_description", "", "status", "pending",
                "resident_on", vm.f.get("resident_on"), "progress", 1.0, "created", now, "finished", now,
                "type", "<none/>", "result", "", "error_info", list(), "other_config", map(), "subtask_of", NULL,
                "subtasks", list(), "allowed_operations", list(), "current_operations", map());
        map(vm, "current_operations").put(task.ref, "pool_migrate");
        emit(vm, "mod");
        emit(task, "add");
        map(vm, "current_operations").clear();
        power(vm, "Running", to.ref);
        emit(vm, "mod");
        task.f.put("status", "success");
        emit(task, "mod");
    }

    /** The wire value of a field of the object with this uuid (lists come back as arrays). */
    public synchronized Object field(String uuid, String field) {
        return copy(byUuid(uuid).f.get(field));
    }

    /** How many event.next calls are blocked waiting for events right now. */
    public synchronized int waitingForEvents() {
        return waiting;
    }

    /** How many times the XML-RPC method (e.g. "VM.clean_shutdown") has been called. */
    public synchronized int calls(String method) {
        return calls.getOrDefault(method, 0);
    }

    // ---------------------------------------------------------------- server

    /** Starts serving on a free port of 127.0.0.1 and returns the port. */
    public synchronized int start() throws IOException {
        web = new WebServer(0, InetAddress.getByName("127.0.0.1"));
        XmlRpcServer server = web.getXmlRpcServer();
        XmlRpcServerConfigImpl config = new XmlRpcServerConfigImpl();
        config.setTimeZone(TimeZone.getTimeZone("UTC"));
        server.setConfig(config);
        server.setHandlerMapping(name -> this::answer);
        web.start();
        return web.getPort();
    }

    /** Stops the server; blocked event.next calls answer at once. */
    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        if (web != null) {
            web.shutdown();
        }
    }

    private Object answer(XmlRpcRequest request) {
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = request.getParameter(i);
        }
        Map<String, Object> result = new HashMap<>();
        try {
            result.put("Value", call(request.getMethodName(), p));
            result.put("Status", "Success");
        } catch (Fail f) {
            result.put("Status", "Failure");
            result.put("ErrorDescription", f.desc);
        } catch (RuntimeException e) {
            result.put("Status", "Failure");
            result.put("ErrorDescription", new Object[] { "INTERNAL_ERROR", e.toString() });
        }
        return result;
    }

    private synchronized Object call(String method, Object[] p) throws Fail {
        calls.merge(method, 1, Integer::sum);
        String cls = method.substring(0, method.indexOf('.')), op = method.substring(method.indexOf('.') + 1);
        // Only the first two parameters, user and password, are read. XenAPI's login_with_password
        // also takes a version and an originator, and this stub accepts and ignores them.
        if (method.equals("session.login_with_password")) {
            if (!user.equals(p[0]) || !password.equals(p[1])) {
                throw new Fail("SESSION_AUTHENTICATION_FAILED", p[0], "Authentication failure");
            }
            Obj session = add("session", "this_host", pool.f.get("master"), "this_user", NULL, "last_active",
                    new Date(), "pool", false, "other_config", map());
            sessions.put(session.ref, new Sess());
            return session.ref;
        }
        if (method.equals("session.logout")) {
            // Logging out an ended session (the SDK's finalizer does) is answered like any other.
            sessions.remove(p[0]);
            objs.remove(p[0]);
            notifyAll();
            return "";
        }
        Sess session = sessions.get(p[0]);
        if (session == null) {
            throw new Fail("SESSION_INVALID", p[0]);
        }
        switch (method) {
            case "event.register":
            case "event.unregister":
                for (Object c : (Object[]) p[1]) {
                    if (op.equals("register")) {
                        session.classes.add(((String) c).toLowerCase());
                    } else {
                        session.classes.remove(((String) c).toLowerCase());
                    }
                }
                session.registered = true;
                notifyAll();
                return "";
            case "event.next":
                return next(session, p[0]);
            default:
                break;
        }
        if (op.equals("get_all_records")) {
            Map<String, Object> all = new HashMap<>();
            for (Obj o : objs.values()) {
                if (o.cls.equals(cls)) {
                    all.put(o.ref, copy(o.f));
                }
            }
            return all;
        }
        Obj o = get(cls, p[1]);
        if (op.equals("get_record")) {
            return copy(o.f);
        }
        if (op.startsWith("get_") && o.f.containsKey(op.substring(4))) {
            return copy(o.f.get(op.substring(4)));
        }
        if (op.equals("set_name_label")) {
            o.f.put("name_label", p[2]);
            emit(o, "mod");
            return "";
        }
        if (cls.equals("VM")) {
            return vmAction(o, op);
        }
        if (cls.equals("host")) {
            return hostAction(o, op);
        }
        throw new Fail("MESSAGE_METHOD_UNKNOWN", method);
    }

    /** Blocks until the session has events, it is unregistered or ended, or the wait runs out. */
    private Object next(Sess session, Object ref) throws Fail {
        if (!session.registered) {
            throw new Fail("SESSION_NOT_REGISTERED", ref);
        }
        long end = System.currentTimeMillis() + EVENT_WAIT_MS;
        waiting++;
        // The wait ends after EVENT_WAIT_MS with an empty batch. XenAPI's event.next instead
        // blocks until an event arrives for the session.
        while (session.queue.isEmpty() && !session.classes.isEmpty() && !stopped && sessions.get(ref) == session
                && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        waiting--;
        Object[] batch = session.queue.toArray();
        session.queue.clear();
        return batch;
    }

    private Object vmAction(Obj vm, String op) throws Fail {
        String state = (String) vm.f.get("power_state");
        String expected = op.equals("start") ? "Halted" : op.equals("resume") ? "Suspended" : "Running";
        if (!op.matches("start|resume|suspend|clean_shutdown|hard_shutdown|clean_reboot|hard_reboot")) {
            throw new Fail("MESSAGE_METHOD_UNKNOWN", "VM." + op);
        }
        if (op.equals("hard_shutdown") ? state.equals("Halted") : !state.equals(expected)) {
            throw new Fail("VM_BAD_POWER_STATE", vm.ref, expected.toLowerCase(), state.toLowerCase());
        }
        if (op.equals("suspend") && NULL.equals(vm.f.get("guest_metrics"))) {
            throw new Fail("VM_MISSING_PV_DRIVERS", vm.ref);
        }
        Object host = vm.f.get("resident_on");
        if (expected.equals("Halted") || expected.equals("Suspended")) {
            host = placement(vm);
        }
        // While it runs the operation shows in current_operations, keyed by its task.
        map(vm, "current_operations").put("OpaqueRef:" + UUID.randomUUID(), op);
        emit(vm, "mod");
        map(vm, "current_operations").clear();
        if (op.endsWith("shutdown")) {
            power(vm, "Halted", NULL);
        } else if (op.equals("suspend")) {
            power(vm, "Suspended", NULL);
        } else {
            power(vm, "Running", host);
            metrics(vm).f.put("start_time", new Date());
        }
        emit(vm, "mod");
        return "";
    }

    private Object hostAction(Obj h, String op) throws Fail {
        if (op.equals("disable")) {
            h.f.put("enabled", false);
            hostOperations(h);
            emit(h, "mod");
            return "";
        }
        if (!op.equals("reboot")) {
            throw new Fail("MESSAGE_METHOD_UNKNOWN", "host." + op);
        }
        if (Boolean.TRUE.equals(h.f.get("enabled"))) {
            throw new Fail("HOST_NOT_DISABLED");
        }
        for (Object vm : list(h, "resident_VMs")) {
            if (!Boolean.TRUE.equals(objs.get(vm).f.get("is_control_domain"))) {
                throw new Fail("HOST_IN_USE", h.ref, "vm", vm);
            }
        }
        // The reboot completes within this call. host_metrics keeps reporting the host as live
        // throughout, and resident VMs never need to move.
        map(h, "current_operations").put("OpaqueRef:" + UUID.randomUUID(), "reboot");
        emit(h, "mod");
        map(h, "current_operations").clear();
        // The host comes back up and enables itself.
        map(h, "other_config").put("boot_time", System.currentTimeMillis() / 1000 + ".");
        h.f.put("enabled", true);
        hostOperations(h);
        emit(h, "mod");
        return "";
    }

    // ---------------------------------------------------------------- helpers

    private Obj vm(Obj h, String name, String powerState, long memoryMb, int vcpus) {
        Map<String, Object> use = map();
        for (int i = 0; i < vcpus; i++) {
            use.put(s(i), 0.0);
        }
        Obj metrics = add("VM_metrics", "memory_actual", s(memoryMb * MB), "VCPUs_number", s(vcpus),
                "VCPUs_utilisation", use, "VCPUs_CPU", map(), "VCPUs_params", map(), "VCPUs_flags", map(),
                "state", list(), "start_time", new Date(), "install_time", new Date(), "last_updated", new Date(),
                "other_config", map());
        Obj vm = add("VM", "name_label", name, "name_description", "", "user_version", "1", "is_a_template", false,
                "is_control_domain", false, "power_state", "Halted", "resident_on", NULL,
                "affinity", h == null ? NULL : h.ref, "memory_static_max", s(memoryMb * MB),
                "VCPUs_max", s(vcpus), "VCPUs_at_startup", s(vcpus), "VBDs", list(), "VIFs", list(),
                "current_operations", map(), "allowed_operations", list(), "guest_metrics", NULL,
                "metrics", metrics.ref, "other_config", map(), "is_a_snapshot", false);
        boolean onHost = powerState.equals("Running") || powerState.equals("Paused");
        power(vm, powerState, onHost ? h.ref : NULL);
        return vm;
    }

    /** Sets power state and host, keeping resident_VMs, allowed operations and free memory in step. */
    private void power(Obj vm, String state, Object host) {
        Object old = vm.f.put("resident_on", host);
        if (objs.containsKey(old)) {
            list(objs.get(old), "resident_VMs").remove(vm.ref);
        }
        if (objs.containsKey(host)) {
            list(objs.get(host), "resident_VMs").add(vm.ref);
        }
        vm.f.put("power_state", state);
        vm.f.put("allowed_operations", vmOperations(vm));
        // Free memory is only derived, never measured. It is memory_total minus the memory_actual
        // of every resident VM, control domain included. For example, a host added with 8192 MB
        // gets a control domain of min(752, 2048) = 752 MB, so memory_free reads 7440 MB until
        // other VMs run there.
        for (Obj h : objs.values()) {
            if (h.cls.equals("host")) {
                Obj metrics = objs.get(h.f.get("metrics"));
                long free = Long.parseLong((String) metrics.f.get("memory_total"));
                for (Object resident : list(h, "resident_VMs")) {
                    free -= Long.parseLong((String) metrics(objs.get(resident)).f.get("memory_actual"));
                }
                metrics.f.put("memory_free", s(free));
            }
        }
    }

    /** The host a VM starts or resumes on: its affinity host if enabled, else any enabled host. */
    private Object placement(Obj vm) throws Fail {
        Obj affinity = objs.get(vm.f.get("affinity"));
        if (affinity != null && Boolean.TRUE.equals(affinity.f.get("enabled"))) {
            return affinity.ref;
        }
        for (Obj h : objs.values()) {
            if (h.cls.equals("host") && Boolean.TRUE.equals(h.f.get("enabled"))) {
                return h.ref;
            }
        }
        throw new Fail("NO_HOSTS_AVAILABLE");
    }

    private List<Object> vmOperations(Obj vm) {
        List<Object> ops = list();
        switch ((String) vm.f.get("power_state")) {
            case "Running":
                ops.addAll(List.of("clean_shutdown", "hard_shutdown", "clean_reboot", "hard_reboot", "pool_migrate"));
                if (!NULL.equals(vm.f.get("guest_metrics"))) {
                    ops.add("suspend");
                }
                break;
            case "Halted":
                ops.addAll(List.of("start", "clone", "destroy"));
                break;
            case "Suspended":
                ops.addAll(List.of("resume", "hard_shutdown"));
                break;
            default:
                ops.addAll(List.of("unpause", "hard_shutdown"));
        }
        return ops;
    }

    private void hostOperations(Obj h) {
        List<Object> ops = list();
        if (Boolean.TRUE.equals(h.f.get("enabled"))) {
            ops.addAll(List.of("provision", "evacuate"));
        }
        ops.addAll(List.of("reboot", "shutdown"));
        h.f.put("allowed_operations", ops);
    }

    /** Queues the object's record as an event for every session registered for its class. */
    private void emit(Obj o, String operation) {
        Map<String, Object> event = map();
        event.put("id", s(++eventId));
        event.put("timestamp", new Date());
        event.put("class", o.cls.toLowerCase());
        event.put("operation", operation);
        event.put("ref", o.ref);
        event.put("obj_uuid", o.f.get("uuid"));
        event.put("snapshot", copy(o.f));
        for (Sess session : sessions.values()) {
            if (session.classes.contains(o.cls.toLowerCase()) || session.classes.contains("*")) {
                session.queue.add(event);
            }
        }
        notifyAll();
    }

    private Obj network(String name) {
        for (Obj o : objs.values()) {
            if (o.cls.equals("network") && name.equals(o.f.get("name_label"))) {
                return o;
            }
        }
        int n = 0;
        for (Obj o : objs.values()) {
            n += o.cls.equals("network") ? 1 : 0;
        }
        return add("network", "name_label", name, "name_description", "", "bridge", "xenbr" + n, "MTU", "1500",
                "PIFs", list(), "VIFs", list(), "other_config", map(), "allowed_operations", list(),
                "current_operations", map());
    }

    private Obj add(String cls, Object... fields) {
        Obj o = new Obj(cls, "OpaqueRef:" + UUID.randomUUID());
        o.f.put("uuid", UUID.randomUUID().toString());
        for (int i = 0; i < fields.length; i += 2) {
            o.f.put((String) fields[i], fields[i + 1]);
        }
        objs.put(o.ref, o);
        return o;
    }

    private Obj get(String cls, Object ref) throws Fail {
        Obj o = objs.get(ref);
        if (o == null || !o.cls.equals(cls)) {
            throw new Fail("HANDLE_INVALID", cls, ref);
        }
        return o;
    }

    private Obj byUuid(String uuid) {
        for (Obj o : objs.values()) {
            if (o.f.get("uuid").equals(uuid)) {
                return o;
            }
        }
        throw new IllegalArgumentException("No object with uuid " + uuid);
    }

    private Obj metrics(Obj vm) {
        return objs.get(vm.f.get("metrics"));
    }

    private String mac() {
        macs++;
        return String.format("02:16:3e:00:%02x:%02x", macs / 256, macs % 256);
    }

    private static String uuid(Obj o) {
        return (String) o.f.get("uuid");
    }

    private static String s(long value) {
        return Long.toString(value);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Obj o, String field) {
        return (List<Object>) o.f.get(field);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Obj o, String field) {
        return (Map<String, Object>) o.f.get(field);
    }

    private static List<Object> list() {
        return new ArrayList<>();
    }

    private static Map<String, Object> map() {
        return new LinkedHashMap<>();
    }

    private static Map<String, Object> strings(String... keysAndValues) {
        Map<String, Object> m = map();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** A copy in wire form: maps stay structs, lists become arrays. */
    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> m = new HashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> m.put(k, copy(v)));
            return m;
        }
        if (value instanceof List) {
            return ((List<Object>) value).stream().map(XenStandIn::copy).toArray();
        }
        return value;
    }
}
