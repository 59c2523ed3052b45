/*
 * Runs each Xen job exposed by VsiPortal, in a fixed order, against the server object xen, a pool
 * of three hosts started once before all tests. @BeforeAll builds the hosts, storage, networks,
 * VMs and a patch, starts xen and registers an observer that gathers every event into a shared
 * list. Tests build fresh QueryObjects from the stored port and credentials, call VsiPortal, then
 * check results, xen's per-method call counts or VM fields, polling where the work is
 * asynchronous. Later tests rely on state left by earlier ones, such as the connection, the VM
 * power states and the event list, so the @Order values must stay as they are.
 */
package com.valtarex.vsi.common;

import static com.valtarex.vsi.externals.VSIConstantsInterface.CollectionTopicsEnum.*;
import static com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum.*;
import static com.valtarex.vsi.externals.VSIConstantsInterface.VsiOperationType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.events.VsiEvent;
import com.valtarex.vsi.externals.VSIConstantsInterface.CollectionTopicsEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.VsiEventType;
import com.valtarex.vsi.externals.VSIConstantsInterface.VsiOperationType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.xen.XenStandIn;

/** Every Xen job through VsiPortal against the stand-in XenServer (a pool of three hosts). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class XenJobsTest {
    /**
     * Shared by xen and by every QueryObject helper, so a login succeeds unless a test changes the
     * password on its own copy.
     */
    private static final String USER = "root", PWD = "xen-secret";
    /**
     * Turns the MB sizes given to xen into the byte strings the collectors report, e.g. 32768 * MB
     * = 34359738368.
     */
    private static final long MB = 1024 * 1024;
    private static final XenStandIn xen = new XenStandIn(USER, PWD);
    /**
     * The observer may add events while a test streams over this list; a copy-on-write list gives
     * each stream a snapshot with no ConcurrentModificationException. The list is never cleared,
     * so events from earlier tests stay matchable.
     */
    private static final List<VsiEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Casts the notification argument to VsiEvent, so any other argument type throws
     * ClassCastException.
     */
    private static final Observer observer = (o, event) -> events.add((VsiEvent) event);
    private static String hostA, hostB, hostC, web, db, app, legacy, mig, webMac;
    private static int port;
    /**
     * Written just before connectSystem in test 2 and checked against the connection timestamp in
     * test 11.
     */
    private static long connecting;

    @BeforeAll
    static void startStandIn() throws Exception {
        // hostA is added first and uses the same address as the QueryObject helpers, which test 3
        // relies on to find it as master. hostC gets no PIF and no VMs, which is why it is the
        // host that can be rebooted in test 9.
        hostA = xen.addHost("127.0.0.1", "xen-a", "Intel Xeon E5-2620", 4, 2000, 32768);
        hostB = xen.addHost("198.51.100.12", "xen-b", "AMD Opteron 6272", 2, 2100, 16384);
        hostC = xen.addHost("198.51.100.13", "xen-c", "AMD Opteron 6272", 2, 2100, 16384);
        xen.addPif(hostA, "Pool-wide network", "192.0.2.1");
        xen.addPif(hostB, "Pool-wide network", "192.0.2.2");
        String local = xen.addStorage("Local storage", "lvm", 500000, false, hostA);
        String nfs = xen.addStorage("NFS", "nfs", 2000000, true, hostA, hostB, hostC);
        // web01 runs on hostA with a disk on shared NFS and one NIC; db01 is halted with its disk
        // on hostA's local storage. app01, legacy01 and mig01 run on hostB; only app01 gets guest
        // data, so legacy01 reports no tools.
        web = xen.addVm(hostA, "web01", "Running", 2048, 2);
        xen.addDisk(web, nfs, "web01 disk", 20000, 5000);
        webMac = xen.addNic(web, "Pool-wide network");
        xen.setGuest(web, "Ubuntu 12.04|/dev/xvda1", "ubuntu", "10.0.0.11", 1024);
        db = xen.addVm(hostA, "db01", "Halted", 4096, 4);
        xen.addDisk(db, local, "db01 disk", 40000, 30000);
        app = xen.addVm(hostB, "app01", "Running", 1024, 1);
        xen.setGuest(app, "CentOS 6.4|/dev/xvda", "centos", "10.0.0.12", 512);
        legacy = xen.addVm(hostB, "legacy01", "Running", 512, 1);
        mig = xen.addVm(hostB, "mig01", "Running", 512, 1);
        xen.addPatch(hostA, "XS62E004", "1.0");
        // Must run before any helper builds a QueryObject, since each one reads port.
        port = xen.start();
        // Registered after start and removed in stopStandIn under the same id.
        VsiPortal.registerEventObserver(202, observer);
    }

    @AfterAll
    static void stopStandIn() {
        VsiPortal.unregisterEventObserver(202, observer);
        xen.stop();
    }

    /**
     * Returns a new object on each call, so setPassword or setObjectId on one result leaves the
     * others unchanged.
     */
    private static QueryObject system() {
        return new QueryObject(200, port, "127.0.0.1", 2, USER, PWD);
    }

    /**
     * Adds an object id to the system query; test 4 also passes VM uuids through it.
     */
    private static QueryObject host(String uuid) {
        QueryObject qo = system();
        qo.setObjectId(uuid);
        return qo;
    }

    /**
     * Uses the constructor that also takes the VM uuid and the value 200.
     */
    private static QueryObject vm(String uuid) {
        return new QueryObject(201, port, "127.0.0.1", 2, USER, PWD, uuid, 200);
    }

    private static PropertyMap collect(QueryObject qo, CollectionTopicsEnum... topics) throws VsiException {
        // Copies the topics into a modifiable ArrayList rather than passing the immutable List.of
        // result.
        return VsiPortal.collectData(qo, new ArrayList<>(List.of(topics))).getPropertyMap();
    }

    /** The first entry of a list property. */
    private static PropertyMap first(PropertyMap pm, String key) {
        // Throws ClassCastException if the property is not a list of PropertyMaps, and
        // IndexOutOfBoundsException if the list is empty.
        return (PropertyMap) ((List<?>) pm.getProperty(key)).get(0);
    }

    /**
     * Reads one key from each map in a list property; the Set drops order and duplicates, so three
     * host maps give {xen-a, xen-b, xen-c}.
     */
    private static Set<Object> all(PropertyMap pm, String key, KeyNamesEnum name) {
        return ((List<?>) pm.getProperty(key)).stream().map(m -> ((PropertyMap) m).getProperty(name.getKey()))
                .collect(Collectors.toSet());
    }

    private static void await(BooleanSupplier done, String what) throws InterruptedException {
        // The deadline is fixed once, 40 s ahead; the condition is checked before each 50 ms
        // sleep, so a condition that is already true returns at once, and a timeout fails through
        // assertTrue with the given text.
        for (long end = System.currentTimeMillis() + 40000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
        }
    }

    private static VsiEvent awaitEvent(VsiEventType type, Predicate<VsiEvent> match) throws InterruptedException {
        // Returns the first matching event in arrival order; because the list is never cleared, a
        // match from an earlier test would be returned again.
        await(() -> events.stream().anyMatch(e -> e.getEventType() == type && match.test(e)), type.toString());
        return events.stream().filter(e -> e.getEventType() == type && match.test(e)).findFirst().get();
    }

    private static void perform(String vmUuid, VsiOperationType op, String field, Object value)
            throws Exception {
        // Queues the operation and then polls xen until the field equals value; value must be
        // non-null, while a null field simply keeps the wait going.
        VsiPortal.performOperation(vm(vmUuid), op);
        await(() -> value.equals(xen.field(vmUuid, field)), op + " -> " + value);
    }

    @Test
    @Order(1)
    void testLoginLogsInAndOutOnTheServerAndRefusesABadPassword() throws Exception {
        // Call counts build up over the whole class, so each test compares against counts taken
        // beforehand instead of absolute values.
        int logins = xen.calls("session.login_with_password"), logouts = xen.calls("session.logout");
        VsiPortal.testLogin(system());
        assertTrue(xen.calls("session.login_with_password") > logins);
        assertTrue(xen.calls("session.logout") > logouts);

        QueryObject bad = system();
        bad.setPassword("wrong");
        // The wrong password must fail with error code 1, and since nothing is connected yet, the
        // system then reports unavailable.
        assertEquals(1, assertThrows(VsiException.class, () -> VsiPortal.testLogin(bad)).getErrorCode());
        assertFalse(VsiPortal.isSystemAvailable(system()));
    }

    @Test
    @Order(2)
    void connectConfirmAndLoginSystem() throws Exception {
        connecting = System.currentTimeMillis();
        VsiPortal.connectSystem(system());
        assertTrue(VsiPortal.isSystemAvailable(system()));
        VsiPortal.confirmSystem(system(), false);
        // Confirming through a VM query must fail with error code 2.
        assertEquals(2, assertThrows(VsiException.class, () -> VsiPortal.confirmSystem(vm(web), false)).getErrorCode());

        int logins = xen.calls("session.login_with_password");
        VsiPortal.loginSystem(system());
        assertTrue(xen.calls("session.login_with_password") > logins);
    }

    @Test
    @Order(3)
    void discoverSystemPutsEachVmUnderItsHost() throws Exception {
        XenServer xs = (XenServer) VsiPortal.discoverSystem(system());
        assertEquals("xen-a", xs.getName());
        assertEquals(hostA, xs.getMasterId());
        assertTrue(xs.getMaster().isMaster());
        // Control domains are not counted, and a halted VM still is.
        assertEquals(2, xs.getMaster().virtualMachines(), "web01 and the halted db01; no control domain");
        assertEquals(Set.of("xen-b", "xen-c"),
                ((List<?>) xs.getHosts()).stream().map(h -> ((HostSystem) h).getName()).collect(Collectors.toSet()));
        HostSystem b = (HostSystem) xs.getVirtualObject(hostB);
        // app01, legacy01 and mig01 all run on hostB.
        assertEquals(3, b.virtualMachines());
        assertTrue(b.getIpList().contains("192.0.2.2"));
        VirtualMachine vm = (VirtualMachine) b.getVirtualObject(app);
        assertEquals("app01", vm.getName());
        assertEquals("xen-b", vm.getHostKey());
        assertEquals("poweredOn", vm.getState());
        assertEquals("10.0.0.12", vm.getIP());

        // Reached by a name that no host record holds as its address: no master, all hosts listed.
        QueryObject byName = new QueryObject(200, port, "localhost", 2, USER, PWD);
        // The name-based system is removed again so that later tests see only the address-based
        // connection.
        VsiPortal.connectSystem(byName);
        assertEquals(3, ((XenServer) VsiPortal.discoverSystem(byName)).getHosts().size());
        VsiPortal.removeSystem(byName);
    }

    @Test
    @Order(4)
    void getVirtualObjectFindsVmsOnTheMasterAndOnMembers() throws Exception {
        // Lookup by uuid resolves VMs on the master and on members, and hosts as well; an unknown
        // uuid gives error code 20.
        assertEquals("db01", VsiPortal.getVirtualObject(host(db)).getName());
        assertEquals("app01", VsiPortal.getVirtualObject(host(app)).getName());
        assertEquals("xen-b", VsiPortal.getVirtualObject(host(hostB)).getName());
        assertEquals(20, assertThrows(VsiException.class,
                () -> VsiPortal.getVirtualObject(host("no-such-uuid"))).getErrorCode());
    }

    @Test
    @Order(5)
    void collectDataForAHost() throws Exception {
        PropertyMap all = collect(host(hostA), TOPIC_HARDWARE_ALL);
        PropertyMap a = first(all, "HOSTSYSTEM");
        assertEquals("xen-a", a.getProperty(HOST_NAME.getKey()));
        assertEquals("Master", a.getProperty(HOST_HW_TYPE.getKey()));
        // Only the running web01 is counted and listed for hostA here; the halted db01 is absent.
        assertEquals("1", a.getProperty(HOST_HW_NUM_VMS.getKey()));
        assertEquals(Long.toString(32768 * MB), a.getProperty(HOST_HW_PHY_MEM_TOTAL_BY.getKey()));
        assertEquals("4", a.getProperty(HOST_HW_NUM_PHY_CPU.getKey()));
        long booted = ((Calendar) a.getProperty(HOST_HW_BOOT_TIME.getKey())).getTimeInMillis();
        // A boot time read in the wrong unit would land far from the present, so the one-hour
        // window catches it.
        assertTrue(Math.abs(System.currentTimeMillis() - booted) < 3600000, "boot_time is in epoch seconds");
        assertEquals("Intel Xeon E5-2620", first(all, "HOSTSYSTEM PROCESSORS").getProperty(HOST_HW_CPU_MODEL.getKey()));
        assertEquals(Set.of("Local storage", "NFS"), all(all, "DATASTORE", HOST_HW_DATASTORE_NAME));
        assertEquals(Set.of("Pool-wide network"), all(all, "NETWORK", HOST_HW_NET_NAME));
        assertEquals(Set.of("web01"), all(all, "VIRTUALMACHINE", VM_NAME));

        PropertyMap sw = collect(host(hostA), TOPIC_HARDWARE_MEMORY, TOPIC_SOFTWARE_UPDATE,
                TOPIC_SOFTWARE_LICENSED_FEATURES);
        // 2048 is web01's memory, the only running VM on hostA.
        assertEquals("2048", first(sw, "HOSTSYSTEM").getProperty(HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey()));
        PropertyMap patch = (PropertyMap) sw.getProperty("SOFTWARE UPDATES");
        assertEquals("XS62E004", patch.getProperty(HOST_SW_PATCH_NAME.getKey()));
        assertEquals("1.0", patch.getProperty(HOST_SW_PATCH_VERSION.getKey()));
        assertEquals("free", ((PropertyMap) sw.getProperty("LICENSE FEATURES"))
                .getProperty(HOST_SW_LIC_FEATURE_LIC_TYPE.getKey()));

        PropertyMap pool = collect(host(hostB), TOPIC_HOSTED_HOSTS);
        assertEquals(Set.of("xen-a", "xen-b", "xen-c"), all(pool, "HOSTSYSTEM", HOST_NAME));
        QueryObject poolQo = host(hostB);
        poolQo.setPoolCollect(true);
        // With pool collection turned on, a member host reports the VMs of the whole pool,
        // including the halted db01.
        PropertyMap vms = collect(poolQo, TOPIC_HOSTED_VIRTUAL_MACHINES);
        assertEquals(Set.of("web01", "db01", "app01", "legacy01", "mig01"), all(vms, "VIRTUALMACHINE", VM_NAME));
    }

    @Test
    @Order(6)
    void collectDataForAVm() throws Exception {
        PropertyMap all = collect(vm(web), TOPIC_HARDWARE_ALL);
        PropertyMap summary = first(all, "VIRTUALMACHINE");
        assertEquals("web01", summary.getProperty(VM_NAME.getKey()));
        assertEquals("2", summary.getProperty(VM_NUM_CPU.getKey()));
        assertEquals("2048", summary.getProperty(VM_MEM_SIZE_MB.getKey()));
        // Only the part before '|' in the guest OS string given to setGuest is reported.
        assertEquals("Ubuntu 12.04", summary.getProperty(VM_GUEST_OS.getKey()));
        assertEquals("10.0.0.11", summary.getProperty(VM_IP_ADDRESS.getKey()));
        assertEquals("xen-a", summary.getProperty(HOST_NAME.getKey()));
        assertEquals("web01 disk", first(all, "VM DISKS").getProperty(VM_VDI_NAME.getKey()));
        // 20000 MB becomes "20971520000" bytes.
        assertEquals(Long.toString(20000 * MB), first(all, "VM DISKS").getProperty(VM_DISK_CAPACITY_BY.getKey()));
        assertEquals(Set.of("NFS"), all(all, "DATASTORE", HOST_HW_DATASTORE_NAME));

        PropertyMap nics = collect(vm(web), TOPIC_VM_NICS, TOPIC_VM_SUMMARY);
        assertEquals(webMac, first(nics, "VM NICS").getProperty(VM_NIC_MACADDRESS.getKey()));
        assertEquals(Set.of("Pool-wide network"), all(nics, "NETWORK", HOST_HW_NET_NAME));
        // legacy01 never received guest data through setGuest.
        assertEquals("Xen server tools not installed",
                first(collect(vm(legacy), TOPIC_VM_SUMMARY), "VIRTUALMACHINE").getProperty(VM_TOOLS.getKey()));
    }

    @Test
    @Order(7)
    void getDeviceStatusOfAHostAndItsVmsAndOfAVm() throws Exception {
        PropertyMap b = VsiPortal.getDeviceStatus(host(hostB)).getPropertyMap();
        // The status codes 0, 2 and 3 are compared as given; db01 is halted at this point.
        assertEquals(0, b.getProperty("ROOT DEVICE"));
        assertEquals(2, b.getProperty("app01"));
        assertEquals(3, VsiPortal.getDeviceStatus(vm(db)).getPropertyMap().getProperty("ROOT DEVICE"));
    }

    @Test
    @Order(8)
    void performOperationRunsEachVmOperationOnTheServer() throws Exception {
        // Each step waits for the new power state before the next step, so every operation sees
        // the state the previous one left.
        perform(web, OPERATION_TURN_OFF_VM, "power_state", "Halted");
        perform(web, OPERATION_TURN_ON_VM, "power_state", "Running");
        VsiPortal.performOperation(vm(web), OPERATION_RESET_VM);
        // These are the first VM reboots in the class, so each count moves from 0 to 1.
        await(() -> xen.calls("VM.clean_reboot") == 1, "clean reboot");
        VsiPortal.performOperation(vm(web), OPERATION_FORCE_RESET_VM);
        await(() -> xen.calls("VM.hard_reboot") == 1, "hard reboot");
        perform(web, OPERATION_SUSPEND_VM, "power_state", "Suspended");
        perform(web, OPERATION_TURN_ON_VM, "power_state", "Running");
        // Turning on a suspended VM must go through VM.resume.
        assertEquals(1, xen.calls("VM.resume"), "a suspended VM is resumed");
        perform(web, OPERATION_SUSPEND_VM, "power_state", "Suspended");
        perform(web, OPERATION_FORCE_SHUTDOWN_VM, "power_state", "Halted");
        // web01 ends this step halted; the later tests do not use it.
        assertEquals(1, xen.calls("VM.resume"), "a force shutdown of a suspended VM is no resume");

        QueryObject rename = vm(web);
        // The new name travels in the query's property map, and the rename must not clone the VM.
        rename.getPropertyMap().setProperty(VM_NAME.getKey(), "web01-renamed");
        VsiPortal.performOperation(rename, OPERATION_RENAME_VM);
        await(() -> "web01-renamed".equals(xen.field(web, "name_label")), "rename");
        assertEquals(0, xen.calls("VM.clone"));
    }

    @Test
    @Order(9)
    void performOperationRebootsAHostSoftAndHard() throws Exception {
        VsiPortal.performOperation(host(hostC), OPERATION_SOFT_REBOOT_HOST);
        await(() -> xen.calls("host.reboot") == 1, "soft reboot");
        VsiPortal.performOperation(host(hostC), OPERATION_HARD_REBOOT_HOST);
        await(() -> xen.calls("host.reboot") == 2, "hard reboot");
        // Both reboot kinds disable the host first, and afterwards the host must be enabled again.
        assertEquals(2, xen.calls("host.disable"));
        assertEquals(Boolean.TRUE, xen.field(hostC, "enabled"));

        // Refused while VMs run on it; the failure names no VM of an earlier request.
        VsiPortal.performOperation(host(hostB), OPERATION_HARD_REBOOT_HOST);
        // No earlier HOST_HARD_REBOOT_FAILED event exists, so matching any event finds this one.
        assertEquals("", awaitEvent(VsiEventType.HOST_HARD_REBOOT_FAILED, e -> true).getVmName());
    }

    @Test
    @Order(10)
    void refusedOperationsReachTheObserverAndTheWorkerGoesOn() throws Exception {
        // app01 is already running, so powering it on is refused and its state stays unchanged.
        VsiPortal.performOperation(vm(app), OPERATION_TURN_ON_VM);
        assertEquals("Power on", awaitEvent(VsiEventType.VM_INVALID_STATE, e -> app.equals(e.getUnitOwnerId()))
                .getOperation());
        assertEquals("Running", xen.field(app, "power_state"));

        VsiPortal.performOperation(vm(legacy), OPERATION_SUSPEND_VM);
        // legacy01 has no guest tools, so suspending it fails; the next power-off then checks that
        // the worker kept serving requests.
        awaitEvent(VsiEventType.VM_SUSPEND_FAILED, e -> "legacy01".equals(e.getVmName()));
        perform(legacy, OPERATION_TURN_OFF_VM, "power_state", "Halted");
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> "WorkerThread".equals(t.getName())).count(),
                "the one worker took every request, the refused ones too");
    }

    @Test
    @Order(11)
    void timestampsStartAtConnectionAndCanBeUpdated() throws Exception {
        long connected = VsiPortal.getConnectedSystemTimeStamp(system());
        // Allows 5 s between recording the time and connecting.
        assertTrue(connected >= connecting && connected < connecting + 5000, "set when connectSystem connected");
        long before = System.currentTimeMillis();
        VsiPortal.updateConnectedSystemTimeStamp(system());
        assertTrue(VsiPortal.getConnectedSystemTimeStamp(system()) >= before);
    }

    @Test
    @Order(12)
    void activateSystemReportsPowerRecordAndMigrationEvents() throws Exception {
        VsiPortal.activateSystem(system());
        // Changes are queued for the collector once it has registered for events.
        await(() -> xen.calls("event.next") > 0, "the event collector");
        VsiPortal.performOperation(vm(db), OPERATION_TURN_ON_VM);
        // db01 was halted, so turning it on raises a power-on event and a record event; the
        // message text, double spaces included, is compared exactly.
        assertEquals("Virtual machine  db01  powered on",
                awaitEvent(VsiEventType.VM_POWERED_ON, e -> "db01".equals(e.getVmName())).getMessage());
        awaitEvent(VsiEventType.RECORD, e -> "db01".equals(e.getVmName()));

        // The migration starts only once the collector is blocked in event.next, so it arrives as
        // a single batch.
        await(() -> xen.waitingForEvents() > 0, "the collector's event.next");
        int nexts = xen.calls("event.next");
        xen.migrate(mig, hostA);
        assertEquals("xen-b", awaitEvent(VsiEventType.XEN_MIGRATED, e -> "mig01".equals(e.getVmName()))
                .getFromHostName());
        // The task's add and its success come in one batch: once the collector asks for the next
        // one, the whole migration has been reported, once.
        await(() -> xen.calls("event.next") > nexts, "the collector's next event.next");
        // Exactly one migration event proves the batch was not reported twice.
        assertEquals(1, events.stream().filter(e -> e.getEventType() == VsiEventType.XEN_MIGRATED).count());
    }

    @Test
    @Order(13)
    void removeSystemLogsOutAndForgetsTheSystem() throws Exception {
        int logouts = xen.calls("session.logout");
        VsiPortal.removeSystem(system());
        assertFalse(VsiPortal.isSystemAvailable(system()));
        assertTrue(xen.calls("session.logout") > logouts);
        // Once removed, asking for the timestamp fails with error code 8.
        assertEquals(8, assertThrows(VsiException.class,
                () -> VsiPortal.getConnectedSystemTimeStamp(system())).getErrorCode());
    }

    @Test
    @Order(14)
    void shutdownAllSystemsEmptiesTheFactory() throws Exception {
        // Test 13 removed the system, so it is reconnected to give the shutdown something to
        // close; the shutdown finishes asynchronously, so it is polled.
        VsiPortal.connectSystem(system());
        assertFalse(VsiPortal.areAllSystemsShutdown());
        VsiPortal.shutdownAllSystems();
        await(VsiPortal::areAllSystemsShutdown, "shutdown");
    }
}
